/*
 * Loads every place joined to the section whose id is in PandaDbHelper.sectionId into mMapPlaces,
 * for the group map to draw.
 */
package com.pelretec.evp;

import com.j256.ormlite.stmt.QueryBuilder;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;

import java.sql.SQLException;

/**
 * Online map of all places of the current section.
 */
public class AllGroupMapFragment extends GroupMapFragment {

    public static AllGroupMapFragment newInstance() {
        return new AllGroupMapFragment();
    }

    @Override
    public void reloadPlaces() {
        try {
            // The join keeps only places linked to that section row.
            QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            // On a query failure mMapPlaces keeps whatever it held before.
            mMapPlaces = getPandaDbHelper().getPlaceDao().queryBuilder().join(sectionQuery).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
