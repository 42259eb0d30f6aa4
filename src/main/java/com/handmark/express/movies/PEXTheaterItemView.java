/*
 * Shows one movie theater's details and a list of the movies it plays on a chosen day (today or
 * one of the next two), with poster, rating, runtime and showtimes for each. The caller sets the
 * cache and the theater item first. Then initialize fills the header through refreshDetails, shows
 * a loading line and posts buildListData. That runnable looks up the theater's movies in the
 * cache, sorts them by title, draws day 0 and shows only the day tabs that have showtimes.
 * Changing tabs redraws through updateItemsFromBucket. Poster and trailer callbacks update a row
 * only if the view's tag still matches.
 */
package com.handmark.express.movies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.express.common.SupercallProxyServer;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.SingleTaskActivity;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UrlEnclosure;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;
import com.handmark.youtube.server.VideoQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PEXTheaterItemView extends ItemView implements View.OnClickListener, Enclosure.ImageReadyListener, UrlEnclosure.UrlReadyListener  {
	protected static final String TAG = "express:PEXTheaterItemView";
	
	/**
	 * Expected to be a MovieTheater; most methods below cast it without checking.
	 */
	protected Object mItem;
	
	/**
	 * Must be set before buildListData runs, before any row or trailer click, and before refresh,
	 * because all of them dereference it.
	 */
	private DataCache mCache = null;
	/**
	 * Index (0 to 2) of the day whose list is currently drawn; -1 means nothing is drawn, so the
	 * next updateItemsFromBucket always rebuilds.
	 */
	private int mDatePosition = -1;

	private ArrayList<ShowbizMovie> mMovieList = new ArrayList<ShowbizMovie>();
	private Handler	myHandler = new Handler();
	
	private Date mToday = new Date();
	/**
	 * The days are fixed when the view is built, at 86,400,000 ms and 172,800,000 ms after that
	 * moment, so a view kept past midnight still shows the old days.
	 */
	private Date mToday_plusday1 = new Date(mToday.getTime()+(60L * 60L * 24L * 1000L));
	private Date mToday_plusday2 = new Date(mToday.getTime()+(2L * 60L * 60L * 24L * 1000L));
	
	/**
	 * Shared by all instances; only used to order mMovieList.
	 */
	private static TitleComparator titleComparator = new TitleComparator();

	public PEXTheaterItemView(Context context) {
		super(context, null);

		// load theater_content layout.
		LayoutInflater li =
				(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's children become children of this view and the
		// findViewById calls below can find them.
		li.inflate(R.layout.theater_content, this, true);

		// set theater details onclick listener.	
		final View v = findViewById(R.id.theater_details);		
		if (null != v){
			v.setOnClickListener(mOnClickTheaterDetails);
		}
				
		// make the item detail layout background transparent
		final RelativeLayout listLayout = (RelativeLayout) (((Activity) Configuration.getActivityContext()).findViewById(R.id.item_detail_rlayout));
		if (listLayout != null) {
			listLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
		}
	}

	public void setCache(DataCache cache) {
		mCache = cache;
	}	

	// store the theater item shown by this view.
	public void setItem(Object item) {
		mItem = item;
	}
	
	// here we set up the form for the details display.
	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		
		// must be movie theaters.
		if(mItem instanceof MovieTheater) {
			// Header and tab labels are filled at once; the movie rows are built later by
			// buildListData.
			refreshDetails();
			
        	// remove last content and add loading...
			LinearLayout moviesLayout = (LinearLayout)findViewById(R.id.movies_layout);
			// Clears rows left from a previous theater before the loading text is shown.
			moviesLayout.removeAllViews();
    
        	TextView tv = new TextView(getContext());
        	tv.setText(getResources().getString(R.string.loading));
        	tv.setTextSize(14f);
        	tv.setGravity(Gravity.CENTER);
	        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	        lparams.setMargins(5,5,5,5);
	        tv.setLayoutParams(lparams);
        	moviesLayout.addView(tv);

        	// run buildListData after a delay.
        	myHandler.postDelayed(buildListData, 250);
		}
	}
	
	
	// This Runnable is kicked off with a handler.postDelay in initialize() and
	// is responsible for building the movies_layout list.
	Runnable buildListData = new Runnable() {
		@Override
        public void run() {
			final MovieTheater theater = (MovieTheater)mItem;
			// Despite the name, this is a comma-separated string; for example "12,34" gives two
			// ids, and ids not found in the cache are skipped.
			String ids = theater.getMoviesIdArray();
	
			mMovieList.clear();
			// Reset so that updateItemsFromBucket(0) below redraws even if day 0 was the last day
			// shown.
			mDatePosition = -1;
			
			if(ids.length() > 0) {
				String[] idarray = ids.split(",");
				
				for(String id:idarray) {
					ShowbizMovie movie = mCache.getMovieById(id);
					if(movie != null) {
						mMovieList.add(movie);
					}
				}
				Collections.sort(mMovieList, titleComparator);
				// Draws today's list. If the first day with showtimes is a later day, checking its
				// tab below fires onCheckedChangeListener, which redraws for that day.
				updateItemsFromBucket(0);
			} else {
				LinearLayout layout = (LinearLayout)findViewById(R.id.movies_layout);
				layout.removeAllViews();
				TextView tv = new TextView(getContext());
	        	tv.setTextSize(16f);

	        	tv.setPadding(10,10,0,0);
	        	tv.setTypeface(Typeface.DEFAULT_BOLD);
	        	tv.setText(R.string.nomovies_available);
	        	layout.addView(tv);
			}
			
			// show only the day tabs that have showtimes; check the first one.
			final Date[] days = {mToday, mToday_plusday1, mToday_plusday2};
			// Tab ids line up with days by index: tab0 is today.
			final int[] tabs = {R.id.tab0, R.id.tab1, R.id.tab2};
				
			boolean tabChecked = false;
			// Each tab is hidden first and shown only if at least one movie has a non-empty
			// showtime string that day; the first such tab is checked. With an empty movie list,
			// all three tabs stay hidden.
			for(int i=0;i<days.length;i++) {
				Date day = days[i];
				RadioButton tab = (RadioButton)findViewById(tabs[i]);
				tab.setVisibility(View.GONE);
				for(ShowbizMovie movie:mMovieList) {
					String showtimes = theater.getShowdatesString(movie.ID, day);
					if(showtimes.length() > 0) {
						if(!tabChecked) {
							tab.setChecked(true);
							tabChecked = true;
						}
						tab.setVisibility(View.VISIBLE);
						break;
					}
				}
			}		
		}
	};
	
	/**
	 * Fills the theater header, sets labels on the two later-day tabs and registers the tab
	 * listener, which must be in place before buildListData checks a tab.
	 */
	protected void refreshDetails() {
		final MovieTheater theater = (MovieTheater)mItem;
		final Context context = getContext();
		
		final TextView tv1 = (TextView)findViewById(R.id.name);
		tv1.setText(theater.Name);

		final TextView tv2 = (TextView)findViewById(R.id.address);
		tv2.setText(theater.Address);
		
		final TextView tv3 = (TextView)findViewById(R.id.distance);
		if (null != tv3) {
			// Distance is hidden when null or empty; otherwise it gets the mile abbreviation
			// appended, for example "2.3" plus that string.
			if(theater.DistanceFromLocation != null && theater.DistanceFromLocation.length() > 0) {
				tv3.setVisibility(View.VISIBLE);
				tv3.setText(theater.DistanceFromLocation + getResources().getString(R.string.mile_abbrev));
			} else {
				tv3.setVisibility(View.GONE);
			}
		}
		
		// format the radio button dates.
		final RadioButton btn1 = (RadioButton)findViewById(R.id.tab1);
		btn1.setText(Utils.formatDateLong(context, mToday_plusday1, false));

		final RadioButton btn2 = (RadioButton)findViewById(R.id.tab2);
		btn2.setText(Utils.formatDateLong(context, mToday_plusday2, false));
		
		RadioGroup btnGroup = (RadioGroup)findViewById(R.id.day_bar);
		btnGroup.setOnCheckedChangeListener(onCheckedChangeListener);
	}
	
	// button bar adjustment methods, part of Activity Controller pattern.
	@Override
	public int getButtonBarContentId() {
		// -1 tells the controller this view adds no content to the button bar.
		return -1;
	}

	// button bar adjustment methods to
	// update button bar, part of Activity Controller pattern.
	@Override
	public void updateButtonBarButtons(View buttonBar) {
	}

	// button bar adjustment methods to
	// update button bar, part of Activity Controller pattern.
	// TRUE if enabled, FALSE if disabled.
	@Override
	public boolean isNavButtonEnabled(int buttonId) {
		// Save is always off and refresh always on; other buttons fall back to ItemView.
		if(buttonId == R.id.nav_save) {
			return false;
		} else if(buttonId == R.id.nav_refresh) {
			return true;
		} else {
			return super.isNavButtonEnabled(buttonId);
		}
	}

	// button bar adjustment methods to
	// update button bar, part of Activity Controller pattern.
	@Override
	public void onClickNavButton(int buttonId) {
		if(buttonId == R.id.nav_refresh) {
			// Refresh queues a now-playing request built with the cache's near-me flag and runs it
			// on a new thread, so the UI thread is not blocked.
			SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(this);
			ps.Items.add(new MoviesNowPlaying(mCache.isNearMe()));
			
			Thread thread = new Thread(ps);
			thread.start();
		} else {
			super.onClickNavButton(buttonId);
		}
	}
	
	/**
	 * Opens the theater details screen. The controller class is named as a string, and the screen
	 * gets the layout id, bookmark and theater id as extras.
	 */
	View.OnClickListener mOnClickTheaterDetails = new View.OnClickListener() {
		public void onClick(View v) {
			final MovieTheater theater = (MovieTheater)mItem;			
			Context context = Configuration.getActivityContext();

    		Intent intent = new Intent(context, SingleTaskActivity.class);
    		if(!(context instanceof BaseActivity))
    			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		
    		intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.movies.TheaterDetailController");
    		intent.putExtra("LAYOUT_ID", R.layout.theater_details);
    		intent.putExtra("BOOKMARKID", mBookmark);
    		intent.putExtra("ExtraTheaterId", theater.ID);
    		
    		((Activity)context).startActivity(intent);
		}   	
	};
	
    /**
     * The clicked container's tag holds the movie id. The bookmark is recorded through addT2 only
     * when playTrailer reports that the trailer started.
     */
    private View.OnClickListener mOnClickTrailer = new View.OnClickListener() {
		public void onClick(View v) {
			final String movieId = (String) v.getTag();
        	final ShowbizMovie movie = mCache.getMovieById(movieId);        			
			final boolean bLaunched = movie.playTrailer((Activity)Configuration.getActivityContext());
			if( bLaunched) {
				ItemsDataCache.getInstance().addT2(mBookmark);
			}
		}
	};
	
	/**
	 * Maps the three tab ids to day indexes 0 to 2; other ids are ignored.
	 */
	RadioGroup.OnCheckedChangeListener onCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch(checkedId) {
				case R.id.tab0:
					updateItemsFromBucket(0);
					break;			
						
				case R.id.tab1:
					updateItemsFromBucket(1);
					break;

				case R.id.tab2:
					updateItemsFromBucket(2);
					break;
			}
		}		
	};	

	@Override
	public void onClick(View v) {
		// Only movie rows (tagged with their ShowbizMovie) react; other views are ignored.
		Object tag = v.getTag();
        if (tag instanceof ShowbizMovie) {
        	final ShowbizMovie movie = (ShowbizMovie) tag;
        	
    		final Intent intent = new Intent(getContext(), ItemViewerActivity.class);
    		// Passes "theaterId,movieId". For example, theater 12 and movie 34 give "12,34".
    		// ITEMPOSITION is the selected day among the days this theater shows the movie.
    		intent.putExtra("ITEMS_ORDER", ((MovieTheater)mItem).ID + "," + movie.ID);
    		intent.putExtra("BOOKMARKID", mBookmark);    		
    		// Counts the earlier days on which this movie has showdates. For example, with tab2
    		// selected (mDatePosition 2) and the movie playing today but not tomorrow, position is
    		// 1. days needs only two entries because mDatePosition is at most 2.
    		int position = 0;
    		final Date[] days = {mToday, mToday_plusday1};
    		for (int i = 0; i < mDatePosition; i++)
    			if (((MovieTheater)mItem).getShowdates(movie.ID, days[i]).size() > 0) position++;
    		intent.putExtra("ITEMPOSITION", position);
    		// The detail screen's adapter is chosen by class name according to whether the cache
    		// holds near-me results.
    		if(mCache.isNearMe()) {
    			intent.putExtra("CUSTOMADAPTER", NearMeShowdatesDetailAdapter.class.getName());
    		} else {
    			intent.putExtra("CUSTOMADAPTER", ShowdatesDetailAdapter.class.getName());
    		}
    		intent.putExtra("STORY_ID", movie.ID);
    		getContext().startActivity(intent);	        	
        }		
	}
	
	/**
	 * Does nothing when the requested day is already drawn; otherwise rebuilds every row for that
	 * day from mMovieList.
	 */
	private void updateItemsFromBucket(int position) {
		if(position != mDatePosition) {
			final MovieTheater theater = (MovieTheater)mItem;
			
			// save current bucket position
			mDatePosition = position;
			
			LinearLayout moviesLayout = (LinearLayout)findViewById(R.id.movies_layout);
			moviesLayout.removeAllViews();
			
			// Counts only the movies actually shown; it serves as both the row id and the
			// insertion position.
			int index = 0;
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);

			// compute date from bucket position.
			Date theDate = null;		
			switch(position) {
				case 0:
					theDate = mToday;
					break;
					
				case 1:
					theDate = mToday_plusday1;
					break;
						
				case 2:
					theDate = mToday_plusday2;
					break;
			}
						
			for(ShowbizMovie movie:mMovieList) {
				String showtimes = theater.getShowdatesString(movie.ID, theDate);
				// Movies with no showtimes on this day get no row.
				if(showtimes.length() > 0) {
					RelativeLayout lLayout = (RelativeLayout) inflater.inflate(R.layout.theater_movie_item, null);
					
					lLayout.setBackgroundResource(R.drawable.selector_background);
		    		lLayout.setOnClickListener(this);
		    		lLayout.setClickable(true);
		    		lLayout.setFocusableInTouchMode(false);
		    		lLayout.setId(index);
		    		lLayout.setTag(movie);

					ImageView iv = (ImageView)lLayout.findViewById(R.id.poster);
		            Enclosure enc = movie.getPoster();
		            if(enc != null) {
		                
	                	Bitmap bmp = enc.getBitmap();
	                	// A loaded bitmap is used directly. Otherwise a placeholder is shown, and
	                	// the ImageView is tagged with the enclosure id so setPosterImage can
	                	// check the view still belongs to this poster.
	                	if(bmp != null)
	                		iv.setImageBitmap(bmp);
	                	else {
	            			iv.setTag(enc.getItemId());
	                		iv.setImageResource(R.drawable.onebyone);
	                		enc.setImageReadyListener(this, iv);                		
	                	}
		            }

		            final View v=lLayout.findViewById(R.id.trailer);
		            v.setVisibility(View.GONE);
		            final View container=lLayout.findViewById(R.id.poster_container);
		            // A cached trailer URL shows the badge and makes the poster play it.
		            // Otherwise, when the movie_trailers property is "1", a video search is
		            // started, and onUrlReady later compares v's tag against the movie id.
		            String trailerUrl=TrailerUrlCache.getTrailerUrl(movie.ID);
		            if (trailerUrl.length()>0) {
		            	v.setVisibility(View.VISIBLE);
		            	container.setOnClickListener(mOnClickTrailer);
		            	container.setTag(movie.ID);
		            	
		            } else {
		            	if(Configuration.getProperty("movie_trailers").equals("1")) {
			            	container.setOnClickListener(null);
			            	v.setTag(movie.ID);
			            	UrlEnclosure enclosure=new UrlEnclosure();
			            	enclosure.setItemId(movie.ID);
			            	enclosure.setUrlReadyListener(this,v);
			            	enclosure.requestUrl(new VideoQuery(movie.videoQueryString(), null));
		            	}
		            }
		            
		            TextView tv = (TextView)lLayout.findViewById(R.id.movie_title);
		            tv.setText(movie.Name);
		             
		            ViewUtils.populateStars(movie, lLayout);
		            tv = (TextView)lLayout.findViewById(R.id.rating);
		            tv.setText(movie.Rating);

		            tv = (TextView)lLayout.findViewById(R.id.runtime);
		            tv.setText(movie.getRuntime());
		            
		            tv = (TextView)lLayout.findViewById(R.id.showdates);
		            tv.setText(showtimes);
					
					moviesLayout.addView(lLayout, index++);
				}
			}
		}
	}
	
	@Override
	public void onImageReady(Enclosure item) {
        // The poster is set later in setPosterImage's run on mHandler, not inside this callback.
        mHandler.post(new setPosterImage(item));
	}
	
	@Override
	public void onImageError(Enclosure item, int errorcode) {
		// On error, the placeholder image stays.
		return;
	}
	
	@Override
	public void onUrlError(UrlEnclosure item, int errorcode) {
		// Drops the click listener and the view reference, so the badge stays hidden and the
		// enclosure no longer holds the view.
		item.imageView.setOnClickListener(null);
		item.imageView=null;
	}

	@Override
	public void onUrlReady(UrlEnclosure item) {
		final VideoQuery videoResults=(VideoQuery)item.getResultsHolder();
		// With no results nothing changes, and the badge stays hidden.
		if (videoResults.foundResults()) {
			// Caller's tag is set; if it still matches, set the trailer button and add to cache.
			final View view=item.imageView;
			// A different tag means the view now shows another movie, so this result is discarded.
			if (!item.getItemId().equals(view.getTag())) {
				return;
			} else {
				// show the trailer button on the UI thread.
				view.post(new Runnable() {
					@Override
					public void run() {
						view.findViewById(R.id.trailer).setVisibility(View.VISIBLE);
	            		view.setOnClickListener(mOnClickTrailer);
					}
					
				});
				// cache the trailer for later views.
				TrailerUrlCache.addTrailer(item.getItemId(), videoResults.getFirstResult());
			}
		}
	}
	
	/**
	 * Applies a loaded poster on the handler's thread. It clears the enclosure's listener first,
	 * then sets the bitmap only if the ImageView's tag still equals the enclosure's item id.
	 */
	class setPosterImage implements Runnable {
		Enclosure   mEnclosure;
		
		setPosterImage(Enclosure item) {
			mEnclosure = item;
		}
		
		@Override public void run() {
			if(mEnclosure != null) {
				ImageView imageView = (ImageView)mEnclosure.imageView;
				mEnclosure.setImageReadyListener(null, null);
				if (imageView != null && ((String) imageView.getTag()).equals(mEnclosure.getItemId())) {
					Bitmap bitmap = mEnclosure.getBitmap();
					if(bitmap != null) {
						imageView.setImageBitmap(bitmap);
						imageView.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	};	
};
