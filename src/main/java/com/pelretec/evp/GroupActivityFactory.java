package com.pelretec.evp;

import android.content.Context;
import android.content.Intent;

import com.pelretec.evp.activities.GroupActivity;

/**
 * Builds the intent of the screen that shows a place group.
 */
public class GroupActivityFactory {

    /**
     * GroupActivity reads the module id under "module"; the base activity reads "moduleId".
     */
    public static Intent groupActivityControllerForGroup(Context ctx, int groupAutoId, String moduleId) {
        Intent intent = new Intent(ctx, GroupActivity.class);
        intent.putExtra("content_autoid", groupAutoId);
        intent.putExtra("module", moduleId);
        intent.putExtra("moduleId", moduleId);
        return intent;
    }
}
