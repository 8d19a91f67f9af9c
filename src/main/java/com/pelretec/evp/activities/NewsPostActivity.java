/*
 * Shows one news post, looked up by the integer "content_autoid" intent extra, using 0 when the
 * intent carries no extras. onCreate loads the post through the Panda database helper's news post
 * DAO and then fills the views in order: the title, an optional italic intro, the elapsed publish
 * time, the Markdown body with tappable links, and the first attached image. The image is loaded
 * through CloudinaryImageLoader and scaled to the screen width. Layouts, view ids and strings are
 * all resolved by name through MainActivity.ResourceNamed.
 */
package com.pelretec.evp.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.fragments.NewsFragment;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.NewsPost;
import org.markdownj.MarkdownProcessor;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsPostActivity extends PandaFragmentActivity {

// ------------------------------ FIELDS ------------------------------

    private NewsPost mNewsPost;

// ------------------------------ CONSTRUCT ------------------------------


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(MainActivity.ResourceNamed("layout/activity_news_post"));
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        // The id stays 0 when the intent has no extras.
        int autoID = 0;
        if (extras != null) {
            autoID = extras.getInt("content_autoid");
        }
        try {
            mNewsPost = getPandaDbHelper().getNewsPostDao().queryForId(autoID);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // The post's name is used both as the action bar title and as the heading view's text.
        getActionBar().setTitle(mNewsPost.name);

        TextView newsTitle = (TextView) findViewById(MainActivity.ResourceNamed("id/news_title"));
        newsTitle.setText(mNewsPost.name);
        TextView newsSubtitle = (TextView) findViewById(MainActivity.ResourceNamed("id/news_subtitle"));
        // The subtitle is set to GONE for a null or empty intro, so it takes no layout space.
        // Otherwise the intro is wrapped in <i> tags and parsed as HTML so it renders in italics.
        if (mNewsPost.intro != null && mNewsPost.intro.length() > 0) {
            newsSubtitle.setVisibility(View.VISIBLE);
            newsSubtitle.setText(Html.fromHtml("<i>" + mNewsPost.intro + "</i>"));
        } else {
            newsSubtitle.setVisibility(View.GONE);
        }
        TextView newsTime = (TextView) findViewById(MainActivity.ResourceNamed("id/news_time"));
        // Shows the time elapsed since publishTime, followed by the localized "ago" string.
        newsTime.setText(NewsFragment.getTimeElapsedForDisplay(this, mNewsPost.publishTime.getTime()) + " " + getString(MainActivity.ResourceNamed("string/ago")));

        String newLineFormatted = new String(mNewsPost.body);
        MarkdownProcessor m = new MarkdownProcessor();
        TextView newsBody = (TextView) findViewById(MainActivity.ResourceNamed("id/news_body"));
        // The body goes through two steps: MarkdownProcessor turns Markdown into HTML, then
        // Html.fromHtml turns that into styled text. The LinkMovementMethod set next is what makes
        // links in that text tappable.
        newsBody.setText(Html.fromHtml(m.markdown(newLineFormatted)));
        newsBody.setMovementMethod(LinkMovementMethod.getInstance());

        ImageView newsImage = (ImageView) findViewById(MainActivity.ResourceNamed("id/news_image"));
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float pixelDensity = getResources().getDisplayMetrics().density;
        // The width is in density-independent units: the screen width in pixels divided by the
        // density, minus 30, then truncated. For example, 1080 px at density 3.0 gives 360 − 30 =
        // 330.
        Integer imageWidth = (int) (size.x / pixelDensity - 30.0F);
        Map<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("kCloudinaryWidthAttributeName", imageWidth);
        attributes.put("kCloudinaryCropModeAttributeName", "scale");
        try {
            List<Image> images = mNewsPost.getImages(getPandaDbHelper());
            // Only the first image is displayed, and the view is hidden when the post has no
            // images.
            if (images.size() > 0) {
                newsImage.setVisibility(View.VISIBLE);
                CloudinaryImageLoader.getInstance().displayImage("ixvedor", images.get(0).imageUrl, attributes, newsImage);
            } else {
                newsImage.setVisibility(View.GONE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

}// end class
