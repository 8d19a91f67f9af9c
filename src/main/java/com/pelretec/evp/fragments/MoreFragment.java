/*
 * Fills the More tab list with configured info links, a powered-by row, an image-credits title and
 * the credits, optionally under a header image. onCreateView reads this module's block settings,
 * keeps the link and credit lists and adds the header. onActivityCreated then sets the adapter,
 * whose constructor copies those lists, so onCreateView has to run first. MoreListViewAdapter maps
 * list positions to row types and back to indexes in its two lists; tapping a link or credit row
 * opens its URL, while the other rows yield no item.
 */
package com.pelretec.evp.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelretec.evp.MainActivity;
import com.pelretec.panda.InfoActionItem;
import com.pelretec.panda.PandaApplication;
import com.pelretec.panda.PandaConfiguration;
import com.pelretec.panda.PandaFragment;
import com.pelretec.panda.PandaImageHandler;
import com.pelretec.panda.PandaUtility;
import com.pelretec.panda.blockSettings.PandaMoreBlockSettings;

import java.util.ArrayList;

public class MoreFragment extends PandaFragment 
{	protected ListView mListView = null;
	/**
	 * Set by the adapter whenever it inflates the powered-by row.
	 */
	protected ImageButton mPoweredByButton = null;
	protected ArrayList<InfoActionItem> mInfoAndLinks;
	protected ArrayList<InfoActionItem> mImageCredits;
	protected ImageView mHeaderImageView = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);
		trackedViewName = getActivity().getString(MainActivity.ResourceNamed("string/tab_title_more"));
		// Cast to PandaMoreBlockSettings, which supplies the links, credits and header image
		// options for this moduleId.
		final PandaMoreBlockSettings blockSettings = (PandaMoreBlockSettings)PandaConfiguration.getInstance(PandaApplication.getContext()).moduleConfiguration.blockSettingsForModuleId(this.moduleId);
		
		View view = inflater.inflate(MainActivity.ResourceNamed("layout/fragment_more"), container, false);
		this.mListView = (ListView)view;
		this.mInfoAndLinks = blockSettings.infoActionItems();
		this.mImageCredits = blockSettings.imageCredits();
		String moreHeaderImageName = blockSettings.moreHeaderImageName();
		
		if(moreHeaderImageName != null && moreHeaderImageName.length() > 0)
		{
			// Looks among drawables first and falls back to assets when that gives no bitmap.
			Bitmap bitmapHeader = PandaImageHandler.tryGetBitmapFromDrawables(PandaApplication.getContext(), moreHeaderImageName);
			if(bitmapHeader == null)
				bitmapHeader = PandaImageHandler.tryGetBitmapFromAssets(PandaApplication.getContext(), moreHeaderImageName);
			Bitmap croppedHeaderBitmap = bitmapMoreCroppedToHeightDip(bitmapHeader, 150.0f);
			
			// Add Image For Moreitems
			View header = inflater.inflate(MainActivity.ResourceNamed("layout/listview_header_moreimage"), null);
			this.mHeaderImageView = (ImageView) header.findViewById(MainActivity.ResourceNamed("id/listview_header_more_imageview"));
			this.mHeaderImageView.setImageBitmap(croppedHeaderBitmap);
			// Added here, before onActivityCreated sets the adapter, since older ListView versions
			// refuse addHeaderView after setAdapter. The header also takes click position 0.
			mListView.addHeaderView(header);
			
			String moreHeaderImageLinkString = blockSettings.moreHeaderImageLinkString();
			// The header becomes clickable only when a link is configured.
			if(moreHeaderImageLinkString != null && moreHeaderImageLinkString.length() > 0)
			{
				this.mHeaderImageView.setClickable(true);
				this.mHeaderImageView.setOnClickListener(new View.OnClickListener() 
				{
				    @Override
				    public void onClick(View v) 
				    {
						PandaUtility.openURL(MoreFragment.this.getActivity(), moreHeaderImageLinkString);
				    }
				});
			}
		}
		
		return view;
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		this.mListView.setAdapter(new MoreListViewAdapter(getActivity()));
		this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	        @Override
	        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) 
	        {
	        	// With a header, parent.getAdapter() is ListView's header wrapper, which maps
	        	// positions past the header and gives null for the header itself; this adapter
	        	// gives null for the powered-by and title rows, so only link and credit rows open
	        	// a URL.
	        	MoreListViewAdapter.LinkItem item = (MoreListViewAdapter.LinkItem) parent.getAdapter().getItem(position);
	            if(item != null)
	            	PandaUtility.openURL(getActivity(), item.stringURL);
	        }
	    });
		
		// The dark theme changes only the list background here; rows style themselves in getView.
		Boolean lightTheme=getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
		if(!lightTheme) {
			mListView.setBackgroundColor(Color.parseColor("#000000"));
		}
	}
	
	/**
	 * Flattens both lists into one: links at 0 to L-1, powered-by at L, credits title at L+1,
	 * credits from L+2. Example with 3 links and 2 credits: 7 rows, and position 5 maps to credit
	 * index 0.
	 */
	public class MoreListViewAdapter extends BaseAdapter
	{
		private static final int TYPE_LINK = 0;
		private static final int TYPE_POWERED_BY = 1;
		private static final int TYPE_IMAGE_CREDIT_TITLE = 3;
		private static final int TYPE_IMAGE_CREDIT = 4;
		/**
		 * Type ids skip 2, so the count 5 still exceeds the highest id 4.
		 */
		private static final int TYPE_MAX_COUNT = TYPE_IMAGE_CREDIT + 1;
		
		/**
		 * Filled once in the constructor; later changes to the fragment's lists are not seen.
		 */
		ArrayList<LinkItem> mLinkItems = new ArrayList<LinkItem>();
		ArrayList<LinkItem> mCreditItems = new ArrayList<LinkItem>();
		LayoutInflater mInflater = null;
		
		public class LinkItem
		{
			public String linkName;
			public String stringURL;
			
			public LinkItem(String linkName, String stringURL)
			{
				this.linkName = linkName;
				this.stringURL = stringURL;
			}
		}
		
		public MoreListViewAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		
			for (InfoActionItem infoActionItem : MoreFragment.this.mInfoAndLinks)
			{
				String name = infoActionItem.title;
				String url = infoActionItem.link;
				mLinkItems.add(new LinkItem(name, url));
			}
			
			for (InfoActionItem infoActionItem : MoreFragment.this.mImageCredits)
			{
				String name = infoActionItem.title;
				String url = infoActionItem.link;
				mCreditItems.add(new LinkItem(name, url));
			}
		}
		
		// Links come first, then the powered-by row and the credits title, then the credits
		private int getDataSourcePositionFromType(int type, int position)
		{
			// Returns -1 for the powered-by and title rows, which have no backing item.
			switch (type)
			{
			case TYPE_LINK:
				return position;
			case TYPE_IMAGE_CREDIT:
				// Subtracts the links and the two fixed rows.
				return position - this.mLinkItems.size() - 2;
			default:
				break;
			}
		
			return -1;
		}

		@Override
		public int getCount() 
		{
			// The two fixed rows are always counted, even with no links or credits.
			return mLinkItems.size() + 2 + mCreditItems.size();
		}

		@Override
		public Object getItem(int position) 
		{
			final int type = this.getItemViewType(position);
			final int dataSourcePosition = this.getDataSourcePositionFromType(type, position);
			
			// Powered-by and title rows fall to the default and return null, which the click
			// listener treats as nothing to open.
			switch (type)
			{
			case TYPE_LINK:
				return mLinkItems.get(dataSourcePosition);
			case TYPE_IMAGE_CREDIT:
				return mCreditItems.get(dataSourcePosition);
			default:
				break;
			}
			
			return null;
		}

		@Override
		public long getItemId(int position) 
		{ return position; }

		@Override
		public int getItemViewType(int position) 
		{ 
			if(position < this.mLinkItems.size())
				return TYPE_LINK;
			else if(position == this.mLinkItems.size())
				return TYPE_POWERED_BY;
			else if(position == this.mLinkItems.size() + 1)
				return TYPE_IMAGE_CREDIT_TITLE;
			else if(position < this.mLinkItems.size() + 2 + this.mCreditItems.size())
				return TYPE_IMAGE_CREDIT;
			
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getViewTypeCount() 
		{
			return TYPE_MAX_COUNT;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// Convert views are recycled per view type, so each case inflates only when given none
			// and then rebinds its content.
			View view = convertView;
			final int type = this.getItemViewType(position);
			final int dataSourcePosition = this.getDataSourcePositionFromType(type, position);
		
			switch (type) 
			{
			case TYPE_LINK:
				if(view == null)
				{
					view = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_more_link"), parent, false);
					// Dark styling is applied once at inflation; a recycled link row already
					// carries it.
					Boolean lightTheme=getResources().getBoolean(MainActivity.ResourceNamed("bool/theme_light"));
					if(!lightTheme) {
						int backgroundColorResourceId=MainActivity.ResourceNamed("color/dark_theme_background");
						view.setBackgroundResource(backgroundColorResourceId);
						TextView textView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_more_link_title"));
						textView.setTextColor(Color.parseColor("#ffffff"));
					}
				}
				
				// Text is set on every call because a recycled row may still show another link.
				LinkItem item = mLinkItems.get(dataSourcePosition);
				TextView textView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_more_link_title"));
				textView.setText(item.linkName);
				break;
			case TYPE_POWERED_BY:
		        if(view == null)
		        {
		        	// Inflated without a parent; mPoweredByButton ends up pointing at the most
		        	// recently inflated button.
		        	view = mInflater.inflate(MainActivity.ResourceNamed("layout/listview_footer_poweredby"), null);
		        	MoreFragment.this.mPoweredByButton = (ImageButton) view.findViewById(MainActivity.ResourceNamed("id/listview_footer_poweredby_button"));
		        	MoreFragment.this.mPoweredByButton.setOnClickListener(new View.OnClickListener() 
					{
					    @Override
					    public void onClick(View v) 
					    {
							PandaUtility.openBusinessPage(MoreFragment.this.getActivity());
					    }
					});
		        }
				break;
			case TYPE_IMAGE_CREDIT_TITLE:
				if(view == null)
				{
					view = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_image_credit_title"), parent, false);
					TextView sectionTitle = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_image_credit_title"));
					sectionTitle.setTextColor(Color.parseColor("#AAAAAA"));
					// The title is blanked when there are no credits; the credit list is fixed at
					// construction, so setting this only at inflation stays correct.
					if(mCreditItems.isEmpty())
						sectionTitle.setText("");
				}
				break;
			case TYPE_IMAGE_CREDIT:
			{
				if(view == null)
					view = mInflater.inflate(MainActivity.ResourceNamed("layout/listitem_image_credit"), parent, false);
				
				LinkItem linkItem = mCreditItems.get(dataSourcePosition);
				TextView creditTextView = (TextView) view.findViewById(MainActivity.ResourceNamed("id/listitem_image_credit_title"));
				creditTextView.setText(linkItem.linkName);
				creditTextView.setTextColor(Color.parseColor("#C6C6C6"));
				
				break;
			}
			default:
					break;
			}
		
			return view;
		}
	}
}
