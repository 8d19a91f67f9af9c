/*
 * Lists the place groups that have routes in the current section, sorted by distance from the user
 * when a location is known, and opens a group's screen when it is tapped. getGroups builds the
 * list from the route table, a join on the section and each group's default image. It is rerun on
 * database update events and each time the location API connects. The Google API client is built
 * and connected in onCreate, disconnected in onStop and reconnected in onStart. On connection it
 * starts one-second high-accuracy location updates and rebuilds the list, and the menu's map
 * button passes the group ids to an offline routes map screen.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.RouteGroupActivity;
import com.pelretec.evp.activities.RoutesOfflineMapActivity;
import com.pelretec.panda.PandaAnalytics;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ixvedor.base.R;

public class MapListGroupsFragment extends PandaFragment
        implements
        PandaTabFragment,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String LOG_TAG = MapListGroupsFragment.class.getSimpleName();
    private static final String screenName = LOG_TAG;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Groups from the first getGroups call; the adapter is built over it and the map menu reads
     * ids from it.
     */
    private ArrayList<PlaceGroup> mGroups;
    /**
     * Set by onLocationChanged, and overwritten by getGroups with the last known location whenever
     * the client is connected.
     */
    private Location mLastLocation = null;
    protected RouteItemArrayAdapter routeItemArrayAdapter;

    protected ListView mListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets databaseContentUpdate receive events; unregistered in onDestroy.
        getPandaDbEventBus().register(this);

        // connect to Google API
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // connect is asynchronous, so the getGroups call below normally runs unconnected and
        // returns groups unsorted; onConnected rebuilds the list sorted.
        mGoogleApiClient.connect();

        mGroups = getGroups();

        routeItemArrayAdapter = new RouteItemArrayAdapter(getActivity(), MainActivity.ResourceNamed("layout/listitem_route"), mGroups);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_routes"), container, false);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The list is looked up in the activity's view hierarchy, which works because
        // onActivityCreated runs after this fragment's view is attached.
        mListView = (ListView) getActivity().findViewById(MainActivity.ResourceNamed("id/routes_list_view"));

        mListView.setAdapter(routeItemArrayAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The tapped group is taken from the adapter by position, so it matches the
                // current sorted order.
                PlaceGroup group = (PlaceGroup) mListView.getAdapter().getItem(position);
                Intent i = new Intent(MapListGroupsFragment.this.getActivity(), RouteGroupActivity.class);
                // The group id and this module's id are passed as extras to RouteGroupActivity.
                i.putExtra("content_autoid", group._id);
                i.putExtra("moduleId", moduleId);
                MapListGroupsFragment.this.getActivity().startActivity(i);
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MainActivity.ResourceNamed("menu/menu_map"), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch(item.getItemId()) {
            case R.id.menu_button_show_map:
                Intent intent = new Intent(getActivity(), RoutesOfflineMapActivity.class);

                ArrayList<Integer> groupIds = new ArrayList<>();

                // Ids come from mGroups in list order, one per group.
                for(PlaceGroup group: mGroups)
                    groupIds.add(group._id);

                intent.putIntegerArrayListExtra("groupIDs", groupIds);
                intent.putExtra("title", "Routes");

                startActivity(intent);

                // Returns false even though the tap was handled by starting the map screen.
                result = false;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onFragmentBecameVisible() {
        PandaAnalytics.sendView("Route Tab");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reconnects after onStop's disconnect; onConnected then requests location updates again.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the connect in onStart.
        mGoogleApiClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }

    private ArrayList<PlaceGroup> getGroups() {
        // Without a database helper the list is empty and no location sort is attempted.
        if(getPandaDbHelper() == null)
            return new ArrayList<>();

        QueryBuilder<Route, Integer> routeQueryBuilder = getPandaDbHelper().getRouteDao().queryBuilder();
        QueryBuilder<PlaceGroup, Integer> placeGroupQueryBuilder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();

        List<Route> tempRoutes;

        try {
            tempRoutes = routeQueryBuilder.query();
        } catch (SQLException e) {
            tempRoutes = new ArrayList<>();
            e.printStackTrace();
        }

        List<Integer> groupIds = null;

        // With no routes groupIds stays null and the group query below is skipped, giving an empty
        // list.
        if(tempRoutes.size() > 0) {
            groupIds = new ArrayList<>();

            for (Route route : tempRoutes) {
                // One id per route, so a group with several routes appears several times; the IN
                // filter still returns it once.
                groupIds.add(route.group._id);
            }
        }

        List<PlaceGroup> tempGroups = new ArrayList<>();

        if(groupIds != null && groupIds.size() > 0) {
            try {
                // Groups are filtered to those referenced by a route and joined to the section
                // whose id is PandaDbHelper.sectionId; on SQLException the list stays empty.
                placeGroupQueryBuilder.where().in("_id", groupIds);

                QueryBuilder<TTSection, Integer> sectionQueryBuilder = getPandaDbHelper().getSectionDao().queryBuilder();
                sectionQueryBuilder.where().eq("id", PandaDbHelper.sectionId);

                PreparedQuery<PlaceGroup> prepQuery = placeGroupQueryBuilder.join(sectionQueryBuilder).prepare();
                tempGroups = new ArrayList<>(getPandaDbHelper().getPlaceGroupDao().query(prepQuery));

            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if(tempGroups != null && tempGroups.size() > 0)
            for (PlaceGroup group : tempGroups) {
                try {
                    // imageFilename ends up null when the default image has no url.
                    String imageFilename = group.getDefaultImage(getPandaDbHelper()).imageUrl != null ? group.getDefaultImage(getPandaDbHelper()).imageUrl : null;

                    group.imageFilename = imageFilename;
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }

        // Sorting needs both a connected client and a last known location; otherwise groups keep
        // the database order.
        if (mGoogleApiClient.isConnected()) {
            mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            //sort routes by distance from user
            if(mLastLocation != null) {
                Collections.sort(tempGroups, new GroupDistanceComparator(mLastLocation));
            }
        }

        // A fresh copy is returned so callers never share tempGroups.
        return new ArrayList<>(tempGroups);
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab) {

    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab) {

    }

    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        // The adapter is emptied and refilled, then told to redraw.
        routeItemArrayAdapter.clear();
        routeItemArrayAdapter.addAll(getGroups());
        routeItemArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Requests high-accuracy updates every 1000 ms.
        LocationRequest mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000);

        // Updates only store mLastLocation in onLocationChanged; the list is re-sorted only on the
        // next getGroups call.
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);

        routeItemArrayAdapter.clear();
        routeItemArrayAdapter.addAll(getGroups());
        routeItemArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
    }

    /**
     * Orders groups by the distance from the user's location to the offline start point of each
     * group's first child route, nearest first; for example a group starting 2.0 away sorts before
     * one starting 5.0 away. A group with several routes is ranked by whichever route childRoutes
     * yields first.
     */
    private class GroupDistanceComparator implements Comparator<PlaceGroup> {
        private LatLng mLatLng;

        GroupDistanceComparator(Location location) {
            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        }

        @Override
        public int compare(PlaceGroup group1, PlaceGroup group2) {
            Route route1 = (Route) group1.childRoutes.toArray()[0];
            Route route2 = (Route) group2.childRoutes.toArray()[0];

            float distance1 = route1.getOfflineStartLatLng().distanceTo(mLatLng);
            float distance2 = route2.getOfflineStartLatLng().distanceTo(mLatLng);

            return Float.compare(distance1, distance2);
        }
    }

}
