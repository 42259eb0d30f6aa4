/*
 * Lays out one full-size child per adapter item side by side and shows one of them by scrolling
 * its own content by whole widths. Touches go first to a scale detector and, when no pinch is
 * under way, to a gesture detector; flings either page through the screens or go to an
 * OnGestureListener. A data-set observer rebuilds every child whenever the adapter changes.
 * mCurrentScreen is the shared state that setCurrentScreen, scrollToScreen and onLayout turn into
 * a scroll offset.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A horizontal pager with one screen per adapter item. Without a gesture listener a fling moves
 * one screen; with one, flings and pinches go to the listener instead.
 */
public class ContentViewGroup extends ViewGroup
{
	public interface ViewChangeListener
	{
		void onLayoutClicked();

		void onFinishedScroll(View v);
	}

	public interface OnGestureListener
	{
		void onSwipeLeft();

		void onSwipeRight();

		void onSwipeUp();

		void onSwipeDown();

		void onScale(float scaleFactor);

		void onEndScale();
	}

	private Adapter mAdapter = null;
	private int mCurrentScreen = 0;
	private ViewChangeListener mViewChangeListener = null;
	private OnGestureListener mGestureListener = null;
	private GestureDetector mGestureDetector;
	private ScaleGestureDetector mScaleDetector;

	/**
	 * One final instance, so setAdapter can unregister exactly what it registered.
	 */
	private final DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			populate();
		}
	};

	public ContentViewGroup(Context context)
	{
		this(context, null);
	}

	public ContentViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				if (mViewChangeListener != null)
					mViewChangeListener.onLayoutClicked();
				// Returning false leaves the tap to the children as well.
				return false;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				onFlingGesture(velocityX, velocityY);
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				if (mGestureListener != null)
					mGestureListener.onScale(detector.getScaleFactor());
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector)
			{
				if (mGestureListener != null)
					mGestureListener.onEndScale();
			}
		});
	}

	/**
	 * A fling to the left (negative x velocity) is a swipe left, which shows the next screen.
	 */
	void onFlingGesture(float velocityX, float velocityY)
	{
		// Equal speeds count as horizontal; with vx=-1200 and vy=300 the fling is horizontal and
		// leftward, so without a listener the next screen is shown.
		boolean horizontal = Math.abs(velocityX) >= Math.abs(velocityY);
		if (mGestureListener == null)
		{
			if (horizontal)
				scrollToScreen(mCurrentScreen + (velocityX < 0 ? 1 : -1));
		}
		else if (horizontal)
		{
			if (velocityX < 0)
				mGestureListener.onSwipeLeft();
			else
				mGestureListener.onSwipeRight();
		}
		else if (velocityY < 0)
			mGestureListener.onSwipeUp();
		else
			mGestureListener.onSwipeDown();
	}

	public void setAdapter(Adapter adapter)
	{
		// The old adapter is detached first so its changes no longer rebuild this view.
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		mAdapter.registerDataSetObserver(mObserver);
		populate();
	}

	public Adapter getAdapter()
	{
		return mAdapter;
	}

	private void populate()
	{
		removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++)
			addView(mAdapter.getView(i, null, this));
		// Keeps the screen within the new child count: at screen 4 with 3 children it moves to 2,
		// and with no children it goes to 0.
		setCurrentScreen(Math.min(mCurrentScreen, Math.max(0, getChildCount() - 1)));
	}

	public void setViewChangeListener(ViewChangeListener listener)
	{
		mViewChangeListener = listener;
	}

	public void setOnGestureListener(OnGestureListener listener)
	{
		mGestureListener = listener;
	}

	public int getCurrentScreen()
	{
		return mCurrentScreen;
	}

	public void setCurrentScreen(int screen)
	{
		mCurrentScreen = screen;
		// Before the first layout getWidth is 0, so onLayout scrolls again once the width is
		// known.
		scrollTo(screen * getWidth(), 0);
	}

	/**
	 * Moves to the screen and tells the listener. Past the last screen it starts over at the first.
	 */
	public void scrollToScreen(int screen)
	{
		if (getChildCount() == 0)
			return;
		if (screen < 0)
			screen = 0;
		// Past the end wraps to the first screen: with 3 screens, a swipe left on screen 2 asks
		// for 3 and shows 0.
		if (screen >= getChildCount())
			screen = 0;
		setCurrentScreen(screen);
		if (mViewChangeListener != null)
			mViewChangeListener.onFinishedScroll(getChildAt(screen));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		mScaleDetector.onTouchEvent(ev);
		// While a pinch is in progress the gesture detector sees nothing, so a pinch is not also
		// read as a fling or tap.
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(ev);
		super.dispatchTouchEvent(ev);
		// The event is always reported as handled, whatever the children did with it.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++)
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		scrollTo(mCurrentScreen * width, 0);
	}
}
