/*
 * Customizes the shared stock detail view. The remove button is wired only for editable stocks and
 * hidden otherwise, and the button-bar share button is always hidden. In the navigation bar, share
 * is forced on and save forced off. Sharing builds a one-line summary and a multi-line quote
 * report from the current story, then passes both to Utils.ShareCustomStory with the story link
 * and thumbnail URL.
 */
package com.handmark.express.stocks;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.util.Utils;
import com.handmark.mpp.widget.StockView;

import java.util.Date;

public class PEXStockView extends StockView
{

	public PEXStockView(Context context)
	{
		super(context);
	}
	
    @Override
    public void updateButtonBarButtons(View buttonBar)
    {
        // Only stocks that are not read-only can be removed; indices and read-only entries get the
        // button hidden instead.
        if (mStory.isStock() && !mStory.isReadonly())
        {
            View stock_remove = buttonBar.findViewById(R.id.stock_remove);
            if (stock_remove != null)
            {
                stock_remove.setOnClickListener(this);
            }
        }
        else
        {
            View stock_remove = buttonBar.findViewById(R.id.stock_remove);
            if (stock_remove != null)
            {
                stock_remove.setVisibility(View.GONE);
            }
        }
        // We don't need the share button.
        Button stock_share = (Button)buttonBar.findViewById(R.id.stock_share);
        if (stock_share != null)
        {
            stock_share.setVisibility(View.GONE);
        }
    }
    
    @Override
    public boolean isNavButtonEnabled(int id) 
    {
        // Share and save are decided here, and every other id falls back to the base view's rules.
        if (id == R.id.nav_share) 
        {
        	return true;
        }
        else if (id == R.id.nav_save)
        {
        	return false;
    	}
        return super.isNavButtonEnabled(id);
    }
    
    @Override
    public Story getNewsItem()
    {
        return null;
    }

    @Override
    public void onClickNavButton(int id) 
    {
        if (id == R.id.nav_share)
        {
            // Defaults to an empty string, so a story without a thumbnail still shares with a
            // non-null thumbnail argument.
            String thumb = "";
            Enclosure e = mStory.getThumbnail();
            if (e != null)
                thumb = e.getUrl();
            Utils.ShareCustomStory(getContext(), getResources().getString(R.string.get_express), 
            		getShareShortMessage(), getShareFullMessage(), mStory.Link, thumb);
        }
        else
        {
            super.onClickNavButton(id);
        }
    }

    @Override
	public void onClick(View v)
	{
    	// Takes the same sharing path as the share nav button.
    	if (v.getId() == R.id.stock_share)
        {
            String thumb = "";
            Enclosure e = mStory.getThumbnail();
            if (e != null)
                thumb = e.getUrl();
            Utils.ShareCustomStory(getContext(), getResources().getString(R.string.get_express), 
            		getShareShortMessage(), getShareFullMessage(), mStory.Link, thumb);
        }
        else if (v.getId() == R.id.stock_remove)
        {
            // Removal goes through the static StocksAdapter.removeStock with the displayed story.
            StocksAdapter.removeStock(mStory);
        }
	}

    /**
     * Builds the report line by line: app name, a "check out" line naming the app and the quote
     * type, a blank line, company with symbol, last trade, trade time with the delay note, change,
     * open, day low to high, and week range.
     */
    private String getShareFullMessage()
    {
        StringBuilder sb = new StringBuilder();
        Resources res = getResources();
        sb.append(res.getString(R.string.app_name)).append("\n");
        String type = res.getString(R.string.stock_quote);
        // Indices are labelled with the index-quote text and everything else with the stock-quote
        // text.
        if (mStory.isIndice())
        {
            type = res.getString(R.string.index_quote);
        }
        
        sb.append(String.format(res.getString(R.string.check_out_this), res.getString(R.string.app_name), type));
        
        sb.append("\n").append("\n");
        
        sb.append(mStory.getCompanyName()).append(" ");
        sb.append("(").append(mStory.getSymbol()).append(")").append("\n");
        
        sb.append(res.getString(R.string.stock_lasttrade)).append(" ");
        sb.append(mStory.getPrice()).append("\n");
        
        sb.append(res.getString(R.string.stock_last_trade_time)).append(" ");
        // The timestamp is read as epoch milliseconds and rendered in the device locale, with the
        // delay note appended right after it.
        sb.append(new Date(mStory.getTimestampLong()).toLocaleString())
            .append(res.getString(R.string.twenty_min_delay)).append("\n");
        
        sb.append(res.getString(R.string.stock_change)).append(" ");
        sb.append(mStory.getChange()).append("\n");
        
        sb.append(res.getString(R.string.open_price)).append(" ");
        sb.append(mStory.getMarketOpen()).append("\n");
        
        sb.append(res.getString(R.string.day_range)).append(" ");
        sb.append(mStory.getMarketLow()).append(" - ").append(mStory.getMarketHigh()).append("\n");
        
        sb.append(res.getString(R.string.week_range)).append(" ");
        sb.append(mStory.getMarketWeekRange()).append("\n");
        
        return sb.toString();
    }

    /**
     * Gives name, symbol (stocks only), price and change on one line, e.g. "Name (SYM), <last
     * trade> 10.5, <change> +0.2 <delay> ", ending in a space.
     */
    private String getShareShortMessage()
    {
        StringBuilder sb = new StringBuilder();
        Resources res = getResources();
        sb.append(mStory.getCompanyName());
        if (mStory.isStock())
        {
            // Indices skip the parenthesized symbol, so their summary starts with the name alone.
            sb.append(" ").append("(").append(mStory.getSymbol()).append(")");
        }
        sb.append(",");
        sb.append(" ").append(res.getString(R.string.stock_lasttrade)).append(" ");
        sb.append(mStory.getPrice()).append(",");

        sb.append(" ").append(res.getString(R.string.stock_change)).append(" ");
        sb.append(mStory.getChange()).append(" ").append(res.getString(R.string.twenty_min_delay)).append(" ");
        return sb.toString();
    }
}
