/*
 * Shows one place group that has a route. It loads the group and its places from the database,
 * builds the screen only when places were found, and draws the places and the route's path on an
 * offline MapView once map tiles have loaded. The data path runs onCreate, then loadPlaces to fill
 * mPlaceGroup and mPlaces, then a tile-loader callback to refreshMapView. onPause takes the
 * markers off the map and onResume redraws them. GroupPlacesFragment reads the same place list
 * through getPlacesList, and downloadMap fetches this group's tiles, adds them to the map and
 * redraws.
 */
package com.pelretec.evp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.pelretec.evp.GroupPlacesFragment;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.TileLoader;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.MapDownloader;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupDaoImpl;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.Route;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements PlacesProvider so the embedded GroupPlacesFragment takes its place list from this
 * activity instead of querying it itself.
 */
public class RouteGroupActivity extends PandaFragmentActivity implements GroupPlacesFragment.PlacesProvider {

	protected GroupPlacesFragment mPlaceListFragment;

	protected ScrollView mScrollView;
	protected TextView mNameTextView;
	protected ImageButton mExpandButton;
	protected TextView mDescriptionTextView;
	/**
	 * Only setDescriptionExpanded changes this flag, and the shared expand listener reads it back
	 * to toggle the state.
	 */
	protected boolean mDescriptionTextIsExpanded=false;

	private MapView mMapBoxView;
	/**
	 * Markers currently added to mMapBoxView, so they can be removed again; refreshMapView
	 * rebuilds the list and onPause empties it.
	 */
	private ArrayList<Marker> mMarkers;
	private Button downloadButton;
	private PlaceGroup mPlaceGroup;

	/**
	 * Places of the group in link order; stays null if the query in loadPlaces throws.
	 */
	private List<Place> mPlaces;

	// The overlays of the last refreshMapView, replaced by the next one.
	private ItemizedIconOverlay mMarkersOverlay;
	private PathOverlay mPathOverlay;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.mMarkers = new ArrayList<Marker>();

		// Must run before the check below, because it sets both mPlaceGroup and mPlaces.
		this.loadPlaces();

		// With no places no layout is set and every view field stays null; onStart tests
		// mPlaceListFragment and onResume tests mMapBoxView for exactly this case.
		if (this.mPlaces!=null && this.mPlaces.size()>0) {
			this.setContentView(MainActivity.ResourceNamed("layout/activity_group"));

			// The theme_light boolean resource picks the background colour of the whole group
			// layout.
			Boolean isLightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
			int resourceId;
			if (isLightTheme) {
				resourceId = MainActivity.ResourceNamed("color/light_theme_background");
			} else {
				resourceId =  MainActivity.ResourceNamed("color/dark_theme_background");
			}

			View groupLayout = findViewById(MainActivity.ResourceNamed("id/group_layout"));
			groupLayout.setBackgroundResource(resourceId);

			TextView actionBarTitle = (TextView)this.getLayoutInflater().inflate(MainActivity.ResourceNamed("layout/actionbar_title"), null, false);
			actionBarTitle.setText(this.mPlaceGroup.name);
			actionBarTitle.setBackgroundColor(Color.TRANSPARENT);

			getActionBar().setCustomView(actionBarTitle);
			getActionBar().setDisplayShowTitleEnabled(false);
			getActionBar().setDisplayShowCustomEnabled(true);

			getActionBar().setDisplayHomeAsUpEnabled(true);

			mScrollView=(ScrollView)findViewById(
					MainActivity.ResourceNamed("id/activity_group_scrollview"));

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

			mNameTextView = (TextView)findViewById(
					MainActivity.ResourceNamed("id/activity_group_name"));
			mNameTextView.setText(mPlaceGroup.name );

			mExpandButton=(ImageButton)findViewById(
					MainActivity.ResourceNamed("id/activity_group_expandbutton"));
			// One listener serves both the image button and the text button below, and each tap
			// flips the current expanded state.
			View.OnClickListener expandOnClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RouteGroupActivity.this.setDescriptionExpanded(!RouteGroupActivity.this.getDescriptionExpanded());
				}
			};
			mExpandButton.setOnClickListener(expandOnClickListener);

			mDescriptionTextView=(TextView)findViewById(
					MainActivity.ResourceNamed("id/activity_group_description"));
			Button textExpandButtonView=(Button)findViewById(MainActivity.ResourceNamed("id/activity_group_text_expandbutton"));
			textExpandButtonView.setOnClickListener(expandOnClickListener);

			this.mMapBoxView = (MapView) this.findViewById(MainActivity.ResourceNamed("id/activity_group_map_offline"));
			Button trackButton = (Button)this.findViewById(MainActivity.ResourceNamed("id/activity_group_track_button"));

			this.downloadButton = (Button)this.findViewById(MainActivity.ResourceNamed("id/activity_group_download_button"));


			LinearLayout distanceView = (LinearLayout)this.findViewById(MainActivity.ResourceNamed("id/distance_view"));
			TextView distanceTextview = (TextView)this.findViewById(MainActivity.ResourceNamed("id/activity_group_distance_textview"));


			mMapBoxView.setVisibility(View.VISIBLE);

			distanceView.setVisibility(View.VISIBLE);

			ImageView distanceIcon = (ImageView)this.findViewById(MainActivity.ResourceNamed("id/distance_view_icon"));
			distanceIcon.setImageResource(MainActivity.ResourceNamed("drawable/icon_length"));


			// Only the first child route is used, here and in refreshMapView, so the group needs
			// at least one child route or indexing the empty array throws.
			Route route = (Route)this.mPlaceGroup.childRoutes.toArray()[0];
			distanceTextview.setText(route.lengthString());
			Drawable d = getResources().getDrawable(MainActivity.ResourceNamed("drawable/icon_download"));

			this.downloadButton.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
			this.downloadButton.setVisibility(View.VISIBLE);

			// A map already stored for this group needs no download button; onResume repeats this
			// check after returning to the screen.
			if (this.mPlaceGroup.mapDownloaded(this)) {
				downloadButton.setVisibility(View.GONE);
			}

			// The label switches to the downloading text at once; only the failure handler in
			// downloadMap changes it again, and success hides the button.
			this.downloadButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					downloadButton.setText(getString(MainActivity.ResourceNamed("string/downloading_map")));
					downloadMap();
				}
			});


			trackButton.setVisibility(View.VISIBLE);
			trackButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Intent intent = new Intent(getApplicationContext(), TrackRouteActivity.class);
					// TrackRouteActivity receives the group's _id under the content_autoid key.
					intent.putExtra("content_autoid", RouteGroupActivity.this.mPlaceGroup._id);
					RouteGroupActivity.this.startActivity(intent);
				}

			});

			FrameLayout onlineMapContainer = (FrameLayout)this.findViewById(MainActivity.ResourceNamed("id/activity_group_mapcontainer"));
			onlineMapContainer.setVisibility(View.GONE);


			TileLoader tileLoader = new TileLoader();
			// Markers and the path are only drawn after the tile layer is set, because
			// refreshMapView runs from this callback.
			tileLoader.loadTilesAsync(this, new TileLoader.OnTilesLoaded() {
				@Override
				public void onTileLoaded(MBTilesLayer tileLayer) {
					RouteGroupActivity.this.mMapBoxView.setTileSource(tileLayer);
					RouteGroupActivity.this.refreshMapView();
				}
			});



			View.OnTouchListener mapOnTouchListener = new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent m) {
					// Every action except ACTION_UP is consumed so the small map neither pans nor
					// zooms; for example a tap consumes ACTION_DOWN and then, on ACTION_UP, opens
					// GroupOfflineMapActivity and lets the event through.
					boolean eatEvent = true;

					switch (m.getActionMasked()) {
					case MotionEvent.ACTION_UP:
						eatEvent=false;
						Intent offlineMapIntent = new Intent(RouteGroupActivity.this.getApplicationContext(), GroupOfflineMapActivity.class);
						offlineMapIntent.putExtra("title", RouteGroupActivity.this.mPlaceGroup.name);
						offlineMapIntent.putExtra("groupId", RouteGroupActivity.this.mPlaceGroup._id);
						RouteGroupActivity.this.startActivity(offlineMapIntent);

						break;
					}

					return eatEvent;
				}
			};
			mMapBoxView.setOnTouchListener(mapOnTouchListener);

			mPlaceListFragment = new GroupPlacesFragment();
			// The moduleId extra of this activity's intent is passed on to the fragment unchanged.
			mPlaceListFragment.moduleId =
					getIntent().getStringExtra("moduleId");

			// The description is HTML turned into styled text; without one the whole description
			// block, expand buttons included, is hidden.
			if (this.mPlaceGroup.description!=null && this.mPlaceGroup.description.length()>0) {
				mDescriptionTextView.setText(
						PandaUtility.spannedStringFromHtmlString(
								this.mPlaceGroup.description));
			} else {
				LinearLayout metaLayout = (LinearLayout)this.findViewById(MainActivity.ResourceNamed("id/activity_group_description_metalayout"));
				metaLayout.setVisibility(View.GONE);
			}

			// Puts the place list into its container; the commit runs after every view above is
			// set up.
			ft.replace(MainActivity.ResourceNamed("id/activity_group_listcontainer"), mPlaceListFragment);

			ft.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the activity and the share item shares the group, but both cases still
		// fall through to the superclass, whose result is returned.
		if (item.getItemId() == android.R.id.home) {
			this.finish();
		} else if (item.getItemId()==MainActivity.ResourceNamed("id/action_share")) {
			this.shareGroup();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onStart() {
		super.onStart();
		Boolean isLightTheme = getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));

		// Dark theme only, and only when onCreate built the UI: the list gets the dark background
		// and the text container gets a shape with a one-unit black border.
		if (!isLightTheme && this.mPlaceListFragment != null) {
			// if dark theme, add background and include proper border
			int resourceId =  MainActivity.ResourceNamed("color/dark_theme_background");
			this.mPlaceListFragment.getView().setBackgroundResource(resourceId);

			int color = this.getResources().getColor(resourceId);
			int borderColor = Color.parseColor("#000000");
			Drawable background = this.generateShape(color, color, borderColor, 1, 0);
			View groupTextContainer = this.findViewById(MainActivity.ResourceNamed("id/group_text_container"));
			// setBackground exists from API 16 on; older devices take the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				groupTextContainer.setBackground(background);
			} else {
				groupTextContainer.setBackgroundDrawable(background);
			}

			TextView groupName = (TextView)groupTextContainer.findViewById(MainActivity.ResourceNamed("id/activity_group_name"));
			groupName.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// mMapBoxView stays null when onCreate built no UI.
		if (this.mMapBoxView == null) {
			return;
		}
		// onPause took the markers off the map: once the tiles have loaded, they go back on.
		if (this.mMarkersOverlay != null) {
			this.refreshMapView();
		}

		if (this.mPlaceGroup.mapDownloaded(this)) {
			downloadButton.setVisibility(View.GONE);
		}

		this.mMapBoxView.setUserLocationEnabled(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Markers come off the map while paused; the list is cleared even without a map, so
		// refreshMapView starts from an empty list.
		if (this.mMapBoxView!=null && this.mMarkers.size()>0) {
			for (Marker m: this.mMarkers) {
				this.mMapBoxView.removeMarker(m);
			}
		}

		this.mMarkers.clear();

		if (this.mMapBoxView!=null) {
			// Location updates stop while paused and onResume turns them back on.
			this.mMapBoxView.setUserLocationEnabled(false);
		}
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.

		boolean result = false;

		boolean isGroupSharingActive = false;
		// The share menu is inflated only when group sharing is among the active sharing features
		// and place favoriting is enabled; otherwise false is returned and Android shows no menu.
		if (PandaConfiguration.getInstance(this).activeSharingFeatures().
				contains(PandaConfiguration.PandaSharingFeatures.PandaSharingFeatureGroup)) {
			isGroupSharingActive = true;
		}

		// - Only allow sharing/favoriting for specific Panda features
		boolean isFavoritingActive = false;
		if (isGroupSharingActive && PandaConfiguration.getInstance(this).isPlaceFavoritingEnabled()) {
			isFavoritingActive = true;
		}
		if (isGroupSharingActive && isFavoritingActive) {
			getMenuInflater().inflate(MainActivity.ResourceNamed("menu/menu_group"), menu);
			result = super.onCreateOptionsMenu(menu);
		}
		return result;
	}


	/**
	 * Rebuilds all map content: old markers are removed, each place is refreshed from the database
	 * and turned into a marker, and the marker overlay and the route path overlay are replaced. A
	 * failed refresh skips only that place, and a place whose marker comes back null gets no
	 * marker.
	 */
	private void refreshMapView() {

		if (this.mMapBoxView!=null) {
			if (this.mMarkers.size()>0) {
				for (Marker m: this.mMarkers) {
					this.mMapBoxView.removeMarker(m);
				}
			}
			this.mMarkers.clear();
			for (Place place : this.mPlaces) {

				try {
					this.getPandaDbHelper().getPlaceDao().refresh(place);
					Marker marker = place.getConfiguredOfflineMapMarkerForPlace(this, this.getPandaDbHelper());
					if (marker!=null) {
						this.mMarkers.add(marker);
						this.mMapBoxView.addMarker(marker);
					}
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			// Dropping the previous overlay first keeps repeated refreshes from stacking overlays
			// on the map.
			this.mMapBoxView.removeOverlay(this.mMarkersOverlay);
			this.mMarkersOverlay = new ItemizedIconOverlay(this, mMarkers, new ItemizedIconOverlay.OnItemGestureListener<Marker>() {
				@Override
				public boolean onItemSingleTapUp(final int index, final Marker marker) {
					RouteGroupActivity.this.mMapBoxView.selectMarker(marker);
					View markerView = marker.getToolTip(RouteGroupActivity.this.mMapBoxView).getView();
					markerView.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent m) {
							// Only ACTION_DOWN opens ViewPlaceActivity, and returning false leaves
							// the touch to the tooltip view.
							if (m.getAction() == MotionEvent.ACTION_DOWN) {
								RouteGroupActivity.this.mMapBoxView.selectMarker(marker);

								// The cast needs each marker's related object to be a Place.
								Place p = (Place) marker.getRelatedObject();
								PandaUtility.openActivityWithAutoIdArgument(
										RouteGroupActivity.this.mMapBoxView.getContext(),
										ViewPlaceActivity.class, p._id);
							}

							return false;
						}
					});

					return true;
				}

				@Override
				public boolean onItemLongPress(final int index, final Marker marker) {
					return false;
				}
			});

			this.mMapBoxView.addItemizedOverlay(this.mMarkersOverlay);

			Route route = (Route)this.mPlaceGroup.childRoutes.toArray()[0];
			try {
				// The route is refreshed from the database before its colour, width and path
				// points are read.
				this.getPandaDbHelper().getRouteDao().refresh(route);
				this.mMapBoxView.removeOverlay(this.mPathOverlay);
				// The path takes its stroke colour and line width from the route itself.
				this.mPathOverlay = new PathOverlay(route.getStrokeColor(), (float) route.lineWidth);
				for (com.mapbox.mapboxsdk.geometry.LatLng location : route.getOfflinePathArrayLatLng()) {
					this.mPathOverlay.addPoint(location.getLatitude(), location.getLongitude());
				}
				this.mMapBoxView.addOverlay(this.mPathOverlay);

				// pad the route's bounding box vertically before zooming to it
				ArrayList<com.mapbox.mapboxsdk.geometry.LatLng> locations = route.getOfflinePathArray();
				BoundingBox bb = BoundingBox.fromLatLngs(locations);
				// Adds 30% of the latitude span above and below the route, for example a route
				// from 10.0 to 11.0 gives spread 0.3 and a box from 9.7 to 11.3; spreadH of zero
				// leaves the longitude range unchanged.
				double spread = (bb.getLatNorth()-bb.getLatSouth())*.3;
				double spreadH = 0.0;
				locations.add(new com.mapbox.mapboxsdk.geometry.LatLng(bb.getLatSouth()-spread, bb.getLonEast()+spreadH));
				locations.add(new com.mapbox.mapboxsdk.geometry.LatLng(bb.getLatNorth()+spread, bb.getLonWest()-spreadH));
				bb = BoundingBox.fromLatLngs(locations);
				this.mMapBoxView.zoomToBoundingBox(bb, true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Builds one joined query: places joined to their group links, the links joined to the group
	 * with this id and sorted by link order, and places also restricted to the section
	 * PandaDbHelper.sectionId and sorted by their own order. On SQLException the trace is printed
	 * and mPlaces stays null.
	 */
	private void loadPlaces() {
		try {
			// The group id is the auto-id argument this activity was started with.
			int placeGroupId = this.getAutoIdArgument();
			PlaceGroupDaoImpl placeGroupDao = this.getPandaDbHelper().getPlaceGroupDao();
			// mPlaceGroup is set before the place query, so it may hold the group even when the
			// place query fails.
			this.mPlaceGroup = placeGroupDao.queryForId(placeGroupId);


			QueryBuilder<PlaceGroup, Integer> groupQB = this.getPandaDbHelper().getPlaceGroupDao().queryBuilder();
			QueryBuilder<PlaceGroupLink, Integer> linkQB = this.getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
			QueryBuilder<Place, Integer> placeQB = this.getPandaDbHelper().getPlaceDao().queryBuilder();
			QueryBuilder<TTSection, Integer> sectionQB = this.getPandaDbHelper().getSectionDao().queryBuilder();

			groupQB.where().eq("_id", placeGroupId);
			linkQB.orderBy("order", true);
			linkQB.join(groupQB);
			placeQB.join(linkQB);

			sectionQB.where().eq("id", PandaDbHelper.sectionId);
			placeQB.join(sectionQB);
			placeQB.orderBy("order", true);

			mPlaces=placeQB.query();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	protected void setDescriptionExpanded(boolean expand) {
		this.mDescriptionTextIsExpanded = expand;
		this.mExpandButton.setSelected(expand);
		// Collapsed text shows three lines; Integer.MAX_VALUE lifts the limit entirely when
		// expanded.
		this.mDescriptionTextView.setMaxLines(expand ? Integer.MAX_VALUE : 3);
		this.mDescriptionTextView.invalidate();

		//re-scroll to top
		this.mScrollView.smoothScrollTo(0, 0);
	}

	protected boolean getDescriptionExpanded() {
		return this.mDescriptionTextIsExpanded;
	}



	/**
	 * Sharing works on the whole group loaded in loadPlaces.
	 */
	public void shareGroup() {
		this.getSharingUtility().launchSharingIntent(this.mPlaceGroup);
	}

	@Override
	public boolean displayingPopularPlaces() {
		return false;
	}

	/**
	 * Returns the list loaded in loadPlaces, which can be null when that query failed.
	 */
	@Override
	public List<Place> getPlacesList() {
		return this.mPlaces;
	}


	/**
	 * Starts the download of this group's offline map and waits for the downloader's callback. On
	 * success the group's tiles load asynchronously, are added to the map alongside the base
	 * tiles, the map is redrawn and the button hidden. On failure the button shows the inactive
	 * text and stays visible, so another tap runs the download again.
	 */
	public void downloadMap() {
		MapDownloader mapDownloader = new MapDownloader(this, this.getPandaDbHelper());

		mapDownloader.downloadOfflineMap(this.mPlaceGroup, new MapDownloader.OnMapUpdateCompleteHandler() {
			@Override
			public void onUpdateComplete() {
				TileLoader tileLoader = new TileLoader();
				// Unlike the loader in onCreate, this one is given the group, and its layer is
				// added with addTileSource rather than replacing the current source.
				tileLoader.loadTilesAsync(getApplicationContext(), mPlaceGroup, new TileLoader.OnTilesLoaded() {
					@Override
					public void onTileLoaded(MBTilesLayer tileLayer) {
						RouteGroupActivity.this.mMapBoxView.addTileSource(tileLayer);
						RouteGroupActivity.this.refreshMapView();

						RouteGroupActivity.this.downloadButton.setVisibility(View.GONE);
					}
				});
			}

			@Override
			public void onUpdateFailed() {
				RouteGroupActivity.this.downloadButton.setText(getString(MainActivity.ResourceNamed("string/button_download_inactive")));
			}
		});
	}

}
