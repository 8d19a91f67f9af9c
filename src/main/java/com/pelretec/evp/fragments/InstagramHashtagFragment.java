/*
 * Shows the current section's stored Instagram images in a pull-to-refresh grid and fetches more
 * through InstagramAPI. onCreate builds the cursor adapter and loads the section's Instagram
 * module. onActivityCreated finds the views and wires the refresh, scroll-end and click listeners.
 * The first fetch starts from onCreateOptionsMenu, so that method relies on the grid found in
 * onActivityCreated. Each refresh passes the shared mNextMaxTagId to getImages, and either outcome
 * of the update ends in onRefreshEnd, which re-queries the database and swaps the adapter's
 * cursor.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelretec.evp.InstagramItemActivity;
import com.pelretec.evp.MainActivity;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.PreferenceManager;
import com.pelretec.panda.api.InstagramAPI;
import com.pelretec.panda.model.InstagramImage;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTInstagramModule;
import com.pelretec.panda.model.TTSection;
import com.pelretec.panda.views.SquareImageView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

public class InstagramHashtagFragment extends PandaFragment
{
    protected LinearLayout mNoConnectionLayout;
    protected ImageView mNoContentImageView;
    protected PullToRefreshGridView mPtrGridView;
    protected TextView mNoteTextView;
    protected InstagramGridCursorAdapter mCursorAdapter;
    protected PreferenceManager mPreferences;
    protected InstagramAPI api;
    protected TTInstagramModule mModule;

    //action bar refresh action item fields.
    protected Animation mRefreshRotationAnimation;
    protected ImageView mRefreshImageView;
    /**
     * Stays null unless set elsewhere. While it is null, start and stop of the spinning refresh
     * icon do nothing.
     */
    protected MenuItem mRefreshMenuItem = null;
    /**
     * Makes the automatic first refresh in onCreateOptionsMenu run once per fragment instance,
     * even if the menu is created again.
     */
    protected boolean mFirstRefreshComplete = false;

    /**
     * Paging token passed to getImages. It starts empty and is replaced by the tag each successful
     * update reports.
     */
    protected String mNextMaxTagId = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Flags 0 register no auto-requery or content observer, so the grid changes only when
        // onRefreshEnd calls changeCursor. The first cursor may be null, and the adapter then
        // reports zero items.
        mCursorAdapter = new InstagramGridCursorAdapter(getActivity(), getNewCursor(), 0);
        mPreferences = new PreferenceManager(getActivity());
        api = new InstagramAPI(getActivity(), getPandaDbHelper());

        //Set tracked view name.
        trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_photos"));

        //Load Instagram Module.
        try
        {
            QueryBuilder<TTInstagramModule, Integer> instagramModuleQb = getPandaDbHelper().getInstagramModuleDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQb = getPandaDbHelper().getSectionDao().queryBuilder();
            // Limits the module rows to moduleId and joins them to the current section.
            // queryForFirst returns null when nothing matches, and updateNoteView then falls back
            // to the preferences note.
            instagramModuleQb.where().eq("module", moduleId);
            sectionQb.where().eq("id", PandaDbHelper.sectionId);
            instagramModuleQb.join(sectionQb);
            mModule = instagramModuleQb.queryForFirst();
        }
        catch(SQLException e) { e.printStackTrace(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_instagram"), container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        mNoContentImageView = (ImageView)getActivity().findViewById(MainActivity.ResourceNamed("id/fragment_instagram_nocontent_imageview"));
        mNoConnectionLayout = (LinearLayout)getActivity().findViewById(MainActivity.ResourceNamed("id/fragment_instagram_nointernet_layout"));
        mPtrGridView = (PullToRefreshGridView)getActivity().findViewById(MainActivity.ResourceNamed("id/fragment_instagram_ptrgridview"));
        mPtrGridView.setAdapter(mCursorAdapter);
        mPtrGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<GridView>() {
            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView)
            {
                refresh();
            }
        });
        mPtrGridView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
            @Override
            public void onLastItemVisible()
            {
                // Reaching the end of the grid loads more only when the API judges the current
                // token needs it. A pull always refreshes.
                if(api.refreshNeeded(mNextMaxTagId)) {
                    refresh();
                }
            }
        });

        //Open instagram item activity on item click.
        mPtrGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long itemId)
            {
                // For a CursorAdapter the item id is the row's _id column, narrowed to int for the
                // item activity.
                PandaUtility.openActivityWithAutoIdArgument(getActivity(), InstagramItemActivity.class, (int)itemId);
            }
        });


        mNoteTextView = (TextView)getActivity().findViewById(MainActivity.ResourceNamed("id/fragment_instagram_note_textview"));
        updateNoteView();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onFragmentBecameVisible() {}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Shows the pull indicator and starts the fetch the first time the menu is built, then
        // sets the flag so a rebuilt menu does not fetch again.
        if(!mFirstRefreshComplete)
        {
            mPtrGridView.setRefreshing(true);
            refresh();
            mFirstRefreshComplete = true;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == MainActivity.ResourceNamed("id/action_refresh"))
        {
            refresh();
        }
        return super.onOptionsItemSelected(item);
    }



    protected void refresh()
    {
        onRefreshBegin();
        // Pull-to-refresh, scroll-end and the menu action all pass the same current token, so each
        // continues from the last page received.
        api.getImages(moduleId, Integer.toString(PandaDbHelper.sectionId), mNextMaxTagId, new InstagramAPI.OnInstagramUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete(String nextTag)
            {
                // The token is stored before onRefreshEnd, so any refresh started after it uses
                // the new page.
                mNextMaxTagId = nextTag;
                onRefreshEnd();
            }

            @Override
            public void onUpdateFailed()
            {
                // On failure the token is left unchanged, so the next attempt asks for the same
                // page again.
                onRefreshEnd();
                displayNoConnectionAlert();
            }
        });
    }


    protected void onRefreshBegin()
    {
        // Hidden while loading. onRefreshEnd shows it again only if the re-queried cursor is
        // empty.
        mNoContentImageView.setVisibility(View.GONE);
        startAnimatingRefreshActionItem();
    }

    /**
     * The cursor is re-queried whether the update succeeded or failed, so rows already stored
     * still show. changeCursor closes the cursor it replaces.
     */
    protected void onRefreshEnd()
    {
        updateNoteView();
        mPtrGridView.onRefreshComplete();
        // The cursor is re-queried after the update instead of being refreshed in place, because
        // the adapter registers no observer.
        mCursorAdapter.changeCursor(getNewCursor());
        mCursorAdapter.notifyDataSetChanged();
        // Also true when getNewCursor returned null, since CursorAdapter counts zero items without
        // a valid cursor.
        if(mCursorAdapter.getCount() == 0) {
            mNoContentImageView.setVisibility(View.VISIBLE);
        }
        stopAnimatingRefreshActionItem();
    }

    protected void startAnimatingRefreshActionItem()
    {
        if(mRefreshMenuItem != null)
        {
            // The action view and the animation are created on first use and reused by later
            // refreshes.
            if (mRefreshImageView == null)
            {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mRefreshImageView = (ImageView) inflater.inflate(MainActivity.ResourceNamed("layout/actionview_refresh"), null);
            }
            if (mRefreshRotationAnimation == null)
            {
                mRefreshRotationAnimation = AnimationUtils.loadAnimation(getActivity(), MainActivity.ResourceNamed("anim/clockwise_refresh"));
                // INFINITE keeps the icon spinning until stopAnimatingRefreshActionItem clears it.
                mRefreshRotationAnimation.setRepeatCount(Animation.INFINITE);
            }
            mRefreshImageView.startAnimation(mRefreshRotationAnimation);
            mRefreshMenuItem.setActionView(mRefreshImageView);
        }
    }

    protected void stopAnimatingRefreshActionItem()
    {
        if(mRefreshMenuItem!=null) {
            // The animation is cleared on the current action view before the view is removed, so
            // the item shows its plain icon again.
            mRefreshMenuItem.getActionView().clearAnimation();
            mRefreshMenuItem.setActionView(null);
        }
    }

    protected void updateNoteView()
    {
        // The module's note comes first, and the note saved in preferences for moduleId is used
        // only when that is null. A null or empty result hides the view. For example, a module
        // note of "" does not fall back and hides the view.
        String note = null;
        if(mModule != null) { note = mModule.note; }
        if(note==null) {
            note = mPreferences.getInstagramNote(moduleId);
        }
        if(note==null || note.equals("")) {
            mNoteTextView.setVisibility(View.GONE);
        }
        else {
            mNoteTextView.setText(note);
            mNoteTextView.setVisibility(View.VISIBLE);
        }
    }

    protected void displayNoConnectionAlert()
    {
        Log.i("InstagramGridFragment", "Showing no connection alert");
        // A repeat count of 0 plays the slide once. The listener shows the layout as the animation
        // starts and makes it INVISIBLE at the end, so it keeps its space in the layout.
        Animation sliderAnimation = AnimationUtils.loadAnimation(getActivity(), MainActivity.ResourceNamed("anim/slide_in_out"));
        sliderAnimation.setRepeatCount(0);
        sliderAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mNoConnectionLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation)
            {
                mNoConnectionLayout.setVisibility(View.INVISIBLE);
            }
        });
        mNoConnectionLayout.startAnimation(sliderAnimation);
    }

    protected Cursor getNewCursor()
    {
        // Returns null when there is no database helper or building the query throws. The adapter
        // then shows no items.
        Cursor newCursor = null;
        PandaDbHelper dbHelper = getPandaDbHelper();
        if(dbHelper != null) {
            QueryBuilder<InstagramImage, Integer> qb = dbHelper.getInstagramImageDao().queryBuilder();
            QueryBuilder<TTSection, Integer> sectionQb = dbHelper.getSectionDao().queryBuilder();
            // Restricts images to the current section through the join built below.
            try { sectionQb.where().eq("id", PandaDbHelper.sectionId); }
            catch (SQLException e) { e.printStackTrace(); }
            // Descending on created puts the newest image first in the grid.
            qb.orderBy("created", false);
            try {
                PreparedQuery<InstagramImage> query = qb.join(sectionQb).prepare();
                newCursor = dbHelper.getInstagramImageDao().getCursorWithQuery(query);
            } catch (SQLException e) { e.printStackTrace(); }
        }
        return newCursor;
    }


    private class InstagramGridCursorAdapter extends CursorAdapter
    {
        public InstagramGridCursorAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ImageView v = (ImageView)view;
            // Looks up the thumbnail column by name on each bind, so the joined query must return
            // imageUrlThumb.
            String url = cursor.getString(cursor.getColumnIndex("imageUrlThumb"));
            PandaImageHandler.tryDisplayFromGenericLoader(url, v, true);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent)
        {
            // Each new cell is a square image view that center-crops, so thumbnails of any shape
            // fill a uniform grid.
            ImageView v = new SquareImageView(context);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Throws if the cursor is not valid or cannot reach the position. Otherwise it reuses
            // convertView when one is given, or creates a cell with newView, and then binds the
            // row at the position.
            if (!mDataValid) {
                throw new IllegalStateException("this should only be called when the cursor is valid");
            }
            if (!mCursor.moveToPosition(position)) {
                throw new IllegalStateException("couldn't move cursor to position " + position);
            }

            View v;
            if (convertView == null) {
                v = newView(mContext, mCursor, parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mCursor);
            return v;
        }
    }
}
