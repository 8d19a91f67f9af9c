/*
 * Shows one stored Instagram image: it loads the row by the activity's auto id, then fills the
 * image view, the user name, the elapsed-time label and the caption of a layout found by resource
 * name.
 */
package com.pelretec.evp;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.fragments.NewsFragment;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.InstagramImage;

import java.sql.SQLException;

/**
 * One photo of a hashtag grid ("content_autoid" = its row's _id): the image, who posted it, when,
 * and its caption.
 */
public class InstagramItemActivity extends PandaFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ResourceNamed resolves the layout and each view id from its "type/name" string at run
        // time, giving 0 when no such resource exists.
        setContentView(MainActivity.ResourceNamed("layout/activity_instagram_item"));

        InstagramImage image = null;
        try {
            image = getPandaDbHelper().getInstagramImageDao().queryForId(getAutoIdArgument());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The posted-time label hands the creation Date as epoch milliseconds to NewsFragment's
        // formatter, and the caption and user name are set as stored.
        PandaImageHandler.tryDisplayFromGenericLoader(image.imageUrl,
                (ImageView) findViewById(MainActivity.ResourceNamed("id/activity_instagram_item_imageview")), true);
        ((TextView) findViewById(MainActivity.ResourceNamed("id/activity_instagram_item_username_textview"))).setText(image.username);
        ((TextView) findViewById(MainActivity.ResourceNamed("id/activity_instagram_item_timesinceposted_textview")))
                .setText(NewsFragment.getTimeElapsedForDisplay(this, image.created.getTime()));
        ((TextView) findViewById(MainActivity.ResourceNamed("id/activity_instagram_item_caption_textview"))).setText(image.caption);
    }
}
