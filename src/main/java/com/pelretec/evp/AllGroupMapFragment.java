package com.pelretec.evp;

import com.j256.ormlite.stmt.QueryBuilder;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.Place;
import com.pelretec.panda.model.TTSection;

import java.sql.SQLException;
import java.util.List;

/**
 * Online map of all places of the current section.
 */
public class AllGroupMapFragment extends GroupMapFragment {

    public static AllGroupMapFragment newInstance() {
        return new AllGroupMapFragment();
    }

    @Override
    protected List<Place> getPlaces() throws SQLException {
        QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
        sectionQuery.where().eq("id", PandaDbHelper.sectionId);
        return getPandaDbHelper().getPlaceDao().queryBuilder().join(sectionQuery).query();
    }
}
