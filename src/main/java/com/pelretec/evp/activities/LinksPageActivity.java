/*
 * Hosts a LinksPageFragment full screen with the action bar hidden, passing it the module id from
 * the intent and an isWelcomeScreen flag set to true.
 */
package com.pelretec.evp.activities;

import android.app.ActionBar;
import android.os.Bundle;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.fragments.LinksPageFragment;
import com.pelretec.panda.PandaFragmentActivity;

public class LinksPageActivity extends PandaFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.ResourceNamed("layout/activity_welcome"));

        ActionBar actionBar = this.getActionBar();
        actionBar.hide();

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the one already added.
        if (savedInstanceState == null) {
            LinksPageFragment fragment = new LinksPageFragment();
            String moduleId = getIntent().getStringExtra("moduleId");
            fragment.moduleId = moduleId;
            Bundle bundle = new Bundle();
            bundle.putBoolean("isWelcomeScreen", true);
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction()
            .add(MainActivity.ResourceNamed("id/container"), fragment).commit();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters this activity from the database event bus when it is destroyed.
        this.getPandaDbEventBus().unregister(this);
    }
}
