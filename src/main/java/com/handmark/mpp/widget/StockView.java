/*
 * Fills a quote page from the item's story: the constructor inflates stock_detail into the view,
 * and initialize writes each quote field into its labelled text view once the base class has
 * loaded the story. getButtonBarContentId names the button-bar layout this page asks for.
 */
package com.handmark.mpp.widget;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;

import java.util.Date;

/**
 * The page of a stock or index quote, read from its story, with a button bar holding the remove
 * (stock_remove) and share (stock_share) buttons; the subclass handles their clicks.
 */
public abstract class StockView extends ItemView implements View.OnClickListener
{
	public StockView(Context context)
	{
		super(context);
		LayoutInflater.from(context).inflate(R.layout.stock_detail, this, true);
	}

	/**
	 * super.initialize has to run first, because every line below reads mStory, which the lines
	 * here never set.
	 */
	@Override
	public void initialize(String bookmarkId, String storyId, int selIndex, int totalCount)
	{
		super.initialize(bookmarkId, storyId, selIndex, totalCount);
		Resources res = getResources();
		setText(R.id.stock_name, mStory.getCompanyName());
		setText(R.id.stock_symbol, mStory.getSymbol());
		setText(R.id.stock_price, res.getString(R.string.stock_lasttrade) + " " + mStory.getPrice());
		setText(R.id.stock_change, res.getString(R.string.stock_change) + " " + mStory.getChange());
		setText(R.id.stock_open, res.getString(R.string.open_price) + " " + mStory.getMarketOpen());
		// The day range joins its label with low and high, so a low of 10.5 and a high of 11.2
		// read "<label> 10.5 - 11.2".
		setText(R.id.stock_day_range, res.getString(R.string.day_range) + " " + mStory.getMarketLow() + " - " + mStory.getMarketHigh());
		setText(R.id.stock_week_range, res.getString(R.string.week_range) + " " + mStory.getMarketWeekRange());
		// An undated story leaves the time blank rather than showing a made-up trade time;
		// otherwise the delay notice is appended straight after the local time, with no space.
		setText(R.id.stock_time, mStory.isUndated() ? "" : res.getString(R.string.stock_last_trade_time) + " " + new Date(mStory.getTimestampLong()).toLocaleString() + res.getString(R.string.twenty_min_delay));
		// Set only after every field is written, so the flag also means the texts are filled.
		mViewInitialized = true;
	}

	/**
	 * Assumes each id names a TextView in stock_detail; a missing id fails with a
	 * NullPointerException.
	 */
	private void setText(int id, String text)
	{
		((TextView)findViewById(id)).setText(text);
	}

	/**
	 * The button layout returned here is what holds the remove and share buttons whose clicks the
	 * subclass handles.
	 */
	@Override
	public int getButtonBarContentId()
	{
		return R.layout.stock_buttons;
	}
}
