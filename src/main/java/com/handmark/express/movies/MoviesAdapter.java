/*
 * Turns one movie listing, chosen by the attribute string given to initialize (saved theaters, now
 * playing, near me or box office), into list rows, row views and click actions. initialize and
 * UpdateData start background proxy-server requests, or account creation, on new threads, and
 * those requests report back to MyHandler. MyHandler stores theater results in DataCache and
 * chains further requests. updateAvailableItems then rebuilds the rows from DataCache and records
 * their ID order in mItemsOrder, which onItemClicked passes to the detail viewer. The selected
 * sort tab, mBucketPosition, is shared by row building, view binding and the radio-group listener.
 */
package com.handmark.express.movies;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericDialog;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GeoLocation;
import com.handmark.mpp.data.GeoLocationListener;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.LocationUtils;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.UrlEnclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;
import com.handmark.youtube.server.VideoQuery;

import java.util.Date;

/**
 * One instance serves one listing and also acts as the callback target for account creation,
 * poster images, location fixes and trailer URL lookups.
 */
public class MoviesAdapter implements CustomDataManager.CustomDataHandler, OnAccountCreateListener, Enclosure.ImageReadyListener, 
	GeoLocationListener, UrlEnclosure.UrlReadyListener
{
	private static final String TAG = "express:MoviesAdapter";
	private static final String CHANNEL = "MOVIES";
	/**
	 * Ids of synthetic rows mixed in with the data rows; getView and onItemClicked tell them apart
	 * by these ids.
	 */
	private static final String ACTION_MOVIE_SEARCH = "ActionMovieSearch";
	private static final String ACTION_GROUP_SELECTOR = "ActionGroupSelector";
	/**
	 * Attribute values that pick the listing; mAttribute must equal one of them exactly, or none
	 * of the listing branches apply.
	 */
	private static final String NOWPLAYING = "[nowplaying]";
	private static final String MYTHEATERS = "[mytheaters]";
	private static final String NEARME = "[nearme]";
	private static final String BOXOFFICE = "[boxoffice]";

	/**
	 * Starts empty, so every is* check returns false until initialize stores the real attribute.
	 */
	protected String mAttribute = "";
	/**
	 * Comma-separated IDs of the navigable rows in displayed order; it is rebuilt on each
	 * updateAvailableItems, and a row's index in it becomes ITEMPOSITION for the viewer.
	 */
	protected String mItemsOrder = "";
	protected BookmarkItem mBookmarkItem = null;
	/**
	 * A Handler built with no arguments is bound to the looper of the constructing thread, so
	 * posted thumbnails and proxy callbacks run there.
	 */
	protected MyHandler mHandler = new MyHandler();
	/**
	 * Prevents repeated location lookups and searches for the near-me listing; UpdateData clears
	 * it to allow a fresh search.
	 */
	protected boolean mLocationRequested = false;
	/**
	 * Selected sort tab, 0 to 2; its meaning differs between the movie listings and box office.
	 */
	protected int mBucketPosition = 0;
	
	private boolean isMyTheaters()
	{
		return mAttribute.equals(MYTHEATERS);
	}
	
	private boolean isNowPlaying()
	{
		return mAttribute.equals(NOWPLAYING);
	}
	
	private boolean isNearMe()
	{
		return mAttribute.equals(NEARME);
	}
	
	private boolean isBoxOffice()
	{
		return mAttribute.equals(BOXOFFICE);
	}
	
	/**
	 * Finds the index of id in mItemsOrder; for "a,b,c" and id "c" it returns 2, and it returns 0
	 * when the id is absent or the order is empty, so the viewer then opens at the first item.
	 */
	private int getItemPosition(String id)
	{
		if (0 < mItemsOrder.length())
		{
			int i = 0;
			String[] items = mItemsOrder.split(",");
			for (String item : items)
			{
				if (item.equals(id)) return i;
				i++;
			}
		}
		return 0;
	}

	/**
	 * Binds the adapter to its bookmark, sets the staleness window and starts whatever first load
	 * the listing needs; nothing happens if no bookmark carries the attribute.
	 */
	public void initialize(Context context, String attribute)
	{
		Diagnostics.i(TAG, "initialize " + attribute);
		mAttribute = attribute;
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkWithAttribute(mAttribute);
		if (null != bmark)
		{
			mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bmark.Id);
			if (isNearMe())
				// near me data goes stale after 15 minutes
				mBookmarkItem.StaleLimit = (15 * 60 * 1000L);
			else
				// everything else goes stale after 8 hours
				mBookmarkItem.StaleLimit = (8 * 60 * 60 * 1000L);
			mBookmarkItem.LoadBookmarkItem(false);
			mBookmarkItem.setExact(true);
			// With an account, only saved theaters and box office start work here; without one,
			// account creation starts, or this waits for a creation already running.
			if (ExpressSettings.getInstance().isAccountCreated(CHANNEL))
			{
				if (isMyTheaters())
				{
					// With no saved theaters, a location is requested; onLocationChanged then runs
					// the local theater search.
					if (0 == DataCache.getInstance().getTheaterItemCount())
						LocationUtils.requestGeoLocation(context, this);
				}
				else if (isNowPlaying())
				{
					if (0 == DataCache.getInstance().getTheaterItemCount())
					{
					}
				}
				else if (isBoxOffice())
				{
					// Box office is fetched here only while its cache is empty; otherwise the
					// cached chart is shown.
					if (0 == DataCache.getInstance().getBoxOfficeItemCount())
						UpdateData(null);
				}
			}
			else if(!ExpressSettings.getInstance().isAccountCreateInProcess())
			{
				// The in-process flag is set before the request starts, so another adapter
				// initializing meanwhile takes the waiting branch instead of starting a second
				// creation.
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				// allow it to continue if this fails
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
			}
			else
			{
				// request the location now and wait for the account creation in progress
				LocationUtils.requestGeoLocation(context, this);
				// Registering as listener makes onCreateSucceeded call UpdateData once the running
				// creation ends.
				SuperCallAccountMgmt.setOnAccountCreateListener(this);
			}
		}
	}
	
	public void onCreateSucceeded()
	{
		Diagnostics.i(TAG, "onCreateSucceeded " + mAttribute);
		UpdateData(null);
	}

	public void onCreateFailed()
	{
		Diagnostics.i(TAG, "onCreateFailed " + mAttribute);
	}

	/**
	 * Remaining time is StaleLimit minus the time since the last update; for example, a 900000 ms
	 * limit with 899500 ms elapsed leaves 500, which is under 1000, becomes 0 and counts as stale.
	 */
	public boolean isContentStale()
	{
		boolean retVal = false;
		if (null != mBookmarkItem)
		{
			if (isNearMe())
			{
				long timeIn = mBookmarkItem.StaleLimit - (new Date().getTime() - mBookmarkItem.getLastUpdated());
				if (timeIn < 1000)
					timeIn = 0;
				Context context = Configuration.getActivityContext();
				// Near me with no movies yet and location allowed requests a fix once and reports
				// stale, so the caller refreshes.
				if (LocationUtils.canRequestLocation(context) && 
						(0 == DataCache.nearMe().getMovieItemCount()) && (!mLocationRequested))
				{
					// if there already is a request, dont fire off a second one
					mLocationRequested = true;
					LocationUtils.requestGeoLocation(context, this);
					// nothing to show yet, so force a refresh
					retVal = true;
				}
				else
				{
					retVal = (timeIn == 0); // stale if there is nothing left to autoupdate at this point
				}
			}
			else
			{
				// Other listings with no items are never stale, so an empty list does not keep
				// triggering refreshes.
				if (mBookmarkItem.getItemsCount() > 0)
				{
					long timeIn = mBookmarkItem.StaleLimit - (new Date().getTime() - mBookmarkItem.getLastUpdated());
					if (timeIn < 1000)
						timeIn = 0;
					retVal = (timeIn == 0); // stale if there is nothing left to autoupdate at this point
				}
				else
					retVal = false; // not stale if there aren't any items
			}
		}
		return retVal;
	}

	public boolean onPrepareDialog(int id, Dialog dialog)
	{
		return false;
	}

	public Dialog onCreateDialog(Context context, int id)
	{
		return null;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	/**
	 * Starts a background content request for the current listing and always returns true, whether
	 * or not a request was started.
	 */
	public boolean UpdateData(ISupportProgress progress)
	{
		Diagnostics.i(TAG, "UpdateData " + mAttribute);
		if (null != mBookmarkItem)
		{
			if (ExpressSettings.getInstance().isAccountCreated(CHANNEL))
			{
				if (isMyTheaters())
				{
					// Saved theaters and now playing both fetch MoviesNowPlaying(false), and only
					// when theaters are saved; with none saved they fetch nothing.
					if (0 < DataCache.getInstance().getTheaterItemCount())
					{
						SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(progress);
						ps.Items.add(new MoviesNowPlaying(false));
						new Thread(ps).start();
					}
				}
				else if (isNowPlaying())
				{
					if (0 < DataCache.getInstance().getTheaterItemCount())
					{
						SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(progress);
						ps.Items.add(new MoviesNowPlaying(false));
						new Thread(ps).start();
					}
				}
				else if (isNearMe())
				{
					Context context = Configuration.getActivityContext();
					// Near me does no fetch here: it clears both near-me caches and resets
					// mLocationRequested, so the next updateAvailableItems with bRefreshData
					// starts a new local search.
					if (!LocationUtils.canRequestLocation(context))
					{
						LocationUtils.promptToEnableGeoLocation(context);
					}
					else
					{
						mLocationRequested = false;
						DataCache.nearMe().clearMovies();
						DataCache.nearMe().clearTheaters();
						ItemsDataCache.getInstance().notifyPossibleChanges();
					}
				}
				else if (isBoxOffice())
				{
					SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(progress);
					ps.Items.add(new BoxOffice());
					new Thread(ps).start();
				}
			}
			else if(!ExpressSettings.getInstance().isAccountCreateInProcess())
			{
				ExpressSettings.getInstance().setAccountCreateInProcess(true);
				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				// allow it to continue if this fails
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
			}
		}
		return true;
	}

	/**
	 * Empty string when there is no application context or the attribute matches no listing.
	 */
	public String getNoItemsString()
	{
		String retval = "";
		Context activityContext = Configuration.getApplicationContext();
		if (null != activityContext)
		{
			if (isMyTheaters())
				retval = activityContext.getString(R.string.notheaters_available);
			else if (isNowPlaying())
				retval = activityContext.getString(R.string.nomovies_available);
			else if (isNearMe())
				retval = activityContext.getString(R.string.nomovies_available);
			else if (isBoxOffice())
				retval = activityContext.getString(R.string.nomovies_available);
		}
		return retval;
	}

	/**
	 * Rebuilds the adapter's rows for the current listing, sorts them by the selected tab, adds
	 * the action rows, and then records mItemsOrder from the final row order so positions match
	 * what the viewer receives.
	 */
	public void updateAvailableItems(BaseItemsAdapter dataAdapter, boolean bRefreshData, boolean bInsertAds)
	{
		Diagnostics.i(TAG, "updateAvailableItems " + mAttribute);
		mItemsOrder = "";
		if (isMyTheaters())
		{
			dataAdapter.clear();
			DataCache cache = DataCache.getInstance();
			int count = cache.getTheaterItemCount();
			int i = 0;
			for (i = 0; i < count; i++)
				dataAdapter.insertItem(dataAdapter.getCount(), cache.getTheaterItem(i));
			// no saved theaters yet, so look up the local ones
			if (0 == count)
			{
				// No saved theaters yet, so a local search fills the list once results arrive
				// through MyHandler.
				doLocalTheaterSearch();
			}
			else
			{
				dataAdapter.applyCustomSort(new TheaterComparator());
			}
			// The add-theater row is inserted at the end after sorting.
			dataAdapter.insertItem(dataAdapter.getCount(),
					new ListActionItem(mBookmarkItem.Id, "ActionAddItem",
							Configuration.getActivityContext().getResources().getString(R.string.add_theater), R.drawable.add_action_item));
			count = dataAdapter.getCount();
			for (i = 0; i < count; i++)
			{
				Object item = dataAdapter.getItem(i);
				if (item instanceof MovieTheater)
				{
					MovieTheater theater = (MovieTheater) item;
					if (0 < mItemsOrder.length()) mItemsOrder += ",";
					mItemsOrder += theater.ID;
				}
			}
		}
		else if (isNowPlaying() || isNearMe())
		{
			dataAdapter.clear();
			DataCache cache;
			if (isNearMe())
			{
				cache = DataCache.nearMe();
				// A refresh starts at most one local search until UpdateData clears
				// mLocationRequested.
				if ((!mLocationRequested) && bRefreshData)
				{
					mLocationRequested = true;
					doLocalTheaterSearch();
				}
			}
			else
				cache = DataCache.getInstance();
			int count = cache.getMovieItemCount();
			// The sort selector row is only shown when there is more than one movie to sort.
			if (count > 1)
			{
				dataAdapter.insertItem(dataAdapter.getCount(), new ListActionItem("", ACTION_GROUP_SELECTOR, "", -1));
			}
			for (int i = 0; i < count; i++)
				dataAdapter.insertItem(dataAdapter.getCount(), cache.getMovieItem(i));
			// Tab 0 sorts by title, 1 by rating and 2 by release date.
			if (mBucketPosition == 0)
			{
				dataAdapter.applyCustomSort(new TitleComparator());
			}
			else if (mBucketPosition == 1)
			{
				dataAdapter.applyCustomSort(new RatingComparator());
			}
			else if (mBucketPosition == 2)
			{
				dataAdapter.applyCustomSort(new ReleaseComparator());
			}

			// The search row is inserted at index 0 after sorting, so it is the first row.
			dataAdapter.insertItem(0, new ListActionItem("", ACTION_MOVIE_SEARCH, "", -1));
			count = dataAdapter.getCount();
			for (int i = 0; i < count; i++)
			{
				Object item = dataAdapter.getItem(i);
				if (item instanceof ShowbizMovie)
				{
					ShowbizMovie movie = (ShowbizMovie) item;
					if (0 < mItemsOrder.length()) mItemsOrder += ",";
					mItemsOrder += movie.ID;
				}
			}
		}
		else if (isBoxOffice())
		{
			DataCache cache = DataCache.getInstance();
			int count = cache.getBoxOfficeItemCount();
			// the "no data" row stays only while the chart is empty
			if (count > 0)
				dataAdapter.clear();
			// Box office rows are not cleared while the chart is empty; the selector appears only
			// for more than one entry.
			if (count > 1)
			{
				dataAdapter.insertItem(dataAdapter.getCount(), new ListActionItem("", ACTION_GROUP_SELECTOR, "", -1));
			}
			for (int i = 0; i < count; i++)
				dataAdapter.insertItem(dataAdapter.getCount(), cache.getBoxOfficeItem(i));

			// Tab 0 sorts by the chart rank; any other tab sorts by gross.
			if (mBucketPosition == 0)
			{
				dataAdapter.applyCustomSort(new RankComparator());
			}
			else
			{
				dataAdapter.applyCustomSort(new GrossComparator());
			}
			count = dataAdapter.getCount();
			// GrossRank is numbered in the current row order; for three entries whose second movie
			// is not cached, ranks are 1, 2 and 3 but mItemsOrder holds only the first and third
			// MovieIDs.
			int rank = 1;
			for (int i = 0; i < count; i++)
			{
				Object item = dataAdapter.getItem(i);
				if (item instanceof BoxOfficeItem)
				{
					BoxOfficeItem bItem = (BoxOfficeItem) item;
					bItem.GrossRank = rank++;
					// the movie pager holds only the cached movies, so only they are counted
					if (!isEnabled(bItem)) continue;
					if (0 < mItemsOrder.length()) mItemsOrder += ",";
					mItemsOrder += bItem.MovieID;
				}
			}
		}
	}
	
	/**
	 * Searches for theaters near the current location; results return through MyHandler, whose
	 * TheaterSearch branch stores them and continues the load.
	 */
	private void doLocalTheaterSearch()
	{
		SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(mHandler);
		TheaterSearch ts = new TheaterSearch();
		// without a known location only trigger a location lookup, otherwise search near it
		if (!LocationUtils.isGeoLocationAvailable())
			LocationUtils.getGeoLocation(null);
		else
		{
			GeoLocation loc = LocationUtils.getGeoLocation(Configuration.getActivityContext());
			if (null != loc)
			{
				// The search carries the location as its string form; with no fix (loc null) no
				// request starts and no progress is shown.
				ts.LatLong = loc.toString();
				ps.Items.add(ts);
				Context context = Configuration.getActivityContext();
				// Progress is shown only for a BaseActivity and is hidden by mHideProgress when
				// the proxy server finishes.
				if (context instanceof BaseActivity)
					((BaseActivity) context).showProgress();
				new Thread(ps).start();
			}
		}
	}

	/**
	 * Box office rows are enabled only when their movie is in the main DataCache, since the detail
	 * pager can only show cached movies; every other row is enabled.
	 */
	public boolean isEnabled(Object item)
	{
		boolean retVal = true;
		if (item instanceof BoxOfficeItem)
		{
			BoxOfficeItem bItem = (BoxOfficeItem) item;
			retVal = (null != DataCache.getInstance().getMovieById(bItem.MovieID));
		}
		return retVal;
	}

	/**
	 * Action rows open the search dialog; movie, box office and theater rows open
	 * ItemViewerActivity at their index in mItemsOrder; any other row returns false without
	 * starting anything.
	 */
	public boolean onItemClicked(Object item)
	{
		boolean retVal = false;
		Context context = Configuration.getActivityContext();
		if (item instanceof ListActionItem)
		{
			if (((ListActionItem) item).Id.equals(ACTION_MOVIE_SEARCH))
			{
				Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("LAYOUT_ID", R.layout.movie_search);
				// The search type travels as an enum ordinal, so the receiver must decode it with
				// the same enum order.
				intent.putExtra("ExtraSearchType", MovieSearchController.SearchType.MovieSearch.ordinal());
				intent.putExtra("BOOKMARKID", mBookmarkItem.Id);
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.movies.MovieSearchController");
				context.startActivity(intent);
				return true;
			}
			else if (((ListActionItem) item).Id.equals("ActionAddItem"))
			{
				Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("LAYOUT_ID", R.layout.movie_search);
				intent.putExtra("ExtraSearchType", MovieSearchController.SearchType.TheaterSearch.ordinal());
				intent.putExtra("BOOKMARKID", mBookmarkItem.Id);
				intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.movies.MovieSearchController");
				context.startActivity(intent);
				return true;
			}
		}
		Intent intent = new Intent(context, ItemViewerActivity.class);
		intent.putExtra("ITEMS_ORDER", mItemsOrder);
		// Add extra to hold associated BookmarkId
		intent.putExtra("BOOKMARKID", mBookmarkItem.Id);
		if (item instanceof ShowbizMovie)
		{
			ShowbizMovie movie = (ShowbizMovie) item;
			// Near-me movies use their own detail adapter because they come from the near-me
			// cache, not the main one.
			if (isNearMe())
				intent.putExtra("CUSTOMADAPTER", NearMeMovieDetailAdapter.class.getName());
			else 
				intent.putExtra("CUSTOMADAPTER", MovieDetailAdapter.class.getName());
			intent.putExtra("ITEMPOSITION", getItemPosition(movie.ID));
			intent.putExtra("STORY_ID", movie.ID);
			context.startActivity(intent);
			retVal = true;
		}
		else if (item instanceof BoxOfficeItem)
		{
			BoxOfficeItem bItem = (BoxOfficeItem) item;
			intent.putExtra("CUSTOMADAPTER", MovieDetailAdapter.class.getName());
			// Box office rows are located by MovieID, matching what updateAvailableItems put in
			// mItemsOrder for them.
			intent.putExtra("ITEMPOSITION", getItemPosition(bItem.MovieID));
			intent.putExtra("STORY_ID", bItem.MovieID);
			context.startActivity(intent);
			retVal = true;
		}
		else if (item instanceof MovieTheater)
		{
			MovieTheater tItem = (MovieTheater) item;
			intent.putExtra("CUSTOMADAPTER", TheaterDetailAdapter.class.getName());
			intent.putExtra("ITEMPOSITION", getItemPosition(tItem.ID));
			intent.putExtra("STORY_ID", tItem.ID);
			context.startActivity(intent);
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Only theater rows get a context menu; in near me the remove entry is dropped because those
	 * theaters are not saved.
	 */
	public boolean onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Object item)
	{
		boolean retVal = false;
		if (item instanceof MovieTheater)
		{
			MovieTheater theater = (MovieTheater) item;
			Activity activity = (Activity) Configuration.getActivityContext();
			activity.getMenuInflater().inflate(R.menu.theater_context_menu, menu);
			menu.setHeaderTitle(theater.Name);
			retVal = true;
			if (isNearMe())
				menu.removeItem(R.id.mov_theater_remove);
		}
		return retVal;
	}

	public boolean onMenuItemSelected(MenuItem item, Object argItem)
	{
		boolean retVal = false;
		if (item.getItemId() == R.id.mov_theater_remove && argItem instanceof MovieTheater)
		{
			// near me theaters are not saved by the user, so there is nothing to remove
			if (isNearMe())
				retVal = true;
			else
			{
				// Removal is persisted right away, and then ItemsDataCache is notified of possible
				// changes.
				DataCache.getInstance().removeTheaterItem((MovieTheater) argItem);
				DataCache.SaveToCache();
				ItemsDataCache.getInstance().notifyPossibleChanges();
				retVal = true;
			}
		}
		else if (item.getItemId() == R.id.mov_theater_details && argItem instanceof MovieTheater)
		{
			// Details reuses the click path so the menu and a tap open the same viewer.
			onItemClicked(argItem);
			retVal = true;
		}
		return retVal;
	}

	public void configureContainer(ViewGroup parent)
	{
	}

	public boolean providesContainerSettings()
	{
		return false;
	}

	/**
	 * A convertView is reused only when its root id matches the row type's layout; otherwise a new
	 * row is inflated.
	 */
	public View getView(Object item, Context context, int position, View convertView, ViewGroup parent)
	{
		View newView = null;
		if (item instanceof ShowbizMovie)
		{
			if (null != convertView && convertView.getId() == R.id.movieitem_layout)
				newView = convertView;
			else
			{
				LayoutInflater layout = LayoutInflater.from(context);
				newView = layout.inflate(R.layout.movie_item, null);
			}
			ShowbizMovie movie = (ShowbizMovie) item;
			ImageView iv = (ImageView) newView.findViewById(R.id.poster);
			// The poster is tagged with the movie ID so a late image or trailer callback can check
			// that the recycled row still shows this movie.
			iv.setTag(movie.ID);
			Enclosure enc = movie.getPoster();
			if (enc != null)
			{
				iv.setVisibility(View.VISIBLE);
				Bitmap bmp = enc.getBitmap();
				if (bmp != null)
					iv.setImageBitmap(bmp);
				else
				{
					// Until the bitmap is loaded, a placeholder is shown and this adapter is
					// registered, so onImageReady can post the real image later.
					iv.setImageResource(R.drawable.onebyone);
					enc.setImageReadyListener(this, iv);
				}
			}
			else
				iv.setImageBitmap(null);
			// "Show Trailer" button is shown if trailer url is found for the movie
			ImageView iv1 = (ImageView) newView.findViewById(R.id.trailer);
			// The trailer icon starts hidden on each bind, so a recycled row does not keep another
			// movie's icon.
			iv1.setVisibility(View.GONE);
			View v = newView.findViewById(R.id.poster_container);
			// A cached trailer URL enables playback at once; otherwise, when the movie_trailers
			// property is "1", a video query runs and onUrlReady enables it later.
			if (0 < TrailerUrlCache.getTrailerUrl(movie.ID).length())
			{
				iv1.setVisibility(View.VISIBLE);
				v.setTag(movie.ID);
				v.setOnClickListener(mOnPlayTrailer);
			}
			else if (Configuration.getProperty("movie_trailers").equals("1"))
			{
				v.setTag(movie.ID);
				UrlEnclosure enclosure = new UrlEnclosure();
				enclosure.setItemId(movie.ID);
				enclosure.setUrlReadyListener(this, v);
				enclosure.requestUrl(new VideoQuery(movie.videoQueryString(), null));
			}
			else
			{
				// Clearing the listener keeps a recycled row from playing the previous movie's
				// trailer.
				v.setOnClickListener(null);
				v.setClickable(false);
			}
			TextView tv = (TextView) newView.findViewById(R.id.movie_title);
			tv.setText(movie.Name);
			ViewUtils.populateStars(movie, newView);
			TextView tv1 = (TextView) newView.findViewById(R.id.rating);
			tv1.setText(movie.Rating);
			TextView tv2 = (TextView) newView.findViewById(R.id.runtime);
			tv2.setText(movie.getRuntime());

		}
		else if (item instanceof MovieTheater)
		{
			if (null != convertView && convertView.getId() == R.id.theateritem_layout)
				newView = convertView;
			else
			{
				LayoutInflater layout = LayoutInflater.from(context);
				newView = layout.inflate(R.layout.theater_item, null);
			}
			MovieTheater tItem = (MovieTheater) item;
			TextView tv = (TextView) newView.findViewById(R.id.name);
			tv.setText(tItem.Name);
			TextView tv1 = (TextView) newView.findViewById(R.id.address);
			tv1.setText(tItem.Address);
		}
		else if (item instanceof BoxOfficeItem)
		{
			if (null != convertView && convertView.getId() == R.id.boxofficeitem_layout)
				newView = convertView;
			else
			{
				LayoutInflater layout = LayoutInflater.from(context);
				newView = layout.inflate(R.layout.boxoffice_item, null);
			}
			populateBoxOfficeView(newView, (BoxOfficeItem)item);
		}
		else if (item instanceof ListActionItem)
		{
			ListActionItem lActionItem = (ListActionItem) item;
			if (lActionItem.Id.equals(ACTION_GROUP_SELECTOR))
			{
				if (null != convertView && convertView.getId() == R.id.date_selector_0)
					newView = convertView;
				else
				{
					LayoutInflater inflater = LayoutInflater.from(context);
					newView = inflater.inflate(R.layout.date_selector_0, null);
				}
				RadioGroup group = ((RadioGroup) newView);
				// The listener is attached before the tab is checked, so setChecked calls
				// updateItemsFromBucket with the current position, which changes nothing.
				group.setOnCheckedChangeListener(onCheckedChangeListener);
				RadioButton btn0 = (RadioButton) newView.findViewById(R.id.tab0);
				RadioButton btn1 = (RadioButton) newView.findViewById(R.id.tab1);
				RadioButton btn2 = (RadioButton) newView.findViewById(R.id.tab2);
				if (isNowPlaying() || isNearMe())
				{
					btn0.setText(context.getString(R.string.title));
					btn1.setText(context.getString(R.string.rating));
					btn2.setText(context.getString(R.string.release));
				}
				else if (isBoxOffice())
				{
					btn0.setText(context.getString(R.string.weekend));
					btn1.setText(context.getString(R.string.gross));
					// Box office has only two sort tabs, so the third button is hidden.
					btn2.setVisibility(View.GONE);
				}
				switch (mBucketPosition)
				{
					case 0:
						btn0.setChecked(true);
						break;
					case 1:
						btn1.setChecked(true);
						break;
					case 2:
						btn2.setChecked(true);
						break;
				}
			}
			else if (lActionItem.Id.equals(ACTION_MOVIE_SEARCH))
			{
				if (null != convertView
					&& convertView.getId() == R.id.action_item_search)
					newView = convertView;
				else
				{
					LayoutInflater layout = LayoutInflater
						.from(context);
					newView = layout.inflate(
						R.layout.action_item_search, null);
				}
			}
		}

		return newView;
	}
	
	/**
	 * Tab 0 shows the chart rank and weekend gross with the weeks column hidden; otherwise it
	 * shows GrossRank, the cumulative gross and the weeks count.
	 */
	private void populateBoxOfficeView(View newView, BoxOfficeItem bItem)
	{
		TextView tv = (TextView) newView.findViewById(R.id.rank);
		if (mBucketPosition == 0)
			tv.setText(Integer.toString(bItem.Rank));
		else
			tv.setText(Integer.toString(bItem.GrossRank));
		TextView tv1 = (TextView) newView.findViewById(R.id.bo_title);
		tv1.setText(bItem.Name);
		tv = (TextView) newView.findViewById(R.id.earnings);
		if (mBucketPosition == 0)
		{
			tv.setText(bItem.getWeekendGross());
		}
		else
		{
			tv.setText(bItem.getCumulative());
		}
		tv = (TextView) newView.findViewById(R.id.week);
		if (mBucketPosition == 0)
			tv.setVisibility(View.INVISIBLE);
		else
			tv.setVisibility(View.VISIBLE);
		tv.setText(bItem.Weeks + tv.getContext().getResources().getString(R.string.weeksabv));
	}

	/**
	 * Only Story items get a detail view, a PEXMovieItemView that is reused when convertView
	 * already is one; anything else yields null.
	 */
	public View getDetailView(Object item, Context context, View convertView)
	{
		if (item instanceof Story)
		{
			View newView = null;
			if (null == convertView || !(convertView instanceof PEXMovieItemView))
			{
				newView = new PEXMovieItemView(context);
			}
			else
				newView = convertView;
			return newView;
		}
		return null;
	}

	/**
	 * Acts only on a real tab change; it records addT0 for the bookmark, stores the new tab and
	 * signals ItemsDataCache of possible changes.
	 */
	private void updateItemsFromBucket(int position)
	{
		if (position != mBucketPosition)
		{
			ItemsDataCache.getInstance().addT0(mBookmarkItem.Id);
			mBucketPosition = position;
			ItemsDataCache.getInstance().notifyPossibleChanges();
		}
	}

	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			// Maps the three radio button ids to tab positions 0, 1 and 2; other ids are ignored.
			switch (checkedId)
			{

				case R.id.tab0:
					updateItemsFromBucket(0);
					break;
				case R.id.tab1:
					updateItemsFromBucket(1);
					break;
				case R.id.tab2:
					updateItemsFromBucket(2);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Needs both a location fix and a created account, so a fix that arrives before account
	 * creation finishes starts no search.
	 */
	public void onLocationChanged(GeoLocation location)
	{
		Diagnostics.d(TAG, "onLocationChanged" + mAttribute);
		if (LocationUtils.isGeoLocationAvailable()
			&& ExpressSettings.getInstance().isAccountCreated(CHANNEL))
		{
			// initialize requests a location early, so only search
			// when there are theaters to find and none saved yet
			if ((isMyTheaters() && 0 == DataCache.getInstance()
					.getTheaterItemCount())
				|| (isNearMe() && 0 == DataCache.nearMe()
					.getMovieItemCount()))
			{
				doLocalTheaterSearch();
			}
		}
	}

	/**
	 * The bitmap is applied by posting to mHandler rather than directly in this callback.
	 */
	public void onImageReady(Enclosure item)
	{
		if (null != mHandler)
		{
			mHandler.post(new setThumbnail(item));
		}
	}

	public void onImageError(Enclosure item, int errorcode)
	{
	}
	
	/**
	 * Applies a loaded poster to the ImageView recorded on the enclosure.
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
			if (null != mEnclosure)
			{
				ImageView imageView = (ImageView) mEnclosure.imageView;
				// Remove any image ready listeners
				mEnclosure.setImageReadyListener(null, null);
				// The bitmap is set only while the view's tag still equals the enclosure's item
				// id; a row recycled for another movie is left alone.
				if (null != imageView && ((String) imageView.getTag()).equals(mEnclosure.getItemId()))
				{
					Bitmap bitmap = mEnclosure.getBitmap();
					if (null != bitmap)
						imageView.setImageBitmap(bitmap);
				}
			}
		}
	};
	
	/**
	 * Receives proxy-server callbacks for account and content requests and routes completions by
	 * call id.
	 */
	private class MyHandler extends Handler implements ISupportProgress
	{
		public void onAccountError(MppServerBase ps)
		{
		}

		public void onCommandCompleted(ISupportSupercall sc)
		{
			switch (sc.getCallId())
			{
				case 400:
				{
					UpdateData(null);
				}
					break;
				case 403:
				{
					((Activity) Configuration.getActivityContext()).runOnUiThread(mHideProgress);
				}
					break;
				case 410:
				{
					// Found theaters go to the near-me cache or to the saved-theater cache; an
					// empty result does nothing.
					TheaterSearch cmd = (TheaterSearch) sc;
					int count = cmd.Theaters.size();
					if (0 < count)
					{
						DataCache cache;
						if (isNearMe())
							cache = DataCache.nearMe();
						else
							cache = DataCache.getInstance();
						for (int i = 0; i < count; i++)
							cache.addTheaterItem(cmd.Theaters.get(i));
						// Near me chains a MoviesNowPlaying(true) request through this same
						// handler; saved theaters are persisted and then refreshed by UpdateData.
						if (isNearMe())
						{
							// If we got our local theaters, get the movies now
							SupercallProxyServer proxyServer = SupercallProxyServer.InitializeContentRequest(mHandler);
							proxyServer.Items.add(new MoviesNowPlaying(true));
							new Thread(proxyServer).start();
						}
						else
						{
							DataCache.SaveToCache();
							UpdateData(null);
						}
					}
				}
					break;
			}
		}
		
		public void onCommandError(ISupportSupercall sc)
		{
		}

		/**
		 * Progress is hidden on the UI thread because this callback may come from the request
		 * thread.
		 */
		public void onFinishedProgress(MppServerBase ps, int completionCode)
		{
			((Activity) Configuration.getActivityContext()).runOnUiThread(mHideProgress);
		}

		public void onStartProgress(MppServerBase proxyServer)
		{
		}
	};
	
	/**
	 * Hides progress only when the current activity context is a BaseActivity.
	 */
	Runnable mHideProgress = new Runnable() {
        public void run() 
        {
        	Context context = Configuration.getActivityContext();
        	if (context instanceof BaseActivity)
        		((BaseActivity)context).hideProgress();
        }
	};

	public void onUrlError(UrlEnclosure item, int errorcode)
	{
	}

	/**
	 * Enables the trailer only when the query found results and the row's tag still matches the
	 * movie, and caches the first result so later binds skip the query.
	 */
	@Override
	public void onUrlReady(UrlEnclosure item)
	{
		final VideoQuery videoResults = (VideoQuery) item.getResultsHolder();
		if (videoResults.foundResults())
		{
			final View view = item.imageView;
			if (item.getItemId().equals(view.getTag()))
			{
				// Posting to the view runs the change on the UI thread that owns it.
				view.post(new Runnable() {

					@Override
					public void run()
					{
						view.findViewById(R.id.trailer).setVisibility(View.VISIBLE);
                        view.setOnClickListener(mOnPlayTrailer);
					}
				});
				TrailerUrlCache.addTrailer(item.getItemId(), videoResults.getFirstResult());
			}
		}
	}

	/**
	 * Looks up the tagged movie in the cache for the current listing and plays its trailer,
	 * recording addT2 for the bookmark when playback starts.
	 */
	private View.OnClickListener mOnPlayTrailer = new View.OnClickListener ()
	{
        public void onClick(View v)
        {
        	DataCache cache;
        	if (isNearMe())
        		cache = DataCache.nearMe();
        	else
        		cache = DataCache.getInstance();
        	ShowbizMovie movie = cache.getMovieById((String) v.getTag());
			if (movie.playTrailer((Activity) Configuration.getActivityContext()))
			{
				// a played trailer is tracked for this bookmark
				ItemsDataCache.getInstance().addT2(mBookmarkItem.Id);
			}
        }
	};
}
