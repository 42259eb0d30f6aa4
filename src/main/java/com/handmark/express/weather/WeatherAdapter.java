/*
 * Keeps a bookmark's list of weather locations and serves it to a list UI. Location IDs persist as
 * a comma-joined string in private preferences. Each ID becomes a Story whose ID joins place parts
 * with "+" and whose title shows them with commas, and forecast text for the stories is fetched
 * through SupercallWeather requests. Setup runs through initialize, which first requires a WEATHER
 * account; the account result (call 400 on MyHandler, or onCreateSucceeded) reloads saved
 * locations and starts a fetch. Locations are added from dialog 9003, either by the picker (result
 * 9004) or by geocoding the device position, and removed by context menu or when a fetch reports
 * an error. MyHandler receives request progress and results and drives the dialog through the
 * shared mDialog field, while onLocationUpdated stores returned content on the matching story.
 */
package com.handmark.express.weather;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.weather.ForecastParser;
import com.handmark.express.data.weather.LocationItem;
import com.handmark.express.data.weather.LocationUpdatedListener;
import com.handmark.express.server.SupercallWeather;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.GeoLocationListener;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter to manage Weather items in a bookmark
 */
public class WeatherAdapter   
	implements CustomDataManager.CustomDataHandler, OnAccountCreateListener, Enclosure.ImageReadyListener, GeoLocationListener,
	 LocationUpdatedListener { 

	/**
	 * Name of the preferences file and the account channel; lowercased to "weather" it is also the
	 * picker type.
	 */
	private static final String CHANNEL = "WEATHER";
	/**
	 * Preferences key holding the saved location IDs.
	 */
	private static final String LOCATIONS = "locations";
	private static final String TAG = "express:WeatherAdapter";
	
	
	// regex for the delimiter used in location IDs
	private static final String ID_DELIM = "\\+";
	
	// set during update
	private String mItemsOrder;  
	
	/**
	 * Bookmark attribute given to initialize; used to find the bookmark and in log messages.
	 */
	private String mAttribute = "";
    /**
     * The bookmark item whose stories are the locations. It stays null until initialize finds the
     * bookmark, and the other methods expect initialize to have found it first.
     */
    private BookmarkItem mBookmarkItem = null;
    /**
     * Receives account and content request callbacks and posts view work (dialog updates, icons,
     * viewer launch) to the looper of the thread that created the adapter.
     */
    private MyHandler mHandler = new MyHandler();
    /**
     * The add-location dialog, set by onCreateDialog and onPrepareDialog and cleared after an add
     * completes; progress and error code touches it only while it is non-null.
     */
    private Dialog mDialog = null;
    /**
     * Written by each addCurrentLocation call and read later by onLocationChanged, so it carries
     * whether the latest request may prompt, toast or start a fetch.
     */
    private boolean mSilent = true;
    
	/**
	 * Writes every location ID followed by a comma: IDs "A+B+US" and "12345+US" give
	 * "A+B+US,12345+US,". The empty piece after the last comma is dropped when reloadPrefs splits
	 * it. A null item writes nothing.
	 */
	protected static void savePrefs(BookmarkItem bookmarkItem) {
		if (bookmarkItem != null) {
			SharedPreferences settings = Configuration.getApplicationContext()
					.getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			int count = bookmarkItem.getItemsCount();
			StringBuilder sb = new StringBuilder();
			for (int i=0; i < count; i++) {
				sb.append(bookmarkItem.getItem(i).Id).append(",");
			}
			editor.putString(LOCATIONS, sb.toString());
			// commit writes synchronously, so the saved list is current before this method
			// returns.
			editor.commit();
		}
	}
	
	
	// Reload the added locations from the preferences. If there are no locations,
	// use the My Locations from the admin panel. Also, add the current location 
	// if supported (location info is permitted).
	protected void reloadPrefs() {
        // Saved IDs come first; only when nothing was saved does the configured "myLocations" list
        // seed the locations, in the same comma-separated form.
        String prefLocations = Configuration.getApplicationContext()
                .getSharedPreferences(CHANNEL, Context.MODE_PRIVATE).getString(LOCATIONS, "");
		
		if (prefLocations == null || prefLocations.length()==0) {
			prefLocations = Configuration.getProperty("myLocations");
		}
		
		// clear all items and reload
		mBookmarkItem.clear();
		// split drops trailing empty strings, and blank entries are skipped below, so a trailing
		// comma or empty slot adds nothing.
		String[] locations = prefLocations.split(",");
			
		for (String loc : locations) {
			if (loc.trim().length() ==0) {
			    continue;
			} 

			// Each saved ID becomes a Story whose title swaps "+" for ",", so "Town+ST+US" shows
			// as "Town,ST,US".
			Story location = new Story();
			location.Id = loc;
			location.TitleHtml = loc.replaceAll(ID_DELIM, ",");
			location.Link = Configuration.getActivityContext().getResources().getString(R.string.share_this_app_url);
			location.setAttribute(mBookmarkItem.getAttributes());
			// The "location" key is the one under which initialize registers the ForecastParser.
			location.setCustomAttribute("location");
			location.setAttribute(location.getAttributes());
			
			Diagnostics.d(TAG, "loadedPref = "+loc);
			// addLocation skips duplicate IDs and rewrites preferences and the item cache after
			// each accepted story.
			addLocation(mBookmarkItem,location);
	    }
	    
	    // Silent: no enable-location prompt, no Looper preparation and no error toast. On the UI
	    // thread the geocoder lookups run on a worker thread, as the add dialog's do.
	    if (Looper.myLooper() == Looper.getMainLooper()) {
	    	new Thread(new Runnable() {
	    		public void run() {
	    			addCurrentLocation(true);
	    		}
	    	}).start();
	    } else {
	    	addCurrentLocation(true);
	    }
	}
	
    // returns true if the item was new and was added, else false
	boolean addLocation(final BookmarkItem bookmarkItem, final Story newLocation) {
	    // Duplicates are judged only by the Id string, so the same place under a differently built
	    // ID counts as new.
	    if (bookmarkItem == null || newLocation == null) {
	    	return false;
	    }
	    final ArrayList<Story> locations = bookmarkItem.getItems();
	    for (Story location : locations) {
	    	// just confirm ID is unique
	    	if (location.Id.equals(newLocation.Id)) {
				Diagnostics.w(TAG, "Ignoring duplicate location "+newLocation.Id);
			    return false;
	    	}
	    }		
		// Links the story to its bookmark before storing it.
		newLocation.Bookmark = bookmarkItem.Id;
	    bookmarkItem.AddItem(newLocation);
	    
	    // update prefs and db
	    savePrefs(bookmarkItem);
	    // Persists the item cache and signals listeners so the list can redraw with the new row.
	    ItemsDataCache.SaveToCache();
	    ItemsDataCache.getInstance().notifyPossibleChanges();
	    
	    return true;
	}
	
	/**
	 * Removes the story, then persists the cache, notifies listeners and rewrites the saved IDs,
	 * so the removed location does not return on the next reloadPrefs.
	 */
	void removeLocation(Story location) {
		mBookmarkItem.RemoveItem(location);
	    ItemsDataCache.SaveToCache();
	    ItemsDataCache.getInstance().notifyPossibleChanges();
	    savePrefs(mBookmarkItem);
	}
	
	 /**
	  * When no bookmark carries the attribute nothing is set up and mBookmarkItem stays null.
	  */
	 @Override
	 public void initialize(Context context, String attribute) { 
		 Diagnostics.i(TAG, "initialize");
	     mAttribute = attribute;
	     Bookmark bmark = GroupDataCache.getInstance().getBookmarkWithAttribute(mAttribute);
	     
	     if (bmark != null) {
	    	 
	    	 // register the forecast parser for location items
	         ContentParserFactory.getInstance().registerParser("location",
	                 new ForecastParser(true));		
	         
	         
	         mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bmark.Id);         
	         // 15 * 60 * 1000 = 900000 ms; isContentStale measures elapsed time against this
	         // limit.
	         mBookmarkItem .StaleLimit = 15 * 60 * 1000l; // 15 min
	         mBookmarkItem.LoadBookmarkItem(false);  
	         mBookmarkItem.setExact(true);  // force exact 
	         
	         // Without a WEATHER account no locations load here; the account request's completion
	         // (call 400 in MyHandler, or onCreateSucceeded) loads them and starts the first
	         // fetch.
	         if (!(ExpressSettings.getInstance().isAccountCreated(CHANNEL))) {
	 	         if (!(ExpressSettings.getInstance().isAccountCreateInProcess())) {
	 	        	// The in-process flag keeps initialize or UpdateData from starting a second
	 	        	// account request while one is running.
	 	        	ExpressSettings.getInstance().setAccountCreateInProcess(true);
	 	     		SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
	 	     		SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
	 	     		ps.setAllowNoAccount(true);
	 	     		new Thread(ps).start();
	 	         }
	 	         else {
					// set this adapter as the OnAccountCreateListener
					SuperCallAccountMgmt.setOnAccountCreateListener(this);				 	        	 
	 	         }
	         }
	         else {

	        	  // if this is the first run, then there are no locations yet, so 
	        	  //   reload prefs and save to db
	        	 if (mBookmarkItem.getItemsCount() == 0) { 
		        	  // Only an empty item is reseeded, so stories already stored are not cleared
		        	  // and rebuilt on every start.
		        	  reloadPrefs();
		        	  mBookmarkItem.SaveBookmarkItem(); 
	        	 }
	         }
	     }
	 } // initialize
	 
     // SuperCallAccountMgmt callback
     @Override
     public void onCreateSucceeded() {
  	   // Reached when initialize found an account request already running; runs the same rebuild,
  	   // store, fetch and save sequence as MyHandler's call 400.
  	   Diagnostics.i(TAG, "onCreateSucceeded "+mAttribute);
  	   reloadPrefs();
  	   mBookmarkItem.SaveBookmarkItem();   	    
  	   UpdateData(null);
  	   
  	   savePrefs(mBookmarkItem);
     }

     // SuperCallAccountMgmt callback
     @Override
     public void onCreateFailed() {
	   	 // Only logs; no locations are loaded on this path.
	   	 Diagnostics.i(TAG, "onCreateFailed "+mAttribute);
     }
     
	/**
	 * Current-location button: a non-silent request, so failures may prompt or toast and success
	 * starts a fetch with dialog progress.
	 */
	View.OnClickListener  mOnClickAddCurrent = new View.OnClickListener() {

		public void onClick(View v) {	
			// geocoding runs off the UI thread
			new Thread(new Runnable() {
				public void run() {
					addCurrentLocation(false);
				}
			}).start();	
		}
	};
	
	/**
	 * City-picker button: opens GenericActivity hosting the pick-list controller for weather; the
	 * choice returns through onActivityResult with request code 9004.
	 */
	View.OnClickListener  mOnClickPicker = new View.OnClickListener() {

		public void onClick(View v) {		
			
		    Context context = Configuration.getActivityContext();
		    // With no current activity the application context is used; it is not a BaseActivity,
		    // so the intent then gets FLAG_ACTIVITY_NEW_TASK.
		    if (context == null) {
		    	context = Configuration.getApplicationContext();
		    }
		    final Intent mainIntent = new Intent(context, GenericActivity.class);
		    
		    if (!(context instanceof BaseActivity)) {
		        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    }
		    
			mainIntent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.common.PickListController");
			mainIntent.putExtra("LAYOUT_ID", R.layout.express_pick_list);
			mainIntent.putExtra("type", CHANNEL.toLowerCase());
			((Activity) Configuration.getActivityContext()).startActivityForResult(mainIntent, 9004);	
		}
	};
	
	@Override
	public boolean onPrepareDialog(int id, Dialog dialog) {
		
		// Each time dialog 9003 is prepared, both buttons are re-enabled and progress and message
		// hidden, undoing what mStartProgressTask or onCommandError left.
		if (id == 9003) {
			mDialog = dialog;
		    Button button = (Button) mDialog.findViewById(R.id.currentLocation);
		    button.setEnabled(true);
		    button = (Button) mDialog.findViewById(R.id.cityPicker);
		    button.setEnabled(true);
		    final ProgressBar pb = (ProgressBar) mDialog.findViewById(R.id.weather_progress);
		    if (pb != null) {
		    	pb.setVisibility(View.GONE);
		    }
		    final TextView textView = (TextView) mDialog.findViewById(R.id.weather_message);
		    if (textView != null) {
		    	textView.setVisibility(View.GONE);
		    }
			return true;
		}
		// Other dialog IDs are not handled here.
		return false;
	}
	
	// Creates the add-weather dialog
	@Override
	public Dialog onCreateDialog(final Context context, final int id) {		
		// Wires the picker and current-location buttons and hides the progress bar; any other id
		// returns null.
		if (id == 9003) {
			mDialog = new Dialog(context);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.express_add_weather);
		    Button button = (Button) mDialog.findViewById(R.id.cityPicker);
		    if (button != null) {
		    	button.setOnClickListener(mOnClickPicker);
		    }
		    button = (Button) mDialog.findViewById(R.id.currentLocation);
		    if (button != null) {
		    	button.setOnClickListener(mOnClickAddCurrent);
		    }
			final ProgressBar pb = (ProgressBar) mDialog.findViewById(R.id.weather_progress);
		    if (pb != null) {
		    	pb.setVisibility(View.GONE);
		    }
			return mDialog;
		}
		return null;
	}

	
	// try to add current location - triggers fetch (through OnLocationChanged)
	private void addCurrentLocation(boolean silent)
	{		

	    // Written here and read in onLocationChanged, which may run on another thread or later
	    // through the location callback.
	    mSilent = silent;
	    
		final Context context = Configuration.getApplicationContext();
		
		// When location use is not allowed the dialog is dismissed and, for a user request only,
		// the enable prompt is shown; nothing is added.
		if (!LocationUtils.canRequestLocation(context)) {
			Diagnostics.w(TAG, "addCurrentLocation - location information not allowed.");
			
			if (mDialog != null) {
				mDialog.dismiss();
			}
			
			if (!silent) {
				LocationUtils.promptToEnableGeoLocation(Configuration.getActivityContext());
			}
			
			return;
		}
		
		if (!LocationUtils.isGeoLocationAvailable()) {
			// this is the first time we've requested location info so may need to prepare 
			// a Looper in the thread
			if (!mSilent) {
		        Looper.prepare();
			}
			
			// Registers this adapter, so onLocationChanged receives the fix when it arrives.
			LocationUtils.requestGeoLocation(context, this);
		}
		else {
			// A known fix goes straight to onLocationChanged, so geocoding runs on the calling
			// thread.
			GeoLocation geoLocation = LocationUtils.getGeoLocation(context);
			onLocationChanged(geoLocation);
		}
		return;
	}
	

	
	// handles choosing a location from the Picker list
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{		
		// Only picker results carrying extras are handled; a pick returning no data adds nothing.
		if (requestCode == 9004 && data != null && data.getExtras() != null) {
					
			final String strLocation = (String) data.getExtras().get("location");

			Diagnostics.v(TAG, "selection was "+strLocation);
			
			// add to bookmarkItem and update app cache
			Story newLocation = new Story();
			// The returned string is used unchanged as the ID, so it must already be in the
			// "+"-joined form that preferences store.
			newLocation.Id = strLocation;
			newLocation.TitleHtml = strLocation.replaceAll(ID_DELIM, ",");
			newLocation.Link = Configuration.getActivityContext().getResources().getString(R.string.share_this_app_url);
			newLocation.setAttribute(mBookmarkItem.getAttributes());
			newLocation.setCustomAttribute("location");
			newLocation.setAttribute(newLocation.getAttributes());
			
			// The fetch below is requested whether or not addLocation accepted the ID; mHandler as
			// listener lets the dialog show progress and onFinishedProgress open the new location.
			addLocation(mBookmarkItem,newLocation); 
		    
			// adds to path in pref list & update
			CustomDataManager.getInstance().requestDataUpdate(mBookmarkItem.getAttributes(), mHandler);	
						
		}

	}

	
   @Override
   public boolean isContentStale()
   {
       // With no locations nothing is stale. Otherwise remaining = StaleLimit - elapsed; anything
       // under one second, including negative, becomes 0 and means stale. With 900000 ms: 899500
       // elapsed leaves 500, stale; 600000 elapsed leaves 300000, not stale.
       if (mBookmarkItem.getItemsCount() > 0) {
           // time left before the content becomes stale
           long staleLimit = mBookmarkItem.StaleLimit - (new Date().getTime() - mBookmarkItem.getLastUpdated());
           if(staleLimit < 1000) {
        	   staleLimit = 0;
           }
           boolean result = (0 == staleLimit);
           return result;
       }
       else {
           return false;
       }
   }
   

	
   @Override
   public boolean UpdateData(ISupportProgress progress)
   {
       Diagnostics.i(TAG, "UpdateData");
       
       // Does nothing without a bookmark item; the result is true on every path.
       if (mBookmarkItem != null) {

           if (ExpressSettings.getInstance().isAccountCreated(CHANNEL)) {
        	   // One proxy request carries a SupercallWeather per location in list order and runs
        	   // on a new thread; with no locations none starts.
        	   SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(progress);
        		
               int iItemsCount = mBookmarkItem.getItemsCount();
               if (iItemsCount > 0) {
                   for (int i = 0; i < iItemsCount; i++) {
                       ps.Items.add(new SupercallWeather(mBookmarkItem.getItem(i).Id, this));
                   }
                   new Thread(ps).start();
               }
           }
           else { 
               // Same guard as initialize: a new account request starts only when none is running.
               if (!(ExpressSettings.getInstance().isAccountCreateInProcess())) {
   	 	        	ExpressSettings.getInstance().setAccountCreateInProcess(true);
   		    	   	SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
   		    	   	SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
   		    		ps.setAllowNoAccount(true);
   		    		new Thread(ps).start();
   	        }

           }  // if account created
       }
       
       return true;
   }
   

   @Override
   public String getNoItemsString() {
       // Text shown when the list has no locations.
       return Configuration.getApplicationContext().getResources().getString(R.string.nolocations_added);
   }


   @Override
   public boolean isEnabled(Object item) {
       // Every row, action or location, is enabled.
       return true;
   }
   

   @Override
   public boolean onItemClicked(Object item) {

       // The add action opens dialog 9003 and reports handled only when the current activity is a
       // BaseActivity.
       if (item instanceof ListActionItem) {
           final ListActionItem actionItem = (ListActionItem) item;
           if (actionItem.Id.equals("ActionAddItem")) {
               
           	Context context = Configuration.getActivityContext();
           	if (context instanceof BaseActivity) {
      			((BaseActivity)Configuration.getActivityContext()).showDialog(9003);
           		return true;
           	}      		 
           	else {
           		Diagnostics.e(TAG, "onItemClicked; not a BaseActivity");
           	}
           }
       }
       else if (item instanceof Story) {
           final Story sItem = (Story) item;
           
           // Stories with parsed content return false, leaving the click to the caller's default
           // handling.
           final Object location = sItem.getParsedContent();
           
           // The full forecast cannot be viewed without parsed content (e.g. when offline)
           if (location == null) {
        	   // notify user that this is unsupported functionality
        	   Toast.makeText(Configuration.getActivityContext(), Configuration.getActivityContext().getResources().getString(R.string.no_location_access), Toast.LENGTH_SHORT).show();
        	   
        	   // attempt to refresh the content
        	   BaseActivity pexActivity = (BaseActivity) Configuration.getActivityContext();
        	   // Refetches just this one location, with the current activity, cast to
        	   // BaseActivity, as progress listener.
        	   SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(pexActivity);
        	   ps.Items.add(new SupercallWeather(sItem.Id, this));
        	   new Thread(ps).start();
        	   return true;
           }	
    	   
       } 
       return false;
   }   
   


    @Override
    public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object argItem) {
        // The remove/share menu appears only for location stories.
        if (argItem instanceof Story) {
            Story weatherStory = (Story) argItem;
            if (weatherStory.isLocation()) {           	
               final Activity act =  (Activity)Configuration.getActivityContext();
               final MenuInflater inflater = act.getMenuInflater();
               inflater.inflate(R.menu.weather_context_menu, menu);
               menu.setHeaderTitle(weatherStory.getTitle());
               return true;
            }
        }

        return false;
    }
    
	@Override
    public boolean onMenuItemSelected(final MenuItem item, Object argItem){

		
	    // Remove consumes the selection; share returns false even after sharing.
	    if (item.getItemId() == R.id.remove_weather) {

			 if (argItem instanceof Story) {
			  removeLocation((Story)argItem);
			  return true;
			 }
		}
	   else if (item.getItemId() == R.id.share_weather) {
	        if (argItem instanceof Story) {
	        	
	            final Story story = (Story) argItem;
	            String shortMsg = PEXWeatherItemView.getShareShortMessage(story);
	            String fullMsg = PEXWeatherItemView.getShareFullMessage(story);
	            
	            // Stays empty when the story has no thumbnail.
	            String urlThumb = "";
	            Enclosure thumb = story.getThumbnail();
	            if (thumb != null) {
	            	urlThumb = thumb.getUrl();
	            }
	            
	            Context context = Configuration.getActivityContext();
	            Utils.ShareCustomStory(context, 
	            		context.getResources().getString(R.string.get_express),
	            		shortMsg,
	            		fullMsg,
	            		story.Link,
	            		urlThumb);
	        }
		}

		return false;
	}
	
	@Override
	public void updateAvailableItems(final BaseItemsAdapter dataAdapter, 
			final boolean bRefreshData, boolean bInsertAds) {
        Diagnostics.i(TAG, "updateAvailableItems");
        
        // Rows are sorted by title before the order is recorded, so mItemsOrder reflects the
        // sorted list.
        dataAdapter.applyCustomSort(new LocationComparator());
        mItemsOrder = dataAdapter.getItemsOrder();  // update the class mItemsOrder
        
        final Context context = Configuration.getApplicationContext();
        
        if (mBookmarkItem != null) {
        	String label = context.getResources().getString(R.string.addlocation);
            // The action row is inserted after sorting at the last position, so it stays at the
            // bottom; its Id "ActionAddItem" is what onItemClicked matches.
            ListActionItem actionAdd = new ListActionItem(mBookmarkItem.Id, "ActionAddItem", label ,
                    R.drawable.add_action_item);
            dataAdapter.insertItem(dataAdapter.getCount(), actionAdd);
            
	    } else {
	        Diagnostics.w(TAG, "updateAvailableItems mBookmarkItem is null & attr =" + mAttribute);
	    }
	} 

	@Override
	public void configureContainer(ViewGroup container) {
		// not used
	}

    @Override
    public boolean providesContainerSettings() {
        return false;
    }

    // ListView calls this frequently
    @Override
	public View getView(Object item, final Context context, int position, View convertView, ViewGroup parent) {

		
		View newView = null;
		if (item instanceof Story) {
			// Only a view whose root id is weatheritem_layout is reused; any other recycled view
			// is replaced by a fresh weather_item row.
			if (convertView != null && convertView.getId() == R.id.weatheritem_layout) {
				newView = convertView;
			}
			else { 
				
				newView = LayoutInflater.from(context).inflate(R.layout.weather_item, null);
			}
			
			final Story wItem = (Story)item;
			
        	// add icon, location, temp text and alert icon (if there are any alerts/advisories)
			LocationItem location = (LocationItem)wItem.getParsedContent();

			
			ImageView imageView = (ImageView)newView.findViewById(R.id.wea_icon);
			// A recycled row drops its old icon; a late icon of another location is not shown.
			imageView.setImageBitmap(null);
			imageView.setTag(wItem.Id);
			if (location != null) {
				// The icon enclosure is keyed by the story ID; a ready bitmap shows at once,
				// otherwise onImageReady later posts setWeatherImage, which checks the tag set
				// above.
				Enclosure weatherIcon = new Enclosure("image-direct", LocationItem.getImageUrl(location.getImage(), false), wItem.Id);
							
				Bitmap bm = weatherIcon.getBitmap();
				if (bm != null) {
					imageView.setImageBitmap(bm);
				} 
				else {
					weatherIcon.setImageReadyListener(this, imageView);
				}
			}
		  	
			// set city,state text
			TextView tv = (TextView)newView.findViewById(R.id.city_state);
		  	// Without parsed content the row shows the title built from the ID and a blank
		  	// temperature.
		  	if (location == null) {
				tv.setText(wItem.TitleHtml);
			} 
			else {
				  	
			    String query =  location.getLocation();
			    tv.setText(query);
		                 
			}
		      
			tv = (TextView)newView.findViewById(R.id.temperature);                		      
			String temp = (location == null) ? "" : location.getTemperature();         
		    tv.setText(temp);
		      

		      // set alert icon and visibility
		      imageView = (ImageView)newView.findViewById(R.id.alert_icon);
		      // The alert icon shows when the location has any warning or watch; otherwise it is
		      // cleared and hidden so a recycled row does not keep it.
		      if (location != null && (location.getWarningsCount() > 0 || location.getWatchesCount() > 0)) {	   
		                imageView.setImageResource(R.drawable.weather_alert);
		                imageView.setVisibility(View.VISIBLE);
		                
		      } // alert content item
		      else {
		                imageView.setImageBitmap(null);
		                imageView.setVisibility(View.GONE);
		      } 	
			
		}
		// Non-Story items yield null.
		return newView;
	}

    @Override
	public View getDetailView(Object item, final Context context, View convertView) {

    	View theView = null; 	
    	if (item instanceof Story) {
			// Only a PEXWeatherItemView is reused; non-Story items yield null.
			if (convertView != null && convertView instanceof PEXWeatherItemView) {
				theView = convertView;                
			} else {
			
                theView = new PEXWeatherItemView(context);
            }
            
        }
    	return theView;
	}

    
    
   /**
    * View work started from these callbacks is posted through this handler rather than done
    * inline.
    */
   private class MyHandler extends Handler implements ISupportProgress 
   { 
      public void onCommandCompleted(final ISupportSupercall sc)
      {
          // Only call id 400 is acted on; it runs the same rebuild, store, fetch and save sequence
          // as onCreateSucceeded.
          switch (sc.getCallId())
          {
              case 400:
                  reloadPrefs();
                  mBookmarkItem.SaveBookmarkItem();  	   
                  UpdateData(null);
                  savePrefs(mBookmarkItem);
                  break;
                  
              default:
                  break;
          }
      }

      public void onCommandError(final ISupportSupercall sc)
      {
    	  // Treats the failing call as a SupercallWeather to read its location ID.
    	  SupercallWeather weatherSC = (SupercallWeather)sc;
    	  final String newLocation = weatherSC.getLocationId();

    	  Diagnostics.e(TAG, "ERROR finding weather location "+newLocation);
    	  
    	  // weather not found, so remove it
    	  if (newLocation != null) {
    	      // A location the server cannot find is dropped from the list, the saved preferences
    	      // and the shown rows.
    	      mBookmarkItem.RemoveItem(newLocation);    
    	      savePrefs(mBookmarkItem);
    	      ItemsDataCache.getInstance().notifyPossibleChanges();
  		}
    	  
    	  // On the handler thread, the dialog shows the unable-to-add message, hides progress and
    	  // re-enables both buttons so the user can try again.
    	  post(new Runnable() {
    	        public void run() {  
    	      if (mDialog != null) {
    	  		  final TextView textView = (TextView) mDialog.findViewById(R.id.weather_message);
    	  		  textView.setText(Configuration.getActivityContext().getResources().getString(R.string.unable_to_add));
    	  		  final ProgressBar pb = (ProgressBar) mDialog.findViewById(R.id.weather_progress);
    			if (pb != null) {
    				pb.setVisibility(View.GONE);
    			}
    	  		  Button button = (Button) mDialog.findViewById(R.id.currentLocation);
    	  		  button.setEnabled(true);
    	  		  button = (Button) mDialog.findViewById(R.id.cityPicker);
    	  		  button.setEnabled(true);
    	  	  }
    	        }
    	  });
    	  
    	  }

      
      public void onStartProgress(final MppServerBase ps)
      {
    	  // Posts mStartProgressTask so the dialog's views change on the handler thread.
    	  post(mStartProgressTask); 
      }
        
      public void onFinishedProgress(final MppServerBase psBase, int completionCode)
      {	
    	  if (psBase instanceof SupercallProxyServer) {
    		  
    		  SupercallProxyServer ps = (SupercallProxyServer)psBase;
    		  
             // Account requests end here; for content requests the item is saved and listeners
             // notified before the added location is looked up.
             if (!ps.isAccountMgmt()) {  
            	 mBookmarkItem.SaveBookmarkItem();
                 ItemsDataCache.getInstance().notifyPossibleChanges();
           
                 // the last requested item is the location just added
            	SupercallWeather weatherSC = (SupercallWeather)ps.Items.get(ps.Items.size()-1); 	
            	Story newLocation = null;
      	    	if (weatherSC != null) {	        	  
      	        	final String found =  weatherSC.getLocationId();
      	        	newLocation = mBookmarkItem.getItem(found);
      	    	}
      	    	
      	    	// Stops when that ID has no story, for example after onCommandError removed it.
      	    	if (newLocation == null ) {            		
      	    		return;
      	    	}
      	    	
      	    	// A still-showing dialog is dismissed and, only on OK, followed by the viewer;
      	    	// mDialog is cleared whenever it was set, so later progress calls leave the dialog
      	    	// alone.
      	    	if (mDialog != null) {
      	    		if (mDialog.isShowing()) {
      	    		    mDialog.dismiss();
      	    		    if (completionCode == MppServerBase.OK){
      	    		        // launch an activity showing the item	  
                            Context context = Configuration.getActivityContext();
                            if (context == null) {
                                context = Configuration.getApplicationContext();
                            }
                            final Intent intent = new Intent(context, ItemViewerActivity.class);
                            
                            if (!(context instanceof BaseActivity) )
                            {
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }

      	    		        intent.putExtra("BOOKMARKID", mBookmarkItem.Id);
      	    		        // The viewer opens on the new story within this bookmark.
      	    		        intent.putExtra("STORY_ID", newLocation.Id);
      	    		        final Context from = context;
      	    		        // started on the main thread after the change notice above, which sorts the new location into mItemsOrder
      	    		        post(new Runnable() {
      	    		            public void run() {
      	    		                intent.putExtra("ITEMS_ORDER", mItemsOrder);
      	    		                from.startActivity(intent);
      	    		            }
      	    		        });
      	    		    }
      	    		}
      	    		mDialog = null;
      	    	}
             }
           }
        }
        
        /**
         * Account errors are ignored.
         */
        public void onAccountError(MppServerBase sc)
        {
        }

    }

  	/**
  	 * Shows progress and the checking message in white and disables both add buttons until
  	 * onPrepareDialog or onCommandError enables them again.
  	 */
  	private final Runnable mStartProgressTask = new Runnable() {
  		public void run() { 

  			if (mDialog != null) {

  				ProgressBar pb = (ProgressBar) mDialog.findViewById(R.id.weather_progress);
  				if (pb != null) {
  					pb.setVisibility(View.VISIBLE);
  				}
  				TextView textView = (TextView) mDialog.findViewById(R.id.weather_message);
  				if (textView != null) {
  					textView.setVisibility(View.VISIBLE);
  					textView.setText(R.string.checking_weather);
  					textView.setTextColor(Color.WHITE);
  				}
  				Button button = (Button) mDialog.findViewById(R.id.currentLocation);
  				button.setEnabled(false);
  				button = (Button) mDialog.findViewById(R.id.cityPicker);
  				button.setEnabled(false);
  			}
  		}
  	};
  	
     /**
      * Runs on the handler thread once an icon loads; the listener is detached first, and the
      * bitmap is set only if the view's tag still equals the enclosure's item ID.
      */
     class setWeatherImage implements Runnable {

           Enclosure mEnclosure;
           setWeatherImage(Enclosure item) {
                   mEnclosure = item;
           }

           public void run() {

                   if (mEnclosure != null) {

                           final ImageView imageView = (ImageView)mEnclosure.imageView;
                           mEnclosure.setImageReadyListener(null, null);

                           if (imageView != null && mEnclosure.getItemId().equals(imageView.getTag())) {
                                   final Bitmap bitmap = mEnclosure.getBitmap();
                                   if (bitmap != null) {
                                           imageView.setImageBitmap(bitmap);
                                   }
                           }
                   }
           }
   }
     
     /**
      * Orders Story rows by TitleHtml with String.compareTo, which is case-sensitive, so uppercase
      * titles sort before lowercase; any pair with a non-Story compares equal.
      */
     class LocationComparator implements Comparator<Object> {

 		@Override
 		public int compare(Object lhs, Object rhs) { 			
 			if (lhs instanceof Story && rhs instanceof Story) {
 				return  ((Story)lhs).TitleHtml.compareTo(((Story)rhs).TitleHtml);
 			}
 			else {  // don't change sort order if not story
 				return 0;
 			}
 		}
 		
     }


     /**
      * Load errors are ignored; the row keeps the blank icon set in getView.
      */
     @Override
	public void onImageError(Enclosure item, int errorcode) {
	   }

	   @Override
	   public void onImageReady(Enclosure enclosure) {
			// Posts so the image view changes on the handler's thread.
			mHandler.post(new setWeatherImage(enclosure));
	   }

	    // GeoLocationListener
		@Override
		public void onLocationChanged(GeoLocation geoLocation) {
			// Builds a location ID from the reverse-geocoded address of the fix and adds it;
			// bError stays true until a usable address turns up.
			Context context = Configuration.getActivityContext();
			
			boolean bError = true;
			Address address = null;
				
			try {
				Geocoder geoCoder = new Geocoder(context);
				// Up to 3 lookups, sleeping 400 ms after each miss, including the last, so a
				// position with no address costs about 1.2 s; an unparsable coordinate stops at
				// once and an IOException uses up one attempt.
				int tryCount = 3;
			
				while (geoCoder != null && geoLocation != null && tryCount-- > 0) {
				    // look up the address for the current coordinates
					try {
						String latString = geoLocation.getLatitude();
						String longString = geoLocation.getLongitude();
						
						if (latString != null && longString != null) {
						    double lati = Double.parseDouble(latString);
						    double longi = Double.parseDouble(longString);
						
							
							// Asks for at most one address.
							List<Address> addresses = geoCoder.getFromLocation(lati, longi, 1);
							if (addresses != null && addresses.size() > 0) {
								address = addresses.get(0);
							    Diagnostics.i(TAG, "geoCoder found "+address);
							}
						}
					} catch (NumberFormatException nfe) {
						Diagnostics.w(TAG, "number format exception on addCurrentLocation" + nfe.getMessage());
						break;
					} catch (IOException ioe) {
						Diagnostics.w(TAG, "Exception getting location " + ioe.getMessage());
					}

					if (address != null) {
						break;
					}					
					try {
						Thread.sleep(400);
					} catch (Exception e) {
					    // ignore
					}
					Diagnostics.w(TAG, "No address found, sleeping 400ms and retry");		
				}

				if (address != null) {
					
					Diagnostics.v(TAG, ""+address);
					bError = false;
					
					// Build new Story
					Story newLocation = new Story();
					newLocation.setAttribute(mBookmarkItem.getAttributes());
					newLocation.setCustomAttribute("location");
					newLocation.setAttribute(newLocation.getAttributes());
					
					// Get state from address; subLocality and adminArea  
					// include extra data sometimes.
					String state = address.getAdminArea();
					
					if (state == null || state.length() > 2) {						
					    String addr1 = address.getAddressLine(1);
					    					    
					    // get state directly after the ","
					    state = addr1 == null ? "" : getStateFromAddressLine(addr1);
				    }				  
				    
					// Locality "Town", state "ST" and country "US" give "Town+ST+US"; with no
					// state but postcode "12345", "12345+US"; with neither, nothing is added and
					// the error path runs.
					StringBuilder sb = new StringBuilder();					
					String postCode = address.getPostalCode();

					if (state.length() == 0) {
						
						if (postCode != null && postCode.length() > 0) {
							sb.append(postCode).append("+");
						}
						else {
							bError = true;
						}
					}  
					else {
						sb.append(address.getLocality()).append("+");
						sb.append(state).append("+");	
					}
					
					if (!bError) {				
						sb.append(address.getCountryCode());
						newLocation.Id = sb.toString();
						newLocation.TitleHtml = newLocation.Id.replaceAll(ID_DELIM, ",");  
				        newLocation.Link = context.getResources().getString(R.string.share_this_app_url);
				        
				        Diagnostics.v(TAG, "adding current location "+newLocation);			
						// addLocation returns false for a duplicate ID; the bookmark item is saved
						// again only when the story was new.
						boolean bAdded = addLocation(mBookmarkItem,newLocation);
						if (bAdded) {
							mBookmarkItem.SaveBookmarkItem();
						}
						
						// adds to path in pref list & update
						if (!mSilent) {
							// Only a user request starts a fetch here, with mHandler as listener
							// so the dialog shows progress.
							CustomDataManager.getInstance().requestDataUpdate(mBookmarkItem.getAttributes(), mHandler);
						}
					}
				}
			
		    }
			catch (Exception e) {
  				// Any other exception during lookup or adding ends the attempt as an error.
  				Diagnostics.e(TAG, e);
  				bError = true;
			}
			
			if (bError) {
				
				Diagnostics.w(TAG, "unable to find address");
				// Only a user request shows the no-address toast, posted to the activity's UI
				// thread.
				if (!mSilent) {
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(context,context.getResources().getString(R.string.no_current_address), Toast.LENGTH_SHORT).show();
						}
					});
				}	

			}
		}
		
		private String getStateFromAddressLine(String addressLine){
			
			int indexComma = addressLine.indexOf(",");
			StringBuilder stateBuf = new StringBuilder();
			// The substring starts at the comma itself, so the comma is scanned but ignored as not
			// uppercase. Example: "Town, NC 12345" gives ", NC 12345", then "NC". No comma, or fewer
			// than two uppercase letters, gives "".
			String remainder = indexComma < 0 ? "" : addressLine.substring(indexComma);

			// scan the string from the ","
		    // and take the 2 following uppercase chars
			for (int i=0; i < remainder.length() && stateBuf.length() < 2; i++) {
				final char c = remainder.charAt(i);
				if (Character.isUpperCase(c)) {
					stateBuf.append(c);
				}
			}
			
			// in case state is not found
			if (stateBuf.length() != 2) {
				return "";
			}
			else {
				return stateBuf.toString();
			}
		}
		
		@Override
		public void onLocationUpdated(String locationId, String content) {
	        // Content for an ID with no story, such as one removed meanwhile, is ignored.
	        Story item = mBookmarkItem.getItem(locationId);
	        if (item != null) {	
	            // Drops the previously parsed forecast and keeps the new raw content as the
	            // story's abstract.
	            item.setParsedContent(null);
			    item.setAbstract(content);
			    item.setLastUpdatedNow();
			    
			    // Mark the bookmark item updated (which flags it dirty) and save it
				mBookmarkItem.setLastUpdatedNow();
			    // Listeners are notified before the item is saved.
			    ItemsDataCache.getInstance().notifyPossibleChanges();
	            mBookmarkItem.SaveBookmarkItem();
	        } 	    
		}
}
