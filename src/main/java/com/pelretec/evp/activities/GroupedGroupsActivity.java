/*
 * Hosts a GroupedGroupsFragment in the groups layout with up navigation, passing the launching
 * intent's extras on as the fragment's arguments.
 */
package com.pelretec.evp.activities;

import android.os.Bundle;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.fragments.GroupedGroupsFragment;
import com.pelretec.panda.PandaFragmentActivity;

public class GroupedGroupsActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(MainActivity.ResourceNamed("layout/activity_groups"));
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
        // On recreation the fragment manager restores the existing fragment, so a new one is added
        // only on first creation.
        if (savedInstanceState == null) {
            GroupedGroupsFragment fragment = new GroupedGroupsFragment();

            Bundle args = getIntent().getExtras();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
            	.add(MainActivity.ResourceNamed("id/container"), fragment)
                .commit();
        }
    }
    
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unregisters this activity from the database event bus as it is destroyed.
		getPandaDbEventBus().unregister(this);
	}

}
