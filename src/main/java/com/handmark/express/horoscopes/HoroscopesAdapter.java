/*
 * Supplies horoscope content to a generic item list. It binds one bookmark, found by attribute, to
 * the HOROSCOPES channel, fetches data through a proxy server on a background thread, and renders
 * the stories as list rows and detail views. Content can be requested only once the channel has an
 * account. initialize and UpdateData start account creation when none exists and none is underway,
 * and a completed call 400 or onCreateSucceeded runs UpdateData again. onHoroscopeUpdated rebuilds
 * the bookmark's items as one birthday story followed by twelve sign stories, and getView parses
 * the titles written there to choose images.
 */
package com.handmark.express.horoscopes;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.DailyHoroscope;
import com.handmark.express.data.HoroscopeItem;
import com.handmark.express.data.HoroscopeUpdateListener;
import com.handmark.express.server.SupercallHoroscope;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;

import java.util.Date;

public class HoroscopesAdapter implements CustomDataManager.CustomDataHandler, OnAccountCreateListener, HoroscopeUpdateListener
{
	  private static final String TAG = "express:HoroscopesAdapter";
	  /**
	   * Static, so one lock is shared by every instance of this adapter and serializes all
	   * rebuilds of bookmark items in onHoroscopeUpdated.
	   */
	  private static final Object csLock = new Object();
	  /**
	   * Channel name passed to every account check and account-create request.
	   */
	  private static final String CHANNEL = "HOROSCOPES";
	  
	  protected String mAttribute = "";
	  /**
	   * Stays null when initialize finds no bookmark for the attribute; UpdateData then requests
	   * nothing.
	   */
	  protected BookmarkItem mBookmarkItem = null;
	  /**
	   * Receives the progress callbacks of account-creation requests started by this adapter.
	   */
	  protected MyHandler mHandler = new MyHandler();
	  /**
	   * Time of the latest content request; onHoroscopeUpdated stamps it onto every story it
	   * builds, so isContentStale compares against the request day rather than the arrival time.
	   */
	  protected Date mDate = new Date();
	  
	  /**
	   * Loads the bookmark's stored items. If the channel has no account, it either starts account
	   * creation itself or, when creation is already running, registers this adapter to be called
	   * back when it ends.
	   */
	  public void initialize(Context ctx, String attribute)
	  {
	     Diagnostics.i(TAG, "initialize");
		 mAttribute = attribute;
		 Bookmark bmark = GroupDataCache.getInstance().getBookmarkWithAttribute(mAttribute);
		 if (bmark != null)
	     {
			mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bmark.Id);
			mBookmarkItem.LoadBookmarkItem(false);
			mBookmarkItem.setExact(true);
			
			if (!ExpressSettings.getInstance().isAccountCreated(CHANNEL))
			{
				if (!ExpressSettings.getInstance().isAccountCreateInProcess())
				{
    				// The flag is raised before the thread starts, so a later initialize or
    				// UpdateData sees creation in progress and does not start a second request.
    				ExpressSettings.getInstance().setAccountCreateInProcess(true);
       				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
       				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
       				ps.setAllowNoAccount(true);
       				new Thread(ps).start();
				}
				else
					SuperCallAccountMgmt.setOnAccountCreateListener(this);
			}
	     }
	   }
	  
	  
	  public void onCreateSucceeded()
	  {
		Diagnostics.i(TAG, "onCreateSucceeded " + mAttribute);
		// The account now exists, so content is requested at once with no progress sink.
		UpdateData(null);
	  }
		  
	  public void onCreateFailed()
	  {
	    // Failure is only logged; a later UpdateData call starts another account request.
	    Diagnostics.i(TAG, "onCreateFailed " + mAttribute);
	  }
	  
	  
	 public boolean onPrepareDialog(int id, Dialog dialog)
	 {
	    return false;
	 }

	 public Dialog onCreateDialog(Context ctx, int id)
	 {
	   return null;
	 }

	 public void onActivityResult(int requestCode, int resultCode, Intent data)
	 {
	 }
	 
	 /**
	  * Content is stale when the bookmark has no items, or when the first item was not stamped
	  * today. The first item is the birthday story, which carries the request time in mDate.
	  * Example: content fetched yesterday at 23:50 counts as stale today.
	  */
	 public boolean isContentStale()
	 {
		boolean result;
		if (mBookmarkItem.getItemsCount() == 0)
			result = true;
		else
		{
			Story item = mBookmarkItem.getItem(0);
			Date dt = new Date(item.getTimestampLong());
			result = !Utils.isToday(dt);
		}
		return result;
	 }
	 
	 /**
	  * Takes one of three paths. With an account, it requests content. With no account and no
	  * creation underway, it starts creation. Otherwise it does nothing. The return value is true
	  * on every path, including when nothing was requested.
	  */
	 public boolean UpdateData(ISupportProgress progress)
	 {
	    Diagnostics.i(TAG, "UpdateData");
	  	if (mBookmarkItem != null)
	  	{
	  		// Refreshed before the request so that the response is stamped with this request's
	  		// time.
	  		mDate = new Date();
	  		if (ExpressSettings.getInstance().isAccountCreated(CHANNEL))
	  		{
	  			SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(progress);
	   			// This adapter is passed as the update listener that receives the resulting
	   			// DailyHoroscope in onHoroscopeUpdated.
	   			ps.Items.add(new SupercallHoroscope(Configuration.getApplicationContext(), mDate, this));
	  			new Thread(ps).start();
	  		}
	  		else if (!ExpressSettings.getInstance().isAccountCreateInProcess())
	  		{
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
			  		
	  			// Account requests report to mHandler, and its call 400 branch calls UpdateData
	  			// again to fetch content.
	  			SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
	  			SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
	  			ps.setAllowNoAccount(true);
	  			new Thread(ps).start();
	  		}
	  	}
	  	
	  	return true;
	 }

	 
	/**
	 * Marks each Story in the adapter as not saveable; items of any other type are left alone.
	 */
	public void updateAvailableItems(BaseItemsAdapter dataAdapter, boolean bRefreshData, boolean bInsertAds)
	{
	    Diagnostics.i(TAG, "updateAvailableItems");
		int count = dataAdapter.getCount();
		for (int i = 0; i < count; i++)
		{
			Object item = dataAdapter.getItem(i);
			if (item instanceof Story)
			{
				Story curItem  = (Story)item;
				curItem.setSaveable(false);
			}
		}
	}
	
	
	 public String getNoItemsString()
	 {
		Context ctx = Configuration.getApplicationContext();
	    return ctx.getResources().getString(R.string.nohoroscope_added);
	 }
	 
	 public boolean isEnabled(Object item)
	 {
	    return true;
	 }
	 

	 public boolean onItemClicked(Object item)
	 {
	   return false;
	 }
	 
	 public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	 {
		    return false;
	 }

	 public boolean onMenuItemSelected(MenuItem itemMenu, Object argItem)
	 {
	    boolean result = false;
	    // Only the share action is handled, and only for stories. The thumbnail URL is passed as
	    // an empty string when the story has no thumbnail. The method returns true only when a
	    // share was started.
	    if (itemMenu.getItemId() == R.id.share_story)
	    {
	        if (argItem instanceof Story)
	        {
	        	Story story = (Story)argItem;
	        	String urlThumb = "";
	        	Enclosure thumb = story.getThumbnail();
	        	if (thumb != null)
	        		urlThumb = thumb.getUrl();
		        Utils.ShareCustomStory(Configuration.getActivityContext(), 
						HoroscopeView.getShareTitle(story), HoroscopeView.getShortShareMessage(story), 
						HoroscopeView.getFullShareMessage(story),
						story.Link, urlThumb);
		        result = true;
	        }
	    }
	    return result;
	 }
	 
	 public void configureContainer(ViewGroup view)
	 {
	 	if (view instanceof ListView)
	 	{
	    	ListView listview = (ListView)view;
	    	listview.setBackgroundResource(R.drawable.background_horoscopes);
	    	listview.setSelector(R.drawable.highlight_selected_horoscopes);
	    	// An alpha of 128 out of 255 draws the selection highlight at about half opacity.
	    	listview.getSelector().setAlpha(128);
	 	}
	 }
	 
	 public boolean providesContainerSettings()
	 {
		 return true;
	 }

	 /**
	  * A convertView is reused only when its id matches the root of the horoscope row layout;
	  * otherwise a new row is inflated. Items that are not stories get a null view.
	  */
	 public View getView(Object item, Context ctx, int position, View convertView, ViewGroup parent)
	 {
	    View newView = null;
	    if (item instanceof Story)
	    {
	       Story hItem = (Story)item;
	       
		   if (convertView != null && convertView.getId() == R.id.horoscopeitem_layout)
			   newView = convertView;
		   else
		   {
			   LayoutInflater inflater = LayoutInflater.from(ctx);
			   newView = inflater.inflate(R.layout.horoscope_item, null);
		   }  
	       ImageView iView = (ImageView)newView.findViewById(R.id.horoscopeitem_stars);
	       // TitleHtml has the form "<id>-<stars>", or just "BIRTHDAYS"
	       String[] titleParts = hItem.TitleHtml.split("-");
	       String id = titleParts[0];
	       int stars;
	       int resid = 0;
	       // The birthday row has no rating, so its star image is hidden. Sign rows set the image
	       // back to VISIBLE, because a reused row may have been hidden.
	       if (id.equals("BIRTHDAYS"))
	       {
	    	   iView.setVisibility(View.GONE);
	       }
	       else
	       {
		       // Example: the title "Aries-3" splits into "Aries" and "3", giving star_3. A count
		       // outside 1 to 5 leaves resid at 0, so no new star image is set.
		       stars = Utils.ParseInteger(titleParts[1]);
		       switch (stars) 
		       {
		       		case 1 : resid = R.drawable.star_1; 
		  			  		 break;
		       		case 2 : resid = R.drawable.star_2; 
		  			  		 break;
		       		case 3 : resid = R.drawable.star_3; 
		  			  		 break;
		       		case 4 : resid = R.drawable.star_4; 
		  			  		 break;
		       		case 5 : resid = R.drawable.star_5; 
		  			  		 break;
		       }
		       if (resid != 0)
		          iView.setImageResource(resid);
		       iView.setVisibility(View.VISIBLE);
	       }
	       
	       // The title's first part, a sign name or BIRTHDAYS, selects the row image. An id of 0
	       // clears the image so a reused row shows none.
	       resid = HoroscopeItem.getDrawableId(id);
	       iView = (ImageView)newView.findViewById(R.id.horoscopeitem_image);
	       if (resid != 0)
	          iView.setImageResource(resid);
	       else
	          iView.setImageDrawable(null);
	       
	       resid = HoroscopeItem.getStringId(id);
	       TextView tView = (TextView)newView.findViewById(R.id.horoscopeitem_title);
	       if (resid != 0)
	    	   tView.setText(resid);
	       else
	    	   tView.setText("");
	       
	       
	       tView = (TextView)newView.findViewById(R.id.horoscopeitem_desc);
	       // The author field holds date text: the formatted date on the birthday story and each
	       // sign's own date on sign stories.
	       tView.setText(hItem.getAuthor());
	    }
	    return newView;
	  }
	 
	  
	  /**
	   * Reuses convertView only when it is already a HoroscopeView; no story content is bound
	   * here.
	   */
	  public View getDetailView(Object item, Context ctx, View convertView)
	  {
		  View detailView = null;
		  if (item instanceof Story)
		  {
			  if (convertView != null && convertView instanceof HoroscopeView)
				  detailView = convertView;
			  else
				  detailView = new HoroscopeView(ctx);
		  }
		  return detailView;
	  }	  
	  
	  /**
	   * Replaces all of the bookmark's items under the shared lock, saves them, and then tells the
	   * item cache that data may have changed.
	   */
	  public void onHoroscopeUpdated(DailyHoroscope item)
	  {
	    synchronized(csLock)
	    {
	     mBookmarkItem.clear();
	     mBookmarkItem.setLastUpdatedNow();

	     Story curItem = new Story();
	     curItem.Id = "0";
	     curItem.Bookmark = mBookmarkItem.Id;
	     curItem.setAttribute(mBookmarkItem.getAttributes());
	     // The BIRTHDAYS title is the marker getView checks to hide the star rating.
	     curItem.TitleHtml = "BIRTHDAYS";
   	     curItem.setAuthor(item.FormattedDate);
   	     int nCelebrities = item.Celebs.size();
   	     StringBuilder sbCelebs = new StringBuilder();
   	     int i=0;
   	     // Celebrities are joined as name-age pairs separated by commas. Example: lucky numbers "7
   	     // 12" with celebrities X aged 30 and Y aged 41 produce the HtmlText "7 12,X-30,Y-41".
   	     for (i = 0; i < nCelebrities; i++)
	     {
   	       if (sbCelebs.length() > 0)
   	         sbCelebs.append(",");
   	       sbCelebs.append(item.Celebs.get(i).Name);
   	       sbCelebs.append("-");
   	       sbCelebs.append(item.Celebs.get(i).Age);
   	     }
   	     curItem.Story = item.BirthdayMessage;
   	     curItem.setTimestamp(mDate.getTime());     
	     Context ctx = Configuration.getApplicationContext();
	     String link = ctx.getResources().getString(R.string.share_this_app_url);
	     curItem.Link = link;
	     curItem.HtmlText = item.LuckyNumbers + "," + sbCelebs.toString();
	     curItem.setSaveable(false);
	     mBookmarkItem.AddItem(curItem);   
	     
	     // Reads the first twelve entries of Months and builds one story per sign. Each title
	     // takes the form name-stars, which getView splits on the hyphen.
	     for(i=0; i < 12; i++)
	     {
	       Story signStory = new Story();
   	       HoroscopeItem hItem = item.Months.get(i);
   	       signStory.Id = hItem.Id;
   	       signStory.Story = hItem.Message;
   	       signStory.TitleHtml = hItem.Name + "-" + hItem.Stars;
   	       signStory.Bookmark = mBookmarkItem.Id;
   	       signStory.Link = link;
   	       signStory.setAuthor(hItem.Date);
   	       signStory.setSaveable(false);
   	       signStory.setAttribute(mBookmarkItem.getAttributes());
   	       signStory.setTimestamp(mDate.getTime());
   	       mBookmarkItem.AddItem(signStory);
	     }
	     // The items are saved before the notification so that views refreshing on the change read
	     // the new stories.
	     mBookmarkItem.SaveBookmarkItem();
	     ItemsDataCache.getInstance().notifyPossibleChanges();
	     }
	  }
	  
	   /**
	    * Only call 400 acts when it completes: it runs UpdateData again. Every other progress or
	    * error callback is ignored.
	    */
	   private class MyHandler extends Handler implements ISupportProgress
	    {
	    public void onFinishedProgress(MppServerBase pxy, int completionCode)
	    {
	    }

	    @Override
	    public void onStartProgress(MppServerBase pxy)
	    {
	    }

	    @Override
	    public void onCommandError(ISupportSupercall cmd)
	    {
	    }

	    @Override
	    public void onCommandCompleted(ISupportSupercall cmd)
	    {
	    	switch (cmd.getCallId())
	        {
	       	case 400:
   				UpdateData(null);
   				break;
	        }
	       }

	       @Override
	       public void onAccountError(MppServerBase pxy)
	       {
	       }

	   }
}
