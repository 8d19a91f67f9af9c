/*
 * Shows the places of a module's place groups as a list under a map header, with an action-bar
 * spinner to pick one group or all of them and a search view to filter by text. onActivityCreated
 * loads the groups and builds one of two maps: an offline tile map when there is no network and
 * offline maps are configured, or otherwise a child Google map fragment. It then wires up the
 * spinner and the search view. Spinner picks, searches, database events and location changes all
 * lead to refreshData, which reloads the groups, re-queries the places, redraws the markers and
 * updates the header text. A Google API client supplies the last location, which is used to sort
 * places by distance when the module's sort mode asks for it, and tapping either map opens a
 * full-screen map for the current group.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.pelretec.evp.GroupMapActivity;
import com.pelretec.evp.GroupMapFragment;
import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.evp.activities.OfflineMapActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaSupportMapFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 
 * This fragment shows places of a certain place group on a map/list
 * 
 */
public class MapListFragment extends BasePlaceListTabFragment implements
		GroupPlacesFragment.PlacesProvider, PandaSupportMapFragment.MapAttachedListener, PandaTabFragment,
		
									 GoogleApiClient.ConnectionCallbacks,
									 GoogleApiClient.OnConnectionFailedListener,
									 LocationListener, OnMapReadyCallback {
	
	/**
	 * Icon URLs kept index for index with mPlaceGroupNames; getPlaceGroups appends
	 * SPINNER_ITEM_ALL_ICON_NAME last so it lines up with the "all" name.
	 */
	private ArrayList<String> mPlaceGroupImages;
	/**
	 * Spinner labels: one name per group in mPlaceGroupArrayList order, then a final "all" entry,
	 * so the size is the group count plus one.
	 */
	private ArrayList<String> mPlaceGroupNames;
	/**
	 * Markers placed on the offline MapView, kept so refreshMap and onPause can remove them again.
	 */
	private ArrayList<Marker> mMarkers;
	/**
	 * Online child map fragment; it stays null in offline mode, which sends refreshMap to the
	 * offline branch.
	 */
	private GroupMapFragment mMapFragment;
	private SearchView mSearchView;
	/**
	 * Current search text, or null when no search is active; queryPlaces filters only when it is
	 * non-null.
	 */
	private String mSearchTerm;
	private MapView mMapView;
	private ActionBarArrayAdapter mBarArrayAdapter;
	private Spinner mSpinner;
	/**
	 * Null means the spinner's "all" entry is selected.
	 */
	private PlaceGroup mSelectedPlaceGroup;
	private ArrayList<PlaceGroup> mPlaceGroupArrayList;
	private TileLoader tileLoader;
    private GoogleApiClient mGoogleApiClient;
	private TextView mHeaderTextView;
    /**
     * Latest known device location, taken from the fused provider in queryPlaces and updated in
     * onLocationChanged.
     */
    private Location mLastLocation;
	/**
	 * Configured wish for offline maps, read once in onActivityCreated; offline mode applies only
	 * when this is true and no network is available.
	 */
	private boolean useOffline;

	/**
	 * Bundle key under which moduleId survives recreation of the fragment.
	 */
	static final String STATE_MODULE_ID = "moduleId";
	private static final String SPINNER_ITEM_ALL_ICON_NAME = "icon_all";
	
	static final int TOP_MAP_PLACES_TO_LOAD = 10;
	static final float TOP_PLACES_DISTANCE_TOLERANCE = 1000f;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// moduleId is restored only on recreation; on first creation the saved state is null and
		// the field is left as it is.
		if (savedInstanceState != null)
		{
			moduleId = savedInstanceState.getString(STATE_MODULE_ID);
		}
		
		// Created before any refresh so that refreshMap and onPause can iterate it safely from the
		// start.
		mMarkers = new ArrayList<Marker>();
        mGoogleApiClient =
                new GoogleApiClient.Builder( getActivity() )
                        .addApi( LocationServices.API )
                        .addConnectionCallbacks( this )
                        .addOnConnectionFailedListener( this )
                        .build();
        // The connection is made asynchronously; onConnected later starts location updates and
        // refreshes the data.
        mGoogleApiClient.connect();

        // Registration lets databaseContentUpdate receive bus events; it is undone in onDestroy.
        getPandaDbEventBus().register(this);
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View theView = super.onCreateView(inflater, container, savedInstanceState);	
		
		return theView;	

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		//get the place groups
		getPlaceGroups();		
		
		//access the map view			
		mMapHeaderView = LayoutInflater.from(getActivity()).inflate(MainActivity.ResourceNamed("layout/listview_explore_header"), null);
		mHeaderTextView = (TextView) mMapHeaderView.findViewById(MainActivity.ResourceNamed("id/explore_header_text_view"));
		
		super.onActivityCreated(savedInstanceState);		
		
		setHasOptionsMenu(true);
		
		final ActionBar actionBar = getActivity().getActionBar();		
			
		mMapView = (MapView)mMapHeaderView.findViewById(MainActivity.ResourceNamed("id/explore_map_view_offline"));                
		View onlineMapView = mMapHeaderView.findViewById(MainActivity.ResourceNamed("id/explore_map_view_online"));
		useOffline = PandaConfiguration.getInstance(getActivity()).loadsOfflineMap();
		
        //build the map
		if (!PandaUtility.isNetworkAvailable(getActivity()) && useOffline)
		{
		                 
	        // Offline branch: the online container is hidden and tiles load asynchronously; once a
	        // tile layer arrives, it is set on the map and refreshMap redraws the markers on it.
	        onlineMapView.setVisibility(View.GONE);
	        
	        tileLoader = new TileLoader();
	        tileLoader.loadTilesAsync(getActivity(),
	                new TileLoader.OnTilesLoaded() {
	                    @Override
	                    public void onTileLoaded(MBTilesLayer tileLayer) {
	                        mMapView.setTileSource(tileLayer);
	                        refreshMap();
	                    }
	                });
	        mMapView.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	                // False tells android to continue, otherwise it delays the event
	                boolean ret = true;
	                // Every touch event except ACTION_UP is consumed; ACTION_UP opens the
	                // full-screen map and returns false so the view still receives the release.
	                switch (event.getActionMasked()) {
	                    case MotionEvent.ACTION_UP:
	                        loadFullScreenMap();
	                        ret = false;
	                        break;
	                }
	                return ret;
	            }
	        });
		}
		else
		{
			// Online branch: the offline view is hidden but mMapView stays assigned, so onResume
			// and onPause can still call it.
			mMapView.setVisibility(View.GONE);
			initializeOnlineMapFragment();
		}

		
		
				
		//search bar
		mSearchView = new SearchView(getActivity());
		mSearchView.setIconified(true);		
		mSearchView.setMaxWidth(740);		
		// Looks up the platform's internal search text view by its resource name so the typed text
		// can be recoloured.
		int searchTextId = mSearchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
		TextView searchText = (TextView) mSearchView.findViewById(searchTextId);		
		searchText.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/white")));
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {		
				// Submitting stores the term, clears the saved list state and re-queries; typing
				// alone triggers no query.
				mSearchTerm = query;
				
				//clear the state
				state = null;
				
				refreshData();
				
				mSearchView.clearFocus();
				
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning true marks each text change as handled without any refresh.
				return true;
			}
		});
		
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			
			@Override
			public boolean onClose() {
				// Closing the search drops the filter; returning false lets the SearchView run its
				// default collapse.
				mSearchTerm = null;
				refreshData();				
				return false;
			}
		});
		
		//set up array adapter with data
		mBarArrayAdapter = new ActionBarArrayAdapter(getActivity(), mPlaceGroupNames, mPlaceGroupImages);
		// The adapter holds mPlaceGroupNames at this point; refreshCategories later clears it and
		// refills it from the rebuilt lists.
		mBarArrayAdapter.setDropDownViewResource(MainActivity.ResourceNamed("layout/spinner_row"));
		// The spinner, its adapter binding and its listener are set up only once per fragment
		// instance.
		if (mSpinner == null){
			
			mSpinner = (Spinner) LayoutInflater.from(getActivity()).inflate(MainActivity.ResourceNamed("layout/spinner"), null);
			mSpinner.setAdapter(mBarArrayAdapter);
			// Starts on the last entry, the "all" item, which matches mSelectedPlaceGroup being
			// null.
			mSpinner.setSelection(mPlaceGroupNames.size()-1);
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					
					//set the selected place group; the last entry stands for all groups
					
					if (mPlaceGroupArrayList != null){
						// Example: with 3 groups, positions 0 to 2 select a group, while position
						// 3 equals the list size and clears the selection.
						if (position == mPlaceGroupArrayList.size()){
							mSelectedPlaceGroup = null;
						}
						else{
							mSelectedPlaceGroup = mPlaceGroupArrayList.get(position);
						}
					}
					
					//clear the state
					state = null;
					
					refreshData();					
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					
				}
			});
			
			
			//set the custom view
			if(getActivity().getActionBar().getCustomView() == null){
				// The spinner is installed only when the action bar has no custom view yet;
				// onFragmentBecameVisible sets it again anyway.
				actionBar.setCustomView(mSpinner);
			}
			
			
		}

        View emptyView = getActivity().getLayoutInflater().inflate(MainActivity.ResourceNamed("layout/explorer_empty_view"),null,false);

        updateEmptyView(emptyView);
	}

    /**
     * Adds the online map fragment to the header container once; the tag lookup finds an existing
     * fragment after recreation, so no second copy is added.
     */
    private void initializeOnlineMapFragment() {
        FragmentManager fm = getChildFragmentManager();
        mMapFragment = (GroupMapFragment) fm.findFragmentByTag("groupMapFrag");

        if(mMapFragment == null) {
            //initialize the map fragment
            mMapFragment = GroupMapFragment.newInstance(GroupMapActivity.ALL_PLACES_GROUP);
            mMapFragment.setPlacesProvider(this);
            mMapFragment.setMapFragmentAttachedListener(this);
            mMapFragment.setZoomToBoundsPadding(75);
            // The map is requested asynchronously only with clustering, so onMapReady, which sets
            // up the clusterer, runs only in that case.
            if(mMapFragment.getUseClustering()) {
                mMapFragment.getMapAsync(this);
            }
            FragmentTransaction fmt = fm.beginTransaction();
            fmt.add(MainActivity.ResourceNamed("id/explore_map_view_online"), mMapFragment, "groupMapFrag").commit();
        }
    }
	

	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		savedState.putString(STATE_MODULE_ID, moduleId);
		super.onSaveInstanceState(savedState);	
	}
	
	/**
	 * Chooses the target with the same offline test as onActivityCreated. The offline activity
	 * gets a title and a group id, the online one only a group id under "content_autoid", and
	 * ALL_PLACES_GROUP stands in when no group is selected.
	 */
	private void loadFullScreenMap()
	{
		Intent nextIntent;
		//new intent for the full screen map
		if (!PandaUtility.isNetworkAvailable(getActivity()) && useOffline)
		{
			nextIntent = new Intent(getActivity(), OfflineMapActivity.class);
			if (mSelectedPlaceGroup != null){
				nextIntent.putExtra("title",mSelectedPlaceGroup.name );
				nextIntent.putExtra("groupId",mSelectedPlaceGroup._id);				
			} else {
				nextIntent.putExtra("title", getActivity().getString(MainActivity.ResourceNamed("string/all_attractions")));
				nextIntent.putExtra("groupId",GroupMapActivity.ALL_PLACES_GROUP);
			}
				
		}
		else
		{
			nextIntent = new Intent(getActivity(),GroupMapActivity.class);
			if (mSelectedPlaceGroup != null){				
				nextIntent.putExtra("content_autoid", mSelectedPlaceGroup._id);
			} else {
				nextIntent.putExtra("content_autoid", GroupMapActivity.ALL_PLACES_GROUP);
			}
		}
		
		// start new activity
		startActivity(nextIntent);	
	}

	
	@Override
	protected void onFragmentBecameVisible()
	{
		// Each time the tab becomes visible, the spinner replaces the title in the action bar;
		// onTabUnselected turns this back.
		super.onFragmentBecameVisible();
		
		// show the spinner in the action bar
		if (getActivity() != null)
		{
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);
			getActivity().getActionBar().setDisplayShowTitleEnabled(false);
			getActivity().getActionBar().setCustomView(mSpinner);
		} 
		
	}
	
	@Override
	public void onTabReselected(ActionBar.Tab tab) {
		
		//set the custom view
		if (getActivity() != null){
			getActivity().getActionBar().setDisplayShowCustomEnabled(true);			
			getActivity().getActionBar().setCustomView(mSpinner);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab) {
		
		//revert the action bar back
		if (getActivity() != null){
			getActivity().getActionBar().setDisplayShowCustomEnabled(false);
			getActivity().getActionBar().setDisplayShowTitleEnabled(true);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// The search item hosts mSearchView as its action view and is always shown in the action
		// bar.
		menu.add("Search").setIcon(MainActivity.ResourceNamed("drawable/ic_menu_search"))
				.setActionView(mSearchView)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
				;
		
		// On every API level except 16, the collapsed search icon is swapped for the app's
		// drawable; the null check covers a platform id that isn't found.
		if (Build.VERSION.SDK_INT != 16){
			int searchImgId = getResources().getIdentifier("android:id/search_button", null, null); 
			ImageView v = (ImageView) mSearchView.findViewById(searchImgId);
			if (v != null)
			{
				v.setImageResource(MainActivity.ResourceNamed("drawable/ic_menu_search"));
			}
		}
			
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Location display on the offline map is on while the fragment is resumed and is turned
		// off in onPause.
		mMapView.setUserLocationEnabled(true);
	}
	
	@Override
	public void refreshData() {
		//refresh categories 
		refreshCategories();
		super.refreshData();
		refreshMap();
		refreshHeaderText();
	}

	private void refreshCategories()
	{
		// getPlaceGroups replaces the name and image lists with new ones, so the adapter's own
		// list is cleared and refilled by copying.
		getPlaceGroups();
		
		//clear the array
		if (mPlaceGroupNames != null && mBarArrayAdapter != null){
			mBarArrayAdapter.clear();
			mBarArrayAdapter.addAll(mPlaceGroupNames);
			mBarArrayAdapter.updateImages(mPlaceGroupImages);
			mBarArrayAdapter.notifyDataSetChanged();
		}
		
	}
	
	private void refreshHeaderText()
	{
		String headerText;
		// Example: group "Museums" during a search gives "RESULTS - MUSEUMS"; with no group
		// selected, the "all attractions" string is used instead.
		if (mSelectedPlaceGroup != null)			
			headerText = mSelectedPlaceGroup.name != null ? mSelectedPlaceGroup.name : "";
		else
			headerText = getActivity().getString(MainActivity.ResourceNamed("string/all_attractions"));
		if (mSearchTerm != null)
			headerText = "results - "+headerText;
		
		mHeaderTextView.setText(headerText.toUpperCase());
	}
	
	
	private void refreshMap()
	{
		// With network, the online fragment refreshes its own markers; otherwise the offline
		// MapView is redrawn from mPlaces.
		if (mMapFragment != null && PandaUtility.isNetworkAvailable(getActivity())){
			mMapFragment.refreshMapMarkers();			
		}
		else if(mMapView != null){
			
			//remove existing markers from the map
			if (mMarkers.size() > 0){
				for (Marker m : mMarkers) {
					if (m != null)
						mMapView.removeMarker(m);
				}				
			}
				
			//add the markers
			for (Place place : mPlaces) {
				// Places with a latitude or longitude of exactly zero are skipped and get no
				// marker.
				if (place.latitude != 0 && place.longitude != 0){
					
					Marker markerView = place.getConfiguredOfflineMapMarkerForPlace(getActivity(), getPandaDbHelper());				
		        	mMapView.addMarker(markerView);
		        	mMarkers.add(markerView);
				}
			}
			
			//center
			LatLng center = new LatLng(55.675346,12.580654);
			mMapView.setCenter(center);
			mMapView.setZoom(15f);
		}
	}
	
	//helper method to get the place groups and configure the array adapter
	
	public void getPlaceGroups()
	{
		// Rebuilds names and icons from the database: it finds the module with moduleId joined to
		// the current section, lists that module's groups and then appends the "all" entry. If the
		// helper is null or a query throws, the lists hold only the "all" entry and
		// mPlaceGroupArrayList keeps its earlier value.
		mPlaceGroupImages = new ArrayList<String>();
		mPlaceGroupNames = new ArrayList<String>();
		
		PandaDbHelper db = getPandaDbHelper();
		
		if (db != null){
			try {
				
				QueryBuilder<TTSection, Integer> sectionQuery = db.getSectionDao().queryBuilder();
				// Limits the module lookup to the section in PandaDbHelper.sectionId.
				sectionQuery.where().eq("id", PandaDbHelper.sectionId);
				TTModule module = getPandaDbHelper().getModuleDao().queryBuilder().join(sectionQuery).where().eq("module", moduleId).queryForFirst();
				
				mPlaceGroupArrayList = (ArrayList<PlaceGroup>) db.getPlaceGroupDao().getGroups(-1, 0, module._id);
				
				for (PlaceGroup pg : mPlaceGroupArrayList) {
					
					
					String iconUrl = null;
					
					// A group without a category gets a null icon, which getDropDownView skips.
					if (pg.category != null){
						iconUrl = pg.category.iconUrl;
					} 
					
					mPlaceGroupImages.add(iconUrl);
					mPlaceGroupNames.add(pg.name);
				}
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
		
		// The "all" entry is added in every case, after any groups found.
		mPlaceGroupNames.add(getActivity().getString(MainActivity.ResourceNamed("string/all")));
		
		mPlaceGroupImages.add(SPINNER_ITEM_ALL_ICON_NAME);
			
			
		
	}
	
	@Override
	public List<Place> queryPlaces() {
		// Builds a single ORMLite query: a join on group links for the chosen scope, an optional
		// text filter and ordering by name, then an optional re-sort by distance. A SQLException
		// leaves the empty list to be returned.
		List<Place> tempPlaces = new ArrayList<Place>();
		PandaDbHelper dbHelper = getPandaDbHelper();
		
		// Reset so that distances are shown only when this call actually sorts by location.
		isPlacesListSorted = false;
		
		try {
			if (dbHelper != null) {
				PlaceDaoImpl placeDao = dbHelper.getPlaceDao();
				QueryBuilder<Place, Integer> queryBuilder = placeDao.queryBuilder();
				
				QueryBuilder<PlaceGroupLink, Integer> placeGroupLinkQueryBuilder = dbHelper.getPlaceGroupLinkDao().queryBuilder();
				List<PlaceGroup> childGroups = new ArrayList<PlaceGroup>();
				
				if (mSelectedPlaceGroup != null){
					childGroups = dbHelper.getPlaceGroupDao().getGroups(mSelectedPlaceGroup._id, 0, - 1);
					
					// Example: a selected group with child groups A and B matches links to A or B,
					// not the parent itself; a group without children matches its own links.
					if (childGroups.size() > 0)
						placeGroupLinkQueryBuilder.where().in("group", childGroups);
					else
						placeGroupLinkQueryBuilder.where().eq("group",mSelectedPlaceGroup._id);					
					
					// distinct keeps a place linked to several matching groups from appearing once
					// per link.
					queryBuilder.distinct().join(placeGroupLinkQueryBuilder);
				} else if (mPlaceGroupArrayList != null && mPlaceGroupArrayList.size() > 0){
				
					//get all of the children also
					for (PlaceGroup pg: mPlaceGroupArrayList) {
						// For "all", childGroups collects the children of every listed group; if
						// none have children, the listed groups themselves are used.
						childGroups.addAll(dbHelper.getPlaceGroupDao().getGroups(pg._id, 0, - 1));
					}
					
					if (childGroups.size() > 0)
						placeGroupLinkQueryBuilder.where().in("group", childGroups);
					else
						placeGroupLinkQueryBuilder.where().in("group", mPlaceGroupArrayList);
				
					//get current places joined by place group
					queryBuilder.join(placeGroupLinkQueryBuilder);	
				}			
				
				if (mSearchTerm != null){					
					
					// The three LIKE conditions are ORed, and SelectArg binds the term as a
					// parameter; with the % wildcards, "art" matches a name like "Modern Art
					// Museum".
					Where<Place, Integer> where = queryBuilder.where();					
					where.like("name", new SelectArg("%"+mSearchTerm+"%"));
					where.or();
					where.like("notes", new SelectArg("%"+mSearchTerm+"%"));	
					where.or();
					where.like("addressString", new SelectArg("%"+mSearchTerm+"%"));
				}
							
					
				queryBuilder.orderBy("name", true);				
				tempPlaces = queryBuilder.query();

                // The fused last location is fetched only once, from a connected client. After
                // that, mLastLocation is kept current by onLocationChanged.
                if (mLastLocation == null && mGoogleApiClient.isConnected())
                    mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);

                String sortMode = null;

                // The sort mode comes from this module's block settings; only "user_location"
                // triggers a distance sort, and only when a location is known.
                PandaBlockSettings blockSettings = PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);

                if (blockSettings != null)
                {
                    sortMode = blockSettings.getPlacesSortMode();
                }

                if (mLastLocation != null && sortMode != null && sortMode.equals("user_location"))
                {
                    // The comparator also stores each place's distance on it; isPlacesListSorted
                    // then tells the list to show those distances.
                    Collections.sort(tempPlaces, new PlaceDistanceComparator(mLastLocation));
                    isPlacesListSorted = true;
                }
			}
		} catch (SQLException e) {			
			e.printStackTrace();
		}
		
		return tempPlaces;
		
	}

	/**
	 * Otto delivers database update events here, and the whole view refreshes.
	 */
	@Subscribe
	public void databaseContentUpdate(DatabaseContentUpdatedEvent event)
	{
		refreshData();
	}

    @Override
    public void onConnected(Bundle connectionHint) {
        // Requests high-accuracy updates every 10 seconds, at most every 5 seconds, delivered to
        // onLocationChanged; the refresh lets queryPlaces fetch the last location now that the
        // client is connected.
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        refreshData();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
    }
    @Override
    public void onLocationChanged(Location location) {

        // A refresh happens only on the first fix or after a move of more than 100 metres; for
        // example, a 40 metre move just stores the new location without re-sorting.
        if (mLastLocation == null || mLastLocation.distanceTo(location) > 100)
        {
            mLastLocation = location;
            refreshData();
        }


        mLastLocation = location;
    }


    /**
	 * the adapter for the map spinner options
	 *
	 */
	private class ActionBarArrayAdapter extends ArrayAdapter<String> implements SpinnerAdapter {

		private Context mContext;
		private ArrayList<String> mImages;
		
		public ActionBarArrayAdapter(Context context, ArrayList<String> items,ArrayList<String> images) {
			super(context, 0, items);
			mContext = context;
			mImages = images;
		}		
		
		public void updateImages(ArrayList<String> images){
			mImages = images;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					
			// The collapsed spinner shows the spinner_title layout as it is, reusing convertView;
			// nothing per position is bound to it.
			View returnView;
			
			//just display the group name
			if (convertView == null)
			{
				returnView = LayoutInflater.from(mContext).inflate(MainActivity.ResourceNamed("layout/spinner_title"), null);
			}
			else
			{
				returnView = convertView;
			}
							
			return returnView;			
		}

		@Override
		public View getDropDownView(int pos, View view, ViewGroup container) {
			
			TextView resultView;
			
			// A recycled row is reused and must be the TextView inflated below.
			if (view == null)
			{
				resultView = (TextView) LayoutInflater.from(mContext).inflate(MainActivity.ResourceNamed("layout/spinner_row"), null);			
			}
			else
			{
				resultView = (TextView) view;
			}
			
			//set the label
			resultView.setText(getItem(pos));
            // The bounds check guards against the icon list being shorter than the item list.
            if (pos < mImages.size())
            {
                String iconURL = mImages.get(pos);

                if (iconURL != null)
                {
                    // The icon comes from the assets, or for the "all" entry from the bundled
                    // drawable; a bitmap that is found becomes the row's left compound drawable.
                    Bitmap btm =tryLoadFromResources(iconURL);
                    if (btm != null)
                    {
                        Drawable drawable = new BitmapDrawable(getResources(),btm);
                        resultView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                    }
                    else
                    {
                        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
                        options.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        options.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        options.displayer(new FadeInBitmapDisplayer(150, true, true, false));
                        options.resetViewBeforeLoading(false);
                    }
                }
            }

			return resultView;
		}		
	}	
	
	

	@Override
	public boolean displayingPopularPlaces() {
		// This fragment never reports its list as popular places.
		return false;
	}

	@Override
	public List<Place> getPlacesList() {
		return mPlaces;
	}

	@Override
	public boolean shouldDisplayDistance() {	
		// Distances are shown only when the last query sorted by location.
		return isPlacesListSorted;
	}

	@Override
	public void onMapAttached(GoogleMap map) {
		//configure the map appearance/behavior
		UiSettings settings = map.getUiSettings();
		
		settings.setMyLocationButtonEnabled(false);
		settings.setZoomControlsEnabled(false);
		settings.setAllGesturesEnabled(false);

		map.setOnInfoWindowClickListener(null);

        final GoogleMap.OnMapClickListener clickListener = new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final com.google.android.gms.maps.model.LatLng point) {
                loadFullScreenMap();
            }
        };
        map.setOnMapClickListener(clickListener);
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
                clickListener.onMapClick(null);
                // Returning true consumes the marker click, so the map's default marker handling
                // does not run.
                return true;
            }
        });
	}

	@Override
	public GoogleApiClient getGoogleApiClient() {
		return mGoogleApiClient;
	}

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Runs only after getMapAsync was requested in initializeOnlineMapFragment, so
        // mMapFragment is already set.
        mMapFragment.setUpClusterer();
    }

    /**
	 * 
	 * This utility method returns the bitmap from the assets or, for the
	 * "all" spinner item, from the app embedded drawable
	 */
	private Bitmap tryLoadFromResources(String imgURL){
		
		// Assets are tried first; only the "all" icon name falls back to the bundled drawable, and
		// any other miss returns null.
		Bitmap returnBtm = null;
		

        returnBtm = PandaImageHandler.tryGetBitmapFromAssets(getActivity(),imgURL);


        if (returnBtm == null)
		{
			if (imgURL.equals(SPINNER_ITEM_ALL_ICON_NAME))
			{
				//load the bitmap
				int imgId = MainActivity.ResourceNamed("@drawable/icon_all");
				returnBtm = BitmapFactory.decodeResource(getResources(), imgId);
		
			}
		}
		
		return returnBtm;
	}
	
	/**
	 * Orders places by weighted distance: free places use their raw distance in metres, others
	 * count double plus 300. Example: a free place 500 m away scores 500 and a non-free place 150
	 * m away scores 600, so the free one comes first. With a null location every pair compares
	 * equal.
	 */
	private class PlaceDistanceComparator implements Comparator<Place>
	{
		private Location mLocation;
		
		PlaceDistanceComparator(Location location)
		{
			mLocation = location;
		}
		
		@Override
		public int compare(Place p1, Place p2) {
			
			int result = 0;
			
			if (mLocation != null)
			{
				//compute the bias value
				Location loc1 = new Location("locPlace1");
				loc1.setLongitude(p1.longitude);
				loc1.setLatitude(p1.latitude);
				
				Location loc2 = new Location("locPlace2");
				loc2.setLongitude(p2.longitude);
				loc2.setLatitude(p2.latitude);                
				
				float biasDist1 = loc1.distanceTo(mLocation);
                // Side effect: each comparison stores the raw, unweighted distance on the place
                // for display.
                p1.setDistanceToLastLocation(biasDist1);
				float biasDist2 = loc2.distanceTo(mLocation);
                p2.setDistanceToLastLocation(biasDist2);

                double computedDistance1;
                if (p1.isFree())
                    computedDistance1 = biasDist1;
                else
                    computedDistance1 = biasDist1 * 2 + 300;
                double computedDistance2;
                if (p2.isFree())
                    computedDistance2 = biasDist2;
                else
                    computedDistance2 = biasDist2 * 2 + 300;
                if (computedDistance1 < computedDistance2)
					result = -1; 
				else if (computedDistance2 < computedDistance1)
					result = 1;
				else
					result = 0;
			}
			

			return result;
		}
		
	}

    @Override
    public void onPause()
    {
        super.onPause();
        // Markers are removed from the offline map and the list is cleared, so the next refreshMap
        // starts with no markers.
        if (mMapView != null && mMarkers.size() > 0)
        {
            for (Marker m : mMarkers) {
                mMapView.removeMarker(m);
            }
        }
        mMarkers.clear();
        mMapView.setUserLocationEnabled(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// The client reconnects on each start, paired with the disconnect in onStop.
		mGoogleApiClient.connect();
	}


	@Override
	public void onStop() {	
		super.onStop();
		// Disconnecting ends the client's location updates until onConnected runs again after the
		// next onStart.
		mGoogleApiClient.disconnect();
	}

		
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Unregistering stops bus events from reaching the fragment after it is destroyed.
        getPandaDbEventBus().unregister(this);
        if (mMapView != null)
        {
            // Detaches the offline tile provider, and the tile loader is stopped so a pending
            // asynchronous load does not continue.
            mMapView.getTileProvider().detach();
        }
        if(tileLoader != null)
        {
            tileLoader.stop();
        }
    }
}
