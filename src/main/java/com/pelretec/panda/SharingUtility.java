/*
 * Builds share text from a content's "name" and "URL" values and the app name, using the format
 * configured for the content's type, and offers it as plain text through the system chooser. The
 * constructor fixes the activity, the format configuration, the chooser title and the app name.
 * launchSharingIntent reads the content afresh on each call.
 */
package com.pelretec.panda;

import android.app.Activity;
import android.content.Intent;

import com.pelretec.evp.MainActivity;

import java.util.HashMap;

/**
 * Shares places and groups as text through the system chooser, in the configured format.
 */
public class SharingUtility {
    public interface ShareableContent {
        ShareableContentMap getShareableContentMap();

        ShareableContentType getSharingContentType();
    }

    /** Holds "name" and "URL". */
    public static class ShareableContentMap extends HashMap<String, String> {
    }

    public enum ShareableContentType { PLACE, PLACEGROUP }

    private final Activity mActivity;
    private final PandaConfiguration.SharingConfiguration mConfiguration;
    private final String mDialogTitle;
    private final String mAppName;

    public SharingUtility(Activity activity, PandaConfiguration.SharingConfiguration configuration, String dialogTitle, String appName) {
        mActivity = activity;
        mConfiguration = configuration;
        mDialogTitle = dialogTitle;
        mAppName = appName;
    }

    /**
     * A missing key becomes "", so its placeholder collapses to nothing. For example, the format
     * "{name} {URL}" with name "Harbour" and no URL gives "Harbour ", which trim() turns into
     * "Harbour". The subject falls back to the app name when the name is empty, and the chooser
     * title falls back to the share string resource when mDialogTitle is null.
     */
    public void launchSharingIntent(ShareableContent content) {
        ShareableContentMap map = content.getShareableContentMap();
        String name = map.get("name") != null ? map.get("name") : "";
        String url = map.get("URL") != null ? map.get("URL") : "";
        String text = mConfiguration.formatFor(content.getSharingContentType())
                .replace("{name}", name).replace("{URL}", url).replace("{appName}", mAppName);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, name.length() > 0 ? name : mAppName);
        intent.putExtra(Intent.EXTRA_TEXT, text.trim());
        mActivity.startActivity(Intent.createChooser(intent, mDialogTitle != null ? mDialogTitle
                : mActivity.getString(MainActivity.ResourceNamed("string/action_button_title_share"))));
    }
}
