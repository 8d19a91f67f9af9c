/*
 * Supplies a grid of places for this module, filtered to the place groups named in the module's
 * block settings and limited to the current section. queryPlaces overrides the query of its base
 * class, stores the group ids it used and sorts the result by location where the base decides to.
 * The map menu button then opens an offline camping map with those same group ids and the action
 * bar title.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;

import com.pelretec.evp.activities.CampingOfflineMapActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.PlaceDaoImpl;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.PlaceGroupLink;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.ContentWrappingGridView;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import net.ixvedor.base.R;

public class MapListPlacesFragment extends SquarePlacesFragment implements PandaTabFragment {
	public static final String Tag = "MapListPlacesFragment";
	protected GridView mGridView;
	/**
	 * Group ids from the block settings; set by queryPlaces and sent with the map intent, so it is
	 * null if the map is opened before any query.
	 */
	private ArrayList<String> mGroupIDs;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		
		// The cast requires the grid to be a ContentWrappingGridView; wrapping content and
		// dropping focus let the grid sit inside an outer scrolling layout.
		if (mGridView != null) {
			((ContentWrappingGridView)mGridView).setWrapsContent(true);
			mGridView.setFocusable(false);
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.menu_button_show_map) {
			Intent intent = new Intent(getActivity(), CampingOfflineMapActivity.class);
			intent.putStringArrayListExtra("groupIDs", mGroupIDs);
			intent.putExtra("title", getActivity().getActionBar().getTitle());
			startActivity(intent);
		}

		// The base handler still runs even after this button started the map activity.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public List<Place> queryPlaces() {
		List<Place> tempPlaces = new ArrayList<>();
		
		PandaDbHelper dbHelper = getPandaDbHelper();
		
		try {
			if(dbHelper != null) {
				PlaceDaoImpl placesDao = dbHelper.getPlaceDao();
				QueryBuilder<PlaceGroup, Integer> placeGroupsQueryBuilder = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
				QueryBuilder<PlaceGroupLink, Integer> placeGroupsLinkQueryBuilder = getPandaDbHelper().getPlaceGroupLinkDao().queryBuilder();
				QueryBuilder<Place, Integer> placesQueryBuilder = placesDao.queryBuilder();
				
				QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
				
				// Block settings are looked up by this fragment's moduleId and are null when none
				// exist, giving an empty id list.
				PandaPlacesBlockSettings blockSettings = (PandaPlacesBlockSettings) PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId);

                if (blockSettings != null) {
                    mGroupIDs = blockSettings.getMapListPlacesPlaceGroups();
                }else{
                    mGroupIDs = new ArrayList<>();
                }

                // With no group ids the group joins are skipped and every place in the section is
                // returned.
                if (mGroupIDs != null && mGroupIDs.size() > 0) {
                    placeGroupsQueryBuilder.where().in("id", mGroupIDs);
                    // Places are joined through their group links to the filtered groups, so only
                    // places linked to a listed group remain.
                    placeGroupsLinkQueryBuilder.join(placeGroupsQueryBuilder);
                    placesQueryBuilder.join(placeGroupsLinkQueryBuilder);
                }

                sectionQuery.where().eq("id", PandaDbHelper.sectionId);

                placesQueryBuilder.join(sectionQuery);
				tempPlaces = placesDao.query(placesQueryBuilder.prepare());

				sortPlacesByLocationIfNeeded(tempPlaces);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return tempPlaces;
	}



	@Override
	public void onTabUnselected(ActionBar.Tab tab) {}

}
