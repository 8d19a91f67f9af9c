/*
 * Shows a scrollable list of places that each subclass supplies through queryPlaces, and opens a
 * place's detail screen when its row is tapped. onCreateView finds the list and its empty-state
 * container in the inflated layout. onActivityCreated then runs the first query, adds an optional
 * header, and attaches the adapter, which gets this fragment as its distance-info source.
 * refreshData needs that adapter, so it only works after onActivityCreated. It requeries, refills
 * the adapter, and restores the scroll state that onPause saved.
 */
package com.pelretec.evp.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.ViewPlaceActivity;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.model.Place;

import java.util.List;

public abstract class BasePlaceListTabFragment extends PandaFragment implements PlaceItemArrayAdapter.PlacesDistanceInfo {

	protected ListView mListView;

	private ViewGroup mEmptyViewGroup;

	protected List<Place> mPlaces;

	protected boolean isPlacesListSorted = false;

	protected View mMapHeaderView;

	protected Parcelable state;

	private PlaceItemArrayAdapter mArrayAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_baseplace_list_tab"), container, false);

		mListView = (ListView) v.findViewById(MainActivity
				.ResourceNamed("id/fragment_base_list_view"));
		mEmptyViewGroup = (ViewGroup) v.findViewById(MainActivity
				.ResourceNamed("id/base_list_empty_view"));
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mPlaces = queryPlaces();

        // The header is added before setAdapter. A header added through addHeaderView(View)
        // carries null data, so a tap on it gives a null item, and the click handler skips it.
        if (mMapHeaderView != null)
            mListView.addHeaderView(mMapHeaderView);

		mArrayAdapter = new PlaceItemArrayAdapter(getActivity(),
				MainActivity.ResourceNamed("layout/listitem_place"), mPlaces,
				this);
		mListView.setAdapter(mArrayAdapter);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long rowId) {
						// getItemAtPosition counts header rows, so the position from the click
						// maps straight to the right place.
						Place place = (Place) mListView
								.getItemAtPosition(position);

						if (place != null)
							PandaUtility.openActivityWithAutoIdArgument(
									getActivity(), ViewPlaceActivity.class,
									place._id);
					}
				});

		if (mEmptyViewGroup != null) {
			mListView.setEmptyView(mEmptyViewGroup);
		}

	}

	public abstract List<Place> queryPlaces();

	/**
	 * Requires that onCreateView found the empty-view container. Any previous empty view is
	 * replaced, not stacked.
	 */
	public void updateEmptyView(View newEmptyView) {
		mEmptyViewGroup.removeAllViews();
		mEmptyViewGroup.addView(newEmptyView);
	}

	public void refreshData() {

		// Only the adapter's contents change. The adapter and the listeners set in
		// onActivityCreated are kept.
		mPlaces = queryPlaces();

		mArrayAdapter.clear();
		mArrayAdapter.addAll(mPlaces);
		mArrayAdapter.notifyDataSetChanged();

		// state stays null until the first onPause, so the first refresh keeps the current scroll
		// position.
		if (state != null)
			mListView.onRestoreInstanceState(state);
	}

	@Override
	public void onPause() {
		// Saved before super.onPause so refreshData can return the list to the same scroll
		// position when the fragment comes back.
		state = mListView.onSaveInstanceState();
		super.onPause();
	}

}
