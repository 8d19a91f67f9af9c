/*
 * Application subclass that keeps itself in a static field for context-free access, sets up
 * Universal Image Loader at start, and lazily creates one shared database helper beside a single
 * event bus.
 */
package com.pelretec.panda;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.pelretec.panda.model.PandaDbHelper;
import com.squareup.otto.Bus;

/**
 * Holds the app-wide database helper, the database event bus and the configuration.
 */
public class PandaApplication extends Application {
    private static PandaApplication sInstance;

    private PandaDbHelper mDbHelper;
    private final Bus mDbEventBus = new Bus();

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        // Image loading anywhere in the app relies on this init having run first.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        // Null until onCreate has run.
        return sInstance;
    }

    public synchronized PandaDbHelper getDbHelper() {
        // Synchronized so that concurrent callers share one helper.
        if (mDbHelper == null) {
            mDbHelper = new PandaDbHelper(this);
        }
        return mDbHelper;
    }

    public Bus getDbEventBus() {
        return mDbEventBus;
    }

    public PandaConfiguration getPandaConfiguration() {
        return PandaConfiguration.getInstance(this);
    }
}
