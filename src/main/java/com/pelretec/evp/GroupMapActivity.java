/*
 * Hosts a map of places selected by the id from getAutoIdArgument, and supplies the same places to
 * GroupPlacesFragment through the PlacesProvider interface. onCreate inflates the layout and puts
 * a GroupMapFragment built from that id into the map container. When that fragment uses
 * clustering, it also registers for the map-ready callback. It then loads places into mPlaces. The
 * two negative constants select all places or favorites of the current section, and -1 loads
 * nothing. Any other id names a place group: featured places are shown when it has subgroups, and
 * its own places otherwise.
 */
package com.pelretec.evp;

import android.os.Bundle;
import android.view.MenuItem;

import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTSection;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class GroupMapActivity extends PandaFragmentActivity implements GroupPlacesFragment.PlacesProvider, OnMapReadyCallback {

	private GroupMapFragment mMapFragment;
	/*
	 * Define constants to indicate special groups for fetching places
	 *  ALL_PLACES_GROUP => get all places
	 *  FAVORITE_PLACES_GROUP => get all favorite places
	 */
	public static final int ALL_PLACES_GROUP = -2;
	public static final int FAVORITE_PLACES_GROUP = -3;

	/**
	 * Stays null until loadPlaces assigns it, and also when the id is -1 or no query finishes;
	 * GroupPlacesFragment checks for that null.
	 */
	private List<Place> mPlaces;
	PlaceGroup mPlaceGroup = null;
	/**
	 * Set only when the chosen group has subgroups, so displayingPopularPlaces reports that the
	 * list holds featured places rather than the group's own.
	 */
	private boolean mShowingPopularPlaces = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(MainActivity.ResourceNamed("layout/activity_groupmap"));

		mMapFragment = GroupMapFragment.newInstance(getAutoIdArgument());
		getSupportFragmentManager().beginTransaction()
		.replace(MainActivity.ResourceNamed("id/activity_groupmap_mapcontainer"), mMapFragment, "groupMapFrag" + GroupActivity.class.getName())
		.commit();

		//If using clustering use map ready callback
		if (mMapFragment.getUseClustering()) {
			// The clusterer is set up later in onMapReady, so with clustering off it is never set
			// up.
			mMapFragment.getMapAsync(this);
		}

		loadPlaces();

		/*
		 * Enable Up button
		 */ 
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	   public void onMapReady(GoogleMap map) {
		mMapFragment.setUpClusterer();
	}

	private void loadPlaces() {
		try {
			int lPlacesGroupId = getAutoIdArgument();
			QueryBuilder<Place, Integer> placesQuery = getPandaDbHelper().getPlaceDao().queryBuilder();
			placesQuery.orderBy("name", true);
			QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
			sectionQuery.where().eq("id", PandaDbHelper.sectionId);
			placesQuery.join(sectionQuery);
			// Example: id -3 adds the isFavorite filter to the joined, name-ordered query; id -2
			// runs it unfiltered; id 7 ignores that query and reads group 7 instead.
			switch (lPlacesGroupId) {
			case GroupMapActivity.FAVORITE_PLACES_GROUP:
				placesQuery.where().eq("isFavorite", true);
				mPlaces = placesQuery.query();
				break; //Fetch from DB all the favorite places
			case GroupMapActivity.ALL_PLACES_GROUP:
				mPlaces = placesQuery.query();
				break; //Fetch from DB all the stored places
			default:
				// Id -1 matches neither constant and is skipped, which leaves mPlaces null and the
				// title unchanged.
				if (lPlacesGroupId != -1) {
					mPlaceGroup = getPandaDbHelper().getPlaceGroupDao().
							queryForId(lPlacesGroupId);
					getActionBar().setTitle(mPlaceGroup.name);

					//Check if it has groups (if so display featured places)
					List<PlaceGroup> lPlaceGroups = getPandaDbHelper().getPlaceGroupDao().
							getGroups(lPlacesGroupId, 0, -1);
					// A group with subgroups shows featured places drawn from those subgroups; a
					// group without them shows its own places.
					if(lPlaceGroups.size()>0) {
						mShowingPopularPlaces = true;
						mPlaces = getPandaDbHelper().getPlaceGroupDao().
								getFeaturedPlaces(lPlaceGroups);
					} else {
						mPlaces = mPlaceGroup.getPlaces(getPandaDbHelper());
					}
				}
				break;
			}
		} catch (SQLException e) {
			// Failures are only printed; mPlaces keeps its previous value, which is null if no
			// query finished.
			e.printStackTrace();
		}
	}

	/**
	 * Up navigation goes back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			handled = true;
			this.onBackPressed();
		}
		// Other menu items return false without calling the superclass.
		return handled;
	}

	/*
	 * Implementation for PlacesProvider interface
	 */
	@Override
	public boolean displayingPopularPlaces() {
		return mShowingPopularPlaces;
	}

	@Override
	public List<Place> getPlacesList() {
		return mPlaces;
	}
}
