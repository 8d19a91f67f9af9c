package com.pelretec.panda;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;

import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

/**
 * Base of the tab and screen fragments: module id, database, event bus and view reporting.
 */
public class PandaFragment extends Fragment {
    public String moduleId;
    public String trackedViewName;

    protected PandaDbHelper getPandaDbHelper() {
        return ((PandaApplication) PandaApplication.getContext()).getDbHelper();
    }

    protected Bus getPandaDbEventBus() {
        return ((PandaApplication) PandaApplication.getContext()).getDbEventBus();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            onFragmentBecameVisible();
        }
    }

    protected void onFragmentBecameVisible() {
        // Example: "NewsFragment" becomes "NewsViewController".
        PandaAnalytics.sendView(trackedViewName != null ? trackedViewName : getClass().getSimpleName().replace("Fragment", "ViewController"));
    }

    /** The top band of src, heightDip high, at full width. */
    protected Bitmap bitmapCroppedToHeightDip(Bitmap src, float heightDip) {
        if (src == null) {
            return null;
        }
        float density = PandaApplication.getContext().getResources().getDisplayMetrics().density;
        int height = Math.min(src.getHeight(), Math.round(heightDip * density));
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), height);
    }

    /** The middle band of src, heightDip high, at full width. */
    protected Bitmap bitmapMoreCroppedToHeightDip(Bitmap src, float heightDip) {
        if (src == null) {
            return null;
        }
        float density = PandaApplication.getContext().getResources().getDisplayMetrics().density;
        int height = Math.min(src.getHeight(), Math.round(heightDip * density));
        return Bitmap.createBitmap(src, 0, (src.getHeight() - height) / 2, src.getWidth(), height);
    }
}
