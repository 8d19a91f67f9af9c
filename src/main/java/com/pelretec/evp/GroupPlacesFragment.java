/*
 * Shows places supplied by the hosting activity in a grid, instead of querying the database
 * itself. onAttach stores the activity as a PlacesProvider. onCreateView runs after that and
 * copies the provider's list through queryPlaces, which passes the copy to the inherited
 * sortPlacesByLocationIfNeeded. Location updates are requested once the Google API client
 * connects, followed by a data refresh, and each later fix only replaces the stored location.
 */
package com.pelretec.evp;

import android.app.ActionBar;
import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelretec.evp.fragments.SquarePlacesFragment;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.views.ContentWrappingGridView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

public class GroupPlacesFragment extends SquarePlacesFragment {
	
	/**
	 * Set in onAttach; while it is null, queryPlaces returns an empty list.
	 */
	private PlacesProvider mPlacesProvider = null;

	/**
	 * Returns a new instance of this fragment.
	 */
	public static GroupPlacesFragment newInstance() {
		GroupPlacesFragment fragment = new GroupPlacesFragment();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		View retView = super.onCreateView(inflater, container, savedInstanceState);

		// The provider is already set because onAttach comes before onCreateView, so this holds
		// whatever list the activity has loaded by then.
		mPlaces = queryPlaces();
		return retView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mGridView != null) {
			((ContentWrappingGridView) mGridView).setWrapsContent(true);
			mGridView.setFocusable(false);
		}
	}

	public ContentWrappingGridView getGridView() {
		return (ContentWrappingGridView) mGridView;
	}
	
	@Override
	public void onTabUnselected(ActionBar.Tab tab) {
	}

	@Override
	public List<Place> queryPlaces() {
		List<Place> placesList = new ArrayList<Place>();
		// Without a provider, or when the host has no places list (its load failed), the result
		// is an empty list.
		if(mPlacesProvider!=null && mPlacesProvider.getPlacesList()!=null) {
			// Copying into a new list lets the sort reorder places without changing the order of
			// the provider's own list.
			placesList.addAll(mPlacesProvider.getPlacesList());
			//Sort places by location if that's possible
			sortPlacesByLocationIfNeeded(placesList);
		}
		return placesList;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement PlacesProvider; otherwise the rethrown exception names the
			// activity in its message.
			mPlacesProvider = (PlacesProvider) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PlacesProvider");
		}
	}

	/**
	 * Implemented by activities that contain this fragment to supply
	 * the places it shows.
	 */
	public interface PlacesProvider {

		/**
		 * Lets a host report that its list holds featured places; nothing in this fragment reads
		 * it.
		 */
		public boolean displayingPopularPlaces();
		public List<Place> getPlacesList();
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

		// The refresh follows the update request, so the grid is rebuilt as soon as the client
		// connects.
		refreshData();
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Only the latest fix is stored; no refresh happens here.
		mLastLocation = loc;
	}

	@Override
	public void onConnectionSuspended(int arg0) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

}
