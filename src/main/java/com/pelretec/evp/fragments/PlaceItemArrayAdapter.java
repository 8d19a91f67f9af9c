/*
 * Binds Place objects into list rows. Each getView call reuses or inflates a row, caches its child
 * views in a holder stored as the row's tag, then fills in the image, name, group label, distance,
 * price and favorite marker. The image comes from the first source that yields one: bundled
 * drawables, then assets, then a remote load through PandaImageHandler at a width computed once in
 * the constructor. Whether a distance is shown depends on the PlacesDistanceInfo passed in at
 * construction, and database reads go through the application's PandaDbHelper.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.sql.SQLException;
import java.util.List;

/**
 * The three connection callbacks below have empty bodies; connection state is read instead from
 * the provider's client on every getView call.
 */
public class PlaceItemArrayAdapter extends ArrayAdapter implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener{
    private LayoutInflater mInflater;
    private Context mContext;
    private int imageWidth;
    private PlacesDistanceInfo mPlacesInfoProvider;

    /**
     * The host supplies the client used for the last known location and the flag that gates the
     * distance column; both are queried on each bind, so a change takes effect the next time a row
     * is rebound.
     */
    public interface PlacesDistanceInfo {
        GoogleApiClient getGoogleApiClient();
        boolean shouldDisplayDistance();
    }

    public PlaceItemArrayAdapter(Context context, int resource,List<Place> placesList, PlacesDistanceInfo placesInfoProvider) {
        super(context, resource, placesList);
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mPlacesInfoProvider = placesInfoProvider;

        // The cast requires the context to be an Activity, otherwise construction throws
        // ClassCastException; the width is computed once and reused for every remote image
        // request.
        this.imageWidth = PandaUtility.getMaxImageWidthForCloudinary((Activity) context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // The cast requires the application object to be a PandaApplication.
        PandaDbHelper dbHelper = ((PandaApplication) mContext.getApplicationContext()).getDbHelper();

        PlaceListItemViewHolder viewHolder;

        Place place;

        // reuse views
        if (rowView == null) {
            // Passing the parent with false applies the parent's layout params without attaching
            // the row, since the list attaches rows itself.
            rowView = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_place"), parent, false);

            // configure view holder
            viewHolder = new PlaceListItemViewHolder(rowView);
            // The distance icon is set once per inflated row; later binds only toggle its
            // visibility.
            viewHolder.distanceImageView = (ImageView) rowView.findViewById(MainActivity.ResourceNamed("id/listitem_place_icon_walk"));
            viewHolder.distanceImageView.setImageResource(MainActivity.ResourceNamed("drawable/ic_distance"));
            // Keeping the holder as the tag lets recycled rows skip the findViewById lookups.
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (PlaceListItemViewHolder) rowView.getTag();
        }

        // fill data
        place = (Place) getItem(position);

        Drawable placeImageDrawable = null;

        try {
            // A SQLException here is caught below, and the rest of the row is still filled.
            Image placeImage = place.getDefaultImage(dbHelper);

            if (placeImage!=null) {
                // Sources are tried in order, drawable resources, then assets, then the remote
                // load, and the first non-null drawable wins.
                placeImageDrawable = PandaImageHandler.tryGetDrawableFromDrawables(mContext, placeImage.imageUrl);

                if (placeImageDrawable == null)
                    placeImageDrawable = PandaImageHandler.tryGetDrawableFromAssets(mContext, placeImage.imageUrl);

                if (placeImageDrawable != null)
                    viewHolder.imageView.setImageDrawable(placeImageDrawable);
                else {
                    DisplayImageOptions.Builder options = PandaImageHandler.createBuilderWithPlaceholder();


                    // RGB_565 uses 2 bytes per pixel instead of 4, so a 400x300 thumbnail takes
                    // 240,000 bytes rather than 480,000.
                    options.bitmapConfig(Bitmap.Config.RGB_565);
                    options.imageScaleType(ImageScaleType.EXACTLY);

                    // The processor returns a bitmap built from the full source region, from (0,0)
                    // to its width and height.
                    options.postProcessor(new BitmapProcessor() {
                        @Override
                        public Bitmap process(Bitmap bitmap) {
                            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight());
                        }
                    });

                    // The height is passed as 0 alongside the precomputed width and the "lfill"
                    // mode.
                    PandaImageHandler.tryDisplayFromCloudinary(placeImage.imageUrl, viewHolder.imageView, "lfill", imageWidth, 0, options, true);
                }
            }
            else {
                // A place with no default image shows the placeholder, which also replaces any
                // image left on a recycled row.
                placeImageDrawable = mContext.getResources().getDrawable(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                viewHolder.imageView.setImageDrawable(placeImageDrawable);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        viewHolder.nameTextView.setText(place.name);

        // Non-blank tags take precedence, and whitespace-only tags count as blank because of trim.
        // Otherwise the group name is used, or empty text when there is no group, so a reused row
        // never keeps the previous place's label.
        if (place.tags != null && place.tags.trim().length() > 0) {
            viewHolder.groupNameTextView.setText(place.tags);
        }
        else {
            PlaceGroup placeGroup = dbHelper.getPlaceDao().getOnlyPlaceGroup(place);

            if (placeGroup != null)
                viewHolder.groupNameTextView.setText(placeGroup.name);
            else
                viewHolder.groupNameTextView.setText("");
        }

        if (mPlacesInfoProvider.shouldDisplayDistance()) {
            String distanceString = "";

            GoogleApiClient googleApiClient = mPlacesInfoProvider.getGoogleApiClient();

            if (googleApiClient.isConnected()) {
                // The provider string only labels the Location. distanceTo returns metres, which
                // formatDist turns into display text.
                Location placeLocation = new Location("placeLoc");
                placeLocation.setLatitude(place.latitude);
                placeLocation.setLongitude(place.longitude);

                Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

                // Without a connected client or a last known location, the text stays empty and
                // the block below hides it.
                if (currentLocation != null)
                    distanceString = PandaUtility.formatDist(currentLocation.distanceTo(placeLocation));
            }

            viewHolder.distanceTextView.setText(distanceString);

            // Text and icon are toggled as a pair, keyed on the text view's current visibility, so
            // setVisibility runs only when the state actually changes.
            if (viewHolder.distanceTextView.getText().equals("")) {
                if (viewHolder.distanceTextView.getVisibility() == View.VISIBLE) {
                    viewHolder.distanceTextView.setVisibility(View.GONE);
                    viewHolder.distanceImageView.setVisibility(View.GONE);
                }
            }
            else {
                if (viewHolder.distanceTextView.getVisibility() != View.VISIBLE) {
                    viewHolder.distanceTextView.setVisibility(View.VISIBLE);
                    viewHolder.distanceImageView.setVisibility(View.VISIBLE);
                }
            }
        }
        else {
            // With distance turned off, both views are hidden, including on rows recycled from a
            // state where they were shown.
            if (viewHolder.distanceTextView.getVisibility() == View.VISIBLE) {
                viewHolder.distanceTextView.setVisibility(View.GONE);
                viewHolder.distanceImageView.setVisibility(View.GONE);
            }
        }

        String priceText = place.getPriceWithFormat(Place.PriceFormat.PRICE_FORMAT_SHORT);
        // An empty formatted price hides the view; any other value makes it visible and sets its
        // text.
        if (priceText.equals("")) {
            if (viewHolder.priceTextView.getVisibility() == View.VISIBLE)
                viewHolder.priceTextView.setVisibility(View.GONE);
        }
        else {
            if (viewHolder.priceTextView.getVisibility() != View.VISIBLE)
                viewHolder.priceTextView.setVisibility(View.VISIBLE);

            viewHolder.priceTextView.setText(priceText);
        }

        // Visibility is set in both branches so that a recycled row never shows the previous
        // place's favorite marker.
        if (place.isFavorite) {
            viewHolder.favoriteImageView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.favoriteImageView.setVisibility(View.GONE);
        }

        return rowView;
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Holds the row's child views, resolved by resource name once per inflated row.
     */
    private static class PlaceListItemViewHolder {
        ImageView imageView;
        TextView nameTextView;
        TextView groupNameTextView;
        TextView distanceTextView;

        TextView priceTextView;
        View placeGroupColorView;

        ImageView favoriteImageView;
        ImageView distanceImageView;

        private PlaceListItemViewHolder(View rootView) {
            imageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_imageview"));
            nameTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_name_textview"));
            groupNameTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_group_name_textview"));
            distanceTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_distance_textview"));

            priceTextView = (TextView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_price_textview"));
            favoriteImageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_favorite_imageview"));
            placeGroupColorView = rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_group_color_view"));
            distanceImageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/listitem_place_icon_walk"));
        }
    }
}
