/*
 * Shows one movie's details. The movie is looked up by the intent's id in the main cache, then
 * near me, then search. The screen is filled from the cached fields, and then the movie is asked
 * for its details with this controller as the progress listener. When that request finishes,
 * progress goes on to the activity and the screen is redrawn on the UI thread. The poster is drawn
 * at once if its bitmap is loaded; otherwise the enclosure keeps the image view and calls
 * onImageReady.
 */
package com.handmark.express.movies;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.util.Utils;

import java.util.Date;

/**
 * A movie's details: genre, release, director, writer, producer, cast, review and poster. They
 * are asked of the proxy when the screen opens, and the movie's cache is saved with them.
 */
public class MovieDetailController extends BaseActivityController implements ISupportProgress, Enclosure.ImageReadyListener
{
	private static final String TAG = "express:MovieDetailController";
	/**
	 * Intent extra key for the movie id; package-private so other classes in this package can
	 * start the screen with it.
	 */
	static final String EXTRA_MOVIE_ID = "ExtraMovieId";

	private ShowbizMovie mMovie;

	@Override
	public void onCreate(BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		String movieId = getIntent().getStringExtra(EXTRA_MOVIE_ID);
		// the same lookup order as for theaters: main cache, near me, search
		mMovie = DataCache.getInstance().getMovieById(movieId);
		if (mMovie == null)
			mMovie = DataCache.nearMe().getMovieById(movieId);
		if (mMovie == null)
			mMovie = DataCache.searchCache().getMovieById(movieId);
		// None of the three caches has the id: the screen closes before any view is filled,
		// because every later step reads mMovie.
		if (mMovie == null)
		{
			Diagnostics.e(TAG, "Unable to locate movie ID:" + movieId);
			activity.finish();
			return;
		}
		// Cached fields show first, so the screen is not empty while requestDetails runs.
		updateView();
		mMovie.requestDetails(this);
		activity.setShowAdsTop(AppSettings.getInstance().ads_show_top_fixed());
		activity.setShowAdsBottom(AppSettings.getInstance().ads_show_bottom());
		activity.setAdsPlacement(0);
	}

	private void updateView()
	{
		((TextView) findViewById(R.id.movie_title)).setText(mMovie.Name);
		String genre = mMovie.Genre1;
		// "Drama" and "Comedy" give "Drama, Comedy"; an empty Genre2 leaves just "Drama".
		if (mMovie.Genre2.length() > 0)
			genre += ", " + mMovie.Genre2;
		Date release = Utils.ParseDate(mMovie.Release);
		populateRow(R.id.mov_detail_genre, R.string.genre, genre);
		// When ParseDate returns null, the raw release string is shown as it is.
		populateRow(R.id.mov_detail_release, R.string.release, null == release ? mMovie.Release : Utils.formatDateLong(getContext(), release, true));
		populateRow(R.id.mov_detail_director, R.string.director, mMovie.Director);
		populateRow(R.id.mov_detail_writer, R.string.writer, mMovie.Writer);
		populateRow(R.id.mov_detail_producer, R.string.producer, mMovie.Producer);
		populateRow(R.id.mov_detail_cast, R.string.cast, mMovie.getCast());
		// The full review is preferred; the short one shows only when the full review is empty.
		populateRow(R.id.mov_detail_review, R.string.review, mMovie.FullReview.length() > 0 ? mMovie.FullReview : mMovie.Review);
		ImageView iv = (ImageView) findViewById(R.id.poster);
		Enclosure enc = mMovie.getPoster();
		// With no poster the image view is left as it is; an unloaded bitmap registers the view so
		// onImageReady knows where to draw.
		if (null != enc)
		{
			Bitmap bmp = enc.getBitmap();
			if (null != bmp)
				iv.setImageBitmap(bmp);
			else
				enc.setImageReadyListener(this, iv);
		}
	}

	/**
	 * "Label: value", hidden while the value is empty.
	 */
	private void populateRow(int viewId, int labelId, String value)
	{
		TextView tv = (TextView) findViewById(viewId);
		// The value must not be null; an empty value sets GONE, so the row takes no space.
		tv.setVisibility(value.length() > 0 ? View.VISIBLE : View.GONE);
		tv.setText(getResources().getString(labelId) + ": " + value);
	}

	public void onImageReady(final Enclosure enc)
	{
		// Views may only be changed on the UI thread, so the bitmap is set there.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				ImageView iv = (ImageView) enc.imageView;
				// Detaches this controller and the view from the enclosure before the bitmap is
				// drawn.
				enc.setImageReadyListener(null, null);
				if (null != iv)
					iv.setImageBitmap(enc.getBitmap());
			}
		});
	}

	public void onImageError(Enclosure enc, int errorcode)
	{
	}

	public void onStartProgress(MppServerBase ps)
	{
		getActivity().onStartProgress(ps);
	}

	public void onFinishedProgress(MppServerBase ps, int completionCode)
	{
		getActivity().onFinishedProgress(ps, completionCode);
		// Redraws whatever the completion code is, so any details fetched replace the cached
		// values.
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				updateView();
			}
		});
	}

	/**
	 * Results of single commands are ignored; the redraw waits for the whole request.
	 */
	public void onCommandCompleted(ISupportSupercall sc)
	{
	}

	public void onCommandError(ISupportSupercall sc)
	{
	}

	public void onAccountError(MppServerBase ps)
	{
	}
}
