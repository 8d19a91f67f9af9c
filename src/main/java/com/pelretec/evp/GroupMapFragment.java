package com.pelretec.evp;

import android.app.Activity;
import android.os.Bundle;

import com.pelretec.evp.fragments.OnlineMapFragment;

/**
 * Online map of a group's places, supplied by a PlacesProvider (the host activity unless one is
 * set).
 */
public class GroupMapFragment extends OnlineMapFragment {

    public static GroupMapFragment newInstance(int groupId) {
        GroupMapFragment fragment = new GroupMapFragment();
        Bundle args = new Bundle();
        args.putInt("content_autoid", groupId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (mPlacesProvider == null && activity instanceof GroupPlacesFragment.PlacesProvider) {
            mPlacesProvider = (GroupPlacesFragment.PlacesProvider) activity;
        }
    }

    public void refreshMapMarkers() {
        refresh();
    }
}
