package com.pelretec.evp;

import android.content.Context;
import android.content.Intent;

import com.pelretec.evp.activities.GroupActivity;
import com.pelretec.evp.activities.RouteGroupActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.model.PlaceGroup;

import java.sql.SQLException;

/**
 * Builds the intent of the screen that shows a place group: RouteGroupActivity for a group with
 * routes, otherwise GroupActivity. Null when the group cannot be loaded.
 */
public class GroupActivityFactory {

    /**
     * GroupActivity reads the module id under "module"; the base activity reads "moduleId".
     */
    public static Intent groupActivityControllerForGroup(Context ctx, int groupAutoId, String moduleId) {
        PlaceGroup group;
        try {
            group = ((PandaApplication) ctx.getApplicationContext()).getDbHelper().getPlaceGroupDao().queryForId(groupAutoId);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
        if (group == null) {
            return null;
        }
        Intent intent = new Intent(ctx, group.childRoutes.isEmpty() ? GroupActivity.class : RouteGroupActivity.class);
        intent.putExtra("content_autoid", groupAutoId);
        intent.putExtra("module", moduleId);
        intent.putExtra("moduleId", moduleId);
        return intent;
    }
}
