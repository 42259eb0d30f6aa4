/*
 * Runs a search-results screen that lists either movies or theaters from the search DataCache,
 * acting as its own list adapter, click listener and image and URL callback. onCreate reads the
 * search type and bookmark from the intent, sorts the cached list in place and binds itself to the
 * ListView. Movie rows load posters and trailer links asynchronously, and the callbacks check view
 * tags so recycled rows are not filled with another movie's data. Tapping a movie opens the item
 * viewer with the ordered ID list. Tapping a theater moves it into the saved theaters, and onStop
 * then requests a data update for the bookmark.
 */
package com.handmark.express.movies;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.UrlEnclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.youtube.server.VideoQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MovieSearchResultsController  extends BaseActivityController implements ListAdapter, Enclosure.ImageReadyListener, 
        AdapterView.OnItemClickListener, UrlEnclosure.UrlReadyListener {
    private static final String TAG = "express:MovieSearchResultsController";
    /**
     * References the cache's own list rather than a copy, so the sort in updateAvailableItems and
     * the removals in onItemClick change the search cache itself. It holds ShowbizMovie objects
     * for a movie search and MovieTheater objects otherwise.
     */
    private ArrayList<?> mItems;
    /**
     * Created along with the controller, so runnables posted here run on the thread that built it;
     * used for the toast and for thumbnail updates.
     */
    private Handler mHandler = new Handler();
    private DataCache mSearchCache;
    private MovieSearchController.SearchType mSearchType;
    private String mBookmarkID;
    /**
     * Set once a theater tap adds to the saved theaters; it tells onStop to request a refresh of
     * the bookmark's data.
     */
    private boolean bTheaterAdded = false;
    /**
     * Observers registered by the ListView, notified through onChangedDataSet after a row is
     * removed.
     */
    private ArrayList<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

    @Override
    public void onCreate(BaseActivity activity, Bundle savedInstanceState) {
        super.onCreate(activity, savedInstanceState);

        TextView tview = (TextView) activity.findViewById(R.id.mov_message);
        if (null != tview) {
            String movieName = getIntent().getStringExtra("ExtraSearchString");
            if (null != movieName && movieName.length() > 0) {
                tview.setText(String.format(getResources().getString(R.string.resultsfor), movieName));
            } else {
                tview.setText(String.format(getResources().getString(R.string.search_results), movieName));
            }
        }

        // The type travels as an enum ordinal; without the extra it defaults to MovieSearch.
        int type = getIntent().getIntExtra("ExtraSearchType", MovieSearchController.SearchType.MovieSearch.ordinal());
        mSearchType = MovieSearchController.SearchType.values()[type];
        mBookmarkID = getIntent().getStringExtra("BOOKMARKID");
        // Must run before the ListView gets this adapter, so the first getCount and getView calls
        // see the sorted list.
        updateAvailableItems();

        ListView list = (ListView) activity.findViewById(R.id.mov_results_list);
        if (null != list) {
            list.setAdapter(this);
            list.setOnItemClickListener(this);
        }
        activity.setShowAdsTop(AppSettings.getInstance().ads_show_top_fixed());
        activity.setShowAdsBottom(AppSettings.getInstance().ads_show_bottom());
        activity.setAdsPlacement(0);
    }

    public void onStop() {
        // Only refreshes when a theater tap changed the saved theaters during this screen.
        if (bTheaterAdded) {
            // Update the data for this bookmark
            CustomDataManager.getInstance()
                    .requestDataUpdate(GroupDataCache.getInstance().getBookmarkById(mBookmarkID).getAttribute(), null);
        }
    }

    /**
     * Fetches the search cache lazily, once; later calls reuse it, and mOnClickTrailer reads
     * mSearchCache directly because onCreate has already filled it through here.
     */
    protected DataCache getCache() {
        if (null == mSearchCache)
            mSearchCache = DataCache.searchCache();

        return mSearchCache;
    }

    public void updateAvailableItems() {
        Comparator<Object> comparator;
        // Picks the list and its sort order by search type: movies sort by name, theaters by the
        // distance rule below.
        if (mSearchType == MovieSearchController.SearchType.MovieSearch) {
            mItems = getCache().mMovies;
            comparator = new Comparator<Object>() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    int result = 0;
                    // Pairs that are not both ShowbizMovie compare equal, and the stable sort
                    // keeps their current order.
                    if ((obj1 instanceof ShowbizMovie) && (obj2 instanceof ShowbizMovie)) {
                        result = ((ShowbizMovie) obj1).Name.compareTo(((ShowbizMovie) obj2).Name);
                    }
                    return result;
                }
            };
        } else {
            mItems = getCache().mTheaters;
            comparator = new Comparator<Object>() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    int result = 0;
                    if ((obj1 instanceof MovieTheater) && (obj2 instanceof MovieTheater)) {
                        MovieTheater theater1 = (MovieTheater) obj1;
                        MovieTheater theater2 = (MovieTheater) obj2;
                        // Theaters sort by numeric distance when both have one, so "2.5" comes
                        // before "10" where a string compare would put "10" first. A theater
                        // without a distance comes after those with one, and those without sort
                        // by name. An unparsable distance leaves the pair equal and logs a warning.
                        if ((theater1.DistanceFromLocation != null && theater1.DistanceFromLocation.length() > 0) &&
                                (theater2.DistanceFromLocation != null && theater2.DistanceFromLocation.length() > 0)) {
                            try {
                                result = (new Double(theater1.DistanceFromLocation)).compareTo(new Double(theater2.DistanceFromLocation));
                            } catch (NumberFormatException e) {
                                Diagnostics.w(TAG, "unable to parse distance " + theater1.DistanceFromLocation + " or " + theater2.DistanceFromLocation);
                            }
                        } else if (theater1.DistanceFromLocation != null && theater1.DistanceFromLocation.length() > 0) {
                            result = -1;
                        } else if (theater2.DistanceFromLocation != null && theater2.DistanceFromLocation.length() > 0) {
                            result = 1;
                        } else
                            result = theater1.Name.compareTo(theater2.Name);
                    }
                    return result;
                }
            };
        }
        // Sorts the shared cache list in place, so the cache keeps this order after the screen
        // closes.
        Collections.sort(mItems, comparator);
    }

    /**
     * Only the home button is enabled on this screen; every other id, known or not, returns false.
     */
    public boolean onIsNavButtonEnabled(int navButtonId, View contentview) {
        switch (navButtonId) {
            case R.id.nav_home:
                return true;
            case R.id.nav_search:
                return false;
            case R.id.nav_favorites:
                return false;
            case R.id.nav_preferences:
                return false;
            case R.id.nav_refresh:
                return false;
            default:
                return false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // start ItemViewerActivity with the movie detail adapter
        Object item = getItem(position);

        // A movie tap opens the detail viewer with the tapped position and the full ordered ID
        // list, so the viewer can page through results in this screen's order.
        if (null != item && (item instanceof ShowbizMovie)) {
            ShowbizMovie movie = (ShowbizMovie)item;

            Intent intent = new Intent(getActivity(), ItemViewerActivity.class); // "getActivity()" is current Activity
            intent.putExtra("CUSTOMADAPTER", SearchMovieDetailAdapter.class.getName());
            intent.putExtra("BOOKMARKID", mBookmarkID);
            intent.putExtra("ITEMPOSITION", position);
            intent.putExtra("STORY_ID", movie.ID);
            intent.putExtra("ITEMS_ORDER", getItemsOrder());	    	 // ordered list of item id's

            getActivity().startActivity(intent);
        }

        // A theater tap copies it into the saved theaters and persists the cache at once, then
        // takes it out of the results.
        if (null != item && (item instanceof MovieTheater)) {
            MovieTheater theater = (MovieTheater) item;
            DataCache.getInstance().addTheaterItem(theater);
            DataCache.SaveToCache();
            bTheaterAdded = true;

            // The toast is posted through mHandler rather than shown inline.
            mHandler.post(new Runnable() {
                public void run() {
                    Toast.makeText(getContext(), "Theater Added to Favorites", Toast.LENGTH_LONG).show();
                }
            });
            // Removal also drops the theater from the search cache's list, since mItems is that
            // list. An emptied list closes the screen; otherwise the observers redraw the shorter
            // list.
            mItems.remove(theater);
            if (0 == mItems.size())
                getActivity().finish();
            else
                onChangedDataSet();
        }
    }

    /**
     * Joins the IDs of all results in list order with commas, then trims the trailing comma: IDs
     * m1, m2 and m3 build "m1,m2,m3," and return "m1,m2,m3". The casts rely on the list holding
     * the type that matches mSearchType.
     */
    private String getItemsOrder() {
        StringBuilder sb = new StringBuilder();

        if (mSearchType == MovieSearchController.SearchType.MovieSearch) {
            int size = mItems.size();
            for (int i = 0; i < size; ++i) {
                ShowbizMovie movie = (ShowbizMovie)(mItems.get(i));
                sb.append(movie.ID).append(",");
            }
        } else {
            int size = mItems.size();
            for (int i = 0; i < size; ++i) {
                MovieTheater theater = (MovieTheater) (mItems.get(i));
                sb.append(theater.ID).append(",");
            }
        }
        sb.setLength(sb.length()-1);
        return sb.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = null;
        Object item = getItem(position);

        if (null != item && item instanceof ShowbizMovie) {
            // A recycled view is reused only if its id is the movie row layout; a theater row or a
            // null view gets a freshly inflated movie_item.
            if (convertView != null && convertView.getId() == R.id.movieitem_layout) {
                newView = convertView;
            } else {
                LayoutInflater layout = LayoutInflater.from(getActivity());
                newView = layout.inflate(R.layout.movie_item, null);
            }

            ShowbizMovie movie = (ShowbizMovie) item;

            // image
            ImageView iv = (ImageView) newView.findViewById(R.id.poster);
            // The movie ID tag lets setThumbnail check, when the bitmap arrives, that this
            // ImageView still shows the same movie.
            iv.setTag(movie.ID);
            Enclosure enc = movie.getPoster();
            // A poster that is already loaded is shown at once. Otherwise a placeholder is shown,
            // and this controller is registered so onImageReady is called with this ImageView when
            // the poster loads.
            if (null != enc) {
                Bitmap bmp = enc.getBitmap();
                if (null != bmp) {
                    iv.setImageBitmap(bmp);
                } else {
                    iv.setImageResource(R.drawable.onebyone);// in case you don't want leftover
                    // bitmaps to hang around
                    enc.setImageReadyListener(this, iv);
                }
            } else {
                // Without a poster enclosure, any bitmap left over from a recycled row is cleared.
                iv.setImageBitmap(null);
            }

            // trailer
            View v = newView.findViewById(R.id.trailer);
            v.setVisibility(View.GONE);
            // onUrlReady compares this tag to confirm the row still shows this movie, and a
            // listener the badge kept from that lookup plays the movie of this tag.
            v.setTag(movie.ID);
            // The trailer badge starts hidden and is shown only below, either from the trailer URL
            // cache now or later by onUrlReady.
            View container = newView.findViewById(R.id.poster_container);

            // is trailer in cache
            if (TrailerUrlCache.getTrailerUrl(movie.ID).length() > 0) {
                v.setVisibility(View.VISIBLE);
                // Tagging the poster container lets mOnClickTrailer look up the movie when the
                // container is tapped.
                container.setTag(movie.ID);
                container.setOnClickListener(mOnClickTrailer);
            } else if (Configuration.getProperty("movie_trailers").equals("1")) {
                // Clears a trailer click listener left over from a recycled row until a URL for
                // this movie is known.
                container.setOnClickListener(null);

                // request url
                UrlEnclosure enclosure = new UrlEnclosure();
                enclosure.setItemId(movie.ID);
                // The listener's target is the trailer badge view, which onUrlReady and onUrlError
                // later act on.
                enclosure.setUrlReadyListener(this, v);
                enclosure.requestUrl(new VideoQuery(movie.videoQueryString(), null));
            }

            // title
            TextView tv = (TextView) newView.findViewById(R.id.movie_title);
            tv.setText(movie.Name);

            // stars
            ViewUtils.populateStars(movie, newView);

            // rating
            TextView tv1 = (TextView) newView.findViewById(R.id.rating);
            tv1.setText(movie.Rating);

            // runtime
            tv1 = (TextView) newView.findViewById(R.id.runtime);
            tv1.setText(movie.getRuntime());
        } else if (null != item && (item instanceof MovieTheater)) {
            // Theater rows follow the same reuse rule, keyed on the theater row layout id.
            if (convertView != null && convertView.getId() == R.id.theateritem_layout) {
                newView = convertView;
            } else {
                LayoutInflater layout = LayoutInflater.from(getActivity());
                newView = layout.inflate(R.layout.theater_item, null);
            }

            MovieTheater tItem = (MovieTheater)item;

            // name
            TextView tv = (TextView) newView.findViewById(R.id.name);
            tv.setText(tItem.Name);

            // address
            TextView tv1 = (TextView) newView.findViewById(R.id.address);
            tv1.setText(tItem.Address);

            // distance
            tv1 = (TextView) newView.findViewById(R.id.distance);
            // A null or empty distance hides the field; otherwise the mile abbreviation string is
            // appended to the distance text.
            if (null != tItem.DistanceFromLocation && tItem.DistanceFromLocation.length() > 0) {
                tv1.setVisibility(View.VISIBLE);
                tv1.setText(tItem.DistanceFromLocation + getResources().getString(R.string.mile_abbrev));
            } else {
                tv1.setVisibility(View.GONE);
            }
        }
        return newView;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, and isEmpty applies the same rule.
        return (mItems == null ? 0 : mItems.size());
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public Object getItem(int position) {
        return (mItems == null ? null : mItems.get(position));
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getItemViewType(int position) {
        return (mSearchType == MovieSearchController.SearchType.MovieSearch ? R.id.movieitem_layout : R.id.theateritem_layout);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEmpty() {
        return (mItems == null || mItems.size() == 0);
    }

    /**
     * Runnable posted to mHandler that puts a loaded poster into the ImageView the enclosure was
     * registered with. It does so only if that view's tag still equals the enclosure's item ID, so
     * a row recycled for another movie keeps its own image.
     */
    class setThumbnail implements Runnable {
        // jiggery pokery to put the passed-in bitmap in the ListView slot it belongs to
        Enclosure mEnclosure;

        setThumbnail(Enclosure item) {
            mEnclosure = item;
        }

        public void run() {
            // put this bitmap in the ImageView
            if (mEnclosure != null) {
                ImageView imageView = (ImageView) mEnclosure.imageView;
                // The listener and view are unregistered before the tag check, so the enclosure no
                // longer points at this row whether or not the bitmap is applied.
                mEnclosure.setImageReadyListener(null, null);
                if (imageView != null) {
                    if (((String) imageView.getTag()).equals(mEnclosure.getItemId())) {
                        Bitmap bitmap = mEnclosure.getBitmap();
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }
            }
        }
    };

    /**
     * Load failures leave the placeholder image in place.
     */
    @Override
    public void onImageError(Enclosure item, int errorcode) {

    }

    /**
     * Only posts the update, so the ImageView is changed on mHandler's thread whichever thread
     * reports the load.
     */
    public void onImageReady(Enclosure item) {
        if (mHandler != null) {
            mHandler.post(new setThumbnail(item));
        }
    }

    @Override
    public String getBookmarkId() {
        return mBookmarkID;
    }

    /**
     * Called after the theater list shrinks, so each registered observer refreshes the list.
     */
    private void onChangedDataSet() {
        for (DataSetObserver obs : mObservers) {
            obs.onChanged();
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored; an observer registered twice is added twice and notified
        // twice.
        if (null != observer) mObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mObservers.remove(observer);
    }

    // UrlEnclosure.UrlReadyListener callbacks

    @Override
    public void onUrlError(UrlEnclosure item, int errorcode) {
        // no trailer available for this movie
        item.imageView.setOnClickListener(null);
        // Dropping the badge reference stops the enclosure from holding the row after a failed
        // lookup.
        item.imageView = null;
    }

    @Override
    public void onUrlReady(UrlEnclosure item) {
        final View view = item.imageView;
        final VideoQuery videoResults = (VideoQuery) item.getResultsHolder();
        // With no results nothing changes, so the badge stays hidden and no click listener is set.
        if (videoResults.foundResults()) {
            // make sure this item is still in the view structure
            if (item.getItemId().equals(view.getTag())) {
                // View changes are posted to the view so they run on its UI thread; called on the
                // badge, findViewById(R.id.trailer) returns the badge itself.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.findViewById(R.id.trailer).setVisibility(View.VISIBLE);
                        view.setOnClickListener(mOnClickTrailer);
                    }
                });
                // Caching the first result lets later getView calls for this movie show the badge
                // without a new query.
                TrailerUrlCache.addTrailer(item.getItemId(), videoResults.getFirstResult());
            }
        }
    }

    /**
     * Reads the movie ID from the tapped view's tag and looks the movie up in the search cache;
     * when playTrailer returns true, addT2 is called for the bookmark.
     */
    private View.OnClickListener mOnClickTrailer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ShowbizMovie movie = mSearchCache.getMovieById((String)v.getTag());
            if (movie.playTrailer((Activity) Configuration.getActivityContext())) {
                ItemsDataCache.getInstance().addT2(mBookmarkID);
            }
        }
    };
}
