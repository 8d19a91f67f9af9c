/*
 * Shows the news posts for the current section as a pull-to-refresh list and opens a post's detail
 * screen when a row is tapped. Each row has a title, a short relative age and an optional scaled
 * image. Posts are held in the newsPosts field, which the inner adapter reads directly, and
 * updateNewsPosts replaces that list from the local database. refresh first asks NewsAPI to
 * update, then re-reads the list and notifies the adapter; a pull gesture or reselecting the tab
 * starts it. The list view is looked up in onActivityCreated, so refresh callbacks depend on that
 * having run.
 */
package com.pelretec.evp.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.evp.activities.NewsPostActivity;
import com.pelretec.panda.CloudinaryImageLoader;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaTabFragment;
import com.pelretec.panda.api.NewsAPI;
import com.pelretec.panda.model.Image;
import com.pelretec.panda.model.NewsPost;
import com.pelretec.panda.model.PandaDbHelper;
import com.pelretec.panda.model.TTSection;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewsFragment extends PandaFragment implements PandaTabFragment {

	public static final String Tag = "NewsFragment";

    /**
     * Starts empty in onCreate and is replaced as a whole by updateNewsPosts; the adapter and the
     * click handler read this field at call time, so a new list shows once notifyDataSetChanged is
     * called.
     */
    private List<NewsPost> newsPosts;
	private NewsAdapter adapter;
	private PullToRefreshListView listView;

    public NewsFragment() {
	}

	/*
	 * ===============================================================
	 * Lifecycle
	 * ===============================================================
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.newsPosts = new ArrayList<NewsPost>();
		// Created before any view exists so onActivityCreated can attach it; it renders whatever
		// list newsPosts points to when the list asks.
		this.adapter = new NewsAdapter(this.getActivity());
		this.trackedViewName = this.getActivity().getString(MainActivity.ResourceNamed("string/tab_title_news"));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(
				MainActivity.ResourceNamed("layout/fragment_news"), container, false);

        return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Set up news list
		this.listView = (PullToRefreshListView) this
				.getActivity().findViewById(
						MainActivity.ResourceNamed("id/fragment_news_listview"));

		// The list is found through the activity rather than the inflated fragment view, which
		// relies on the fragment layout already being in the activity's view hierarchy at this
		// point.
		this.listView.setAdapter(this.adapter);

		// A pull starts a network refresh; the spinner keeps showing until refresh's callback
		// calls onRefreshEnd.
		this.listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				NewsFragment.this.refresh();
			}
		});

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int position, long arg2) {
                // The list reports positions one above the adapter index, so position 1 opens
                // newsPosts.get(0).
                NewsPost selectedNewsPost = newsPosts.get(position - 1);
                Intent intent = new Intent(getActivity(), NewsPostActivity.class);
                // Only the post's _id is passed, under the content_autoid extra.
                intent.putExtra("content_autoid", selectedNewsPost._id);
                startActivity(intent);

            }
        });


    }

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		getPandaDbEventBus().unregister(this);
	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab) {
		// Reselecting the tab that is already shown runs the same refresh as a pull gesture.
		this.refresh();
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab) {
	}

	/*
	 * ===============================================================
	 * Fragment Logic
	 * ===============================================================
	 */
    private void updateNewsPosts() {
        try {

            QueryBuilder<NewsPost, Integer> qb = getPandaDbHelper().getNewsPostDao().queryBuilder();
            // false makes the order descending, so the newest post comes first.
            qb.orderBy("publishTime", false);

            QueryBuilder<TTSection, Integer> sectionQb = getPandaDbHelper().getSectionDao().queryBuilder();
            // Only posts whose joined section has id equal to PandaDbHelper.sectionId are
            // returned.
            sectionQb.where().eq("id", PandaDbHelper.sectionId);

            qb.join(sectionQb);

            newsPosts = qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query leaves an empty list rather than the previous rows, so the adapter
            // shows nothing.
            newsPosts = new ArrayList<NewsPost>();
        }
    }


	protected void refresh() {
        // A new NewsAPI is created for each refresh, and its result arrives through the handler
        // below.
        NewsAPI newsAPI = new NewsAPI(getActivity(), getPandaDbHelper());
        newsAPI.getNewsPosts(PandaDbHelper.sectionId, new NewsAPI.OnNewsUpdateCompleteHandler() {
            @Override
            public void onUpdateComplete() {
                // Once the update completes, the list is re-read from the database and the adapter
                // is notified so rows are rebuilt from the new list.
                onRefreshEnd();
                updateNewsPosts();
                adapter.notifyDataSetChanged();

            }

            @Override
            public void onUpdateFailed() {
                // On failure only the spinner stops, and the current list stays as it was.
                onRefreshEnd();
            }
        });

	}


	/**
	 * Uses listView, so it must not run before onActivityCreated has assigned it.
	 */
	protected void onRefreshEnd() {
		this.listView.onRefreshComplete();
	}

    // Returns the elapsed time since the given moment as a short formatted string
	public static String getTimeElapsedForDisplay(Context context, long timeInMillis) {
        // diff is in milliseconds; a time in the future makes it negative, which falls through to
        // the minutes branch.
        long diff = System.currentTimeMillis() - timeInMillis;

        double secondsInMilli = 1000.0;
        double minutesInMilli = secondsInMilli * 60;
        double hoursInMilli = minutesInMilli * 60;
        double daysInMilli = hoursInMilli * 24;

        double elapsedMinutes = diff / minutesInMilli;
        double elapsedHours = diff / hoursInMilli;
        double elapsedDays = diff / daysInMilli;
        double elapsedWeeks = elapsedDays / 7;
        // Months are counted as 30 days and years as 365, so 364 days reads as 12 months.
        double elapsedMonths = elapsedDays / 30;
        double elapsedYears = elapsedDays / 365;

        String result;
        // The largest unit with at least one whole count wins and the value is truncated, e.g. 45
        // days gives elapsedMonths 1.5, so "1" plus the months suffix, and 10 days gives 1.43
        // weeks, so "1" plus the week suffix.
        if (elapsedYears >= 1.0) {
            result = (int) elapsedYears + context.getString(MainActivity.ResourceNamed("string/years_short"));
        }
        else if (elapsedMonths >= 1.0) {
            result = (int) elapsedMonths + context.getString(MainActivity.ResourceNamed("string/months_short"));
        }
        else if (elapsedWeeks >= 1.0) {
            result = (int) elapsedWeeks + context.getString(MainActivity.ResourceNamed("string/instagram_week_abbreviation"));
        }
        else if (elapsedDays >= 1.0) {
            result = (int) elapsedDays + context.getString(MainActivity.ResourceNamed("string/instagram_day_abbreviation"));
        }
        else if (elapsedHours >= 1.0) {
            result = (int) elapsedHours + context.getString(MainActivity.ResourceNamed("string/instagram_hour_abbreviation"));
        }
        else {
            // Under an hour the minute count is truncated, so 59.9 minutes shows 59 and anything
            // under a minute shows 0.
            result = (int) elapsedMinutes + context.getString(MainActivity.ResourceNamed("string/minutes_short"));
        }

        return result;
    }

    /**
     * Adapter over the outer newsPosts field; each row keeps a view holder in its tag so recycled
     * rows skip the child view lookups.
     */
    private class NewsAdapter extends BaseAdapter {
        private final LayoutInflater mInflater;

        public NewsAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return newsPosts.size();
        }

        public Object getItem(int position) {
            return newsPosts.get(position);
        }

        public long getItemId(int position) {
            // Ids are simply positions.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View newsListItem = convertView;
            NewsAdapter.NewsPostViewHolder holder = null;

            // A holder is built only when a row is newly inflated; recycled rows already carry one
            // in their tag.
            if (newsListItem == null) {
                newsListItem = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_news"), null);

                holder = new NewsAdapter.NewsPostViewHolder();
                holder.newsName = (TextView) newsListItem.findViewById(MainActivity.ResourceNamed("id/listitem_news_name"));
                holder.newsImage = (ImageView) newsListItem
                        .findViewById(MainActivity.ResourceNamed("id/listitem_news_image"));
                holder.newsTime = (TextView) newsListItem
                        .findViewById(MainActivity.ResourceNamed("id/listitem_news_time"));

                newsListItem.setTag(holder);
            }

            holder = (NewsAdapter.NewsPostViewHolder) newsListItem.getTag();
            final NewsPost newsPost = newsPosts.get(position);

            holder.newsName.setText(newsPost.name);
            // publishTime must be non-null; its millisecond value feeds getTimeElapsedForDisplay.
            holder.newsTime.setText(getTimeElapsedForDisplay(getActivity(), newsPost.publishTime.getTime()));

            // Update image view
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point displaySize = new Point();
            display.getSize(displaySize);

            float density = getResources().getDisplayMetrics().density;
            // Width in dp is the screen width in pixels divided by density, minus 30 for the 15 dp
            // margins, e.g. 1080 px at density 3.0 gives 360 - 30 = 330.
            Integer imageWidth = (int) (displaySize.x / density - 30); //Create margin 15 dp on each side

            Map<String, Object> cloudinaryOptions = new HashMap<String, Object>();
            cloudinaryOptions.put("kCloudinaryWidthAttributeName", imageWidth);
            cloudinaryOptions.put("kCloudinaryCropModeAttributeName", "scale");

            try {
                Image img = newsPost.getDefaultImage(getPandaDbHelper());
                if(img != null) {  //set image height as Screen.width/2
                    // Visibility is set in both branches because a recycled row may have shown or
                    // hidden the image for another post.
                    holder.newsImage.setVisibility(View.VISIBLE);

                    // Height is half the screen width in pixels, e.g. 540 px on a 1080 px wide
                    // screen; the 15 dp and 10 dp margins become 45 and 30 px at density 3.0.
                    RelativeLayout.LayoutParams imageViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, displaySize.x / 2);
                    imageViewParams.setMargins((int) (15 * density), (int) (10 * density), (int) (15 * density), 0);
                    holder.newsImage.setLayoutParams(imageViewParams);

                    DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
                    displayOptionsBuilder.showImageOnLoading(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                    displayOptionsBuilder.showImageOnFail(MainActivity.ResourceNamed("drawable/placeholder_thumb"));
                    // Fades in over 150 ms when the bitmap comes from network or disk, but not
                    // when it comes from the memory cache.
                    BitmapDisplayer displayer = new FadeInBitmapDisplayer(150, true, true, false);
                    displayOptionsBuilder.displayer(displayer);
                    // false keeps the view's current bitmap in place until the new one arrives.
                    displayOptionsBuilder.resetViewBeforeLoading(false);

                    CloudinaryImageLoader.getInstance().displayImage("ixvedor",
                            img.imageUrl,
                            cloudinaryOptions,
                            holder.newsImage,
                            displayOptionsBuilder.build());
                }
                else {
                    holder.newsImage.setVisibility(View.GONE);
                }

            } catch (SQLException e) {
                // If the image lookup fails, the image view keeps whatever size, visibility and
                // bitmap the recycled row already had.
                e.printStackTrace();
            }


            return newsListItem;
        }

        /**
         * Caches the three child views of one row.
         */
        private class NewsPostViewHolder {
            TextView newsName;
            ImageView newsImage;
            TextView newsTime;
        }
    }
}
