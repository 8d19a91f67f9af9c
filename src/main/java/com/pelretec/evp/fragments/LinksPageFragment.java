/*
 * Shows a page of links over a background image that is scaled to cover its view. The links come
 * from one of two sources: this module's block settings when the configuration returns them,
 * otherwise database rows for the current module and section. onCreate picks the source and fills
 * the item lists, and onCreateView inflates the layout, loads the background and registers layout
 * listeners. onActivityCreated then attaches the matching adapter and click handling. After the
 * first layout pass, setupLinksPosition sizes the list header so the rows sit near the bottom of
 * the container. Whether blockSettings is null decides the branch in every lifecycle method, so
 * each adapter reads the lists that onCreate filled.
 */
package com.pelretec.evp.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.InfoActionItem;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.blockSettings.PandaMoreBlockSettings;
import com.pelretec.panda.model.ImageCredit;
import com.pelretec.panda.model.Link;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTModule;
import com.pelretec.panda.model.TTSection;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that lists either configured link items or database links and image credits, with a
 * header whose height pushes the rows down.
 */
public class LinksPageFragment extends PandaFragment{


    private ListView mListView;
    /**
     * Link rows read from the database, ordered by their "order" column. They are filled only in
     * the database branch, and setupLinksPosition prefers them when estimating the list height.
     */
    private List<Link> mLinks;
    /**
     * Image credit rows for the module, sorted by name. They are empty when the module lookup or
     * credit query fails.
     */
    private List<ImageCredit> mCredits;
    /**
     * Rows for InfoActionListAdapter. In the database branch they are built as links, then one
     * powered-by marker, then a credit title and credits when any credits exist.
     */
    protected ArrayList<InfoActionItem> mInfoAndLinks;
    /**
     * Only filled in the settings branch, with one item per info action item in the same order.
     * This lets the ArrayAdapter id index it directly.
     */
    private ArrayList<LinkItem> mLinkItems;
    /**
     * Null in the settings branch, or when the module query fails or matches nothing. In either
     * case onCreateView takes no background from it.
     */
    private TTModule mTTModule;
    /**
     * Boxed, so it stays null without arguments. It is only read through Boolean.TRUE.equals.
     */
    private Boolean isWelcomeScreen;
    private PandaMoreBlockSettings blockSettings;
    private View headerView;
    private RelativeLayout containerView;
    /**
     * Argument key read in onCreate to mark the fragment as a welcome screen.
     */
    public static final String IS_WELCOME_SCREEN = "isWelcomeScreen";
    /**
     * A link equal to this value, or an empty link, finishes the activity with a result instead of
     * opening a URL.
     */
    public static final String DISMISS_WELCOME = "dismiss";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_more"));

        // The cast expects the returned settings to be PandaMoreBlockSettings. A null result sends
        // the fragment down the database branch.
        blockSettings = (PandaMoreBlockSettings)
            PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration
                .blockSettingsForModuleId(moduleId);

        // isWelcomeScreen stays null when there are no arguments. onCreateView uses
        // Boolean.TRUE.equals, so null counts as false.
        if (getArguments() != null) {
            isWelcomeScreen = getArguments().getBoolean(IS_WELCOME_SCREEN, false);
        }

        if (blockSettings != null)
        {
            mLinkItems = new ArrayList<LinkItem>();
            mInfoAndLinks = blockSettings.infoActionItems();
            // Copies each action item into a LinkItem, keeping its title, link and highlight flag,
            // so the list and the click handler share one indexable list.
            for(InfoActionItem actionItem : mInfoAndLinks){
                String name = actionItem.title;
                String url = actionItem.link;
                Boolean highlight = actionItem.highlight;
                mLinkItems.add(new LinkItem(name, url, highlight));

            }
        }
        else {
            // The lists are created before the query so they are non-null even when
            // getFragmentItems finds no module. In that case the adapter shows an empty list.
            mLinks = new ArrayList<Link>();
            mCredits = new ArrayList<ImageCredit>();
            mInfoAndLinks = new ArrayList<InfoActionItem>();
            getFragmentItems();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_about"), container, false);
        containerView = (RelativeLayout) rootView.findViewById(MainActivity.ResourceNamed("id/links_page_container"));

        final ImageView imageView = (ImageView) rootView.findViewById(MainActivity.ResourceNamed("id/about_list_background"));
        imageView.setScaleType(android.widget.ImageView.ScaleType.MATRIX);
        // Removes itself on the first layout, so the scaling runs once, when the measured size is
        // known. If no drawable is set yet at that moment (for example, a remote load still
        // pending), no scale is applied.
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewTreeObserver obs = imageView.getViewTreeObserver();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
                if (imageView.getDrawable() != null) {
                    int viewWidth = imageView.getMeasuredWidth();
                    int viewHeight = imageView.getMeasuredHeight();
                    int drawableWidth = imageView.getDrawable().getIntrinsicWidth();
                    int drawableHeight = imageView.getDrawable().getIntrinsicHeight();
                    float scale;
                    // Picks the larger of the two axis ratios so the image covers the view on both
                    // axes. For example, a 1000x500 drawable in a 400x800 view: 1000*800 >
                    // 500*400, so scale = 800/500 = 1.6 and the image becomes 1600x800. With no
                    // translation in MATRIX mode, the overflow is cropped on the right.
                    if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
                        scale = (float) viewHeight / (float) drawableHeight;
                    } else {
                        scale = (float) viewWidth / (float) drawableWidth;
                    }
                    Matrix matrix = imageView.getImageMatrix();
                    // preScale applies the scale before any transform the image matrix already
                    // holds.
                    matrix.preScale(scale, scale);
                    imageView.setImageMatrix(matrix);
                }
            }
        });

        // Prefers a density-specific asset name from the settings or the module, and falls back to
        // the raw name when none exists.
        String backgroundImageName = null;
        if (blockSettings != null)
        {
            backgroundImageName = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), blockSettings.moreBackgroundImageName());
            if (backgroundImageName == null)
                backgroundImageName = blockSettings.moreBackgroundImageName();
        }
        else if (mTTModule != null)
        {
            backgroundImageName = PandaUtility.assetFilenameForCurrentDensity(PandaApplication.getContext(), mTTModule.backgroundImage);
            if (backgroundImageName == null)
                backgroundImageName = mTTModule.backgroundImage;
        }


        if (backgroundImageName != null) {

            // Tries app drawables first, then assets. The drawable stays null only when both
            // lookups fail, and then the remote path below runs.
            Drawable drawable = PandaImageHandler.tryGetDrawableFromDrawables(getActivity(), backgroundImageName);
            if (drawable != null)
                imageView.setImageDrawable(drawable);
            else
            {
                drawable = PandaImageHandler.tryGetDrawableFromAssets(getActivity(), backgroundImageName);
                if (drawable != null)
                    imageView.setImageDrawable(drawable);
            }

            if (drawable == null)
            {
                // The remote name uses the module's raw image name when one exists. Otherwise it
                // prefixes "image/upload/" to the resolved name, which may be the density-specific
                // one.
                if (mTTModule != null && mTTModule.backgroundImage != null)
                    backgroundImageName = mTTModule.backgroundImage;
                else
                    backgroundImageName = "image/upload/" + backgroundImageName;

                PandaImageHandler.tryDisplayFromCloudinary(backgroundImageName, imageView, "lfill", PandaUtility.getMaxImageWidthForCloudinary(getActivity()), 0, null, true);

            }
        }

        // Inflated only for measuring and never attached to the list.
        final View measuringView = inflater.inflate(MainActivity.ResourceNamed("layout/listitem_about"), container, false);
        // Measuring with UNSPECIFIED gives the row its natural height. That height serves
        // as the per-row estimate in setupLinksPosition.
        measuringView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        final int listItemHeight = measuringView.getMeasuredHeight();

        mListView = (ListView) rootView.findViewById(MainActivity.ResourceNamed("id/about_list_view"));
        // Header with a null parent. setupLinksPosition later replaces its layout params, and it
        // is added as non-selectable, so clicks on it still arrive at position 0.
        headerView = inflater.inflate(MainActivity.ResourceNamed("layout/listview_about_header"), null);
        mListView.addHeaderView(headerView, null, false);
        mListView.setVerticalScrollBarEnabled(false);

        // A separate footer is added only in the settings branch outside the welcome screen. The
        // database branch puts its powered-by row inside the adapter data instead.
        if (blockSettings != null && !Boolean.TRUE.equals(isWelcomeScreen)) {
            View footerView = inflater.inflate(MainActivity.ResourceNamed("layout/listview_footer_poweredby"), null);
            mListView.addFooterView(footerView);
        }

        // Waits for a layout pass so containerView has a measured height before the header is
        // sized.
        ViewTreeObserver vto = rootView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    containerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                int height =  containerView.getMeasuredHeight();
                setupLinksPosition(height, listItemHeight);
            }

        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (blockSettings != null)
        {
            // Settings branch: rows come from mLinkItems, which the click handler also indexes.
            mListView.setAdapter(new AboutArrayListAdapter(getActivity(),
                    MainActivity.ResourceNamed("layout/listitem_about"), mLinkItems));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Position 0 is the non-selectable header, and the powered-by footer row has
                    // the id -1. The id comes from the wrapped ArrayAdapter, so it is the index
                    // into mLinkItems without the header offset.
                    if (position != 0 && id >= 0) {
                        LinkItem ai = mLinkItems.get((int) id);

                        // A dismiss or empty link ends the hosting activity with RESULT_OK and
                        // welcomeOpened=false instead of opening a page.
                        if(ai.link.equals(DISMISS_WELCOME) || ai.link.equals("")){
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("welcomeOpened",false);
                            getActivity().setResult(Activity.RESULT_OK,returnIntent);
                            getActivity().finish();
                        }else{
                            if (ai != null) {
                                PandaUtility.openURL(getActivity(), ai.link);
                            }
                        }
                    }
                }
            });
        }
        else
        {
            mListView.setAdapter(new InfoActionListAdapter(getActivity(),
                    MainActivity.ResourceNamed("layout/listitem_about"), mInfoAndLinks));
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    // Position 0 is the header. The ArrayAdapter id is the index without the
                    // header offset, so it maps straight into mInfoAndLinks.
                    if (position != 0) {
                        InfoActionItem ai = mInfoAndLinks.get((int) id);

                        // Rows with a null or empty link open nothing. Only rows that carry a URL,
                        // such as links and credits with URLs, navigate.
                        if (ai != null && ai.link != null && !ai.link.equals("")) {

                            PandaUtility.openURL(getActivity(), ai.link);
                        }
                    }
                }
            });
        }
    }

    /**
     * Looks up the module row for moduleId joined to the section with PandaDbHelper.sectionId,
     * then builds mInfoAndLinks from it. For example, two links and one credit give URL, URL,
     * POWERED_BY, IMAGE_CREDIT_TITLE, IMAGE_CREDIT.
     */
    private void getFragmentItems() {

        // The section builder is created outside the try block. Its filter is only applied inside
        // the try block, before the join.
        QueryBuilder<TTSection, Integer> qb2 = getPandaDbHelper().getSectionDao().queryBuilder();

        try {

            QueryBuilder < TTModule, Integer > qb1 = getPandaDbHelper().getModuleDao()
                    .queryBuilder();
            qb1.where().eq("module", this.moduleId);
            qb2.where().eq("id", PandaDbHelper.sectionId);
            qb1.join(qb2);

            // Only the first match is used. Any SQLException leaves mTTModule null, and the lists
            // then stay empty.
            mTTModule =  qb1.queryForFirst();

        } catch (SQLException e) {
            mTTModule = null;
            e.printStackTrace();
        }

        if(mTTModule != null) {

            try {
                QueryBuilder < Link, Integer > qb1 = getPandaDbHelper()
                        .getLinkDao()
                        .queryBuilder();
                qb1.where().eq("module", mTTModule);
                // Ascending by the "order" column, so links appear in their configured sequence.
                qb1.orderBy("order", true);
                mLinks = qb1.query();

                for (Link link : mLinks) {
                    InfoActionItem item = new InfoActionItem();
                    item.actionType = InfoActionItem.ActionType.URL;
                    item.title = link.name;
                    item.link = link.url;
                    mInfoAndLinks.add(item);
                }

                // The powered-by marker is appended once whenever the link query succeeds, even
                // with zero links. It is skipped when the query throws, because the throw happens
                // before any item is added.
                InfoActionItem item = new InfoActionItem();
                item.actionType = InfoActionItem.ActionType.POWERED_BY;
                mInfoAndLinks.add(item);

            } catch (SQLException e) {
                mLinks = new ArrayList<Link>();
                e.printStackTrace();
            }

            try {
                QueryBuilder < ImageCredit, Integer > qb1 = getPandaDbHelper()
                        .getImageCreditDao()
                        .queryBuilder();
                qb1.where().eq("module", mTTModule);
                qb1.orderBy("name", true);
                mCredits = qb1.query();

                // The credit title row is added only when at least one credit exists, so it always
                // precedes the credit rows.
                if(!mCredits.isEmpty()){

                    InfoActionItem item = new InfoActionItem();
                    item.actionType = InfoActionItem.ActionType.IMAGE_CREDIT_TITLE;
                    mInfoAndLinks.add(item);


                }

                for (ImageCredit credit : mCredits) {
                    InfoActionItem ai = new InfoActionItem();
                    ai.actionType = InfoActionItem.ActionType.IMAGE_CREDIT;
                    ai.title = credit.name;
                    ai.link = credit.url;
                    mInfoAndLinks.add(ai);
                }
            }
            catch (SQLException e) {
                mCredits = new ArrayList<ImageCredit>();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared holder for all row kinds. Each kind fills only the fields it uses, and the rest stay
     * null.
     */
    private static class LinksPageViewHolder {
        View container;
        TextView textView;
        ImageView arrowView;
    }

    /**
     * Estimates the rows' height as count * (row height + divider) + margin, preferring mLinks and
     * else mLinkItems. Powered-by, credit and footer rows are not counted. With a 1000 container,
     * 100 rows, 2 dividers and a 16 margin, 3 links give 322 < 750, so the header is 678. With 8
     * links, 832 >= 750, so the header is 320. With no items, the estimate is 0 and the header is
     * the full height.
     */
    private void setupLinksPosition(int frameContainerHeight, int listItemHeight){
        int marginHeight = 0;
        int actualLinksHeight = 0;
        int dividerHeight = 0;

        marginHeight = (int) getActivity().getResources().getDimension(MainActivity.ResourceNamed("dimen/activity_horizontal_margin"));

        if(mLinks != null && mLinks.size() > 0){
           dividerHeight = mListView.getDividerHeight();
           actualLinksHeight = mLinks.size() * listItemHeight + (mLinks.size() * dividerHeight) + marginHeight;
        }
        else if(mLinkItems != null && mLinkItems.size() > 0){
            dividerHeight = mListView.getDividerHeight();
            actualLinksHeight = mLinkItems.size() * listItemHeight + (mLinkItems.size() * dividerHeight) + marginHeight;
        }

        //if total height of link items reaches 75% of container frame,
        //make header 32% of the container height, otherwise fill the remaining space
        if(actualLinksHeight >= frameContainerHeight * 0.75){
           headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (frameContainerHeight * 0.32)));
        }
        else{
           headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, frameContainerHeight - actualLinksHeight));
        }
    }

    /**
     * Adapter for the settings branch. Highlighted rows get accent styling, plain rows keep the
     * layout's default look.
     */
    private class AboutArrayListAdapter extends ArrayAdapter<LinkItem> {
        private final LayoutInflater mInflater;

        public AboutArrayListAdapter(Context context,
                                     int textViewResourceId, ArrayList<LinkItem> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        // Highlighted and plain rows are two view types, so the list reuses a row only for an
        // item of the same kind.
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Unboxes the item's highlight flag, so this relies on it being non-null.
            return getItem(position).highlight ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View viewToUse = convertView;

            LinkItem item = getItem(position);

            // Highlight styling (accent background, white arrow and text) is applied only when a
            // row is newly inflated; a reused row is of the same type. The title text is set on
            // every call, below.
            if (viewToUse == null) {
                viewToUse = mInflater.inflate(
                        MainActivity.ResourceNamed("layout/listitem_about"), parent, false);


                // Plain rows keep an empty holder. The tag is not read back in this adapter.
                LinksPageViewHolder viewHolder = new LinksPageViewHolder();

                if(item.highlight){
                    viewHolder.container = viewToUse
                            .findViewById(MainActivity.ResourceNamed("id/about_listitem_background"));
                    viewHolder.container
                            .setBackgroundResource(MainActivity.ResourceNamed("color/theme_accent_color"));
                    // Full opacity, so the accent colour shows undimmed behind the text.
                    viewHolder.container.setAlpha(1);

                    viewHolder.arrowView = (ImageView) viewToUse
                            .findViewById(MainActivity.ResourceNamed("id/about_listitem_arrowimageview"));
                    int resource = MainActivity.ResourceNamed("drawable/ic_arrowwhite");
                    // The white arrow is set only when the resource lookup returns a non-zero id,
                    // so the default arrow stays otherwise.
                    if (resource != 0)
                        viewHolder.arrowView.setImageResource(resource);

                    viewHolder.textView = (TextView) viewToUse
                            .findViewById(MainActivity.ResourceNamed("id/about_listitem_textview"));
                    viewHolder.textView.setTextColor(getContext().getResources().getColor(MainActivity.ResourceNamed("color/white")));
                }

                viewToUse.setTag(viewHolder);
            }

            TextView textView = (TextView) viewToUse
                    .findViewById(MainActivity.ResourceNamed("id/about_listitem_textview"));
            textView.setText(item.title);

            return viewToUse;

        }

    }
    /**
     * Adapter for the database branch. It replaces convertView with a freshly inflated layout for
     * each of the four handled action types, so rows are never reused across types.
     */
    private class InfoActionListAdapter extends ArrayAdapter<InfoActionItem> {
        private final LayoutInflater mInflater;

        public InfoActionListAdapter(Context context,
                                     int textViewResourceId, ArrayList<InfoActionItem> objects) {
            super(context, textViewResourceId, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinksPageViewHolder holderLinkItem = null, holderImageCredit = null;
            InfoActionItem item = getItem(position);
            InfoActionItem.ActionType type = item.getActionType();

            LinksPageViewHolder holder = null;
            //setup view
            if(item != null) {

                switch (type) {
                    case URL:
                        holderLinkItem = new LinksPageViewHolder();
                        convertView = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_about"), parent, false);
                        holderLinkItem.container = convertView
                                .findViewById(MainActivity.ResourceNamed("id/about_listitem_background"));
                        holderLinkItem.textView = (TextView) convertView
                                .findViewById(MainActivity.ResourceNamed("id/about_listitem_textview"));
                        holderLinkItem.arrowView = (ImageView) convertView
                                .findViewById(MainActivity.ResourceNamed("id/about_listitem_arrowimageview"));

                        convertView.setTag(holderLinkItem);
                        break;
                    case POWERED_BY:
                        // The powered-by row handles its own click through the button, which opens
                        // the business page. Its list item has no link, so the list click handler
                        // does nothing for it.
                        LinksPageViewHolder holderPoweredBy = new LinksPageViewHolder();
                        convertView = mInflater.inflate(MainActivity.ResourceNamed("layout/listview_footer_poweredby"), parent, false);
                        holderPoweredBy.container = convertView.findViewById(MainActivity.ResourceNamed("id/listview_footer_poweredby_button"));
                        holderPoweredBy.container.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                PandaUtility.openBusinessPage(getActivity());
                            }
                        });

                        convertView.setTag(holderPoweredBy);
                        break;

                    case IMAGE_CREDIT_TITLE:
                        LinksPageViewHolder holderImageCreditTitle = new LinksPageViewHolder();
                        convertView = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_image_credit_title"), null);


                        holderImageCreditTitle.textView = (TextView) convertView.findViewById(MainActivity.ResourceNamed("id/listitem_image_credit_title"));

                        // Forces software rendering for the title text on API levels up to
                        // ICE_CREAM_SANDWICH before the shadow is applied.
                        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            holderImageCreditTitle.textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                        }

                        holderImageCreditTitle.textView.setShadowLayer(2.0f, 1.0f, 1.0f, Color.LTGRAY);

                        convertView.setTag(holderImageCreditTitle);

                        // Clears the title text when there are no credits. getFragmentItems only
                        // adds this row when credits exist.
                        if(mCredits.isEmpty()){
                            holderImageCreditTitle.textView.setText("");
                        }
                        break;
                    case IMAGE_CREDIT:
                        holderImageCredit = new LinksPageViewHolder();
                        convertView = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_image_credit"), parent, false);


                        holderImageCredit.textView = (TextView) convertView.findViewById(MainActivity.ResourceNamed("id/listitem_image_credit_title"));

                        convertView.setTag(holderImageCredit);
                        break;
                }

                // Only URL and IMAGE_CREDIT rows take their text from the item, and URL rows also
                // show the arrow. Title and powered-by rows keep their layout text.
                switch (type) {
                    case URL:
                        holder = holderLinkItem;
                        holder.textView.setText(item.title);
                        holder.arrowView.setVisibility(View.VISIBLE);
                        break;
                    case IMAGE_CREDIT:
                        holder = holderImageCredit;
                        holder.textView.setText(item.title);
                        break;
                }

            }
            return convertView;
        }

    }

    /**
     * Row data for the settings branch. The link drives the click action, and highlight picks the
     * row view type.
     */
    private class LinkItem{
        private String title, link;
        private Boolean highlight;

        public LinkItem(String title, String link, Boolean highlight){
            this.title = title;
            this.link = link;
            this.highlight = highlight;
        }

    }
}
