/*
 * Base activity for fragment screens that reads a "moduleId" string from the launching intent's
 * extras in onCreate and reports a screen view to PandaAnalytics on every resume. The reported
 * name is trackedViewName when a subclass sets it, otherwise the class's simple name with
 * "Activity" replaced by "ViewController". The helper methods cast the Application to
 * PandaApplication to reach its database helper, its event bus and its configuration.
 */
package com.pelretec.panda;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

public abstract class PandaFragmentActivity extends FragmentActivity {
    public String trackedViewName;

    public String moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getIntent().getExtras();
        if (args != null) {
            moduleId = args.getString("moduleId");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String tvn;

        // Example: a subclass NewsActivity with no trackedViewName reports "NewsViewController".
        tvn = (this.trackedViewName != null) ? this.trackedViewName : this.getClass().getSimpleName().replace("Activity", "ViewController");

        PandaAnalytics.sendView(tvn);
    }

    protected int getAutoIdArgument() {
        Bundle args = getIntent().getExtras();
        // Returns 0 when there are no extras; Bundle.getInt also yields 0 for a missing key, so
        // callers cannot tell "no id" from an id of 0.
        int autoID = 0;
        if (args != null) {
            autoID = args.getInt("content_autoid");
        }

        return autoID;
    }

    protected PandaDbHelper getPandaDbHelper() {
        // Requires the application class to be PandaApplication, otherwise the cast throws
        // ClassCastException.
        return ((PandaApplication) getApplication()).getDbHelper();
    }

    protected Bus getPandaDbEventBus() {
        return ((PandaApplication) getApplication()).getDbEventBus();
    }

    protected PandaApplication getPandaApplication() {
        return (PandaApplication) getApplication();
    }

    protected SharingUtility getSharingUtility() {
        // Passes a null dialog title through to SharingUtility.
        return this.getSharingUtility(null);
    }

    protected SharingUtility getSharingUtility(final String dlgTitle) {
        // The application's manifest label resource is resolved to text and handed to
        // SharingUtility together with the sharing configuration.
        int labelRes = this.getApplicationInfo().labelRes;
        return new SharingUtility(this, getPandaApplication().getPandaConfiguration().getSharingConfiguration(), dlgTitle, this.getString(labelRes));
    }

    protected static Drawable generateShape(int top, int bot, int stroke, int strokeSize, float radius) {
        // With TOP_BOTTOM the gradient runs from the first array color at the top edge to the
        // second at the bottom.
        GradientDrawable shape = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {top, bot});
        shape.setStroke(strokeSize, stroke);
        shape.setCornerRadius(radius);
        return shape;
    }
}
