/*
 * Shows the detail screen for one place read from the local database by its auto id. onCreate
 * fills the header image, title, tags, markdown notes, favourite and share buttons, address,
 * website, phone, hours and transport rows, hiding each row whose data is empty. It also chooses
 * the map. With no network and offline maps enabled, the MapView gets MBTiles loaded
 * asynchronously. Otherwise a PlaceMapFragment is attached and reports back through onMapAttached.
 * Taps on either map go through loadPlaceFullScreen, which opens the offline map screen or an
 * external maps app. The header image is loaded after the first layout pass by setupViews, and
 * onLoadingComplete sizes the image view from the loaded bitmap.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.PlaceMapFragment;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaAnalytics;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.Place;
import org.markdownj.MarkdownProcessor;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.ixvedor.base.R;

/**
 * Receives the online map through MapAttachedListener and image results through
 * ImageLoadingListener. The image callbacks fire only for the fallback image path in setupViews.
 */
public class ViewPlaceActivity extends PandaFragmentActivity implements PandaSupportMapFragment.MapAttachedListener,
        ImageLoadingListener {
    /**
     * Intent extra keys. PLACE_ID and TITLE are written when launching OfflineMapActivity, and
     * IS_MAP_LIST_PLACE is read in onCreate to decide whether the directions menu is shown.
     */
    public static final String PLACE_ID = "placeId";
    public static final String GROUP_ID = "groupId";
    public static final String TITLE = "title";
    public static final String IS_MAP_LIST_PLACE = "isMapListPlace";

    /**
     * Loaded once in onCreate and read by every click handler. The favourite button mutates it and
     * writes it back through the place DAO.
     */
    private Place mPlace;
    private ImageView mImageView;
    /**
     * Offline tile map; it is hidden when the online map fragment is used.
     */
    private MapView mMapView;

    /**
     * Both heights are set only in onLoadingComplete, so they stay 0 until an image arrives
     * through the ImageLoader listener path.
     */
    private int imageViewHeightExpanded;
    private int imageViewHeightContracted;
    /**
     * Maximum image width, computed in onCreate before the layout listener runs, so setupViews can
     * pass it to the Cloudinary loader.
     */
    private int imageViewWidth;

    private boolean mIsMapListPlace;
    /**
     * Read from configuration in onCreate. It is combined with a fresh network check both there
     * and in loadPlaceFullScreen.
     */
    private boolean useOffline;

    /**
     * Created only in the offline branch; it stays null when the online map is used.
     */
    protected TileLoader tileLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Looks up the place whose primary key comes from getAutoIdArgument. Everything below
            // reads from this object.
            mPlace = getPandaDbHelper().getPlaceDao().queryForId(getAutoIdArgument());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Defaults to false, so the directions menu is not inflated unless the caller sets the
        // extra.
        mIsMapListPlace = getIntent().getBooleanExtra(IS_MAP_LIST_PLACE, false);

        // Sets the inherited trackedViewName so the tracked screen name includes the place name.
        trackedViewName = "Places > PlaceView " + mPlace.name;
        // Layouts, ids, colours and strings are resolved by name through
        // MainActivity.ResourceNamed. Later checks treat a returned 0 as "resource not defined".
        setContentView(MainActivity.ResourceNamed("layout/activity_place"));
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(mPlace.name);

        imageViewWidth = PandaUtility.getMaxImageWidthForCloudinary(this);

        mImageView = (ImageView) findViewById(MainActivity.ResourceNamed("id/place_imageview"));
        TextView textViewNumberOfImages = (TextView) findViewById(MainActivity.ResourceNamed("id/tv_images_number"));
        TextView textViewTitle = (TextView) findViewById(MainActivity.ResourceNamed("id/place_title"));
        TextView textViewDescription = (TextView) findViewById(MainActivity.ResourceNamed("id/place_description"));

        // The address, website and phone rows reuse one item layout whose button has the id
        // item_button. Each lookup is therefore scoped to its row container first; a plain
        // findViewById would return the same first button for all three.
        Button buttonAddress = (Button) findViewById(MainActivity.ResourceNamed("id/activity_place_item_address"))
                .findViewById(MainActivity.ResourceNamed("id/item_button"));
        Button buttonWebsite = (Button) findViewById(MainActivity.ResourceNamed("id/activity_place_item_website"))
                .findViewById(MainActivity.ResourceNamed("id/item_button"));
        Button buttonTelephone = (Button) findViewById(MainActivity.ResourceNamed("id/activity_place_item_phone"))
                .findViewById(MainActivity.ResourceNamed("id/item_button"));

        // The theme flag picks the page background here and, further down, the address row border
        // drawable and separator colour.
        Boolean lightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
        int backgroundColorResourceId;
        if(lightTheme){
            backgroundColorResourceId = MainActivity.ResourceNamed("color/light_theme_background");
        }else{
            backgroundColorResourceId = MainActivity.ResourceNamed("color/dark_theme_background");
        }

        final View placeLayout = findViewById(MainActivity.ResourceNamed("id/place_layout"));
        placeLayout.setBackgroundResource(backgroundColorResourceId);

        // Optional colour: when it is not defined (0), the content holder keeps the background
        // from the layout.
        int contentHolderBackgroundResourceId = MainActivity.ResourceNamed("color/view_place_background");
        if(contentHolderBackgroundResourceId != 0){
            View contentHolder =  placeLayout.findViewById(MainActivity.ResourceNamed("id/place_content_holder"));
            contentHolder.setBackgroundResource(contentHolderBackgroundResourceId);
        }

        useOffline = PandaConfiguration.getInstance(this).loadsOfflineMap();

        mMapView = (MapView) findViewById(R.id.activity_place_map_view_offline);
        View onlineMapView = findViewById(R.id.activity_place_map_view_online);

        //use the offline map when there is no network and offline maps are enabled
        boolean online = PandaUtility.isNetworkAvailable(this);
        // The offline map is used only when both conditions hold. For example, a device with
        // network and offline maps enabled still gets the online map fragment.
        if(!online && useOffline) {
            onlineMapView.setVisibility(View.GONE);
            tileLoader = new TileLoader();
            // Tiles load asynchronously, so the tile source, marker, centre and zoom are applied
            // only in this callback, once the MBTiles layer is ready.
            tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded(){

                @Override
                public void onTileLoaded(MBTilesLayer mbTilesLayer) {
                    mMapView.setTileSource(mbTilesLayer);
                    refreshMapMarker();
                }
            });

            // Returning true for every event except ACTION_UP consumes downs and moves, so the
            // offline map cannot be panned. On ACTION_UP the full-screen map opens and false is
            // returned.
            mMapView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
                        loadPlaceFullScreen();
                        return false;
                    }
                    return true;
                }
            });
        }else{
            mMapView.setVisibility(View.GONE);
            // The fragment gets the same place id, and this activity is registered so
            // onMapAttached can restrict the map once it is ready.
            PlaceMapFragment placeMapFragment = PlaceMapFragment.newInstance(getAutoIdArgument());
            placeMapFragment.setMapFragmentAttachedListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_place_map_view_online, placeMapFragment).commit();
        }

        final ViewTreeObserver vto = mImageView.getViewTreeObserver();
        // Runs setupViews once after the first layout pass, then unregisters itself so the image
        // is not reloaded on every later layout. removeOnGlobalLayoutListener exists from Jelly
        // Bean; older versions only have removeGlobalOnLayoutListener.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                setupViews();
                final ViewTreeObserver obs = mImageView.getViewTreeObserver();
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the image gallery activity for this place, starting at the first image
                // (index 0).
                Intent showFullScreenIntent = new Intent(ViewPlaceActivity.this, ViewPlaceImagesActivity.class);
                showFullScreenIntent.putExtra("content_autoid", mPlace._id);
                showFullScreenIntent.putExtra("imageToShow", 0);
                ViewPlaceActivity.this.startActivity(showFullScreenIntent);
            }
        });

        try {
            // A count of 0 hides the whole image container, including the count badge; otherwise
            // the badge shows the count.
            int number = mPlace.getNumberOfImages(getPandaDbHelper());
            if (number == 0)
                findViewById(MainActivity.ResourceNamed("id/place_imageview_container")).setVisibility(View.GONE);
            else
                textViewNumberOfImages.setText(Integer.toString(number));
        } catch (SQLException e) {
            e.printStackTrace();
        }

        textViewTitle.setText(mPlace.name);
        // Optional title colour; when it is not defined (0), the layout's text colour stays.
        int titleColorResourceId = MainActivity.ResourceNamed("color/view_place_title");
        if(titleColorResourceId != 0){
            int color = getResources().getColor(titleColorResourceId);
            textViewTitle.setTextColor(color);
        }

        // Non-empty tags are shown in their presentation form with an optional colour; empty tags
        // hide the whole tags holder.
        if (mPlace.tags.length() > 0) {
            TextView tagsTextView = (TextView) findViewById(MainActivity.ResourceNamed("id/place_tags_textview"));
            tagsTextView.setText(mPlace.getTagsPresentationString());
            int tagsColorResourceId = MainActivity.ResourceNamed("color/view_place_tags");
            if(tagsColorResourceId != 0){
                int color = getResources().getColor(tagsColorResourceId);
                tagsTextView.setTextColor(color);
            }
        } else {
            View tagsHolder = findViewById(MainActivity.ResourceNamed("id/tags_holder"));
            tagsHolder.setVisibility(View.GONE);
        }

        if (mPlace.notes != null) {
            // Notes are treated as markdown: markDownHours converts them to HTML, and
            // Html.fromHtml renders that. Null notes leave the description view as the layout
            // defines it.
            textViewDescription.setText(Html.fromHtml(markDownHours(mPlace.notes)));
            int descriptionColorResourceId = MainActivity.ResourceNamed("color/view_place_description");
            if(descriptionColorResourceId != 0){
                int color = getResources().getColor(descriptionColorResourceId);
                textViewDescription.setTextColor(color);
            }
        }

        // A non-null placeTitleButtons setting hides the favourite/share row and its divider,
        // whatever the favourite and share flags say.
        if (PandaConfiguration.getInstance(this).placeTitleButtons() != null) {
            View actionButtons = findViewById(MainActivity.ResourceNamed("id/place_action_buttons"));
            actionButtons.setVisibility(View.GONE);
            View divider = findViewById(MainActivity.ResourceNamed("id/place_action_button_divider"));
            divider.setVisibility(View.GONE);
        } else {
            boolean showFavorite = PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled();
            boolean showShare = PandaConfiguration.getInstance(this).isPlaceSharingEnabled();
            // With both features disabled there is nothing to show, so the row and divider are
            // hidden; otherwise each button is set up or hidden on its own.
            if (!showFavorite && !showShare) {
                View actionButtons = findViewById(MainActivity.ResourceNamed("id/place_action_buttons"));
                actionButtons.setVisibility(View.GONE);
                View divider = findViewById(MainActivity.ResourceNamed("id/place_action_button_divider"));
                divider.setVisibility(View.GONE);
            } else {
                View placeActionButtonLeft = findViewById(MainActivity.ResourceNamed("id/place_action_button_left"));

                if (showFavorite) {
                    final TextView leftTextView = (TextView) placeActionButtonLeft.findViewById(MainActivity.ResourceNamed("id/centered_button_text_view"));
                    final ImageView leftImageView = (ImageView) placeActionButtonLeft.findViewById(MainActivity.ResourceNamed("id/centered_button_image_view"));
                    // The initial label and icon reflect the stored favourite state: a checkmark
                    // with "Favorited", or a star with "Favorite".
                    if (mPlace.isFavorite) {
                        leftTextView.setText(MainActivity.ResourceNamed("string/Favorited"));
                        leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_checkmark"));
                    } else {
                        leftTextView.setText(MainActivity.ResourceNamed("string/Favorite"));
                        leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_star"));
                    }
                    Button leftButton = (Button) placeActionButtonLeft.findViewById(MainActivity.ResourceNamed("id/centered_button"));
                    leftButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Flips the in-memory flag and updates label and icon first, then
                            // writes the whole place row with update. The next opening of this
                            // screen reads the stored value.
                            mPlace.isFavorite = !mPlace.isFavorite;
                            if (mPlace.isFavorite) {
                                leftTextView.setText(MainActivity.ResourceNamed("string/Favorited"));
                                leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_checkmark"));
                            } else {
                                leftTextView.setText(MainActivity.ResourceNamed("string/Favorite"));
                                leftImageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_star"));
                            }
                            try {
                                getPandaDbHelper().getPlaceDao().update(mPlace);
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    placeActionButtonLeft.setVisibility(View.GONE);
                }

                View share = findViewById(MainActivity.ResourceNamed("id/place_action_button_right"));
                if (showShare) {
                    final TextView shareTextView = (TextView) share.findViewById(MainActivity.ResourceNamed("id/centered_button_text_view"));
                    shareTextView.setText(MainActivity.ResourceNamed("string/place_button_share"));
                    ImageView shareImageView = (ImageView) share.findViewById(MainActivity.ResourceNamed("id/centered_button_image_view"));
                    shareImageView.setImageResource(MainActivity.ResourceNamed("drawable/ic_share"));
                    Button shareButton = (Button) share.findViewById(MainActivity.ResourceNamed("id/centered_button"));
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Hands the whole place to the inherited sharing utility, which builds
                            // and launches the share intent.
                            getSharingUtility().launchSharingIntent(mPlace);
                        }
                    });
                } else {
                    share.setVisibility(View.GONE);
                }
            }
        }

        // The route row and the groups list are always hidden on this screen.
        findViewById(MainActivity.ResourceNamed("id/activity_place_item_route")).setVisibility(View.GONE);

        LinearLayout groupList = ((LinearLayout) findViewById(MainActivity.ResourceNamed("id/activity_place_groups_list_view")));
        groupList.setVisibility(View.GONE);

        // The address row appears only for a non-null, non-empty address. Tapping it opens an
        // external maps app through addressTapped.
        if (mPlace.addressString != null && !mPlace.addressString.isEmpty()) {
            final View addressView = findViewById(MainActivity.ResourceNamed("id/activity_place_item_address"));
            ImageView imageView = (ImageView) addressView.findViewById(MainActivity.ResourceNamed("id/item_image_view"));
            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_address"));
            buttonAddress.setText(mPlace.addressString);
            buttonAddress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressTapped();
                }
            });
            int detailTextColorResourceId = MainActivity.ResourceNamed("color/view_place_detail_text");
            if(detailTextColorResourceId != 0){
                int color = getResources().getColor(detailTextColorResourceId);
                buttonAddress.setTextColor(color);
            }
            int backgroundResourceId;
            int strokeColor;

            // Light theme: light-gray bordered shape and a #dcdcdc separator bar. Dark theme:
            // black border and a black bar. The bar colour matches the border drawable.
            if(lightTheme){
                backgroundResourceId = MainActivity.ResourceNamed("drawable/shape_white_border_lightgray");
                strokeColor = Color.parseColor("#dcdcdc");
            }else{
                backgroundResourceId = MainActivity.ResourceNamed("drawable/shape_black_border");
                strokeColor = Color.parseColor("#000000");
            }

            Drawable backgroundDrawable = getResources().getDrawable(backgroundResourceId);
            View layout = addressView.findViewById(MainActivity.ResourceNamed("id/place_item_layout"));
            // setBackground exists from Jelly Bean; older versions use the deprecated
            // setBackgroundDrawable.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                layout.setBackground(backgroundDrawable);
            } else {
                layout.setBackgroundDrawable(backgroundDrawable);
            }
            View horizontalBar = layout.findViewById(MainActivity.ResourceNamed("id/place_item_horizontal_bar"));
            horizontalBar.setBackgroundColor(strokeColor);
        } else {
            findViewById(MainActivity.ResourceNamed("id/activity_place_item_address")).setVisibility(View.GONE);
        }

        if (mPlace.website != null && !mPlace.website.isEmpty()) {
            buttonWebsite.setText(mPlace.website);
            ImageView imageView = (ImageView) findViewById(MainActivity.ResourceNamed("id/activity_place_item_website")).findViewById(MainActivity.ResourceNamed("id/item_image_view"));
            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_website"));
            buttonWebsite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = mPlace.website;
                    if (!url.startsWith("http://") && !url.startsWith("https://"))
                        url = "http://" + url;

                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    ViewPlaceActivity.this.startActivity(i);
                }
            });
            int detailTextColorResourceId = MainActivity.ResourceNamed("color/view_place_detail_text");
            if(detailTextColorResourceId != 0){
                int color = getResources().getColor(detailTextColorResourceId);
                buttonWebsite.setTextColor(color);
            }
        } else {
            findViewById(MainActivity.ResourceNamed("id/activity_place_item_website")).setVisibility(View.GONE);
        }

        if (mPlace.phoneNumber != null && !mPlace.phoneNumber.isEmpty()) {
            buttonTelephone.setText(mPlace.phoneNumber);
            ImageView imageView = (ImageView) findViewById(MainActivity.ResourceNamed("id/activity_place_item_phone")).findViewById(MainActivity.ResourceNamed("id/item_image_view"));
            imageView.setImageResource(MainActivity.ResourceNamed("drawable/icon_phone"));
            buttonTelephone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_DIAL only opens the dialer with the trimmed number filled in; it does
                    // not place the call. On devices without telephony the tap does nothing.
                    if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                        Intent i = new Intent(Intent.ACTION_DIAL);
                        i.setData(Uri.parse("tel:" + mPlace.phoneNumber.trim()));
                        ViewPlaceActivity.this.startActivity(i);
                    }
                }
            });
            int detailTextColorResourceId = MainActivity.ResourceNamed("color/view_place_detail_text");
            if(detailTextColorResourceId != 0){
                int color = getResources().getColor(detailTextColorResourceId);
                buttonTelephone.setTextColor(color);
            }
        } else {
            findViewById(MainActivity.ResourceNamed("id/activity_place_item_phone")).setVisibility(View.GONE);
        }

        TextView titleView;
        TextView contentView;

        //openingHours key - fall back to the old hours key if no openingHours present
        titleView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_place_item_hours")).findViewById(MainActivity.ResourceNamed("id/title"));
        contentView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_place_item_hours")).findViewById(MainActivity.ResourceNamed("id/content"));
        // openingHours takes priority over hours, and both use the same title string. Unlike the
        // notes, hours are rendered as HTML directly, without markdown conversion.
        if (mPlace.openingHours != null && !mPlace.openingHours.isEmpty()) {
            titleView.setText(MainActivity.ResourceNamed("string/opening_hours"));
            contentView.setText(Html.fromHtml(mPlace.openingHours));
        } else if ( mPlace.hours != null && !mPlace.hours.isEmpty()) {
            titleView.setText(MainActivity.ResourceNamed("string/opening_hours"));
            contentView.setText(Html.fromHtml(mPlace.hours));
        } else {
            findViewById(MainActivity.ResourceNamed("id/activity_place_item_hours")).setVisibility(View.GONE);
        }

        //transport
        if (mPlace.transport != null && !mPlace.transport.isEmpty()) {
            // Transport text is shown as plain text, with no HTML or markdown rendering.
            titleView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_place_item_transport")).findViewById(MainActivity.ResourceNamed("id/title"));
            contentView = (TextView) findViewById(MainActivity.ResourceNamed("id/activity_place_item_transport")).findViewById(MainActivity.ResourceNamed("id/content"));
            titleView.setText(MainActivity.ResourceNamed("string/public_transport"));
            contentView.setText(mPlace.transport);
        } else {
            findViewById(MainActivity.ResourceNamed("id/activity_place_item_transport")).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Activates the app events logger while the screen is in the foreground; onPause
        // deactivates it, and the two calls are paired.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        AppEventsLogger.deactivateApp(this);
    }

    /**
     * Converts markdown to HTML with a new processor on each call. Null or empty input is returned
     * as given, so callers may still receive null.
     */
    private String markDownHours(String stringToMarkdown){
        if(stringToMarkdown != null && !stringToMarkdown.equals("")) {
            final MarkdownProcessor processor = new MarkdownProcessor();
            stringToMarkdown = processor.markdown(stringToMarkdown);
        }
        return stringToMarkdown;
    }

    private CharSequence noTrailingWhiteLines(CharSequence text) {
        // Strips trailing '\n' characters one at a time; for example, "a\n\n" becomes "a". The
        // last character is read before any length check, so the text must be non-empty and
        // contain some character other than a newline.
        while (text.charAt(text.length()-1) == '\n') {
            text = text.subSequence(0, text.length()-1);
        }
        return text;
    }

    private void loadPlaceFullScreen(){
        // The network is checked again at tap time, so the result can differ from onCreate. For
        // example, if the offline map was shown and the network has since returned, a tap opens
        // the external maps app instead.
        boolean online = PandaUtility.isNetworkAvailable(this);

        if(!online && useOffline){
            Intent intent = new Intent(this, OfflineMapActivity.class);
            intent.putExtra(TITLE, mPlace.name);
            intent.putExtra(PLACE_ID, mPlace._id);
            startActivity(intent);
        }else{
            addressTapped();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The directions menu is inflated only when the caller marked this as a map-list place.
        if (mIsMapListPlace)
            getMenuInflater().inflate(MainActivity.ResourceNamed("menu/menu_place"), menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the activity. Directions opens a maps URL with the place as destination and
        // logs an analytics event. Every case still falls through to the superclass handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_button_place_directions:
                String url    = "http://maps.google.com/maps?daddr=" + mPlace.latitude + "," + mPlace.longitude;
                PandaAnalytics.sendEvent("PlaceAction", "GetDirections", mPlace.name);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by PlaceMapFragment once its map is ready. Location, zoom controls and zoom gestures
     * are turned off, so the online map acts as a static preview.
     */
    @Override
    public void onMapAttached(GoogleMap map) {
        map.setMyLocationEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setZoomGesturesEnabled(false);

        // Intercept taps on the map and pass on to loadPlaceFullScreen()
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                loadPlaceFullScreen();
            }
        });

        // Also intercept marker clicks, which aren't covered by the above handler
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                loadPlaceFullScreen();
                // Returning true consumes the marker click, so the map's default marker behaviour
                // does not run in addition to opening the full-screen view.
                return true;
            }
        });
    }

    private void refreshMapMarker() {
        // Skips the marker when either coordinate is within ±0.001 of zero, treating that as
        // unset; for example, latitude 0.0005 skips everything. With valid coordinates zoom 16 is
        // always applied, but the marker and centre are added only when the configured marker is
        // not null.
        if (!(mPlace.latitude <= 0.001 && mPlace.latitude >= -0.001)
                && !(mPlace.longitude <= 0.001 && mPlace.longitude >= -0.001)) {
            com.mapbox.mapboxsdk.geometry.LatLng placeLatLng = new com.mapbox.mapboxsdk.geometry.LatLng(mPlace.latitude, mPlace.longitude);
            com.mapbox.mapboxsdk.overlay.Marker marker = mPlace.getConfiguredOfflineMapMarkerForPlace(this,getPandaDbHelper());
            if (marker != null && placeLatLng != null) {
                mMapView.addMarker(marker);
                mMapView.setCenter(placeLatLng);
            }
            mMapView.setZoom(16);
        }
    }

    private void addressTapped() {
        // Launch Maps application with the current place as a search string
        String s = String.format(Locale.ENGLISH, "geo:0,0?q=%f,%f(%s)", mPlace.latitude, mPlace.longitude, mPlace.name);
        Uri uri = Uri.parse(s);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // FLAG_ACTIVITY_CLEAR_TOP is set on the outgoing maps intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Switches the image height between the two values computed in onLoadingComplete. Before that
     * callback both heights are 0.
     */
    private void setImageExpanded(boolean isExpanded) {
        int layoutHeight = isExpanded ? imageViewHeightExpanded : imageViewHeightContracted;
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mImageView.getLayoutParams();
        layoutParams.height = layoutHeight;
        mImageView.setLayoutParams(layoutParams);
    }

    private boolean getImageExpanded() {
        // Reports expanded only when the current layout height equals the expanded height exactly.
        return mImageView.getLayoutParams().height == imageViewHeightExpanded;
    }

    /**
     * Picks the place's default image source in order: a bundled drawable matching imageUrl, then
     * the Cloudinary loader for imageUrl, then, when imageUrl is null, the full-size URI through
     * ImageLoader. With no default image at all, the image view is hidden.
     */
    private void setupViews() {
        try {
            Image previewImage = mPlace.getDefaultImage(getPandaDbHelper());
            if (previewImage != null) {
                if (previewImage.imageUrl != null) {
                    Drawable placeHolder = PandaImageHandler.tryGetDrawableFromDrawables(this, previewImage.imageUrl);
                    if (placeHolder != null) {
                        mImageView.setImageDrawable(placeHolder);
                    } else {
                        Map<String, Object> attributes = new HashMap<String, Object>();
                        /*
                            Set the width to make the image fill the place view image space
                         */
                        attributes.put("kCloudinaryWidthAttributeName", imageViewWidth);
                        // Crop mode passed together with the width, so the loaded image fills the
                        // image area at imageViewWidth.
                        attributes.put("kCloudinaryCropModeAttributeName", "lfill");

                        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                        builder.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        builder.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        // Keeps the current drawable in the view until the new image arrives.
                        // Memory and disk caching let a revisit reuse the downloaded image.
                        builder.resetViewBeforeLoading(false);
                        builder.cacheInMemory(true);
                        builder.cacheOnDisc(true);

                        CloudinaryImageLoader.getInstance().displayImage("ixvedor", previewImage.imageUrl, attributes, mImageView,
                                builder.build());
                    }
                } else {
                    // This is the only load started with this activity as listener, so only this
                    // path reaches onLoadingComplete and sets the expanded and contracted heights.
                    ImageLoader.getInstance().displayImage(previewImage.getFullsizeUriString(), mImageView, this);
                }
            } else {
                mImageView.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Required by ImageLoadingListener; start, failure and cancellation need no handling here.
     */
    @Override
    public void onLoadingStarted(String imageUri, View view) {
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        // The bitmap is set before the null check, so a null result clears the image while leaving
        // the size fields unchanged.
        mImageView.setImageBitmap(loadedImage);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        if (loadedImage != null ) {
            // Scales the image to the screen width: expanded height = scaledHeight × screenWidth /
            // scaledWidth, and contracted height is two thirds of that. For example, a 400×300
            // image on a 1080-pixel screen gives a ratio of 2.7, so 810 expanded and 540
            // contracted.
            int scaledHeight = loadedImage.getScaledHeight(dm);
            int scaledWidth = loadedImage.getScaledWidth(dm);

            float screenWidth = dm.widthPixels;
            float widthRatio = screenWidth / scaledWidth;
            imageViewHeightExpanded = (int)(scaledHeight * widthRatio);
            imageViewHeightContracted =  (int)(imageViewHeightExpanded * 2f/3f);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mImageView.getLayoutParams();
            // A square image gets width equal to the expanded height, which works out to the
            // screen width; for example, 500×500 on a 1080 screen gives 1080 wide by 720 high.
            // Other images keep their scaled width. The height is always the contracted value.
            if (scaledHeight == scaledWidth)
                params.width = imageViewHeightExpanded;
            else
                params.width = scaledWidth;
            params.height = imageViewHeightContracted;
            mImageView.setLayoutParams(params);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
    }
}
