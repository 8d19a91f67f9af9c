/*
 * Lists the place groups of the current section, ordered by their "order" column, with optional
 * "All places" and "Favourites" rows in front, depending on configuration. A header image is shown
 * above the list when the module has a background image or its block settings provide a bitmap.
 * Adapter positions count the extra rows first: All is at 0, Favourites comes next, and groups
 * follow. allGroupPosition, favouritePosition and adjustedPositionForExtraSettings turn a row
 * position into either an extra row or a group index. The fragment registers on the database event
 * bus in onCreate and unregisters in onDestroy. Each content update requeries the groups and
 * redraws the list.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.GroupActivityFactory;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.AllGroupActivity;
import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.blockSettings.PandaPlacesBlockSettings;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GroupedPlacesFragment extends PandaFragment implements PandaTabFragment {
    private ImageView mHeaderImageView = null;

    public static final String Tag = "GroupsTabFragment";

    protected GroupAdapter mAdapter;
    protected ListView mListView;
    private List<PlaceGroup> mPlaceGroups;
    /**
     * Maps an icon file name to a drawable already loaded, so a group's icon is not read from
     * assets again on each getView.
     */
    private HashMap<String, Drawable> iconsDrawableCache;
    private boolean showsAllGroup;
    private boolean showsFavourites;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here and unregistering in onDestroy keeps update events arriving for the
        // whole life of the fragment, including while it has no view.
        getPandaDbEventBus().register(this);

        showsAllGroup = PandaConfiguration.getInstance(getActivity()).showsAllPlacesInGroups();
        showsFavourites = PandaConfiguration.getInstance(getActivity()).showsFavouritesInGroups();

        iconsDrawableCache = new HashMap<String, Drawable>();
        // Loaded before the adapter is built, because getCount and getView read mPlaceGroups
        // directly.
        updatePlaceGroups();

        mAdapter = new GroupAdapter(getActivity(), 0);
        trackedViewName = getActivity().getString(
                MainActivity.ResourceNamed("string/tab_title_places"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater,container,savedInstanceState);
        View view = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_groups"), container,false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up in this fragment's view: the grouped groups tab's list has the same id.
        mListView = (ListView) getView().findViewById(MainActivity.ResourceNamed("id/fragment_groups_listview"));
        // Inflated without a parent. It is added to the list only when a header image is found
        // below.
        View headerLayout = getLayoutInflater(savedInstanceState).inflate(MainActivity.ResourceNamed("layout/listview_header_image"), null);
        mHeaderImageView = (ImageView) headerLayout.findViewById(MainActivity.ResourceNamed("id/listview_header_imageview"));

        boolean headerImage = false;

        try {
            /* try to retrieve from DB */
            QueryBuilder<TTModule, Integer> findBackgroundImage = getPandaDbHelper().getModuleDao().queryBuilder();
            // Looks up the module row for this fragment's moduleId. Only the first match is used
            // for the background image.
            findBackgroundImage.where().eq("module", moduleId);
            List<TTModule> modules = findBackgroundImage.query();

            if (modules.size() > 0) {
                TTModule module = modules.get(0);

                Map<String,Object> attributes = new HashMap<String, Object>();
                // Asks the image service for an image no wider than the screen-dependent maximum
                // that PandaUtility works out, with the "lfill" crop mode.
                attributes.put("kCloudinaryWidthAttributeName", PandaUtility.getMaxImageWidthForCloudinary(getActivity()));
                attributes.put("kCloudinaryCropModeAttributeName", "lfill");

                DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
                options.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                options.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                options.displayer(new FadeInBitmapDisplayer(150,true,true,false));
                options.resetViewBeforeLoading(false);
                // Each downloaded bitmap goes through bitmapCroppedToHeightDip with 150, so the
                // header gets that fixed height before it is shown.
                options.postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return bitmapCroppedToHeightDip(bitmap, 150);
                    }
                });

                CloudinaryImageLoader.getInstance().displayImage("example-cloud", module.backgroundImage, attributes, mHeaderImageView, options.build());
                // Set as soon as the load starts, not when the image arrives, so the
                // block-settings fallback below is skipped whenever a module row exists.
                headerImage = true;
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (!headerImage) {
            // Fallback when no module row exists or the query failed. It uses the header bitmap
            // from this module's places block settings, cropped to 150 dip. The cast throws if the
            // module's settings are of another type.
            PandaPlacesBlockSettings settings = PandaPlacesBlockSettings.class.cast(PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(moduleId));

            if (settings.groupedPlacesHeaderBitmap() != null) {
                Bitmap groupedPlacesHeaderBitmap = bitmapCroppedToHeightDip(settings.groupedPlacesHeaderBitmap(), 150);
                if (groupedPlacesHeaderBitmap != null) {
                    mHeaderImageView.setImageBitmap(groupedPlacesHeaderBitmap);
                    headerImage = true;
                }
            }

        }

        if (headerImage) {
            // Added as a non-selectable header with null data, and before setAdapter, so the
            // header row takes no taps.
            mListView.addHeaderView(headerLayout, null, false);
        }
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long rowId) {

                // Turns the list position into an adapter position. Example: with a header image
                // and All shown, tapping list row 1 gives 0, which opens AllGroupActivity.
                position -= mListView.getHeaderViewsCount();

                if (showsAllGroup  && position == allGroupPosition()) {
                    Intent intent = new Intent(getActivity(), AllGroupActivity.class);
                    if (intent != null)
                        startActivity(intent);
                }
                else if (showsFavourites  && position == favouritePosition()) {
                    Intent intent = new Intent(getActivity(), FavoritePlacesActivity.class);
                    if (intent != null)
                        startActivity(intent);
                }
                else {
                    // Example: with All and Favourites both shown, adapter position 3 becomes
                    // group index 1.
                    int adjustedPosition = adjustedPositionForExtraSettings(position);
                    PlaceGroup groupClicked = mPlaceGroups.get(adjustedPosition);

                    // The factory picks the screen for the group. A null result means nothing is
                    // started.
                    Intent intent = GroupActivityFactory.groupActivityControllerForGroup(
                            getActivity(), groupClicked._id, moduleId);
                    if (intent != null)
                        startActivity(intent);
                }
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() { super.onDestroy();
        getPandaDbEventBus().unregister(this);
    }

    private class GroupAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        private class GroupItemViewHolder {
            TextView textView;
            ImageView iconImageView;
        }

        public GroupAdapter(Context context, int resource) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {

            // Example: 5 groups with both extra rows shown gives 7 rows.
            int count = mPlaceGroups.size() + (showsAllGroup ? 1 : 0 ) + ( showsFavourites ? 1 : 0 ) ;
            return count;
        }

        @Override
        public Object getItem(int position) {
            Object item = null;

            // A group is returned only when neither extra row is shown. Otherwise every position
            // gives null. The click handler does not use getItem; it maps positions itself.
            if (!showsAllGroup && !showsFavourites){
                int adjustedPosition = adjustedPositionForExtraSettings(position);
                item = mPlaceGroups.get(adjustedPosition);
            }
           return item;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Colours and the holder are set up only when a row is first inflated. Recycled rows
            // keep them. A resource id of 0 means the named colour is not defined, so the layout's
            // default stays.
            if (view == null) {
                view = mInflater.inflate((MainActivity.ResourceNamed("layout/listitem_group")), null);

                GroupItemViewHolder holder = new GroupItemViewHolder();
                holder.textView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_group_name"));
                holder.iconImageView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/listitem_group_imageview_icon"));

                int viewResourceId = MainActivity.ResourceNamed("color/grouped_places_background");
                if (viewResourceId != 0) {
                    view.setBackgroundResource(viewResourceId);
                }

                int seperatorColorResourceId = MainActivity.ResourceNamed("color/grouped_places_separator");
                if (seperatorColorResourceId != 0) {
                    View groupDivider = view.findViewById(MainActivity.ResourceNamed("id/listitem_group_divider"));
                    if (groupDivider!=null) {
                        groupDivider.setBackgroundResource(seperatorColorResourceId);
                    }
                }

                int titleColorResourceId = MainActivity.ResourceNamed("color/grouped_places_title");
                if (titleColorResourceId != 0) {
                    int titleColor = getResources().getColor(titleColorResourceId);
                    holder.textView.setTextColor(titleColor);
                }

                view.setTag(holder);
            }

            GroupItemViewHolder holder = (GroupItemViewHolder) view.getTag();

            // The extra rows use fixed strings and bundled drawables, and they never touch the
            // icon cache.
            if (showsAllGroup &&  position == allGroupPosition()) {
                holder.textView.setText(getString(MainActivity
                        .ResourceNamed("string/all_places")));

                Resources res = PandaApplication.getContext().getResources();
                Drawable drawable = res.getDrawable(MainActivity.ResourceNamed("drawable/group_icon_all"));
                holder.iconImageView.setImageDrawable(drawable);
            }
            else if (showsFavourites && position == favouritePosition()) {
                holder.textView.setText(getString(MainActivity
                        .ResourceNamed("string/Favorites")));

                Resources res = PandaApplication.getContext().getResources();
                Drawable drawable = res.getDrawable(MainActivity.ResourceNamed("drawable/group_icon_favorite"));
                holder.iconImageView.setImageDrawable(drawable);
            }
            else {

                int adjustedPosition = adjustedPositionForExtraSettings(position);
                PlaceGroup placeGroup = mPlaceGroups.get(adjustedPosition);

                holder.textView.setText(placeGroup.name);

                String filename = null;
                String cacheFileName = null;
                Drawable drawable;
                // The cache is checked first. On a miss, assets are tried in order: the group's
                // icon record, then iconFilename, then the file-name part of the category's icon
                // URL. cacheFileName is set only when one of these loads.
                drawable  = iconsDrawableCache.get(placeGroup.iconFilename);
                if (drawable == null) {
                    if (placeGroup.icon != null) {
                        drawable = loadFromAssets(placeGroup.icon.groupIcon);
                        if (drawable != null)
                            cacheFileName = parseFilename(placeGroup.icon.groupIcon);
                    }
                    else if (placeGroup.iconFilename != null) {
                        drawable = loadFromAssets(placeGroup.iconFilename);
                        if (drawable != null)
                            cacheFileName = parseFilename(placeGroup.iconFilename);
                    }
                    else if (placeGroup.category != null && placeGroup.category.iconUrl != null) {
                        filename = parseFilename(placeGroup.category.iconUrl);
                        drawable = loadFromAssets(filename);
                        if (drawable != null)
                            cacheFileName = parseFilename(placeGroup.category.iconUrl);
                    }
                }

                // When no asset or cached icon exists, the category icon URL is loaded remotely
                // into the row's image view with the "fill" crop mode, showing the placeholder
                // while loading and on failure.
                if (drawable == null) {
                    /* try to fetch with cloudinary */
                    filename = placeGroup.category!=null?placeGroup.category.iconUrl:null;

                    if (filename != null) {
                        // Made visible again because a recycled row may have had its visibility
                        // changed.
                        holder.iconImageView.setVisibility(View.VISIBLE);
                        Map<String,Object> attributes = new HashMap<String, Object>();
                        attributes.put("kCloudinaryCropModeAttributeName", "fill");

                        DisplayImageOptions.Builder options = new DisplayImageOptions.Builder();
                        options.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        options.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                        options.displayer(new FadeInBitmapDisplayer(150, true, true, false));
                        options.resetViewBeforeLoading(false);

                        if (drawable != null)
                            cacheFileName = parseFilename(placeGroup.category.iconUrl);

                        CloudinaryImageLoader.getInstance().displayImage("example-cloud", filename, attributes, holder.iconImageView, options.build());

                    } else {
                        // A group without any icon clears the one a reused row showed.
                        holder.iconImageView.setImageDrawable(null);
                    }
                }
                else {
                    holder.iconImageView.setImageDrawable(drawable);
                }

                // A row whose icon came from the cache or from no file has no name to store it
                // under; a null key would hand its icon to every group without an icon file name.
                if (cacheFileName != null)
                    iconsDrawableCache.put(cacheFileName, drawable);
            }

            return view;
        }

        /**
         * Keeps only the text after the last "/", if there is one, and then asks PandaUtility for
         * that name's asset file for the screen density. Example: "icons/park.png" becomes the
         * density-specific variant of "park.png".
         */
        private String parseFilename(String string) {
            String rv = null;
            if (string.contains("/")) {
                String remoteFilename = string.substring(string.lastIndexOf("/") + 1);
                rv  = PandaUtility.assetFilenameForCurrentDensity(getActivity().getApplicationContext(), remoteFilename);
            }
            else {
                rv = PandaUtility.assetFilenameForCurrentDensity(getActivity().getApplicationContext(), string);
            }
            return rv;
        }

        /**
         * Returns null when no density-specific name can be resolved, or when the asset loader
         * finds no drawable for it.
         */
        private Drawable loadFromAssets(String remoteFilename) {
            String filename = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), remoteFilename);

            Drawable drawable = null;
            if (filename != null) {
                drawable = PandaImageHandler.tryGetDrawableFromAssets(PandaApplication.getContext(), filename);
            }
            return drawable;
        }
    }

    private void updatePlaceGroups() {
        try {
            QueryBuilder<PlaceGroup, Integer> placeGroupQuery = getPandaDbHelper().getPlaceGroupDao().queryBuilder();
            // Sorted ascending by "order". The join with the section query keeps only groups
            // linked to the section whose id is PandaDbHelper.sectionId.
            placeGroupQuery.orderBy("order", true);

            QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
            sectionQuery.where().eq("id", PandaDbHelper.sectionId);
            placeGroupQuery.join(sectionQuery);

            mPlaceGroups = placeGroupQuery.query();
        } catch (SQLException e) {
            e.printStackTrace();
            // Falls back to an empty list so getCount still works and only the extra rows are
            // shown.
            mPlaceGroups = new ArrayList<PlaceGroup>();
        }
    }

    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        // Events can arrive while the fragment is detached, since the bus registration lasts until
        // onDestroy. Without an activity the update is skipped, and the list is only reloaded by a
        // later event.
        if (getActivity() != null) {
            updatePlaceGroups();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab) {
        // Reselecting the tab scrolls the list back to the top.
        mListView.smoothScrollToPosition(0);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab) {

    }

    /**
     * Subtracts one for each extra row shown in front of the groups. Example: with both extras,
     * position 2 becomes group index 0.
     */
    private int adjustedPositionForExtraSettings(int position) {

        int returningPosition = position;

        if (showsAllGroup)
            returningPosition--;

        if (showsFavourites)
            returningPosition--;

        return returningPosition;
    }

    /**
     * Returns -1 when All is hidden. Callers test showsAllGroup first, so -1 is never compared.
     */
    private int allGroupPosition () {
        int allGroupPosition = -1;
        if (showsAllGroup)
            allGroupPosition = 0;

        return allGroupPosition;
    }

    /**
     * Favourites sits at 1 after the All row, or at 0 when All is hidden, and is -1 when
     * Favourites is not shown.
     */
    private int favouritePosition () {
        int favouritePosition = -1;
        if (showsFavourites)
            favouritePosition = showsAllGroup ? 1 : 0;

        return favouritePosition;
    }
}
