/*
 * Shows the current section's favorite places in a grid, ordered by their order column rather than
 * by name. queryPlaces keeps places with isFavorite true, joins them to the section whose id is
 * PandaDbHelper.sectionId, and passes the result to the inherited sortPlacesByLocationIfNeeded.
 * onResume re-runs that query each time the fragment resumes, before the superclass resumes.
 * Location updates are requested once the Google API client connects, and the data is then
 * refreshed.
 */
package com.pelretec.evp;

import android.app.ActionBar;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.pelretec.evp.fragments.SquarePlacesFragment;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ContentWrappingGridView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FavoritePlacesFragment extends SquarePlacesFragment {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The grid is configured only when the inherited view exists, so a missing grid is skipped
		// instead of causing a failure.
		if (mGridView != null) {
			((ContentWrappingGridView) mGridView).setWrapsContent(true);
			mGridView.setFocusable(false);
		}
	}

	@Override
	public void onResume() {
		// Assigning mPlaces before super.onResume means the superclass already holds the freshly
		// queried list when it resumes.
		mPlaces = queryPlaces();
		super.onResume();
	}

	public ContentWrappingGridView getGridView() {
		return (ContentWrappingGridView) mGridView;
	}

	@Override
	public List<Place> queryPlaces() {
		List<Place> tempPlaces = new ArrayList<Place>();
		PandaDbHelper dbh = getPandaDbHelper();
		if(dbh != null) {
			try {
				PlaceDaoImpl placesDao = dbh.getPlaceDao();
				QueryBuilder<Place, Integer> placesQuery = placesDao.queryBuilder();
				// The favorite filter and the section join together keep only the favorites of the
				// current section; no matches gives an empty list.
				placesQuery.where().eq("isFavorite", true);
				placesQuery.orderBy("order", true);
				QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
				sectionQuery.where().eq("id", PandaDbHelper.sectionId);
				placesQuery.join(sectionQuery);
				tempPlaces = placesDao.query(placesQuery.prepare());
				
				//Sort places by location if that's possible
				sortPlacesByLocationIfNeeded(tempPlaces);
			}
			catch (SQLException e) {
				// On failure the empty list built above is returned, never null.
				e.printStackTrace();
			}
		}
		return tempPlaces;
	}

	public static FavoritePlacesFragment newInstance() {
		FavoritePlacesFragment fragment = new FavoritePlacesFragment();
		return fragment;
	}
	
	/*
	 * Location API methods
	 */
	@Override
	public void onConnected(Bundle arg0) {
		mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(1000); // Update location every second
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		// The refresh follows the update request immediately, before a new fix has necessarily
		// arrived.
		refreshData();
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Only the latest fix is stored; the list is not rebuilt here.
		mLastLocation = loc;
	}
	
	@Override
	public void onConnectionSuspended(int arg0) {
		Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab) {
	}
}
