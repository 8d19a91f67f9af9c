/*
 * Shows place groups as list rows beneath a header image. onCreate loads the current module and,
 * when the arguments carry a parent id, that parent group and its children. onCreateView builds
 * the list, the header and the background, and onActivityCreated then attaches the adapter.
 * updateGroupedGroups rebuilds the shared mGroupedGroups list that the adapter reads: it queries
 * groups, drops empty ones, attaches icon sets and inserts marker rows for Featured, All and
 * Favourites. It runs again whenever a database update event arrives on the bus. A first layout
 * pass sizes the header so that the rows fit below it.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretec.evp.GroupActivityFactory;
import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.AllGroupActivity;
import com.pelretec.evp.activities.FavoritePlacesActivity;
import com.pelretec.evp.activities.GroupedGroupsActivity;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.api.DatabaseContentUpdatedEvent;
import com.pelretec.panda.model.Icon;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.PlaceGroup;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.squareup.otto.Subscribe;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as a tab fragment, but both tab callbacks below are empty.
 */
public class GroupedGroupsFragment extends PandaFragment implements PandaTabFragment {

    public static final String Tag = GroupedGroupsFragment.class.getSimpleName();

    protected ListView mListView;
    private GroupedGroupsAdapter mAdapter;
    private View mHeader = null;
    /**
     * Parent group read from the "parentId" argument, or null on the top-level screen. It decides
     * the header text, which header image source is tried, what the Featured row opens and what a
     * database update reloads.
     */
    private PlaceGroup group = null;
    /**
     * Set by setHeaderImage, which runs inside onCreateView before the first layout. The list's
     * layout listener only resizes the header when this is true.
     */
    private boolean isHeaderImageSet = false;
    /**
     * Argument key; when it holds true, onCreate sets up the hamburger drawable on the activity.
     */
    public static final String MULTIPLE_SECTION_APP = "multipleSectionBundle";
    private TTModule mModule;
    /**
     * The adapter reads this field on every call. updateGroupedGroups replaces the list rather
     * than editing it, so every change must be followed by notifyDataSetChanged.
     */
    private List<PlaceGroup> mGroupedGroups;
    /**
     * These names mark the synthetic rows. Click handling and getView match rows by name, so a
     * real group stored with one of these names would be treated as that synthetic row.
     */
    private static final String FEATURED_PLACES_GROUP = "featuredPopular";
    private static final String ALL_PLACES_GROUP = "allPlaces";
    private static final String FAVORITE_PLACES_GROUP = "favoritePlaces";
    /**
     * Pixel value from the dimension resource, read in onCreate; it is the lower bound used by
     * setupListItemsPosition.
     */
    private int minimumHeaderHeight;
    private boolean showsAllGroup;
    private boolean showsFavourites;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets databaseContentUpdate receive DatabaseContentUpdatedEvent posts
        // from this bus.
        getPandaDbEventBus().register(this);
        mGroupedGroups = new ArrayList<PlaceGroup>();
        // The adapter is created before any data exists; it reads mGroupedGroups lazily, so later
        // loads show up without a new adapter.
        mAdapter = new GroupedGroupsAdapter(getActivity());
        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_places"));
        // Both flags must be read before updateGroupedGroups runs below, because they decide
        // whether the All and Favourites rows are inserted.
        showsAllGroup = PandaConfiguration.getInstance(getActivity()).showsAllPlacesInGroups();
        showsFavourites = PandaConfiguration.getInstance(getActivity()).showsFavouritesInGroups();
        minimumHeaderHeight = (int) getActivity().getResources().getDimension(MainActivity.ResourceNamed("dimen/minimum_header_height"));

       try {
           // Finds the module row for moduleId, joined to the section whose id is
           // PandaDbHelper.sectionId. On SQLException mModule stays null, and a top-level screen
           // then keeps the empty list created above until a database update succeeds.
           QueryBuilder<TTModule, Integer> queryBuilder = getPandaDbHelper().getModuleDao().queryBuilder();
           QueryBuilder<TTSection, Integer> sectionQuery = getPandaDbHelper().getSectionDao().queryBuilder();
           sectionQuery.where().eq("id", PandaDbHelper.sectionId);
           queryBuilder.where().eq("module", moduleId);
           this.mModule = queryBuilder.join(sectionQuery).queryForFirst();
       } catch (SQLException e) {
           e.printStackTrace();
       }

        // Without arguments nothing is loaded here. The list stays empty until
        // databaseContentUpdate reloads the top level.
        Bundle extras = getArguments();
        if (extras != null) {
            int parentId = extras.getInt("parentId", 0);
            boolean isMultipleSection = extras.getBoolean(MULTIPLE_SECTION_APP, false);
            PandaDbHelper dbHelper = getPandaDbHelper();
            if (dbHelper != null) {
                // A missing parentId reads as 0 and is treated the same as the top level.
                if (parentId > 0) {
                    // The children are loaded before group itself is fetched, so the id is passed
                    // explicitly rather than read from group.
                    updateGroupedGroups(parentId);
                    try {
                        QueryBuilder<PlaceGroup, Integer> queryTitle = dbHelper.getPlaceGroupDao().queryBuilder();
                        QueryBuilder<TTSection, Integer> sectionQuery = dbHelper.getSectionDao().queryBuilder();

                        // Like the child query, the parent lookup is limited to rows joined to the
                        // current section.
                        sectionQuery.where().eq("id", PandaDbHelper.sectionId);
                        queryTitle.where().eq("_id", String.valueOf(parentId));
                        group = queryTitle.join(sectionQuery).queryForFirst();

                        getActivity().setTitle(group.name);

                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                } else {
                    updateGroupedGroups(null);
                }
            }
            // Independent of the database work above; it depends only on the argument flag.
            if (isMultipleSection) {
                PandaUtility.setupHamburgerDrawable(getActivity());
            }
        }

    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_grouped_groups"), container, false);

        // check measured height of list item
        View listItem = inflater.inflate(MainActivity.ResourceNamed("layout/listitem_group"), container, false);
        int spec = View.MeasureSpec.UNSPECIFIED;
        listItem.measure(spec, spec);
        final int itemHeight = listItem.getMeasuredHeight();

        mListView = (ListView) rootView.findViewById(MainActivity.ResourceNamed("id/fragment_groups_listview"));
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                // parent.getAdapter() is the ListView's header-wrapping adapter, so position
                // already counts the header, and getItem returns the matching PlaceGroup. The
                // header was added as not selectable.
                PlaceGroup selectedItem = (PlaceGroup) parent.getAdapter().getItem(position);
                // A group with subgroups opens a new GroupedGroupsActivity given its id as
                // "parentId"; only leaf rows reach the marker and controller checks below.
                if (selectedItem.hasChildGroups) {
                    intent = new Intent(getActivity(), GroupedGroupsActivity.class);
                    Bundle extras = new Bundle();
                    extras.putInt("parentId", selectedItem._id);
                    intent.putExtras(extras);
                    startActivity(intent);
                } else {
                    if (selectedItem.name.equals(FEATURED_PLACES_GROUP)) {
                        // The Featured row opens the controller for the current parent group, not
                        // for the row itself. The top level has no parent group, so nothing opens.
                        intent = group != null ? GroupActivityFactory.groupActivityControllerForGroup(getActivity(), group._id, moduleId) : null;
                    } else if (selectedItem.name.equals(ALL_PLACES_GROUP)) {
                        intent = new Intent(getActivity(), AllGroupActivity.class);
                    } else if (selectedItem.name.equals(FAVORITE_PLACES_GROUP)) {
                        intent = new Intent(getActivity(), FavoritePlacesActivity.class);
                    } else {
                        intent = GroupActivityFactory.groupActivityControllerForGroup(getActivity(), selectedItem._id, moduleId);
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
        });

        // setup header layout
        ViewTreeObserver observer = mListView.getViewTreeObserver();
        // The listener removes itself on the first call, so the header is sized once, from the
        // list height of that first layout.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Before Jelly Bean only the older, deprecated method name exists.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    mListView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    mListView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // When no image was found, setHeaderImage has already fixed the header height, so
                // it is not resized here.
                if (isHeaderImageSet) {
                    int frameHeight = mListView.getMeasuredHeight();
                    setupListItemsPosition(frameHeight, itemHeight);
                }
            }
        });

        // Inflated without a parent. Its layout params come from setHeaderImage or
        // setupListItemsPosition instead.
        mHeader = getLayoutInflater(savedInstanceState).inflate(MainActivity.ResourceNamed("layout/listview_header_image_text"), null);
        TextView headerTextView = (TextView) mHeader.findViewById(MainActivity.ResourceNamed("id/listview_header_textview"));

        // Only child screens show a title in the header; the top level hides the text view
        // completely.
        if (group != null) {
            headerTextView.setVisibility(View.VISIBLE);
            headerTextView.setText(group.name);
        } else {
            headerTextView.setVisibility(View.GONE);
        }

        // The header is added here, before onActivityCreated sets the adapter. Older platform
        // versions reject a header added after an adapter is set.
        mListView.addHeaderView(mHeader, null, false);

        final ImageView backgroundImageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/grouped_groups_background"));
        backgroundImageView.setScaleType(ImageView.ScaleType.MATRIX);
        // Scales the background drawable so that its width matches the view width while keeping
        // its aspect ratio. For example, a 1080 px view and a 540 px wide drawable give a factor
        // of 2.0, so the drawable is drawn 1080 px wide and twice as tall. preScale multiplies
        // onto the view's current image matrix.
        backgroundImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = backgroundImageView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }

                // Only a drawable already present at the first layout is scaled by this one-shot
                // listener.
                if (backgroundImageView.getDrawable() != null) {
                    int viewWidth = backgroundImageView.getMeasuredWidth();
                    int drawableWidth = backgroundImageView.getDrawable().getIntrinsicWidth();
                    float displayFactor = (float)viewWidth / (float)drawableWidth;
                    Matrix matrix = backgroundImageView.getImageMatrix();
                    matrix.preScale(displayFactor, displayFactor);
                    backgroundImageView.setImageMatrix(matrix);
                }
            }
        });

        // Runs after both listeners are registered and before the first layout, so
        // isHeaderImageSet is settled when the list listener fires.
        setHeaderImage(backgroundImageView);

        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Tries the header image sources in order, and each step runs only if no earlier one set the
     * image. First the group's default image, then the group's image filename in the assets. Next,
     * on the top level only, the module background image, then the block-settings bitmap for
     * moduleId. If none of these worked, the header is given a fixed empty style.
     */
    private void setHeaderImage(ImageView bgImageView) {
        Image img = null;
        Drawable drw = null;

        if (group != null) {
            try {
                img = group.getDefaultImage(getPandaDbHelper());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            if (img != null) {

                // Each image name is looked up first among the bundled drawables, then in the
                // assets, and only then loaded from Cloudinary with an RGB_565, exact-scale
                // configuration.
                drw = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), img.imageUrl);
                if (drw != null) {
                    bgImageView.setImageDrawable(drw);
                } else {
                    drw = PandaImageHandler.tryGetDrawableFromAssets(getActivity(), img.imageUrl);
                    if (drw != null) {
                        bgImageView.setImageDrawable(drw);
                    } else {
                        DisplayImageOptions.Builder builder = PandaImageHandler.createBuilderWithPlaceholder();
                        builder.bitmapConfig(Bitmap.Config.RGB_565);
                        builder.imageScaleType(ImageScaleType.EXACTLY);
                        PandaImageHandler.tryDisplayFromCloudinary(img.imageUrl, bgImageView, "lfill", PandaUtility.getMaxImageWidthForCloudinary(getActivity()), 0, builder, null);
                    }
                }

                // Set whenever a default image record exists, including when the Cloudinary load
                // is still pending, so the later sources are skipped.
                isHeaderImageSet = true;


            }
        }
        // A group without a default image falls back to its image filename in the assets.
        if (group != null && !isHeaderImageSet && !TextUtils.isEmpty(group.imageFilename)) {
            Bitmap headerBtm = PandaImageHandler.tryGetBitmapFromAssets(getActivity().getApplicationContext(), group.imageFilename);
            // This keeps the top of the bitmap at half its width. An 800 px wide bitmap becomes
            // 800 x 400. A filename missing from the assets gives no bitmap and no header image.
            Bitmap croppedHeaderBitmap = headerBtm != null ? Bitmap.createBitmap(headerBtm, 0, 0, headerBtm.getWidth(), headerBtm.getWidth() / 2) : null;
            Drawable headerDrawable = new BitmapDrawable(getResources(), croppedHeaderBitmap);
            if (croppedHeaderBitmap != null) {
                bgImageView.setImageDrawable(headerDrawable);
                isHeaderImageSet = true;
            }
        } else if (group == null && TextUtils.isEmpty(moduleId) == false && mModule != null) {
            String backgroundFilename = mModule.backgroundImage;
            if (backgroundFilename != null) {
                drw = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), backgroundFilename);
                if (drw != null) {
                    bgImageView.setImageDrawable(drw);
                    isHeaderImageSet = true;
                }else {
                    drw = PandaImageHandler.tryGetDrawableFromAssets(getActivity(), backgroundFilename);
                    if (drw != null) {
                        bgImageView.setImageDrawable(drw);
                        isHeaderImageSet = true;
                    }else {
                        if (mModule != null && mModule.backgroundImage != null) {
                            backgroundFilename = mModule.backgroundImage;
                        } else {
                            backgroundFilename = "image/upload/"+backgroundFilename;
                        }
                        // try download with cloudinary
                        PandaImageHandler.tryDisplayFromCloudinary(backgroundFilename, bgImageView, "lfill", PandaUtility.getMaxImageWidthForCloudinary(getActivity()), 0, null, true);
                        // The Cloudinary request counts as a set image straight away, as in the
                        // default-image branch.
                        isHeaderImageSet = true;
                    }
                }
            }
        }

        if (!isHeaderImageSet) {
            // Last source: a bitmap stored for moduleId, passed through bitmapCroppedToHeightDip
            // with 150.
            Bitmap headerBitmap = PandaImageHandler.tryGetBitmapFromBlockSettings(moduleId);
            if (headerBitmap != null) {
                Bitmap croppedHeaderBitmap = bitmapCroppedToHeightDip(headerBitmap, 150);
                if (croppedHeaderBitmap != null) {
                    bgImageView.setImageBitmap(croppedHeaderBitmap);
                    isHeaderImageSet = true;
                }
            }
        }

        // check it here because there can be more sources for image above

        // in case there is no image available
        // hide the header image or fill the listview header with color
        if (!isHeaderImageSet) {

            // With no image at all, a child screen keeps a header of minimum empty height filled
            // with the accent colour, so its name text stays visible. The top level hides the
            // image view and collapses the header to zero height.
            if (group != null) {
                int minimumEmptyHeaderHeight = (int) getActivity().getResources().getDimension(MainActivity.ResourceNamed("dimen/minimum_empty_header_height"));
                AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, minimumEmptyHeaderHeight);
                mHeader.setLayoutParams(lp);
                mHeader.getBackground().invalidateSelf();
                mHeader.setBackgroundColor(getResources().getColor(MainActivity.ResourceNamed("color/theme_accent_color")));
            } else {
                ImageView headerImageView = (ImageView) mHeader.findViewById(MainActivity.ResourceNamed("id/listview_header_imageview"));
                headerImageView.setVisibility(View.GONE);
                mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
        }

    }

    /**
     * Picks a header height so the rows fill the rest of the list. If the rows leave less than
     * minimumHeaderHeight, the header is set so the last visible row is cut in half, hinting that
     * the list scrolls. Example: a 1000 px container, 100 px rows, a 320 px minimum and 10 rows.
     * Then 680/100 - 0.5 = 6.3 rounds to 6, plus 0.5 gives 6.5 rows = 650 px, so the header is 350
     * px.
     */
    private void setupListItemsPosition(int containerViewHeight, int listItemHeight) {

        int totalItemsHeight = 0;

        // An empty list gives a total of 0, so the header takes the whole container height when
        // that height reaches the minimum.
        if (mGroupedGroups.size() > 0) {
            totalItemsHeight = mGroupedGroups.size() * listItemHeight;
        }

        if (containerViewHeight - totalItemsHeight < minimumHeaderHeight) {
            // items height is greater than minimum header height
            // so setup header height to minimum
            double maxItemsHeight = containerViewHeight - minimumHeaderHeight;
            double showNItems = Math.round(maxItemsHeight / listItemHeight - 0.5) + 0.5;
            int recalculatedHeaderHeight = containerViewHeight - (int) (listItemHeight * showNItems);

            mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, recalculatedHeaderHeight));
        } else {
            // set header height to calculated height
            mHeader.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, containerViewHeight - totalItemsHeight));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab) {
    }

    /**
     * Caches the row's child views; it is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    private class GroupedGroupsViewHolder {
        RelativeLayout container;
        TextView textView;
        ImageView iconImageView;
        ImageView arrowView;
    }

    /**
     * Backed directly by the outer mGroupedGroups field, so the row count and items follow
     * whichever list that field currently holds.
     */
    private class GroupedGroupsAdapter extends BaseAdapter {

        private final LayoutInflater mInflater;

        public GroupedGroupsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return mGroupedGroups.size();
        }

        public Object getItem(int position) {
            return mGroupedGroups.get(position);
        }

        /**
         * Ids are just positions; click handling uses getItem instead of the id.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View view = convertView;
            GroupedGroupsViewHolder holder;
            int color = 0;

            // Colours are applied only when a row is inflated, and recycled rows keep them; the
            // title colour is set again below. A ResourceNamed result of 0 skips that step.
            if (view == null) {
                view = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_group"), null);

                color = MainActivity.ResourceNamed("color/grouped_places_background");
                holder = new GroupedGroupsViewHolder();
                holder.container = (RelativeLayout) view.findViewById(MainActivity.ResourceNamed("id/listitem_container"));
                holder.textView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_group_name"));
                holder.iconImageView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/listitem_group_imageview_icon"));
                holder.arrowView = (ImageView) view.findViewById(MainActivity.ResourceNamed("id/listitem_arrow"));

                if (color != 0) {
                    view.setBackgroundResource(color);
                }
                color = MainActivity.ResourceNamed("color/grouped_places_separator");
                if (color != 0) {
                    View divider = view.findViewById(MainActivity.ResourceNamed("id/listitem_group_divider"));
                    if (divider != null) {
                        divider.setBackgroundResource(color);
                    }
                }
                color = MainActivity.ResourceNamed("color/grouped_places_title");
                if (color != 0) {
                    color = getResources().getColor(color);
                    holder.textView.setTextColor(color);
                }

                view.setTag(holder);

            } else {
                holder = (GroupedGroupsViewHolder) view.getTag();
            }

            PlaceGroup groupListItem = mGroupedGroups.get(position);
            // Each branch sets the container background again because convertView may come from a
            // row of another type. For the same reason every row gets the title colour, which the
            // Featured branch turns white.
            holder.textView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/grouped_places_title")));
            if (groupListItem.name.equals(FEATURED_PLACES_GROUP)) {
                holder.textView.setText(MainActivity.ResourceNamed("string/popular"));
                holder.textView.setTextColor(getResources().getColor(MainActivity.ResourceNamed("color/white")));
                holder.container.setBackgroundResource(MainActivity.ResourceNamed("color/dark_theme_background"));
                holder.iconImageView.setImageResource(MainActivity.ResourceNamed("drawable/heart_group"));
                holder.iconImageView.setVisibility(View.VISIBLE);

            } else if (groupListItem.name.equals(ALL_PLACES_GROUP)) {
                holder.textView.setText(MainActivity.ResourceNamed("string/all_places"));
                holder.container.setBackgroundResource(MainActivity.ResourceNamed("color/white"));
                holder.iconImageView.setImageResource(MainActivity.ResourceNamed("drawable/group_icon_all"));
                holder.iconImageView.setVisibility(View.VISIBLE);
            } else if (groupListItem.name.equals(FAVORITE_PLACES_GROUP)) {
                holder.textView.setText(MainActivity.ResourceNamed("string/Favorites"));
                holder.container.setBackgroundResource(MainActivity.ResourceNamed("color/white"));
                holder.iconImageView.setImageResource(MainActivity.ResourceNamed("drawable/group_icon_favorite"));
                holder.iconImageView.setVisibility(View.VISIBLE);
            } else {
                holder.textView.setText(groupListItem.name);
                holder.container.setBackgroundResource(MainActivity.ResourceNamed("color/white"));
                String url = null;
                // An attached icon set's groupIcon wins over the group's own iconFilename.
                if (groupListItem.icon != null && groupListItem.icon.groupIcon != null) {
                    url = groupListItem.icon.groupIcon;
                } else {
                    url = groupListItem.iconFilename;
                }
                Drawable drw = null;
                // This icon name is looked up in the assets only. Setting the result even when it
                // is null clears an icon left over from a recycled row.
                if (url != null && !url.equals("")) {
                    drw = PandaImageHandler.tryGetDrawableFromAssets(getActivity().getApplicationContext(), url);
                    holder.iconImageView.setImageDrawable(drw);
                }

                // If there is no usable icon, the category's icon is tried next, from the assets
                // and then from Cloudinary. With no category icon, the image is made INVISIBLE
                // rather than GONE, so it still takes up its space and the title keeps its
                // position.
                if (drw == null) {
                    if (groupListItem.category != null) {
                        url = groupListItem.category.iconUrl;
                    } else {
                        url = null;
                    }
                    if (url != null) {
                        Bitmap btm = PandaImageHandler.tryGetBitmapFromAssets(getActivity(), url);
                        if (btm != null) {
                            holder.iconImageView.setImageBitmap(btm);
                        }else {
                            PandaImageHandler.tryDisplayFromCloudinary(url, holder.iconImageView, "fill", 0, 0, null, true);
                        }
                        holder.iconImageView.setVisibility(View.VISIBLE);
                    } else {
                        holder.iconImageView.setVisibility(View.INVISIBLE);
                    }
                }
            }

            return view;
        }
    }

    /**
     * Called through the Otto bus for each database update. A detached fragment has no activity,
     * and the event is ignored.
     */
    @Subscribe
    public void databaseContentUpdate(DatabaseContentUpdatedEvent event) {
        if (getActivity() != null) {
            // Retries a module lookup that failed in onCreate. This lookup matches on module only,
            // without the section join.
            if (mModule == null) {
                try {
                    this.mModule = getPandaDbHelper().getModuleDao().queryBuilder().where().eq("module", moduleId).queryForFirst();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            // A database update reloads the parent group's children on a child screen, and the
            // module-level groups on the top level.
            updateGroupedGroups(group != null ? group._id : null);
            // Needed because updateGroupedGroups replaces the list the adapter reads.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null or 0 parentId loads the groups of the current module; any other id loads that group's
     * child groups.
     */
    private void updateGroupedGroups(Integer parentId) {
        try {
            PandaDbHelper dbHelper = getPandaDbHelper();
            if (dbHelper != null) {
                QueryBuilder<PlaceGroup, Integer> placeGroupQueryBuilder = dbHelper.getPlaceGroupDao().queryBuilder();
                QueryBuilder<TTSection, Integer> sectionQuery = dbHelper.getSectionDao().queryBuilder();
                sectionQuery.where().eq("id", PandaDbHelper.sectionId);
                placeGroupQueryBuilder.join(sectionQuery);

                if (parentId != null && parentId != 0) {
                    mGroupedGroups = dbHelper.getPlaceGroupDao().getGroups(parentId, 0, -1);
                } else {
                    // With no module loaded, the previous list is kept, but it still passes
                    // through the steps below.
                    if (mModule != null) {
                        mGroupedGroups = dbHelper.getPlaceGroupDao().getGroups(-1, 0, mModule._id);
                    }
                }

                // Costs two queries per group, one for child groups and one for places. The flags
                // set here drive both the empty-group filter and the row click handling.
                for(PlaceGroup group : mGroupedGroups) {
                    if (dbHelper.getPlaceGroupDao().getGroups(group._id, 0, -1).size() > 0) {
                        group.hasChildGroups = true;
                    } else {
                        group.hasChildGroups = false;
                    }

                    List<?> places = group.getPlaces(dbHelper);
                    if (places.size() > 0) {
                        group.hasChildPlaces = true;
                    } else {
                        group.hasChildPlaces = false;
                    }
                }

                // filter out empty groups (groups that do not contain sub-groups or places)
                List<PlaceGroup> itemsToKeep = new ArrayList<PlaceGroup>();
                for(PlaceGroup group : mGroupedGroups) {
                    if (group.hasChildPlaces || group.hasChildGroups) {
                        itemsToKeep.add(group);
                    }
                }
                mGroupedGroups = itemsToKeep;


                // attach icon sets to groups
                for (PlaceGroup group : mGroupedGroups) {

                    // An icon set is matched when its parentId equals the group's uid; only the
                    // first match is attached.
                    if (group.uid != null) {

                        Icon iconSet = dbHelper.getIconDao().queryBuilder().where().eq("parentId", group.uid).queryForFirst();
                        if (iconSet !=null) {
                            group.icon = iconSet;
                        }
                    }
                }

                // Checked on the filtered real groups, before any synthetic row is inserted.
                if (dbHelper.getPlaceGroupDao().hasFeaturedPlaces(mGroupedGroups)) {
                    PlaceGroup featuredGroup = new PlaceGroup();
                    featuredGroup.name = FEATURED_PLACES_GROUP;
                    mGroupedGroups.add(0, featuredGroup);
                }

                // The All row appears on child screens as well, whereas Favourites is limited to
                // the top level.
                if (showsAllGroup) {
                    PlaceGroup allPlacesGroup = new PlaceGroup();
                    allPlacesGroup.name = ALL_PLACES_GROUP;
                    mGroupedGroups.add(0, allPlacesGroup);
                }

                if (showsFavourites && parentId == null) {
                    PlaceGroup favoritePlacesGroup = new PlaceGroup();
                    favoritePlacesGroup.name = FAVORITE_PLACES_GROUP;
                    // The insertion order sets the final layout. Featured goes in at 0, then All
                    // at 0 pushes it down, then Favourites goes in after All, or at 0 without it.
                    // With every option on, a top-level list reads All, Favourites, Featured, then
                    // the real groups. Favourites is only added when parentId is null.
                    mGroupedGroups.add(showsAllGroup ? 1 : 0, favoritePlacesGroup);
                }
            }
        } catch (SQLException e) {
            // On a query error the screen shows an empty list rather than partial results; the
            // caller still has to notify the adapter.
            e.printStackTrace();
            mGroupedGroups = new ArrayList<PlaceGroup>();
        }
    }

    /**
     * Only "parentId" is set, so the multiple-section flag reads false and no hamburger drawable
     * is set up.
     */
    public static GroupedGroupsFragment newInstance(int groupAutoId) {
        GroupedGroupsFragment fragment = new GroupedGroupsFragment();

        Bundle argsBundle = new Bundle();
        // The id is stored under "parentId", the key onCreate reads.
        argsBundle.putInt("parentId", groupAutoId);

        fragment.setArguments(argsBundle);

        return fragment;
    }
}
