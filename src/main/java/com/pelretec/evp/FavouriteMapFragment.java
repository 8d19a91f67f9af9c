/*
 * Narrows the group map to places marked favourite that also belong to the current section, and
 * stores the result in mMapPlaces.
 */
package com.pelretec.evp;

import com.j256.ormlite.stmt.QueryBuilder;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.TTSection;

import java.sql.SQLException;

/**
 * Online map of the favourite places of the current section.
 */
public class FavouriteMapFragment extends GroupMapFragment {

    public static FavouriteMapFragment newInstance() {
        return new FavouriteMapFragment();
    }

    @Override
    public void reloadPlaces() {
        try {
            QueryBuilder<Place, Integer> placesQuery = getPandaDbHelper().getPlaceDao().queryBuilder();
            placesQuery.where().eq("isFavorite", true);
            QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            // Joining the section query adds its id filter to the favourite filter, so both must
            // hold; on failure mMapPlaces is left as it was.
            mMapPlaces = placesQuery.join(sectionQuery).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
