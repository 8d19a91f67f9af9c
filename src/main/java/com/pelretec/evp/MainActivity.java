package com.pelretec.evp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelretec.evp.activities.HomeScreenActivity;
import com.pelretec.evp.activities.LinksPageActivity;
import com.pelretec.evp.activities.SingleScreenInstructionActivity;
import com.pelretec.evp.activities.TabActivity;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.api.PandaAPI;
import com.pelretec.panda.model.PandaDbHelper;

/**
 * The launcher. It shows the loading screen, opens the welcome page where one is configured, syncs
 * the content and opens the first screen: the home screen of a bundle of sections, or the tabs of
 * the one section, with the instruction screen on top where one is configured. It stays at the
 * bottom of the task and closes when the user comes back to it.
 */
public class MainActivity extends PandaFragmentActivity {
    private static final int REQUEST_WELCOME = 1;

    private boolean mRouted;

    /**
     * The id of a resource given as "type/name" (a leading "@" is allowed), or 0 when there is
     * none.
     */
    public static int ResourceNamed(String name) {
        Context context = PandaApplication.getContext();
        if (name.startsWith("@")) {
            name = name.substring(1);
        }
        return context.getResources().getIdentifier(name, null, context.getPackageName());
    }

    public static PandaAPI getService() {
        PandaApplication app = (PandaApplication) PandaApplication.getContext();
        return new PandaAPI(app, app.getDbHelper(), app.getDbEventBus());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceNamed("layout/activity_main"));

        String welcomeModuleId = PandaConfiguration.getInstance(this).welcomeModuleId();
        if (welcomeModuleId != null) {
            Intent intent = new Intent(this, LinksPageActivity.class);
            intent.putExtra("moduleId", welcomeModuleId);
            startActivityForResult(intent, REQUEST_WELCOME);
        } else {
            openFirstScreen();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WELCOME) {
            openFirstScreen();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the first screen leaves the app.
        if (mRouted) {
            finish();
        }
    }

    /** A failed sync still opens the screen, with what the database already holds. */
    private void openFirstScreen() {
        final PandaConfiguration configuration = PandaConfiguration.getInstance(this);
        if (configuration.homeScreenModel() != null) {
            getService().synchronizeSections(new PandaAPI.OnSyncCompleteHandler() {
                @Override
                public void onSyncComplete(boolean success) {
                    Intent intent = new Intent(MainActivity.this, HomeScreenActivity.class);
                    intent.putExtra("homeScreenModel", configuration.homeScreenModel());
                    open(intent);
                }
            });
        } else {
            PandaDbHelper.sectionId = configuration.sectionId();
            getService().synchronizeSection(configuration.sectionId(), new PandaAPI.OnSyncCompleteHandler() {
                @Override
                public void onSyncComplete(boolean success) {
                    open(new Intent(MainActivity.this, TabActivity.class));
                }
            });
        }
    }

    private void open(Intent firstScreen) {
        mRouted = true;
        startActivity(firstScreen);
        if (PandaConfiguration.getInstance(this).instructionModel() != null) {
            Intent intent = new Intent(this, SingleScreenInstructionActivity.class);
            intent.putExtra("model", PandaConfiguration.getInstance(this).instructionModel());
            startActivity(intent);
        }
    }
}
