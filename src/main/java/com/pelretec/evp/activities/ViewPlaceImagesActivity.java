/*
 * Pages through a place's images full screen: onCreate loads the place by its auto id, collects
 * its images and hands them to a PagerAdapter that builds one ImageView per page, then jumps to
 * the requested page.
 */
package com.pelretec.evp.activities;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFragmentActivity;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.Place;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A place's images full screen, one a page, starting at the "imageToShow" extra.
 */
public class ViewPlaceImagesActivity extends PandaFragmentActivity {
    private static final String TAG = "ViewPlaceImagesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MainActivity.ResourceNamed("layout/place_images_slider_view"));

        // Starts empty so that a failed load still gives the pager a list, which then shows no
        // pages.
        List<Image> images = new ArrayList<Image>();
        try {
            Place place = getPandaDbHelper().getPlaceDao().queryForId(getAutoIdArgument());
            images = place.getImages(getPandaDbHelper());
            // The action bar title is set only when the place loaded.
            getActionBar().setTitle(place.name);
        } catch (SQLException e) {
            Log.e(TAG, "Cannot load the images", e);
        }

        ViewPager pager = (ViewPager) findViewById(MainActivity.ResourceNamed("id/slider"));
        pager.setAdapter(new ImagesAdapter(images));
        // ViewPager clamps the index to the pages present, so a missing extra gives page 0 and an
        // empty list shows nothing.
        pager.setCurrentItem(getIntent().getIntExtra("imageToShow", 0));
    }

    private class ImagesAdapter extends PagerAdapter {
        private final List<Image> mImages;

        ImagesAdapter(List<Image> images) {
            mImages = images;
        }

        @Override
        public int getCount() {
            // The count follows the list fixed at construction.
            return mImages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ViewPlaceImagesActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            Image image = mImages.get(position);
            // Images with a server URL are fetched scaled to the screen width in dp; the rest come
            // from their full-size URI.
            if (image.imageUrl != null) {
                PandaImageHandler.tryDisplayFromCloudinary(image.imageUrl, imageView, "scale",
                        getResources().getConfiguration().screenWidthDp, 0, null, true);
            } else {
                PandaImageHandler.tryDisplayFromGenericLoader(image.getFullsizeUriString(), imageView, true);
            }
            // The view itself is the page key, which is why isViewFromObject compares by identity
            // and destroyItem removes that same view.
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
