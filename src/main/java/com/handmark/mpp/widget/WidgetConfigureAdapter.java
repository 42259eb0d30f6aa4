/*
 * Builds and renders the list of bookmark groups offered when a widget is configured.
 * updateAvailableItems reads every bookmark item from ItemsDataCache and looks up its Bookmark in
 * GroupDataCache. It drops the excluded kinds and refills the inherited mItems with sorted news
 * groups, then sorted score groups, with GroupSeparator headers between them. getView chooses a
 * row by the item's class. Icons that are not loaded yet are filled in later: the enclosure calls
 * onImageReady, which posts a setThumbnail to mHandler. onChanged rebuilds the list before passing
 * the change on to the registered observers.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class WidgetConfigureAdapter extends BaseCustomListAdapter implements Enclosure.ImageReadyListener
{
	/**
	 * Must be set before updateAvailableItems runs, because that method reads string resources for
	 * the separator labels.
	 */
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Created in getView the first time an icon has to wait. A Handler binds to the looper of the
	 * thread that creates it, so thumbnails are set on the thread that runs getView.
	 */
	private Handler mHandler = null;

	private static final int BookmarkItemViewType = 0;
	
	public WidgetConfigureAdapter(Context ctx)
	{
		mContext = ctx;
		updateAvailableItems();
		mLayoutInflater = LayoutInflater.from(mContext);

        // With no qualifying bookmarks yet, a single loading row fills the list. It is added only
        // here, so a later rebuild by onChanged that finds nothing leaves the list empty.
        if (mItems.size() == 0)
        {
            String label = mContext.getResources().getString(R.string.loading_headlines);
            ListActionItem actionNoData = new ListActionItem("", "", label, -1);
            mItems.add(actionNoData);
        }
	}

    public void updateAvailableItems()
    {        
        ItemsDataCache itemsCache = ItemsDataCache.getInstance();
        GroupDataCache gCache = GroupDataCache.getInstance();
        
		List<Object> newsItems = new ArrayList<Object>();
		List<Object> scoreItems = new ArrayList<Object>();
        // A bookmark item counts only if its Bookmark is found, has at least one feed and has none
        // of the excluded flags set.
        List<BookmarkItem> bItems = itemsCache.getAllBookmarkItems();
        for (BookmarkItem bItem : bItems)
        {
        	Bookmark bmark = gCache.getBookmarkById(bItem.Id);
        	if (bmark != null && bmark.getFeedCount() > 0 && !bmark.isSaved() && !bmark.isStore() && !bmark.noLimit() && !bmark.isSportsTeams() && !bmark.isFootballContent() && !bmark.isUpgrade())
        	{
        		String parentId = bmark.getParentId();
        		String label = bmark.Label;
        		// Bookmarks below a sub-group are labelled with their parent's name
        		if (!parentId.equals("G000"))
        		{
        			Bookmark bParent = gCache.getBookmarkById(parentId);
        			if (bParent != null)
        			{
        				// For example, a bookmark "NFL" whose parent is "Sports" is listed as
        				// "Sports - NFL". If the parent lookup fails, the bookmark's own label is
        				// kept.
        				label = bParent.Label + " - " + label;
        			}
        		}
        		GroupListItem item = new GroupListItem(bmark.Id, label);
        		item.setImageEnclosure(bmark.getFolderIcon(true));
        		if (bmark.isSportsScore())
        		{
        			scoreItems.add(item);
        		}
        		else
        		{
        			newsItems.add(item);
        		}
        	}
        }
		Collections.sort(newsItems, new GroupComparator());
		Collections.sort(scoreItems, new GroupComparator());

        // The old rows are cleared only after both new lists are built.
        mItems.clear();
		// Both headers depend on scoreItems. With no score groups the list is just the news
		// groups, with no header. With score groups the news header appears even when there are no
		// news groups.
		if (!scoreItems.isEmpty())
		{
			mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_news))); 
		}
		mItems.addAll(newsItems);

		if (!scoreItems.isEmpty())
		{
			mItems.add(new GroupSeparator(mContext.getResources().getString(R.string.group_scores)));
		}
		mItems.addAll(scoreItems);
    }
    
    
    /**
     * Returns the index of the first GroupListItem whose id equals groupId, or 0 when none
     * matches, so an unknown id selects the first row. groupId must not be null.
     */
    public int getItemPosition(String groupId)
    {
    	for(int i=0; i<this.getCount(); i++)
    	{
    		Object item = getItem(i);
    		if (item instanceof GroupListItem)
    		{
    			if (groupId.equals(((GroupListItem) item).getId()))
    			{
    				return i;
    			}
    
    		}
    	}
    	return 0;
    }

	public int getItemViewType(int position) 
	{
		return 0;
	}
	
    public int getViewTypeCount() 
    {
    	return 2;
    }

	public View getView(int position, View convertView, ViewGroup parent)
	{
        Object item = getItem(position);

        if (item instanceof GroupSeparator)
        {
			GroupSeparator sItem = (GroupSeparator)item;
	        View newView = null;
	        // A recycled view is reused only when its root id shows that it came from the same
	        // layout; otherwise a new row is inflated.
	        if (convertView != null && convertView.getId() == R.id.group_separator)
	        {
	        	newView = convertView;
	        }
	        else
	        {
				LayoutInflater layout = LayoutInflater.from(mContext);
				newView = layout.inflate(R.layout.group_separator, null);
	        }
			TextView tv = (TextView) newView.findViewById(R.id.group_label);
			tv.setText(sItem.Label);
			return newView;
        }
        else if (item instanceof GroupListItem)
        {
        	GroupListItem gItem = (GroupListItem)item;
	        View newView = null;
	        if (convertView != null && convertView.getId() == R.id.browse_group)
	        {
	        	newView = convertView;
	        }
	        else
	        {
	        	newView = mLayoutInflater.inflate(R.layout.group_list_item, null);
	        }
			Drawable bkDrawable = newView.getBackground();
			if (bkDrawable != null)
			{
				// An alpha of 220 out of 255 makes the row background slightly see-through.
				bkDrawable.setAlpha(220);
			}
			TextView tView = (TextView)newView.findViewById(R.id.group_title);
			tView.setMaxLines(1);
			tView.setText(gItem.getLabel());
				 	
			ImageView imageView = (ImageView)newView.findViewById(R.id.group_image);
			// The tag holds the group id so that setThumbnail can tell whether this ImageView
			// still shows the same group when a late image arrives.
			imageView.setTag(gItem.getId());
			Enclosure imageEnclosure = gItem.getImageEnclosure();
			View imageLayout = newView.findViewById(R.id.group_image_layout);
			if (imageEnclosure != null)
			{
				// The icon is requested at 30 density-independent pixels, converted to device
				// pixels, for both width and height.
				int pixels = Utils.getPixels(mContext, 30);
				imageEnclosure.setImageSize(pixels, pixels);
				Bitmap bitmap = imageEnclosure.getBitmap();
				if (bitmap != null)
				{
					imageLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
					imageView.setImageBitmap(bitmap);
				}
				else
				{
					// Image not loaded yet; show it once the enclosure reports it ready
					if (mHandler == null)
					{
						mHandler = new Handler();
					}
					imageEnclosure.setImageReadyListener(this, imageView);
					imageLayout.setVisibility(View.GONE);
				}
			}
			else if (gItem.getIconResourceId() != 0)
			{
				imageView.setImageResource(gItem.getIconResourceId());
				imageLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				imageLayout.setVisibility(View.GONE);
			}
			return newView;
        }
        else if (item instanceof ListActionItem)
        {
        	ListActionItem aItem = (ListActionItem)item;
	        View newView = null;
	        // Any TextView handed back is reused for the placeholder row, because these rows are
	        // plain TextViews built here rather than inflated.
	        if (convertView != null && (convertView instanceof TextView))
	        {
	        	newView = convertView;
	        }
	        else
	        {
	        	newView = new TextView(mContext);
	        	((TextView)newView).setTextSize(20.0f);
	        	((TextView)newView).setHeight(Utils.getPixels(mContext, 58));
	        	((TextView)newView).setGravity(Gravity.CENTER);
	        	int color = mContext.getResources().getColor(R.color.color_window_text);
	        	((TextView)newView).setTextColor(color);
	        }
			((TextView)newView).setText(aItem.Label);
			return newView;
        }
        return null;
	}
	
    @Override
    public void onChanged()
    {
        // The list is rebuilt first so that the observers notified next see the new rows.
        updateAvailableItems();
        if (observers != null)
        {
            int count = observers.size();
            for (int i = 0; i < count; i++)
            {
                observers.get(i).onChanged();
            }
        }
    }

	public void onImageReady(Enclosure item)
	{
    	// Posting moves the view update onto mHandler's thread. mHandler is always set in getView
    	// before the enclosure is given this listener.
    	mHandler.post(new setThumbnail(item));
	}
	
	public void onImageError(Enclosure item, int errorCode) 
	{
		
	}
		
	/**
	 * Runs on mHandler's thread and applies a loaded bitmap to the ImageView that was recorded on
	 * the enclosure.
	 */
	class setThumbnail implements Runnable
	{
		Enclosure mEnclosure;

		setThumbnail(Enclosure item)
		{
			mEnclosure = item;
		}

		public void run() 
		{
			if (mEnclosure != null)
			{
				ImageView imageView = (ImageView) mEnclosure.imageView;
				// The listener is cleared before the tag check, so the enclosure is unhooked even
				// when the view now belongs to another group.
				mEnclosure.setImageReadyListener(null, null);
				if (imageView != null)
				{
					// Skip views that have been recycled for another item
					if (((String) imageView.getTag()).equals(mEnclosure.getItemId()))
					{
						Bitmap bitmap = mEnclosure.getBitmap();
						if (bitmap != null)
						{
							((View)imageView.getParent()).setVisibility(View.VISIBLE);
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}
		}
	}
    
	/**
	 * Orders groups with String.compareTo on their labels, which is case-sensitive, so "Zoo" sorts
	 * before "apple". Every element must be a GroupListItem, which holds for both lists built in
	 * updateAvailableItems.
	 */
	class GroupComparator implements Comparator<Object> 
    {
    	public int compare(Object object1, Object object2)
    	{
            GroupListItem g1 = (GroupListItem)object1;
            GroupListItem g2 = (GroupListItem)object2;
    		return g1.getLabel().compareTo(g2.getLabel());
    	}
    }
    
}
