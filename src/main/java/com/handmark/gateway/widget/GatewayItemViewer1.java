/*
 * Lays out a bookmark's stories as a list of multi-pane rows. buildItemsArray groups the flat item
 * list into LayoutContainer rows, updateAvailableItems swaps the grouped list into mItems, and
 * insertAds then threads ad rows between the containers. getView inflates or reuses a row layout
 * and fills up to four panes with each story's title, image or abstract, and video button. Row
 * types 1 to 8 double as list view types, and 0 marks every other row, which the base adapter
 * draws. onImageReady scales bitmaps to their pane, and clearPane recycles them when a reused row
 * is refilled.
 */
package com.handmark.gateway.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.AdvertisingCache;
import com.handmark.mpp.data.AdvertisingCache.AdvertisingItem;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;

import java.util.ArrayList;
import java.util.Random;

// ******************** GatewayItemViewer1 ********************

 public class GatewayItemViewer1 extends BaseItemsAdapter implements View.OnCreateContextMenuListener
{
	private static final String TAG = "mpp:GatewayItemViewer1";

	/**
	 * Shared by all instances and used only to pick the next row layout.
	 */
	static private Random mRandGen = new Random();
	/**
	 * Each array lists the layouts allowed after the type in its name. Types 1 to 4 exclude
	 * themselves, so two neighbouring rows never repeat a layout, and type 5 may be followed by
	 * any of 1 to 4.
	 */
	static private int [] mLayouts_1 = {2, 3, 4};
	static private int [] mLayouts_2 = {1, 3, 4};
	static private int [] mLayouts_3 = {1, 2, 4};
	static private int [] mLayouts_4 = {1, 2, 3};
	static private int [] mLayouts_5 = {1, 2, 3, 4};
	
	/**
	 * Story whose pane opened the current context menu; getItem(-1) returns it while it is set.
	 */
	private Object mCurContextItem = null;
	
	/**
	 * Both flags are read once, when the adapter is created, and not on each layout pass.
	 */
	protected boolean mIsLargeDevice = Configuration.isTabletLayout();
	protected boolean mIsPortrait = Configuration.isPortrait();
	
	public GatewayItemViewer1(Context ctx, String bookmarkId, BaseAdapter parent, int noItemsStringId)
	{
		super(ctx, bookmarkId, parent, noItemsStringId);
		initHandler();
	}

	@Override
	public boolean usesListItemDivider() 
	{
		return false;
	}

	// ********** Layout Containers **********
	
	class LayoutContainer
	{
		/**
		 * Items shown in this row's panes, in pane order: index 0 goes to pane1, index 1 to pane2,
		 * and so on.
		 */
		ArrayList<Object> mItems = new ArrayList<Object>();
		int layoutId;
		/**
		 * Row type 1 to 8, also returned as the list view type, so a recycled view is only offered
		 * to rows of the same type.
		 */
		int layoutType;
		
		LayoutContainer() {}
	}
	
	// ********** Keep track of layouts **********
	
	private int getNextLayout(int curLayout)
	{
		// Falls back to 1 for a type outside 1 to 5. No array contains 5, so the single-story type
		// 5 row can only come first, where buildItemsArray puts it.
		int nextLayout = 1;
		
		switch (curLayout)
		{
		case 1:
			nextLayout = mLayouts_1[mRandGen.nextInt(mLayouts_1.length)];
			break;
		case 2:
			nextLayout = mLayouts_2[mRandGen.nextInt(mLayouts_2.length)];
			break;
		case 3:
			nextLayout = mLayouts_3[mRandGen.nextInt(mLayouts_3.length)];
			break;
		case 4:
			nextLayout = mLayouts_4[mRandGen.nextInt(mLayouts_4.length)];
			break;
		case 5:
			nextLayout = mLayouts_5[mRandGen.nextInt(mLayouts_5.length)];
			break;
		}
		
		return nextLayout;
	}
	
	// ********** overrides for BaseItemsAdapter **********
	
	protected ArrayList<Object> buildItemsArray(ArrayList<Object> mItems)
	{
		// Starts with a type 5 row that takes one story, then draws each next type from
		// getNextLayout. Type 2 rows close at three stories, and types 1, 3 and 4 close at two. A
		// container is added to the output when it is opened, so a last row that never fills is
		// still shown. Example: six stories with draws of 3 then 2 give [5: s1], [3: s2, s3], [2:
		// s4, s5, s6].
		ArrayList<Object> tempItems = new ArrayList<Object>();
		LayoutContainer curLayout = null;
		int nextLayout = 5;
		
		for(Object item : mItems)
		{
			// An action row does not close the open container, so stories after it keep filling
			// the row placed before it.
			if (item instanceof ListActionItem)
			{
				tempItems.add(item);		// Action rows are drawn by the base adapter, not in panes
				continue;
			}
			
			if (curLayout == null)
			{
				curLayout = new LayoutContainer();
				curLayout.layoutType = nextLayout;
				// The type of the following row is drawn now, while this row is being opened.
				nextLayout = getNextLayout(nextLayout);
				
				switch (curLayout.layoutType)
				{
				case 1:
					curLayout.layoutId = R.layout.gateway_layout_1;
					break;
				case 2:
					curLayout.layoutId = R.layout.gateway_layout_2;
					break;
				case 3:
					curLayout.layoutId = R.layout.gateway_layout_3;
					break;
				case 4:
					curLayout.layoutId = R.layout.gateway_layout_4;
					break;
				case 5:
					curLayout.layoutId = R.layout.gateway_layout_5;
					break;
				}
				
				tempItems.add(curLayout);
			}
			
			curLayout.mItems.add(item);
			
			switch (curLayout.layoutType)
			{
			case 2:
				if (curLayout.mItems.size() >= 3)
				{
					curLayout = null;
				}
				break;
			case 5:
				curLayout = null;
				break;
			default:
				if (curLayout.mItems.size() >= 2)
				{
					curLayout = null;
				}
				break;
			}
		}

		return tempItems;
	}
	
	@Override
	public void updateAvailableItems(boolean async, boolean force)
	{
		super.updateAvailableItems(async, false);		// Always pass 'false' for the 'force' parameter here - insertAds() will be called below
		
		// An empty feed gets a single no-data action row built from the string id passed to the
		// constructor; this class's grouping keeps it as its own row.
		if (mItems.size() == 0)
		{
			String label = mContext.getResources().getString(mNoItemsStringId);
			ListActionItem actionNoData = new ListActionItem(mBookmarkId, "ActionNoData", label, -1);
			mItems.add(actionNoData);
		}
		
		ArrayList<Object> tempItems = buildItemsArray(mItems);
		
		mItems.clear();
		// Subclass groupings return null when they find no stories, which leaves mItems empty.
		if (tempItems != null)
			mItems.addAll(tempItems);
		
		// Ads are placed only after grouping, so they sit between containers and never inside a
		// pane.
		if (mAds.size() > 0 || force)
			insertAds();
	}
	
	/**
	 * Finds the row that follows the configured number of containers, then inserts ads from there
	 * at a fixed container spacing, up to the configured maximum. If no ad ended up in the list
	 * while ads are allowed, one is appended at the end.
	 */
	@Override
	public void insertAds()
	{
		Diagnostics.i(TAG, "insertAds " + mBookmarkId);
		
		if (Configuration.AirplaneMode)
			return;
		
		AppSettings appSettings = AppSettings.getInstance();
		if (!appSettings.ads_articles_show())
			return;
		
		// The setting is 1-based; a setting of zero or less leaves the first insertion point at
		// row 0.
		int initial_offset = appSettings.ads_articles_show_offset() - 1;
		int max_count = appSettings.ads_articles_show_max();
		int ad_count = 0;
		
		int position = 0;
		int index = 0;
		
		// Walks forward until as many containers as the setting have been passed, or until an ad
		// row is met. Example: with a setting of 2 and rows [C, C, C], the loop passes two
		// containers and stops with position 2, so the first ad goes before the third container.
		while (initial_offset >= 0 && index < mItems.size())
		{
			Object item = mItems.get(index++);
			if (item instanceof AdvertisingItem)
				break;
			
			if (item instanceof LayoutContainer)
				initial_offset--;
			
			if (!(item instanceof ListActionItem))  // ListActionItems don't count toward the ad position
				position++;
		}
		
		// If the list ends before that point, or an ad already sits there, no ads are added.
		// Existing ads are counted, and any that have expired are reset for this bookmark.
		if (mItems.size() <= position || mItems.get(position) instanceof AdvertisingItem)
		{
			for (Object item : mItems)
			{
				if (item instanceof AdvertisingItem)		// an ad is already in there, so just reset it
				{
					AdvertisingItem ai = (AdvertisingItem)item;
					++ad_count;
					
					if (ai.isExpired())
						ai.reset(mBookmarkId);
				}
			}
		}
		else
		{
   			// Each pass takes a pending ad from mAds, resetting it if expired, or else fetches a
   			// new one from the shared cache.
   			while (ad_count < max_count && position < mItems.size())
   			{
   				AdvertisingItem item = null;
   				
   				if (mAds.size() > 0)
   				{
   					item = mAds.remove(0);
   					if (item != null && item.isExpired())
   						item.reset(mBookmarkId);
   				}
   				
   				if (item == null)
   					item = AdvertisingCache.getInstance().getNextAd(mBookmarkId, 1);
   				
	   			// An ad at the very top pushes the first content row down by one, so
	   			// mFirstContentItemIndex is moved with it.
	   			if (position == 0)
	   				++mFirstContentItemIndex;
	   			
	   			mItems.add(position++, item);
	   			++ad_count;
	   			
	   			// Moves position past the configured number of containers, stepping over other
	   			// rows without counting them. Example: with every = 3, the next ad lands just
	   			// after the third container that follows this one.
	   			int rowsToSkip = appSettings.ads_articles_show_every();
	   			while (rowsToSkip > 0 && position < mItems.size())
	   			{
	   				Object o = mItems.get(position++);
	   				if (o instanceof LayoutContainer)
	   					--rowsToSkip;
	   			}
   			}
   			
   			// Pending ads that were not placed are dropped.
   			mAds.clear();
		}
		
		// Ensures at least one ad while ads are allowed, for example when the list is shorter than
		// the offset and holds no ad; that ad goes at the end.
		if (max_count > 0 && ad_count == 0)
		{
			AdvertisingItem item = AdvertisingCache.getInstance().getNextAd(mBookmarkId, 1);
			mItems.add(item);
		}
	}
	
	/**
	 * Types 1 to 8 cover pane rows, and 0 covers every other row.
	 */
	@Override
	public int getViewTypeCount()
	{
		return 9;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		Object item = getItem(position);
		if (item instanceof LayoutContainer)
			return ((LayoutContainer)item).layoutType;
		
		return 0;			// Standard layout
	}
	
	/**
	 * Position -1 looks up the context-menu item recorded in onCreateContextMenu.
	 */
	@Override
	public Object getItem(int position)
	{
		if (position == -1 && mCurContextItem != null)
			return mCurContextItem;
		
		return super.getItem(position);
	}

	// ********** Handle new images **********
	
	@Override
	protected void onImageReady(ImageView iv, Bitmap bitmap)
	{
		// The ImageView's parent is taken as the pane, and its size is the target. An unmeasured
		// pane1 falls back to the bitmap's own size.
		View v = (View)iv.getParent();
		GatewayPaneOverlay overlay = (GatewayPaneOverlay)v.findViewById(R.id.black_overlay);
		overlay.setAbstractText("");		// Remove the abstract text, if present
		boolean bRecycle = true;
		
		try
		{
			int iWidthBitmap = bitmap.getWidth();
			int iHeightBitmap = bitmap.getHeight();
			
			int iWidth = v.getWidth();
			int iHeight = v.getHeight();
			
			if ((iWidth == 0 || iHeight == 0) && v.getId() == R.id.pane1)
			{
				iWidth = iWidthBitmap;
				iHeight = iHeightBitmap;
			}
			
			if (iHeightBitmap > iWidthBitmap)
			{
				// Bitmap is taller than it is wide - scale to pane width
				if (iWidth == 0)
					iWidth = (int)(iWidthBitmap * 0.5);
				
				// The height follows the aspect ratio. Example: a 400x800 bitmap in a 300-wide
				// pane scales to 300x600, or to 225x450 on a non-tablet.
				int iHeightScaled = (int)((double)iHeightBitmap / iWidthBitmap * iWidth);
				
				if (!mIsLargeDevice)
				{
					iWidth *= 0.75;
					iHeightScaled *= 0.75;
				}
				
				// The bitmap is resampled only when both sides shrink; otherwise the original is
				// shown unchanged and kept.
				if (iHeightScaled < iHeightBitmap && iWidth < iWidthBitmap)
				{
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iWidth, iHeightScaled, true);
					iv.setImageBitmap(scaledBitmap);
				}
				else
				{
					iv.setImageBitmap(bitmap);
					bRecycle = false;
				}
			}
			else
			{
				// Bitmap is wider than it is tall - scale to pane height
				if (iHeight == 0)
					iHeight = (int)(iHeightBitmap * 0.5);
				
				// Same rule on the other axis: an 800x400 bitmap in a 200-high pane gives 400x200,
				// or 300x150 on a non-tablet.
				int iWidthScaled = (int)((double)iWidthBitmap / iHeightBitmap * iHeight);
				
				if (!mIsLargeDevice)
				{
					iWidthScaled *= 0.75;
					iHeight *= 0.75;
				}
				
				if (iHeight < iHeightBitmap && iWidthScaled < iWidthBitmap)
				{
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, iWidthScaled, iHeight, true);
					iv.setImageBitmap(scaledBitmap);
				}
				else
				{
					iv.setImageBitmap(bitmap);
					bRecycle = false;
				}
			}
			
		}
		catch (OutOfMemoryError e)
		{
			Diagnostics.e(TAG, e);
			// When memory runs out, the pane shows the story abstract instead, using the Story
			// that getView stored as the pane's tag. An empty abstract becomes a single space, the
			// same rule getView uses.
			Story sItem = (Story)v.getTag();
			if (sItem != null)
			{
				String strAbstract = sItem.getStoryText();
				if (strAbstract.length() == 0)
					strAbstract = " ";
			
				overlay.setAbstractText(strAbstract);
			}
			else
			{
				Diagnostics.e(TAG, "sItem == NULL");
			}
		}
		finally
		{
			// The source bitmap is recycled whenever it was not itself set on the ImageView,
			// including after an out-of-memory error.
			if (bRecycle)
				bitmap.recycle();
		}
	}
	
	// ********** overrides for ListView **********

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		Object row = getItem(position);
		
		if (row instanceof LayoutContainer)
		{
			View newView = null;
			LayoutContainer layoutContainer = (LayoutContainer)row;
			
			// A recycled view is reused only if its root id matches this row's layout type;
			// otherwise a fresh layout is inflated.
			if (convertView != null)
			{
				// Reuse existing view if the layouts are the same
				switch (layoutContainer.layoutType)
				{
				case 1:
					if (convertView.getId() == R.id.layout1)
						newView = convertView;
					break;
				case 2:
					if (convertView.getId() == R.id.layout2)
						newView = convertView;
					break;
				case 3:
					if (convertView.getId() == R.id.layout3)
						newView = convertView;
					break;
				case 4:
					if (convertView.getId() == R.id.layout4)
						newView = convertView;
					break;
				case 5:
					if (convertView.getId() == R.id.layout5)
						newView = convertView;
					break;
				case 6:
					if (convertView.getId() == R.id.layout6)
						newView = convertView;
					break;
				case 7:
					if (convertView.getId() == R.id.layout7)
						newView = convertView;
					break;
				case 8:
					if (convertView.getId() == R.id.layout8)
						newView = convertView;
					break;
					
				default:
					break;
				}
			}
			
			if (newView == null)
				newView = mLayoutInflater.inflate(layoutContainer.layoutId, null);
			
			// Clearing first drops the previous row's bitmaps and abstracts and hides every pane,
			// so panes left without a story stay invisible. Pane4 is cleared only when a fourth
			// item needs it.
			clearPane(newView.findViewById(R.id.pane1));
			clearPane(newView.findViewById(R.id.pane2));
			clearPane(newView.findViewById(R.id.pane3));
			
			int index = 0;
			for (Object item : layoutContainer.mItems)
			{
				RelativeLayout pane = null;
				if (index == 0)
					pane = (RelativeLayout)newView.findViewById(R.id.pane1);
				else if (index == 1)
					pane = (RelativeLayout)newView.findViewById(R.id.pane2);
				else if (index == 2)
					pane = (RelativeLayout)newView.findViewById(R.id.pane3);
				else if (index == 3)
				{
					pane = (RelativeLayout)newView.findViewById(R.id.pane4);
					clearPane(pane);
				}
				
				int pl = pane.getPaddingLeft();
				int pr = pane.getPaddingRight();
				int pt = pane.getPaddingTop();
				int pb = pane.getPaddingBottom();
				int dip4 = Utils.getPixels(mContext, 4);
				
				// The first pane always gets 4dp of left padding. The 4dp right padding goes to
				// pane1 in type 5 and portrait type 6, to pane2 in types 1, 3, 4 and landscape
				// type 6, and to pane3 in every case; other sides keep the layout's own padding.
				if (index == 0)
				{
					if (layoutContainer.layoutType == 5 || (layoutContainer.layoutType == 6 && mIsPortrait))
						pr = dip4;
						
					pl = dip4;
				}
				else if (index == 1)
				{
					if (layoutContainer.layoutType == 1 || layoutContainer.layoutType == 3 || layoutContainer.layoutType == 4 || (layoutContainer.layoutType == 6 && !mIsPortrait))
						pr = dip4;
				}
				else if (index == 2)
					pr = dip4;
				
				pane.setPadding(pl, pt, pr, pb);
				
				if (item instanceof Story)
				{
					Story sItem = (Story) item;
					String strAbstract = sItem.getStoryText();
					if (strAbstract.length() == 0)
						strAbstract = " ";
					
					pane.setTag(sItem);
					TextView tv = (TextView)pane.findViewById(R.id.title);
					
					// Titles are 24sp by default, 18sp in types 2 and 7, and 16sp in type 8.
					float textSize = 24.0f;
					if (layoutContainer.layoutType == 2 || layoutContainer.layoutType == 7)
						textSize = 18.0f;
					else if (layoutContainer.layoutType == 8)
						textSize = 16.0f;
					
					Typeface typeface = GatewayNavigator.getFont();
					if (typeface != null)
						tv.setTypeface(typeface);
					
					tv.setText(sItem.getTitle());
					tv.setTextSize(textSize);
					
					ImageView iv = (ImageView)pane.findViewById(R.id.image);
					Enclosure image = sItem.getFirstImage();
					
					// A loaded bitmap is applied at once. Otherwise the abstract shows and this
					// adapter is registered as the image's ready listener for this ImageView;
					// onImageReady removes the abstract when it runs.
					if (image != null)
					{
						Bitmap bitmap = image.getBitmap();
						if (bitmap != null)
							onImageReady(iv, bitmap);
						else
						{
							GatewayPaneOverlay overlay = (GatewayPaneOverlay)pane.findViewById(R.id.black_overlay);
							overlay.setAbstractText(strAbstract);
							iv.setTag(image.getItemId());
							image.setBypassImageServer(getBypassImageServer());
							image.setImageReadyListener(this, iv);
						}
					}
					else
					{
						GatewayPaneOverlay overlay = (GatewayPaneOverlay)pane.findViewById(R.id.black_overlay);
						overlay.setAbstractText(strAbstract);
					}
					
					// The video button carries the Story for mOnClickVideo and is hidden for other
					// stories, since a reused pane may still show it.
					iv = (ImageView)pane.findViewById(R.id.video_image);
					if (sItem.isVideo() || sItem.isYouTube())
					{
						iv.setOnClickListener(mOnClickVideo);
						iv.setVisibility(View.VISIBLE);
						iv.setTag(sItem);
					}
					else
					{
						iv.setVisibility(View.GONE);
					}
					
					// The pane carries the Story tag set above, which mOnClickPane and
					// onCreateContextMenu read.
					pane.setOnClickListener(mOnClickPane);
					pane.setOnCreateContextMenuListener(this);
					pane.setVisibility(View.VISIBLE);
				}

				index++;
			}
			
			return newView;
		}
		
		return super.getView(position, convertView, parent);
	}

	/**
	 * Hides the pane, recycles the bitmap it shows, and clears its image and abstract. A null
	 * pane, as findViewById returns for an id the layout lacks, is ignored.
	 */
	private void clearPane(View pane)
	{
		if (pane != null)
		{
			pane.setVisibility(View.INVISIBLE);
			
			ImageView iv = (ImageView)pane.findViewById(R.id.image);
			Drawable drawable = iv.getDrawable();

			if (drawable instanceof BitmapDrawable)
			{
				BitmapDrawable bmDrawable = (BitmapDrawable)drawable;
				Bitmap bm = bmDrawable.getBitmap();
				if (bm != null)
					bm.recycle();
			}
			
			GatewayPaneOverlay overlay = (GatewayPaneOverlay)pane.findViewById(R.id.black_overlay);
			overlay.setAbstractText(null);
			iv.setImageDrawable(null);
		}
	}
	
	/**
	 * YouTube stories open in the browser. Other stories open their application URL through an
	 * ACTION_VIEW intent, with a missing activity only logged, and fall back to playing the video
	 * URL when no application URL is set.
	 */
	View.OnClickListener mOnClickVideo = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			
			Story sItem = (Story) v.getTag();
			if (sItem != null)
			{
				if (sItem.isYouTube())
				{
					ContentUtils.openInBrowser(mContext, sItem);
				}
				else
				{
					String url = sItem.getApplicationUrl();
					if (url != null && url.length() > 0)
					{
						// If Application_Url available then open application
				    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						try
						{
							mContext.startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							Diagnostics.e(TAG, e);
						}
					}
					else
					{	
						url = sItem.getVideoUrl();
						if (url != null && url.length() > 0)
							ContentUtils.playVideo(mContext, url);
					}
				}
			}
		}
	};

	/**
	 * Opens the Story stored in the pane's tag.
	 */
	View.OnClickListener mOnClickPane = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			onItemClicked(v.getTag());
		}
	};
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Diagnostics.d(TAG, "onCreateContextMenu");
		
		// Only story panes get a menu. For anything else the recorded item is cleared, so
		// getItem(-1) falls through to the base adapter.
		Object tag = v.getTag();
		if (tag instanceof Story)
		{
			onCreateContextMenu(menu, v, menuInfo, tag);
			mCurContextItem = tag;		// Kept so that getItem(-1) returns the Story the context menu was opened for
		}
		else
		{
			mCurContextItem = null;
		}
	}
	
	/**
	 * Only logs the bookmark id when run.
	 */
	Runnable mUpdatePanes = new Runnable()
	{
		@Override
		public void run()
		{
			Diagnostics.d(TAG, "mUpdatePanes " + mBookmarkId);
		}
	};
}
