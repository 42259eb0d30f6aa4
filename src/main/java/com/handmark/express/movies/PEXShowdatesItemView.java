/*
 * Shows one theater's show times for one movie on one date. It draws a movie header (poster,
 * trailer icon, title, stars, rating, runtime), the theater's name and address with map and call
 * buttons, accessibility icons, and one row per show time with an optional ticket link. Callers
 * must call setCache, setIds and setItem before initialize, because initialize and every click
 * handler read mCache, mTheaterID, mMovieID and mItem. A trailer URL comes from TrailerUrlCache or
 * is fetched through UrlEnclosure, and the result arrives in onUrlReady or onUrlError.
 */
package com.handmark.express.movies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.GenericActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UrlEnclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.ContentUtils;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.ItemView;
import com.handmark.youtube.server.VideoQuery;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class PEXShowdatesItemView extends ItemView implements View.OnClickListener, UrlEnclosure.UrlReadyListener {
	protected final static String TAG = "mpp:ShowdatesItemView";
	
	/**
	 * Holds the show date: initialize and the ticket handler both cast it to Date, so it must be a
	 * Date (or null, which makes initialize skip the theater section).
	 */
	protected Object mItem = null;
	private String mTheaterID = "";
	private String mMovieID = "";
	private DataCache mCache = null;

    /**
     * Reads the movie id from the clicked view's tag, set in initMovieLayout or onUrlReady. The
     * bookmark is passed to addT2 only when playTrailer returns true.
     */
    private OnClickListener mOnClickTrailer = new OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowbizMovie movie = mCache.getMovieById((String) v.getTag());
            if (movie.playTrailer((Activity)Configuration.getActivityContext()))
            {
                ItemsDataCache.getInstance().addT2(mBookmark);
            }
        }
    };    
	
	/**
	 * Inflates movie_showdates_content into this view with attachToRoot true, so the findViewById
	 * calls in initialize and initMovieLayout find its children.
	 */
	public PEXShowdatesItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.movie_showdates_content, this,  true);
	}
	
	public PEXShowdatesItemView(Context context) {
		this(context, null);
	}
	
	public void setCache(DataCache cache)
	{
		mCache = cache;
	}
	
    public void setItem(Object item) {
        mItem = item;
    }
	
	/**
	 * Both ids are lookup keys into mCache for the movie and theater shown; they default to empty
	 * strings.
	 */
	public void setIds(String theaterId, String movieId)
	{
		mTheaterID = theaterId;
		mMovieID = movieId;
	}

	/**
	 * Returns 0 as the content id, and updateButtonBarButtons below leaves the action bar
	 * untouched.
	 */
	@Override
	public int getButtonBarContentId() {
		return 0;
	}

	@Override
	public void updateButtonBarButtons(View actionBar) {
		
	}	

	@Override
	public void onClick(View view) {
		int viewID = view.getId();
		
		// A tap on the movie header opens GenericActivity, driven by MovieDetailController with
		// the movie_details layout, passing the bookmark and movie id.
		if (viewID == R.id.movieitem_layout)
		{
	        ShowbizMovie movie = mCache.getMovieById(mMovieID);
	        Context context = Configuration.getActivityContext();
	        Intent intent = new Intent(context, GenericActivity.class);
	        intent.putExtra("BOOKMARKID", mBookmark);
			// FLAG_ACTIVITY_NEW_TASK is added only when the activity context is not a
			// BaseActivity.
			if (!(context instanceof BaseActivity)) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
	        intent.putExtra("ACTIVITYCONTROLLER", "com.handmark.express.movies.MovieDetailController");
	        intent.putExtra("LAYOUT_ID", R.layout.movie_details);
	        intent.putExtra("ExtraMovieId", movie.ID);
	        ((Activity) context).startActivity(intent);			
		}
		else if (viewID == R.id.map_theater)
		{
			MovieTheater theater = mCache.getTheaterById(mTheaterID);
			// Joins the parts with commas in the order Address, City, State, Country, and passes
			// that string to mapAddress.
			StringBuilder address = new StringBuilder();
			address.append(theater.Address).append(",").append(theater.City);
			address.append(",").append(theater.State).append(",").append(theater.Country);
			
			ContentUtils.mapAddress(address.toString());
		}
		else if (viewID == R.id.call_theater)
		{
			// initialize attaches this listener only when the phone string is non-empty, so an
			// empty number never reaches dialPhone.
			ContentUtils.dialPhone(mCache.getTheaterById(mTheaterID).getPhone());

		}
    }
	
    /*
     * Initialize layout from parsed data objects.  Views are populated with attributes
     * from the data objects after they have been assigned.
     */
	@Override
	public void initialize(String bookmarkId, String storyID, int selNdx, int totalcount)
	{
		super.initialize(bookmarkId, storyID, selNdx, totalcount);
		
        Context context = getContext();

        // If the current activity has item_detail_rlayout, its background is made transparent.
        RelativeLayout listLayout = (RelativeLayout)((Activity)Configuration.getActivityContext()).findViewById(R.id.item_detail_rlayout);
        if (listLayout!=null){
            listLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
        }
        
		MovieTheater theater = mCache.getTheaterById(mTheaterID);
		Date dt = (Date)mItem;
		
		// mMovieID defaults to "" rather than null, so the movie header is built unless setIds was
		// given a null movie id.
		if (mMovieID != null)
		{
			initMovieLayout();
		}
		
		// if date,theater couldn't be parsed, we can't display anything
    	if (theater != null && dt != null)
    	{
    		// The text before the first space becomes the weekday and the rest, leading space
    		// included, becomes the date. The formatted string must contain a space for these
    		// substrings to work.
    		String strDate = Utils.formatDateLong(context, dt, true);
    		String dow = strDate.substring(0, strDate.indexOf(' '));
    		String thedate = strDate.substring(strDate.indexOf(' '));

    		TextView dowView = (TextView)findViewById(R.id.dow);
    		dowView.setText(dow);
    		TextView dateView = (TextView)findViewById(R.id.date);
    		dateView.setText(thedate);
    		
    		TextView addressView = (TextView)findViewById(R.id.address);
    		addressView.setText(Html.fromHtml("<b>" + theater.Name + "</b><br>" + theater.Address));

    		ImageView mapView = (ImageView)findViewById(R.id.map_theater);
    		if (mapView != null)
    		{
    			mapView.setOnClickListener(this);
    		}
    		ImageView callView = (ImageView)findViewById(R.id.call_theater);
    		if (callView != null)
    		{
    			// The call button is clickable only with a non-empty phone number; otherwise it is
    			// removed from the layout.
    			if (theater.getPhone()!= null && theater.getPhone().length() > 0)
    			{
    				callView.setOnClickListener(this);
    			} else {
    				callView.setVisibility(View.GONE);
    			}
    		}
    		
    		// Each accessibility icon is hidden when the theater lacks that feature; icons for
    		// present features keep their layout visibility.
    		if (!theater.hasDisabledAccess())
    		{
    			findViewById(R.id.theater_disabled).setVisibility(View.GONE);
    		}
    		
    		if (!theater.hasListeningDevices())
    		{
    			findViewById(R.id.theater_hearing).setVisibility(View.GONE);
    		}

    		if (!theater.hasStadiumSeating())
    		{
    			findViewById(R.id.theater_stadium).setVisibility(View.GONE);
    		}
    		
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout showdatesLayout = (LinearLayout)findViewById(R.id.showdates_layout);
			// Clearing old rows first means a repeat call to initialize rebuilds the list instead
			// of appending duplicates.
			showdatesLayout.removeAllViews();
    		
			ArrayList<MovieShowdate> dates = theater.getShowdates(mMovieID, dt);
			for (MovieShowdate sdate : dates)
			{
				// Each showdate's Time is a comma-separated list, and each entry becomes one row,
				// so "1:00,4:00" gives two rows.
				String times[] = sdate.Time.split(",");
				for (String time : times)
				{
	        		View lLayout =  inflater.inflate(R.layout.movie_showdate_item, null);
	        		TextView showdateView = (TextView)lLayout.findViewById(R.id.showdate);
	        		showdateView.setText(time);
	        		TextView buyView = (TextView)lLayout.findViewById(R.id.buy_tickets);
	        		// The ticket link appears only when Ticketing is exactly "Y". Its tag keeps
	        		// the raw time entry so mOnClickBuyTickets can match it against the full
	        		// show-time list.
	        		if (theater.Ticketing.equals("Y"))
	        		{
	        			buyView.setTag(time);
	        			buyView.setOnClickListener(mOnClickBuyTickets);
	        			buyView.setClickable(true);
	        			buyView.setFocusable(true);
	        			buyView.setVisibility(View.VISIBLE);
	        		} else {
	        			buyView.setVisibility(View.GONE);
	        		}
	        		
	        		showdatesLayout.addView(lLayout);
				}
			}
			

    	}
    }
    
    private void initMovieLayout()
    {
        ShowbizMovie movie = mCache.getMovieById(mMovieID);
        RelativeLayout lLayout = (RelativeLayout)findViewById(R.id.movieitem_layout);
        lLayout.setOnClickListener(this);
        lLayout.setClickable(true);
        lLayout.setFocusableInTouchMode(false);
        lLayout.setTag(movie);
        
        ImageView iv = (ImageView)lLayout.findViewById(R.id.poster);
        Enclosure enc = movie.getPoster();
        // The poster is set only when both the enclosure and its bitmap exist; otherwise the
        // layout's default image stays.
        if (enc != null)
        {
	        Bitmap bmp = enc.getBitmap();
	        if (bmp != null)
	        {
	        	iv.setImageBitmap(bmp);
	        }
        }
        
        View v = findViewById(R.id.trailer);
        // The trailer icon starts hidden. It is shown at once when TrailerUrlCache already holds a
        // non-empty URL. If not, and the movie_trailers property is "1", an asynchronous lookup
        // starts and the container's click handler is cleared until a result arrives.
        v.setVisibility(View.GONE);
        View container = findViewById(R.id.poster_container);
        if (TrailerUrlCache.getTrailerUrl(movie.ID).length() > 0)
        {
            v.setVisibility(View.VISIBLE);
            container.setTag(movie.ID);
            container.setOnClickListener(mOnClickTrailer);
        } else if (Configuration.getProperty("movie_trailers").equals("1")) {
            container.setOnClickListener(null);
            // The tag lets onUrlReady check that the returned item id still matches the movie this
            // view shows.
            v.setTag(movie.ID);
            UrlEnclosure enclosure = new UrlEnclosure();
            enclosure.setItemId(movie.ID);
            enclosure.setUrlReadyListener(this, v);
            enclosure.requestUrl(new VideoQuery(movie.videoQueryString(), null));	
        }
        
        TextView titleView = (TextView)lLayout.findViewById(R.id.movie_title);
        titleView.setText(movie.Name);
        
        ViewUtils.populateStars(movie, lLayout);
        
        TextView ratingView = (TextView)lLayout.findViewById(R.id.rating);
        ratingView.setText(movie.Rating);
        TextView runtimeView = (TextView)lLayout.findViewById(R.id.runtime);
        runtimeView.setText(movie.getRuntime());
    }
    
    OnClickListener mOnClickBuyTickets = new OnClickListener() {
        /**
         * Method invoked when ticket purchase links are clicked.
         * @param v current view of the ticket purchase link
         */
        @Override
        public void onClick(View v) {

            MovieTheater theater = mCache.getTheaterById(mTheaterID);
            
            ShowbizMovie movie = mCache.getMovieById(mMovieID);

        	StringBuilder url = new StringBuilder("https://secure.tickets.example/movietickets/purchase.php?");
        	String time = (String)v.getTag();
            Calendar cal = Calendar.getInstance();
            cal.setTime((Date)mItem);
            // Calendar.MONTH is zero-based, hence the +1. Month 6 and day 5 give "0605" followed
            // by the full year, because the year is not padded.
            int month = cal.get(Calendar.MONTH) + 1;
            int day = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);
            String date = String.format("%02d%02d%d", month, day, year);
        	url.append("house_id=").append(theater.ID);
        	url.append("&theater_name=").append(URLEncoder.encode(theater.Name));
        	url.append("&movie_id=").append(movie.ID);
        	url.append("&movie_name=").append(URLEncoder.encode(movie.Name));
        	url.append("&duration=").append(URLEncoder.encode(movie.Runtime));
        	url.append("&rating=").append(URLEncoder.encode(movie.Rating));
        	url.append("&show_date=").append(URLEncoder.encode(date));
        	// The selected time is converted against the theater's whole show-time string, so
        	// entries without AM or PM can inherit it from earlier entries.
        	url.append("&show_time=").append(URLEncoder.encode(getTime24HourFormat(theater.getShowdatesString(mMovieID, (Date)mItem), time)));
        	Diagnostics.i(TAG, "buyTicket url=" + url);

        	Intent intent = new Intent(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse(url.toString()));
        	getContext().startActivity(intent);
        }
    };
    
    /**
     * Format time to 24 hour format.
     * @param showTimes show times separated by comma
     * @param selectedTime time to format
     * @return selectedTime as hour:minutes in 24 hour format, or the last
     *         cleaned-up show time if selectedTime isn't among showTimes
     */
    private String getTime24HourFormat(String showTimes, String selectedTime)
    {
    	String time = "";
    	int hour = 0;
    	int lastHour = hour;
    	boolean isAM = false;
    	boolean returnTime = false;
    	
    	String times[] = showTimes.split(",");
    	
		for (int j = 0; j < times.length; j ++)
		{
			time = times[j];
			// Matching uses the raw entry before cleanup, the same form stored in the ticket
			// link's tag. The loop still processes this entry so its hour and AM/PM state are
			// worked out before returning.
			if (time.equals(selectedTime))
			{
				returnTime = true;
			}
			
			// Removes parentheses around a time, so "(9:30PM)" becomes "9:30PM".
			time = time.replaceAll("\\(", "").replaceAll("\\)", "").trim();
    		int hourIndx = time.indexOf(":");
    		try
    		{
    			if (hourIndx >= 0)
    			{
    				// The hour is the text before the colon, or the whole entry without AM or PM.
    				// Anything unparsable counts as hour 0.
    				hour = Integer.parseInt(time.substring(0, hourIndx));
    			} else {
    				hour = Integer.parseInt(time.replaceAll("AM|PM", "").trim());
    			}
    		} catch (Exception e) {
        		hour = 0;
    		}
			
			// times without AM/PM follow the previous one; a smaller hour, or 12, after AM means PM
			if (time.indexOf("AM") > 0)
			{
				isAM = true;
	    		time = time.replaceAll("AM",  "").trim();
			} else if (time.indexOf("PM") > 0)
			{
				isAM = false;
	    		time = time.replaceAll("PM",  "").trim();
			} else if ((hour < lastHour || hour == 12) && isAM && j > 0) {
				isAM = false;
			}
			lastHour = hour;
			
			if (returnTime)
			{
				if (!isAM)
				{
					// 12 PM stays 12, 12 AM becomes 0, and other PM hours add 12. The hour is
					// never zero-padded, so 9:30 AM gives "9:30".
					if (hour != 12)
					{
						hour += 12;
					}
				} else {
					if (hour == 12)
					{
						hour = 0;
					}
				}
				
				// Without a colon the minutes are "00", so "7PM" gives "19:00". Otherwise the
				// minutes are the text after the colon, with the AM or PM suffix already removed.
				return (hour + ":" + (hourIndx >= 0 ? time.substring(hourIndx+1) : "00"));
			}
		}
    	
    	return time;
    }
    
    
    /**
     * Invoked when a trailer url couldn't be fetched; removes the trailer click handler.
     */
	@Override
	public void onUrlError(UrlEnclosure item, int errorcode) {
        // Clears the click handler on the view given to setUrlReadyListener and drops the
        // enclosure's reference to it.
        item.imageView.setOnClickListener(null);
        item.imageView = null;
		
	}
	
    /**
     * Invoked when the trailer url for the current movie has been fetched.  If results were
     * found and the movie ID matches the view's tag, the 'play trailer' image is shown and
     * the url is added to the TrailerUrlCache.
     * 
     * @param item holds an object containing the trailer url
     */
	@Override
	public void onUrlReady(UrlEnclosure item) {
        // Nothing changes unless results exist and the view's tag still equals the item id.
        // view.post queues the icon and listener change on the view's UI thread, while the cache
        // insert runs on the calling thread.
        VideoQuery videoResults = (VideoQuery)item.getResultsHolder();
        if (videoResults.foundResults())
        {
	        final View view = item.imageView;
	        if (item.getItemId().equals(view.getTag())) {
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
