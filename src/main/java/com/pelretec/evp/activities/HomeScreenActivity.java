/*
 * Shows a home screen list with two sections. Section 0 holds activity rows from a HomeScreenModel
 * passed in the intent, and section 1 lists TTSection records from the local database under a
 * header. updateSections loads and sorts the sections into the shared sections field, which the
 * adapter reads by index. It runs at creation and again on each database-updated event from the
 * event bus, followed by an adapter refresh. A Google API client connects in onStart and feeds
 * fused location updates into mLastLocation, though distance sorting fetches the last known
 * location itself. Picking a section, by row click or by its image, synchronizes it through the
 * service behind a spinner and opens TabActivity on success.
 */
package com.pelretec.evp.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.HSActivityModel;
import com.pelretec.panda.HomeScreenModel;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.api.PandaAPI;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.pelretec.thirdparty.headerlistview.HeaderListView;
import com.pelretec.thirdparty.headerlistview.SectionAdapter;
import com.facebook.appevents.AppEventsLogger;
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

/**
 * Implements the connection and location callbacks so the client and the fused location updates
 * report back to this activity.
 */
public class HomeScreenActivity extends PandaFragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Read by updateSections for the sort mode and by the adapter for row counts, header title and
	 * map buttons, so it must be set before either runs.
	 */
	HomeScreenModel homeScreenModel;
	/**
	 * Replaced by each updateSections call and sorted in place for distance order; section 1 rows
	 * index straight into it.
	 */
	List<TTSection> sections;
    /**
     * Written both by onLocationChanged and by the user_location branch of updateSections.
     */
    private Location mLastLocation;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Built in onConnected each time the client connects.
     */
    protected LocationRequest mLocationRequest;
    /**
     * Created in onCreate after the first load; databaseContentUpdate and onActivityResult call
     * notifyDataSetChanged on it.
     */
    protected HomeScreenAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mGoogleApiClient = new GoogleApiClient.Builder(this)
        .addApi(LocationServices.API)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this).build();
        // onStart connects the client, so the updateSections call below finds it not yet
        // connected and leaves "user_location" sections in query order.

        getPandaDbEventBus().register(this);

		// Must come before updateSections, which reads sectionSortMode, and before the adapter,
		// whose section 0 row count is hsActivities.size().
		homeScreenModel = (HomeScreenModel)getIntent().getSerializableExtra("homeScreenModel");

        // First load, done before the adapter is created so numberOfRows finds a list.
        updateSections();

        // The list built in code is the whole content view; no layout file is used for this
        // screen.
        HeaderListView list = new HeaderListView(this);
        mAdapter= new HomeScreenAdapter();
        list.setAdapter(mAdapter);
        setContentView(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Logs 'app deactivate' App Event.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // connect() returns before the connection completes. onStop disconnects again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Matches the connect in onStart, so each start and stop pair opens and closes one
        // connection.
        mGoogleApiClient.disconnect();
    }

    /**
     * "name_ascending" orders sections by name and "user_location" by distance; any other sort
     * mode, or none, keeps the query order. A query failure replaces it with an empty list, so
     * section 1 shows no rows.
     */
    private void updateSections() {
        // Load TTSection data
        try {
            // A null sort mode skips both branches and keeps the queryForAll result.
            String sortMode = homeScreenModel.sectionSortMode;
            // Always loaded first; the name branch below replaces it with a second query rather
            // than sorting this list.
            sections = getPandaDbHelper().getSectionDao().queryForAll();
            if (sortMode != null) {
                if (sortMode.equals("name_ascending")) {
                    // Orders by the name column ascending in the database query itself.
                    sections = getPandaDbHelper().getSectionDao().queryBuilder().orderBy("name", true).query();
                } else if (sortMode.equals("user_location")) {
                    // When the client is not connected, as on the first call from onCreate, or no
                    // last location exists, the list keeps query order.
                    if (mGoogleApiClient.isConnected()) {
                        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                        if (mLastLocation != null) {
                            // Sorts in place; a stable sort keeps query order among sections at
                            // equal distance.
                            Collections.sort(sections, new SectionsDistanceComparator(mLastLocation));
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // The stack trace is only printed; no message is shown to the user.
            e.printStackTrace();
            sections = new ArrayList<TTSection>();
        }
    }

    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        // Reloading before notifying makes the list redraw from the new data; by now the client
        // may be connected, so user_location sorting can take effect.
        updateSections();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Requests high-accuracy updates every 1000 ms, delivered to onLocationChanged on this
        // activity.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000);
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Only stores the fix; the list is not re-sorted until the next updateSections call.
        mLastLocation = location;
    }

    /**
     * Suspension is ignored; the client is not reconnected here.
     */
    @Override
    public void onConnectionSuspended(int i) {
    }

    /**
     * A failed connection leaves isConnected false, so user_location sorting keeps query order.
     */
    @Override
    public void onConnectionFailed(ConnectionResult arg0) {
    }

	/**
	 * Section 0 is the activity rows, section 1 the TTSection rows; the section index alone
	 * selects the data and layout.
	 */
	private class HomeScreenAdapter extends SectionAdapter {

        @Override
        public int numberOfSections() {
            // Fixed at two, matching the section 0 and section 1 branches throughout this adapter.
            return 2;
        }

        @Override
        public int numberOfRows(int section) {
            if (section == 0) {
                // Row count equals the activity list size, the same list getRowView indexes by
                // row.
                return homeScreenModel.hsActivities.size();
            } else {
                // Sized from the current sections list, so a failed query gives zero rows.
                return sections.size();
            }
        }

        @Override
        public Object getRowItem(int section, int row) {
            // Row data is looked up by index in getRowView and onRowItemClick instead of through
            // this method.
            return null;
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
            // Only the sections list gets a header; section 0 rows start at the top with none.
            return section == 1;
        }

        @Override
		public View getRowView(int section, int row, View convertView, ViewGroup parent) {

            if(section == 0) { // HSActivity section, with a button and a background image

                // Get a view for HSActivity section either from previous convertView, that has a tag hsactivity,
                // or from a layout resource file
                if (convertView == null || !convertView.getTag().equals("hsactivity") ) {
                    LayoutInflater inflater = getLayoutInflater();
                    Resources resources = getResources();
                    // The layout is found by name through MainActivity.ResourceNamed and inflated
                    // without a parent; the tag set after it lets a recycled section-1 row be told
                    // apart and replaced.
                    int resourceId = MainActivity.ResourceNamed("layout/home_screen_hsactivity_row_view");
                    XmlResourceParser layoutParser = resources.getLayout(resourceId);
                    convertView = inflater.inflate(layoutParser, null);
                    convertView.setTag("hsactivity");
                }

                // Indexed by row, which numberOfRows bounds by the size of this same list.
                HSActivityModel hsActivityModel = homeScreenModel.hsActivities.get(row);

                // Load button, background image
                final Button button = (Button)convertView.findViewById(MainActivity.ResourceNamed("id/mainButton"));
                final TextView heading1 = (TextView)convertView.findViewById(MainActivity.ResourceNamed("id/mainTextView1"));
                final TextView heading2 = (TextView)convertView.findViewById(MainActivity.ResourceNamed("id/mainTextView2"));
                String buttonText = hsActivityModel.buttonText;
                if (buttonText != null) {
                    // The button, its colours, its click handler and the headings are set only for
                    // rows with button text, and shown again on a recycled row. Rows without it
                    // hide these views; INVISIBLE keeps their space in the layout.
                    button.setVisibility(View.VISIBLE);
                    heading1.setVisibility(View.VISIBLE);
                    heading2.setVisibility(View.VISIBLE);
                    // Text is upper-cased before display, so "start" shows as "START".
                    button.setText(buttonText.toUpperCase());
                    button.setTextColor(Color.parseColor("#ffffff"));
                    button.setBackgroundColor(hsActivityModel.buttonColor);
                    // Every such button opens GameActivity without passing anything about the row.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Context context = getApplicationContext();
                            Intent intent = new Intent(context, GameActivity.class);
                            startActivity(intent);
                        }
                    });

                    heading1.setTextColor(Color.parseColor("#ffffff"));
                    heading1.setText(hsActivityModel.heading1);

                    heading2.setTextColor(Color.parseColor("#ffffff"));
                    heading2.setText(hsActivityModel.heading2);
                } else {
                    button.setVisibility(View.INVISIBLE);
                    heading1.setVisibility(View.INVISIBLE);
                    heading2.setVisibility(View.INVISIBLE);
                }

                // Background image
                final ImageView imageView = (ImageView) convertView.findViewById(MainActivity.ResourceNamed("id/mainImageView"));
                // Image lookup falls back from bundled drawables to assets, and only then to a
                // remote fetch.
                Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(getApplicationContext(), hsActivityModel.backgroundImageUrl);
                if (drawable == null) {
                    drawable = PandaImageHandler.tryGetDrawableFromAssets(getApplicationContext(), hsActivityModel.backgroundImageUrl);
                }
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);

                } else {

                    // The remote image is requested square at the screen width in dp: a 1080 px
                    // screen at density 3.0 gives 360, so 360 by 360.
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);

                    float logicalDensity = getResources().getDisplayMetrics().density;
                    Integer widthInDp = (int) (size.x / logicalDensity);

                    PandaImageHandler.tryDisplayFromCloudinary(hsActivityModel.backgroundImageUrl, imageView, "fill", widthInDp, widthInDp, null, true);
                }
            } else { // Last section, that shows the TTSections list

                // Get a view for Section row either from previous convertView, that has a tag section,
                // or from a layout resource file
                if (convertView == null || !convertView.getTag().equals("section") ) {
                    // Same inflate-and-tag pattern as section 0, with the tag "section".
                    LayoutInflater inflater = getLayoutInflater();
                    Resources resources = getResources();
                    int resourceId = MainActivity.ResourceNamed("layout/home_screen_section_row_view");
                    XmlResourceParser layoutParser = resources.getLayout(resourceId);
                    convertView = inflater.inflate(layoutParser, null);
                    convertView.setTag("section");
                }

                // Indexed by row, bounded by sections.size() from numberOfRows.
                TTSection sectionObject = sections.get(row);

                TextView textView = (TextView)convertView.findViewById(MainActivity.ResourceNamed("id/mainTextView"));

                ImageView imageView = (ImageView) convertView.findViewById(MainActivity.ResourceNamed("id/mainImageView"));


                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                float logicalDensity = getResources().getDisplayMetrics().density;
                // Screen width in dp minus 28: 1080 px at density 3.0 gives 360 - 28 = 332 wide,
                // with the height fixed at 120.
                Integer widthInDp = (int) (size.x/logicalDensity - 28);
                Integer heightInDp = 120;

                // Same drawable, asset, then remote fallback as the activity rows.
                Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(getApplicationContext(), sectionObject.imageUrl);
                if (drawable == null) {
                    drawable = PandaImageHandler.tryGetDrawableFromAssets(getApplicationContext(), sectionObject.imageUrl);
                }
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);

                } else {
                    PandaImageHandler.tryDisplayFromCloudinary(sectionObject.imageUrl, imageView, "fill", widthInDp, heightInDp, null, true);
                }

                // Storing the section on the view lets the click handler read the section bound at
                // click time, even after the row has been recycled.
                imageView.setTag(sectionObject);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TTSection sectionObject = (TTSection)v.getTag();
                        // Tapping the image opens the section the same way a row click does.
                        openTabActivityWithSectionId(sectionObject.id);
                    }
                });

                textView.setText(sectionObject.name);
                textView.setTextColor(Color.parseColor("#ffffff"));
            }

            return convertView;
        }

        @Override
        public int getSectionHeaderViewTypeCount() {
            // Two header view types; section 0 maps to 0 and section 1 to 1, though only section 1
            // asks for a header.
            return 2;
        }

        @Override
        public int getSectionHeaderItemViewType(int section) {
            return section % 2; // alternate or not
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            // The list and map buttons are only shown if showMapView is true
            if (convertView == null) {
                // Unlike the rows, the header is reused without a tag check, since only one header
                // kind exists.
                LayoutInflater inflater = getLayoutInflater();
                Resources resources = getResources();
                int resourceId = MainActivity.ResourceNamed("layout/home_screen_section_header_view");
                XmlResourceParser layoutParser = resources.getLayout(resourceId);
                convertView = inflater.inflate(layoutParser, null);
            }

            // These are resource ids; getColor below turns them into color values.
            int theme_accent_color = MainActivity.ResourceNamed("color/theme_accent_color");
            int gray_light = MainActivity.ResourceNamed("color/gray_light");

            TextView textView = (TextView)convertView.findViewById(MainActivity.ResourceNamed("id/textView"));
            Button listButton = (Button)convertView.findViewById(MainActivity.ResourceNamed("id/listButton"));
            Button mapButton = (Button)convertView.findViewById(MainActivity.ResourceNamed("id/mapButton"));

            String sectionTitle = homeScreenModel.sectionTitle;
            // The title is set only when non-null and non-empty; otherwise the text from the
            // layout or a recycled view stays.
            if (sectionTitle != null && !sectionTitle.equals("")) {
                textView.setText(sectionTitle);
            }

            // The list button is tinted with the accent color and the map button grey, marking
            // list as the current view.
            if(HomeScreenActivity.this.homeScreenModel.showMapView) {

                listButton.setCompoundDrawablePadding(30);
                // Index 0 is the left compound drawable, which the layout must supply on both
                // buttons.
                Drawable listButtonDrawable = listButton.getCompoundDrawables()[0];
                listButtonDrawable.setColorFilter(getApplicationContext().getResources().getColor(theme_accent_color), PorterDuff.Mode.SRC_IN);
                listButton.setTextColor(getApplicationContext().getResources().getColor(theme_accent_color));

                mapButton.setCompoundDrawablePadding(30);
                Drawable mapButtonDrawable = mapButton.getCompoundDrawables()[0];
                mapButtonDrawable.setColorFilter(getApplicationContext().getResources().getColor(gray_light), PorterDuff.Mode.SRC_IN);
                mapButton.setTextColor(getApplicationContext().getResources().getColor(gray_light));
                mapButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Context context = getApplicationContext();
                        Intent intent = new Intent(context, HomeScreenMapActivity.class);
                        // Request code 1; the map screen's list button finishes with RESULT_OK,
                        // and onActivityResult then refreshes this list.
                        startActivityForResult(intent, 1);
                    }
                });

            } else {
                // GONE removes the buttons from the layout, and padding of 39 px above and below
                // keeps the header height for the title alone.
                listButton.setVisibility(View.GONE);
                mapButton.setVisibility(View.GONE);
                textView.setPadding(0, 39, 0, 39);
            }
            return convertView;
        }

		@Override
        public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
            // Only section 1 rows open anything; activity rows are handled by their button.
            super.onRowItemClick(parent, view, section, row, id);
            // Rows of section 0 are activities: their button handles them.
            if (section == 1) {
                // Same lookup and action as the section image's click handler.
                TTSection sectionObject = sections.get(row);
                openTabActivityWithSectionId(sectionObject.id);
            }
		}
	}

    /**
     * Orders sections by straight-line distance from a fixed location, nearest first.
     */
    public class SectionsDistanceComparator implements Comparator<TTSection> {
        private Location mLocation;

        public SectionsDistanceComparator(Location location) {
            mLocation = location;
        }

        @Override
        public int compare(TTSection lhs, TTSection rhs) {
            int result = 0;

            // With no location every pair compares equal, so the list keeps its order.
            if (mLocation != null) {
                // The provider strings are only labels; only the coordinates matter for
                // distanceTo.
                Location locationSection1 = new Location("locationSection1");
                locationSection1.setLongitude(lhs.longitude);
                locationSection1.setLatitude(lhs.latitude);

                Location locationSection2 = new Location("locationSection2");
                locationSection2.setLongitude(rhs.longitude);
                locationSection2.setLatitude(rhs.latitude);

                // Distances are in meters from each section to the user.
                float distanceFromUserToSection1 = locationSection1.distanceTo(mLocation);
                float distanceFromUserToSection2 = locationSection2.distanceTo(mLocation);

                // The scale and offset keep the order: 100 m and 250 m give 500 and 800, so the
                // result is -1 and the nearer section sorts first.
                double section1value = distanceFromUserToSection1 * 2.f  + 300.f;
                double section2value = distanceFromUserToSection2 * 2.f  + 300.f;

                if (section1value < section2value) {
                    result = -1;
                } else if (section2value < section1value) {
                    result = 1;
                }
            }
            return result;
        }
    }

    /**
     * Shows a spinner, syncs the section through the service, and opens it only if the sync
     * succeeds.
     */
    private void openTabActivityWithSectionId(final int sectionId) {
        // Download new content
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(getString(MainActivity.ResourceNamed("string/loading")));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        MainActivity.getService().synchronizeSection(sectionId, new PandaAPI.OnSyncCompleteHandler() {
            @Override
            public void onSyncComplete(boolean success) {
                // The spinner is dismissed on both success and failure; a failure opens nothing
                // and shows no message.
                progress.dismiss();
                if (success) {
                    // The static section id is set only after a successful sync and before
                    // TabActivity starts, which reads it through the shared helper.
                    PandaDbHelper.sectionId = sectionId;

                    // Open section
                    Context context = getApplicationContext();
                    Intent intent = new Intent(context, TabActivity.class);

                    Bundle extras = new Bundle();
                    // Tells TabActivity it was opened from the multi-section home screen.
                    extras.putBoolean ("multipleSectionBundle", true);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any returned activity, such as the map screen with request code 1, so the list
        // redraws with current data.
        mAdapter.notifyDataSetChanged();
    }
}
