/*
 * An abstract fragment that lists places in a grid, where each subclass supplies the rows through
 * queryPlaces. It keeps a Google API client for the fused location provider and asks for location
 * updates once connected. Each location update, each database-content event on the bus, each
 * resume and each connection reloads the grid through refreshData. When block settings ask for
 * "user_location", the places can be sorted by a distance score that favours free places. The
 * inner adapter builds each cell with its name, favourite badge, comma-separated tags, optional
 * distance and an image taken from a local thumbnail, a Cloudinary fetch or a generic loader.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SquarePlacesFragment extends PandaFragment implements PandaTabFragment, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    public static final String Tag = "PlacesTabFragment";
    /**
     * Size of the place image view in dp, measured once from the first laid-out cell and shared by
     * all cells. Zero height means it is not measured yet, so getView waits for layout before it
     * loads an image.
     */
    private int viewholderWidth=0, viewholderHeight=0;
    protected GridView mGridView;
    protected List<Place> mPlaces;
    protected SquarePlacesArrayAdapter mArrayAdapter;
    /**
     * Grid scroll state saved in onPause and used up by the next refreshData.
     */
    protected Parcelable state;
    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    protected LocationRequest mLocationRequest;
    /**
     * Set when the places have been sorted by distance, so tab reselection does not sort them
     * again. onLocationChanged clears it, so the next reselection sorts again against the newer
     * position.
     */
    protected boolean isSortedByDistance=false;
    /**
     * Read once in onCreate from block settings. A later change to the settings is not seen until
     * the fragment is created again.
     */
    protected boolean showDistance=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // connect() returns before the connection exists, and onConnected runs later. The client
        // is connected again in onResume and disconnected in onStop, so it runs only while the
        // fragment is started.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mGoogleApiClient.connect();

        showDistance=showDistance();

        // Registers so that databaseContentUpdate receives events. onDestroy unregisters it, which
        // pairs with this call.
        getPandaDbEventBus().register(this);
      }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_places"), container, false);

        mGridView = (GridView) rootView.findViewById(MainActivity.ResourceNamed("id/fragment_places_gridview"));

        if (mGridView != null) {
            // The adapter starts empty and refreshData fills it from queryPlaces.
            mArrayAdapter = new SquarePlacesArrayAdapter(getActivity(), MainActivity.ResourceNamed("layout/staggeredgriditem_place"), new ArrayList<Place>());
            mGridView.setAdapter(mArrayAdapter);

            mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    Place place = (Place) adapterView.getItemAtPosition(i);
                    // Opens the detail screen and passes the place's _id as the argument.
                    PandaUtility.openActivityWithAutoIdArgument(getActivity(), ViewPlaceActivity.class, place._id);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here also restores any grid state saved by onPause, because refreshData uses
        // it.
        refreshData();
        // Reconnects the client that onStop disconnected. Its onConnected then requests location
        // updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onPause() {
        // Saved before the pause so that refreshData can put the grid back at the same scroll
        // position.
        state = mGridView.onSaveInstanceState();
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }

    /**
     * Replaces the whole adapter contents with a fresh query. The adapter keeps its own list, so
     * clear and addAll are needed instead of only changing mPlaces.
     */
    public void refreshData() {
        mPlaces = queryPlaces();
        mArrayAdapter.clear();
        mArrayAdapter.addAll(mPlaces);
        mArrayAdapter.notifyDataSetChanged();
        // The grid state saved in onPause is restored once, on the first reload after it, so the
        // grid comes back where it was. Later reloads keep the position the user scrolled to.
        if (state != null) {
            mGridView.onRestoreInstanceState(state);
            state = null;
        }
    }

    /**
     * Called on every refreshData, so it runs again for each location update, roughly every second
     * while connected.
     */
    public abstract List<Place> queryPlaces();

    /**
     * Sorts the given list in place and returns true only when the sort mode is "user_location",
     * the client is connected and a last known location exists. In every other case the list is
     * left unchanged and false is returned. It also stores that location in mLastLocation.
     */
    protected boolean sortPlacesByLocationIfNeeded(List<Place> rawPlacesList){
        boolean sorted = true;
        String sortMode = null;
        // Missing block settings leave sortMode null, which means no sorting.
        PandaPlacesBlockSettings blockSettings =(PandaPlacesBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);
        if(blockSettings!=null)
            sortMode=blockSettings.getPlacesSortMode();

        if (sortMode != null && sortMode.equals("user_location")) {
            // Sort the places by distance to the user's last known location
            if ((mGoogleApiClient != null)&&(mGoogleApiClient.isConnected())) {
                mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    // For example, a free place 500 m away and a paid place 100 m away both score
                    // 500 and compare equal. A paid place 90 m away scores 480 and comes first.
                    Collections.sort(rawPlacesList, new PlaceDistanceComparator(mLastLocation));
                    isSortedByDistance = true;
                    return sorted;
                }
            }
            return false;
        }
        return false;
    }

    private boolean showDistance() {
        PandaPlacesBlockSettings blockSettings =(PandaPlacesBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);
        if(blockSettings != null){
            return blockSettings.getShowDistance();
        }
        return false;
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab) {
        // Sorts only when not already sorted by distance and there is at least one place. A failed
        // sort leaves the grid as it was.
        if (isSortedByDistance != true)
            if (mPlaces != null)
                if (mPlaces.size() > 0)
                    if (sortPlacesByLocationIfNeeded(mPlaces)) {
                        // The adapter holds its own copy of the places, so it takes the sorted
                        // list again, as in refreshData.
                        mArrayAdapter.clear();
                        mArrayAdapter.addAll(mPlaces);
                        mArrayAdapter.notifyDataSetChanged();
                        isSortedByDistance = true;
                    }
    }

    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event){
        refreshData();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Once connected, it asks for high-accuracy updates every 1000 ms, delivered to
        // onLocationChanged on this fragment.
        mLocationRequest = LocationRequest.create();
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the update interval to 1 second
        mLocationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        // Reloads so that cells can show distances now that getLastLocation can answer.
        refreshData();
    }

    /**
     * Left empty. While the client is not connected, distance rows stay hidden and no sort
     * happens.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onLocationChanged(Location location){
        // Each update clears the sort flag and rebuilds the grid from a fresh query.
        mLastLocation = location;
        isSortedByDistance=false;
        refreshData();
    }

    /**
     * Orders places by a distance score in metres from Location.distanceTo. A free place scores
     * its distance d, and any other place scores 2*d+300. With a null location every pair compares
     * equal, and Collections.sort keeps the existing order because it is stable.
     */
    public class PlaceDistanceComparator implements Comparator<Place> {

        private Location mLocation;

        public PlaceDistanceComparator(Location location) {
            mLocation = location;
        }

        @Override
        public int compare(Place place1, Place place2) {
            if (mLocation != null) {
                Location loc1 = new Location("locPlace1");
                loc1.setLongitude(place1.longitude);
                loc1.setLatitude(place1.latitude);

                Location loc2 = new Location("locPlace2");
                loc2.setLongitude(place2.longitude);
                loc2.setLatitude(place2.latitude);

                float distPlace1 = loc1.distanceTo(mLocation);
                float distPlace2 = loc2.distanceTo(mLocation);

                //increase prefered distance to not-free places
                double distancePreferencePlace1 = place1.isFree()?distPlace1:2*distPlace1+300;
                double distancePreferencePlace2 = place2.isFree()?distPlace2:2*distPlace2+300;

                // Compares with explicit tests instead of subtraction, giving -1, 1 or 0. Equal
                // scores keep their relative order.
                return (distancePreferencePlace1<distancePreferencePlace2) ? -1
                        : ((distancePreferencePlace2<distancePreferencePlace1) ? 1
                        : 0);
            }
            return 0;
        }
    }

    // -------------------------------- ARRAY ADAPTER --------------------------------


    public class SquarePlacesArrayAdapter extends ArrayAdapter {

        LayoutInflater mInflater;
        private Context mContext;

        /**
         * The adapter keeps the inflater and context for building cells and tag views. The list
         * passed in becomes the adapter's backing data.
         */
        public SquarePlacesArrayAdapter(Context context, int layoutViewResourceId, List<Place> list) {
            super(context, layoutViewResourceId, list);
            mInflater = LayoutInflater.from(context);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = convertView;
            // The database helper is needed because getDefaultImage reads the place's image from
            // the database and can throw SQLException.
            PandaDbHelper dbHelper = ((PandaApplication) mContext.getApplicationContext()).getDbHelper();
            SquarePlaceViewHolder viewHolder;

            if (listItemView == null) {
                listItemView = mInflater.inflate(MainActivity.ResourceNamed("layout/staggeredgriditem_place"), parent, false);
                viewHolder = new SquarePlaceViewHolder(listItemView);

                // The dark-theme colours are applied only when a cell is inflated. A recycled cell
                // already carries them through its holder's views.
                if(! getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"))){
                    viewHolder.nameTextView.setBackgroundColor(Color.parseColor("#2f2f2f"));
                    viewHolder.nameTextView.setTextColor(Color.parseColor("#ffffff"));

                    View v = listItemView.findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place"));
                    v.setBackgroundColor(Color.parseColor("#000000"));
                }

                if (showDistance) {
                }

                listItemView.setTag(viewHolder);
            } else {
                // A recycled cell reuses the holder stored in its tag, so the lookups in
                // SquarePlaceViewHolder run once per inflated view.
                viewHolder = (SquarePlaceViewHolder) listItemView.getTag();
            }

            final Place place = (Place) getItem(position);


            try {
                // The badge is cleared in the else branch because a recycled cell may still show
                // the previous place's badge.
                if (place.isFavorite) {
                    viewHolder.isFavoriteImageView.setImageResource(MainActivity.ResourceNamed("drawable/favorite_label"));
                } else {
                    viewHolder.isFavoriteImageView.setImageDrawable(null);
                }

                configureTagsView(place, viewHolder.tagsLayout);
                configureDistanceView(place, viewHolder.distanceLayout);

                // Returns null when the place has no default image, which selects the placeholder
                // below.
                final Image defaultImage = place.getDefaultImage(dbHelper);

                /*
                4 SCENARIOS,
                1/ image exists in cloudinary & need to do async & have not done already
                2/ image exists in cloudinary & async already done
                3/ image exists locally and need async : USE LOCAL
                4/ image exists locally & async already done :  USE LOCAL
                 */
                if(defaultImage != null) {
                    // Images with an imageUrl go through a local drawable or Cloudinary. Images
                    // without one use the generic loader with their thumbnail URI.
                    if(defaultImage.imageUrl != null) {
                        // Before the first measurement the view size is unknown, so loading waits
                        // for a global layout pass to size the Cloudinary request.
                        if (viewholderHeight == 0) {
                            ViewTreeObserver vto = viewHolder.imageView.getViewTreeObserver();
                            final SquarePlaceViewHolder holder = viewHolder;
                            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                                @Override
                                public void onGlobalLayout() {
                                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                                    Point size = new Point();
                                    display.getSize(size);
                                    // Pixel sizes become dp. For example, 300 px at density 2.0
                                    // gives 150 dp.
                                    float density = getResources().getDisplayMetrics().density;

                                    int dpWidth = (int) (holder.imageView.getWidth() / density);
                                    int dpHeight = (int) (holder.imageView.getHeight() / density);
                                    viewholderWidth =dpWidth;
                                    viewholderHeight=dpHeight;

                                    // Builds the thumbnail name by inserting "_thumb" before the
                                    // last dot, so "pic.jpg" becomes "pic_thumb.jpg".
                                    String thumbImageName = new StringBuilder(defaultImage.imageUrl).insert(defaultImage.imageUrl.lastIndexOf("."), "_thumb").toString();
                                    Drawable localImageDrawable=PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), thumbImageName);

                                    if(localImageDrawable != null){
                                        holder.imageView.setImageDrawable(localImageDrawable);
                                    } else {
                                        PandaImageHandler.tryGetDrawableFromAssets(getActivity(), defaultImage.imageUrl);
                                        PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl, holder.imageView, "lfill", viewholderWidth,viewholderHeight, null, true);
                                    }
                                    // The listener removes itself after its first call, so it runs
                                    // once per cell it was added to. The removal method was
                                    // renamed in Jelly Bean, which is why the API level is
                                    // checked.
                                    ViewTreeObserver obs = holder.imageView.getViewTreeObserver();
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        obs.removeOnGlobalLayoutListener(this);
                                    } else {
                                        obs.removeGlobalOnLayoutListener(this);
                                    }

                                }
                            });
                        } else {
                            // Once a size is known, later cells load at once with the stored dp
                            // dimensions.
                            String thumbImageName = new StringBuilder(defaultImage.imageUrl).insert(defaultImage.imageUrl.lastIndexOf("."), "_thumb").toString();
                            Drawable localImageDrawable=PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), thumbImageName);

                            if(localImageDrawable != null){
                                viewHolder.imageView.setImageDrawable(localImageDrawable);
                            } else {
                                PandaImageHandler.tryDisplayFromCloudinary(defaultImage.imageUrl, viewHolder.imageView, "lfill", viewholderWidth,viewholderHeight, null, true);
                            }
                        }
                    }else{
                        PandaImageHandler.tryDisplayFromGenericLoader(defaultImage.getThumbnailUriString(),viewHolder.imageView,false);
                    }
                } else {
                    // Cells for places with no default image get the placeholder, which also
                    // replaces a recycled cell's old image.
                    viewHolder.imageView.setImageResource(MainActivity.ResourceNamed("drawable/placeholder_thumb_noimg"));
                }

                viewHolder.nameTextView.setText(place.name);

                } catch (SQLException e) {
                e.printStackTrace();
                // Without its image the cell still shows this place's name, over the placeholder.
                viewHolder.imageView.setImageResource(MainActivity.ResourceNamed("drawable/placeholder_thumb_noimg"));
                viewHolder.nameTextView.setText(place.name);
                }
            return listItemView;
        }

        /**
         * Shows the straight-line distance from the last known location to the place, formatted by
         * PandaUtility.formatDist. The row is hidden when the client is not connected or has no
         * location. When showDistance is false the row's visibility is left as the layout sets it.
         */
        private void configureDistanceView(final Place place, LinearLayout distanceLayout) {
            if(showDistance){
                if(mGoogleApiClient.isConnected()) {
                    Location placeLocation = new Location("placeLoc");
                    placeLocation.setLatitude(place.latitude);
                    placeLocation.setLongitude(place.longitude);
                    Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if(currentLocation != null) {
                        float dist = currentLocation.distanceTo(placeLocation);
                        TextView tv = (TextView) distanceLayout.findViewById(MainActivity.ResourceNamed("id/listitem_place_distance_textview"));
                        tv.setText(PandaUtility.formatDist(dist));
                        distanceLayout.setVisibility(View.VISIBLE);
                    } else {
                        distanceLayout.setVisibility(View.GONE);
                    }
                } else {
                    distanceLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Rebuilds the tags row for each bind. removeAllViews is needed because a recycled cell
         * still holds the previous place's tags. The string is split on commas without trimming,
         * so "a, b" becomes the tags "a" and " b". A null or blank string hides the row.
         */
        private void configureTagsView(Place place, LinearLayout tagsLayout) {
            if (place.tags != null && place.tags.trim().length() > 0){
                if (tagsLayout.getVisibility() == View.GONE) {
                    tagsLayout.setVisibility(View.VISIBLE);
                }

                tagsLayout.removeAllViews();
                String[] tags = place.tags.split(",");
                for (String tag : tags) {
                    tagsLayout.addView(createNewTagView(tag));
                }
            } else { //no tags, hide tags row
                if (tagsLayout.getVisibility() == View.VISIBLE) {
                    tagsLayout.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Builds one tag label with 10/3 px padding, 15 sp white text and a 0.9 alpha accent
         * background.
         */
        private TextView createNewTagView(String text) {
            TextView t = new TextView(mContext);
            t.setPadding(10,3,10,3);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            t.setLayoutParams(layoutParams);
            t.setBackgroundColor(mContext.getResources().getColor(MainActivity.ResourceNamed("color/theme_accent_color")));
            t.setAlpha(0.9f);
            t.setTextColor(mContext.getResources().getColor(MainActivity.ResourceNamed("color/white")));
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            t.setText(text);
            return t;
        }

        /**
         * Holds the views of one cell, found once at inflation and kept in the cell's tag for
         * reuse.
         */
        private class SquarePlaceViewHolder {
            ImageView imageView;
            TextView nameTextView;
            ImageView categoryImageView;
            ImageView isFavoriteImageView;
            LinearLayout tagsLayout;
            LinearLayout distanceLayout;

            private SquarePlaceViewHolder(View listItemView) {
                imageView = (ImageView) listItemView.findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place_placeimage"));
                nameTextView = (TextView) listItemView.findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place_placename"));

                categoryImageView = (ImageView) listItemView.findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place_categoryimage"));
                isFavoriteImageView = (ImageView) listItemView.findViewById(MainActivity.ResourceNamed("id/staggeredgriditem_place_isfavoriteimage"));
                tagsLayout=(LinearLayout)listItemView.findViewById(MainActivity.ResourceNamed("id/listitem_tags_layout"));
                distanceLayout = (LinearLayout) listItemView.findViewById(MainActivity.ResourceNamed("id/lisitem_distance_layout"));
            }
        }
    }
}
