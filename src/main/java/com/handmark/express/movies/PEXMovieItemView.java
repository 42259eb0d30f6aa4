/*
 * Shows one movie's detail screen: a header with title, poster, rating, runtime and an optional
 * trailer link, and a three-day tab bar that lists the theaters showing the movie on the chosen
 * day. setItem and setCache must come before initialize, because initialize draws only when the
 * item is a ShowbizMovie and drawing hands mCache to the movie. refreshDetails sorts the theaters
 * and leaves each list rebuild to updateItemsFromBucket, which keeps the shown day in
 * mDatePosition. The refresh button starts a background request, and its completion callbacks post
 * mFinishedProgressTask to save the bookmark and redraw. Trailer links come from TrailerUrlCache
 * or from an asynchronous query answered through onUrlReady or onUrlError.
 */
package com.handmark.express.movies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UrlEnclosure;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;
import com.handmark.youtube.server.VideoQuery;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PEXMovieItemView extends ItemView implements UrlEnclosure.UrlReadyListener {

	protected static final String TAG = "express:PEXMovieItemView";

	private DataCache mCache = null;

	/**
	 * Index of the day whose theater rows are built (0 today, 1 tomorrow, 2 the day after), or -1
	 * when none are, so that the next updateItemsFromBucket call always rebuilds.
	 */
	private int mDatePosition = -1;
	private ArrayList<MovieTheater> mTheaterList = null;
	
	protected Object mItem = null;

	/**
	 * These dates are fixed when the view is built; each later day is exactly 86,400,000 ms (24
	 * hours) on, not aligned to midnight.
	 */
	private Date mToday = new Date();
	private Date mToday_plusday1 = new Date(mToday.getTime() + (86400000L));
	private Date mToday_plusday2 = new Date(mToday.getTime() + (86400000L*2));
     
	public PEXMovieItemView(Context context) {
		super(context, null);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.movie_content, this, true);

	    // The layout is looked up in the activity from Configuration, not inside this view, so
	    // that context must be an Activity.
	    RelativeLayout listLayout = (RelativeLayout) ((Activity) Configuration.getActivityContext()).findViewById(R.id.item_detail_rlayout);
	    if (listLayout != null)
				listLayout.setBackgroundColor(context.getResources().getColor(R.color.transparent));		
	}
	
	public void setCache(DataCache cache) {
		mCache = cache;
	}

	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount) {
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		
		if(mItem instanceof ShowbizMovie)
			refreshDetails(true);

	}

	public void setItem(Object item) {
		mItem = item;
	}

	private OnClickListener mOnClickTrailer = new OnClickListener() {
		public void onClick(View v) {
			// The use is recorded with addT2 only when playTrailer returns true.
			if (((ShowbizMovie) mItem).playTrailer((Activity) Configuration.getActivityContext())) {
				ItemsDataCache.getInstance().addT2(mBookmark);
			}
		}
	};	
	
	OnClickListener mOnClickMovieDetails = new OnClickListener() {
		public void onClick(View v) {
			Context context = Configuration.getActivityContext();
			Intent intent = new Intent(context, GenericActivity.class);
			// Outside a BaseActivity the intent gets FLAG_ACTIVITY_NEW_TASK.
			if (!(context instanceof BaseActivity))
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.movies.MovieDetailController");
			intent.putExtra("LAYOUT_ID", R.layout.movie_details);
			intent.putExtra("BOOKMARKID", mBookmark);
			intent.putExtra("ExtraMovieId", ((ShowbizMovie) mItem).ID);
			((Activity) context).startActivity(intent);
		}
	};

	OnClickListener mOnClickTheater = new OnClickListener() {
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag instanceof MovieTheater) {
				MovieTheater theater = (MovieTheater) tag;
				ShowbizMovie movie = (ShowbizMovie) mItem;
		        Intent intent = new Intent(getContext(), ItemViewerActivity.class);
		        // the pager has only the days this theater shows the movie
		        int position = 0;
		        // position counts the earlier days on which this theater shows the movie. Example:
		        // with mDatePosition 2 and showtimes today but not tomorrow, position is 1. Only
		        // two dates are needed because mDatePosition is at most 2.
		        Date[] days = {mToday, mToday_plusday1};
		        for (int i = 0; i < mDatePosition; i++)
		        	if (theater.getShowdates(movie.ID, days[i]).size() > 0) position++;
		        intent.putExtra("ITEMPOSITION", position);
		        intent.putExtra("BOOKMARKID", mBookmark);
				// The adapter class sent to the pager follows the cache mode: near-me first, then
				// search, else the default showdates adapter.
				if (mCache.isNearMe)
					intent.putExtra("CUSTOMADAPTER", NearMeShowdatesDetailAdapter.class.getName());
				else {
					if(mCache.isSearch())
						intent.putExtra("CUSTOMADAPTER", SearchShowdatesDetailAdapter.class.getName());
					else
						intent.putExtra("CUSTOMADAPTER", ShowdatesDetailAdapter.class.getName());
				}
		    	intent.putExtra("STORY_ID", theater.ID);
		    	// The pager receives the theater and movie IDs as one "theaterId,movieId" string.
		    	intent.putExtra("ITEMS_ORDER", theater.ID + "," + movie.ID);
		        getContext().startActivity(intent);
			}
		}
	};

	RadioGroup.OnCheckedChangeListener onCheckedDateListener = new RadioGroup.OnCheckedChangeListener() {
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any other checked id leaves the list unchanged.
			switch (checkedId) {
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

	protected void refreshDetails(boolean bResetTab) {
		final ShowbizMovie movie = (ShowbizMovie) mItem;

		// The movie gets the cache before its theaters are read further down.
		movie.setCache(mCache);

		Context context = getContext();

		View frame = findViewById(R.id.to_details);
		frame.setOnClickListener(mOnClickMovieDetails);
		
		frame = findViewById(R.id.primary_screen);
		populateMovieHeader(frame);

		RadioButton btn1 = (RadioButton) frame.findViewById(R.id.tab1);
		btn1.setText(Utils.formatDateLong(context, mToday_plusday1, false));
		RadioButton btn2 = (RadioButton) frame.findViewById(R.id.tab2);
		btn2.setText(Utils.formatDateLong(context, mToday_plusday2, false));

        RadioGroup group = (RadioGroup) frame.findViewById(R.id.day_bar);
        group.setOnCheckedChangeListener(onCheckedDateListener);

        LinearLayout theatersLayout = (LinearLayout) frame.findViewById(R.id.theaters_layout);
        theatersLayout.removeAllViews();
            
        mTheaterList = movie.getTheaters();
        // Resetting to -1 makes the next updateItemsFromBucket(0) rebuild even if day 0 was
        // already shown.
        mDatePosition = -1;
        if (mTheaterList.size() > 0) {
            // With no theaters, nothing is sorted and no rows are built.
            Collections.sort(mTheaterList, new TheaterComparator());

            updateItemsFromBucket(0);

            // Checking tab0 also fires onCheckedDateListener, but updateItemsFromBucket(0) then
            // does nothing because day 0 is already built.
            if(bResetTab) {
	            RadioButton btn0 = (RadioButton) group.findViewById(R.id.tab0);
	            btn0.setChecked(true);
            }
        }
        
        // Every tab is hidden first, and only days where some theater has showtimes for this movie
        // are shown again. The first such day is checked and its list rebuilt. If no day has
        // showtimes, all three tabs stay hidden.
        Date[] days = new Date[] {mToday, mToday_plusday1, mToday_plusday2};
        boolean tabChecked = false;
        final int [] tabs = new int[] {R.id.tab0, R.id.tab1, R.id.tab2};
        for (int i=0; i<days.length; i++) {
        	Date day = days[i];
        	RadioButton tab = (RadioButton) findViewById(tabs[i]);
        	tab.setVisibility(View.GONE);
        	for (MovieTheater theater : mTheaterList) {
        		String showtimes = theater.getShowdatesString(movie.ID, day);
        		if (showtimes.length() > 0) {
        			if (!tabChecked) {
        				// Checking a tab fires the listener before updateItemsFromBucket(i) runs,
        				// so the direct call finds the day already built unless the tab was
        				// checked before.
        				tab.setChecked(true);
        				updateItemsFromBucket(i);
        				tabChecked = true;
        			}
        			tab.setVisibility(View.VISIBLE);
        			break;
        		}
        	}
        }
	}

	protected void populateMovieHeader(View frame) {
		final ShowbizMovie movie = (ShowbizMovie) mItem;

		TextView tv = (TextView) frame.findViewById(R.id.movie_title);
		tv.setText(movie.Name);

		ImageView iv = (ImageView) frame.findViewById(R.id.poster);
		Enclosure enc = movie.getPoster();
		// With no poster the ImageView keeps whatever it held; a poster whose bitmap is not loaded
		// yet shows the onebyone placeholder.
		if (enc != null) {
			Bitmap bmp = enc.getBitmap();
			if (bmp != null) {
				iv.setImageBitmap(bmp);
			} else {
				iv.setImageResource(R.drawable.onebyone);
			}
		}

		View v = frame.findViewById(R.id.trailer);
		v.setVisibility(View.GONE);
		View container = frame.findViewById(R.id.poster_container);
		// A non-empty cached trailer URL shows the trailer icon at once. Otherwise, only when the
		// movie_trailers property is "1", the trailer view is tagged with the movie ID and a video
		// query runs, and onUrlReady acts on the result only if that tag still matches.
		if (TrailerUrlCache.getTrailerUrl(movie.ID).length() > 0) {
			v.setVisibility(View.VISIBLE);
			findViewById(R.id.poster_container).setOnClickListener(mOnClickTrailer);
		} else if (Configuration.getProperty("movie_trailers").equals("1")) {
			container.setOnClickListener(null);
			v.setTag(movie.ID);
			UrlEnclosure enclosure = new UrlEnclosure();
			enclosure.setItemId(movie.ID);
			enclosure.setUrlReadyListener(this, v);
			enclosure.requestUrl(new VideoQuery(movie.videoQueryString(), null));
		}

		ViewUtils.populateStars(movie, frame);

		TextView tv1 = (TextView) frame.findViewById(R.id.rating);
		tv1.setText(movie.Rating);
		TextView tv2 = (TextView) frame.findViewById(R.id.runtime);
		tv2.setText(movie.getRuntime());
	}

	@Override
	public int getButtonBarContentId() {
		// Returning -1 gives this view no button bar content.
		return -1;
	}	
	
	@Override
	public void updateButtonBarButtons(View buttonbar) {		
	}
	
	@Override
	public boolean isNavButtonEnabled(int buttonId) {
		switch (buttonId) {
			// Save is off and refresh is on for this view; other buttons follow the base class.
			case R.id.nav_save:
				return false;

			case R.id.nav_refresh:
				return true;

			default:
				return super.isNavButtonEnabled(buttonId);
		}
	}
	
	@Override
	public void onClickNavButton(int id) {
		if (id == R.id.nav_refresh) {
			// The request runs on a new thread for the movies now playing, near-me or not; its
			// result comes back through onFinishedProgress.
			SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(this);
			ps.Items.add(new MoviesNowPlaying(mCache.isNearMe()));
			new Thread(ps).start();
		} else {
			super.onClickNavButton(id);
		}
	}

	private void updateItemsFromBucket(int position) {
		// A call for the day already shown returns without touching the list.
		if (position != mDatePosition) {
			final ShowbizMovie movie = (ShowbizMovie) mItem;
			mDatePosition = position;
	
			LinearLayout theaterLayout = (LinearLayout) findViewById(R.id.theaters_layout);
	        theaterLayout.removeAllViews();
	            
	        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        
	        Date theDate = null;
	    	View lLayout;
	        int index = 0;
	        
	        // A position outside 0 to 2 leaves theDate null.
	        switch(position) {
	        	case 0: theDate=mToday; break;
	        	case 1: theDate=mToday_plusday1; break;
	        	case 2: theDate=mToday_plusday2; break;
	        }
	    	for (MovieTheater theater : mTheaterList) {
	    		String showtimes = theater.getShowdatesString(movie.ID, theDate);
	    		// Theaters with no showtimes on that day get no row.
	    		if (showtimes.length() > 0) {
	    			lLayout = inflater.inflate(R.layout.movie_theater_item, null);
	    			lLayout.setBackgroundResource(R.drawable.selector_background);
	    			lLayout.setOnClickListener(mOnClickTheater);
	    			lLayout.setFocusableInTouchMode(false);
	    	        // Each row's id is its index among the rows added, not in mTheaterList.
	    	        lLayout.setId(index);
	    	        lLayout.setTag(theater);
	    	        TextView tv = (TextView) lLayout.findViewById(R.id.name);
	    	        tv.setText(theater.Name);
	    	        TextView tv1 = (TextView) lLayout.findViewById(R.id.address);
	    	        tv1.setText(theater.Address);
	    	        TextView tv2 = (TextView) lLayout.findViewById(R.id.showdates);
	    	        tv2.setText(showtimes);
	    	        theaterLayout.addView(lLayout, index++);
	    		}
	    	}
		}
	}

	protected Runnable mFinishedProgressTask = new Runnable() {
		public void run() {
	    	// The task is posted to the UI thread. It marks the bookmark dirty and saves it,
	    	// fetches the story again by ID to stamp it as just updated, and redraws without
	    	// moving the checked tab. mViewInitialized turns true again only here.
	    	BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(mBookmark);
	    	if(bItem != null){
		        bItem.SetDirty();
		        bItem.SaveBookmarkItem();
		    	if(mStory != null){
		    		mStory = bItem.getItem(mStory.Id);
		    		if(mStory != null)
		    			mStory.setLastUpdatedNow();
		    	}
	    	}
	    	
        	refreshDetails(false);
        	
			mViewInitialized = true;
		}
	};
	
	@Override
    public void onFinishedProgress(MppServerBase ps, int completionCode) {
        super.onFinishedProgress(ps, completionCode);
        // Only a successful HTTP reply continues; mViewInitialized stays false until the posted
        // task has run.
        if (completionCode == HttpURLConnection.HTTP_OK) {
        	mViewInitialized = false;

        	switch (ps.getCallId()) {
        		// Call ids 300 and 316 trigger the redraw; other ids do nothing more here.
        		case  300:
        		case  316:
        			post(mFinishedProgressTask);
        			break;
        	}
        }         
	}

	@Override
	public void onCommandCompleted(ISupportSupercall sc) {
		switch(sc.getCallId()) {
			// Call id 411 triggers the same redraw; other ids are ignored.
			case  411:
				post(mFinishedProgressTask);
				break;
		}	
	}	
	
    public void onUrlError(UrlEnclosure item, int errorcode) {
    	// On failure the click handler is removed and the enclosure drops its view reference.
    	item.imageView.setOnClickListener(null);
    	item.imageView = null;
    }

    public void onUrlReady(UrlEnclosure item) {
    	VideoQuery videoResults = (VideoQuery)item.getResultsHolder();
		if (videoResults.foundResults()) {
			View view = item.imageView;
			// The tag check drops results for a movie this view no longer shows.
			if (item.getItemId().equals(view.getTag())) {
				// The view changes are posted to the view's thread, while the trailer URL is
				// cached from the calling thread at once.
				view.post(new Runnable() {
					public void run() {
						view.findViewById(R.id.trailer).setVisibility(View.VISIBLE);
						view.setOnClickListener(mOnClickTrailer);
					}
				});
				TrailerUrlCache.addTrailer(item.getItemId(), videoResults.getFirstResult());
			}
		}
    }
}
