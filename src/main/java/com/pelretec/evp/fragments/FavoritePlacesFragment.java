/*
 * Shows the favourite places of the current section in the grid inherited from
 * SquarePlacesFragment. When there are none, it swaps the whole view for an empty-state layout.
 * showingEmptyScreen records which layout was built. onResume compares it with the current result
 * and asks TabActivity to rebuild the tabs when the two differ. Once the Google API client
 * connects, it asks for frequent high-accuracy location updates, keeps the latest fix, and
 * refreshes the data.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ContentWrappingGridView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FavoritePlacesFragment extends SquarePlacesFragment {

	private boolean showingEmptyScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Queried here, before the base onActivityCreated queries again, because the choice of
        // layout has to be made when the view is created.
        mPlaces = queryPlaces();
        if (mPlaces.size() == 0) {
            showingEmptyScreen = true;
            // An empty result replaces the view the superclass built with the empty-state layout.
            // The flag lets onResume notice later changes.
            v = inflater.inflate(
                    MainActivity.ResourceNamed("layout/favorite_empty_view"),
                    null, false);
        } else
            showingEmptyScreen = false;

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid is configured only when places were found, because only then was the grid
        // layout returned. It wraps its content and does not take focus.
        if (mPlaces.size() > 0) {
            ((ContentWrappingGridView) mGridView).setWrapsContent(true);
            mGridView.setFocusable(false);
        }

        trackedViewName = getActivity().getString(
                MainActivity.ResourceNamed("string/tab_title_favorites"));
    }

	@Override
	public void onTabUnselected(ActionBar.Tab tab) {

	}

	@Override
	public void onResume() {
		super.onResume();

		// The place count may have changed while the user was away, for example after favouriting
		// a place. If it went from empty to non-empty, or the other way, the current layout is
		// wrong, and the tabs are rebuilt instead of patching this view.
		if ((mPlaces.size() > 0 && showingEmptyScreen)
				|| (mPlaces.size() == 0 && !showingEmptyScreen))
			((TabActivity) getActivity()).refreshTabs();
	}

	@Override
	public List<Place> queryPlaces() {

		// An absent database helper or a failing query leaves this empty list, never null, so the
		// size checks in the lifecycle methods stay valid.
		List<Place> tempPlaces = new ArrayList<Place>();
		PandaDbHelper pandaDbHelper = getPandaDbHelper();
		if (pandaDbHelper != null) {
			try {
				PlaceDaoImpl daoPlaces = pandaDbHelper.getPlaceDao();
				QueryBuilder<Place, Integer> queryBuilder = daoPlaces
						.queryBuilder();
				// Keeps only places flagged isFavorite. The section join below further limits them
				// to places linked to the section whose id is PandaDbHelper.sectionId.
				queryBuilder.where().eq("isFavorite", true);

				QueryBuilder<TTSection, Integer> sectionQueryBuilder = getPandaDbHelper()
						.getSectionDao().queryBuilder();
				sectionQueryBuilder.where()
						.eq("id", PandaDbHelper.sectionId);
				queryBuilder.join(sectionQueryBuilder);

				PreparedQuery<Place> preparedQuery = queryBuilder.prepare();

				tempPlaces = daoPlaces.query(preparedQuery);

				// Sorting happens before the list is returned, so both the first load and
				// refreshData get the same ordering.
				sortPlacesByLocationIfNeeded(tempPlaces);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return tempPlaces;
	}

	/*--------------------------------
	 * Implementation of ConnectionCallbacks, OnConnectionFailedListener
	 --------------------------------*/
	@Override
	public void onConnected(Bundle connectionHint) {

		// Asks for high-accuracy fixes about every 1000 ms. Each fix arrives in onLocationChanged.
		mLocationRequest = LocationRequest.create().setPriority(
				LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(1000L);
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);

		 // Refreshed once the connection exists, so the first query after connecting runs with
		 // location updates already requested.
		 refreshData();
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only stores the fix. Nothing here requeries or re-sorts the list when a new location
		// arrives.
		mLastLocation = location;
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// The connection to Google Play services was lost
		Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// An unresolvable error has occurred and a connection to Google Play
		// services could not be established
		Log.i("PlacesTabFragment", "GoogleApiClient connection has failed");
	}

}
