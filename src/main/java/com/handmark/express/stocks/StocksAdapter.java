/*
 * Keeps a user-editable list of stock symbols in a cached bookmark item and refreshes their
 * quotes. initialize finds the item, loads cached stories, and then either seeds it from
 * preferences or starts account creation. UpdateData sends the symbols to SupercallStocks on a new
 * thread, which calls back onBeginItemsUpdate, then onStockItemUpdated for each quote, then
 * onEndItemsUpdate. The symbol list is copied to the "STOCKS" shared preferences so it can be
 * rebuilt later. An add-stocks dialog (id 9005) adds placeholder stories and requests an update;
 * MyHandler posts progress runnables that update the dialog, using mDialog, nSymbolsAdded and
 * mInvalidSymbols as state shared with the background callbacks.
 */
package com.handmark.express.stocks;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.express.common.ExpressSettings;
import com.handmark.express.common.OnAccountCreateListener;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.express.common.SuperCallAccountMgmt;
import com.handmark.express.common.SupercallProxyServer;
import com.handmark.express.data.StockItem;
import com.handmark.express.data.StockUpdateListener;
import com.handmark.express.server.SupercallStocks;
import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.CustomDataManager;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppServerBase;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ListActionItem;

import java.util.Comparator;
import java.util.Date;

/**
 * Supplies list data, views, menus and the add dialog to the custom-data framework, and receives
 * both account-creation results and quote callbacks.
 */
public class StocksAdapter implements CustomDataManager.CustomDataHandler,  OnAccountCreateListener, StockUpdateListener {
	
	/**
	 * Serves both as the shared-preferences file name and as the channel passed to the
	 * account-creation and account-check calls.
	 */
	protected static final String CHANNEL = "STOCKS";

	private static final String SYMBOLS = "symbols";
	private static final String STOCK = "stock";
	
	private static final String TAG = "express:StocksAdapter";
	
	/**
	 * Custom attribute stamped on stories built by reloadPrefs and onStockItemUpdated; subclasses
	 * can change it through setAdapterAttribute.
	 */
	private String mAdapterAttribute = STOCK;
	/**
	 * Filled by onEndItemsUpdate with the comma list of rejected symbols and cleared by
	 * mFinishedProgressTask; null means the last update reported none.
	 */
	private StringBuilder mInvalidSymbols = null;
	
	/**
	 * Orders stories by their Id string, so "US:AAPL" sorts before "US:MSFT"; any pair that is not
	 * two Story objects compares as equal.
	 */
	class StocksComparator implements Comparator<Object> {
		public int compare(Object a1, Object a2) {
			if (a1 instanceof Story && a2 instanceof Story) {
				return (((Story)a1).Id.compareTo(((Story)a2).Id));
			}
			else {
				return 0;
			}
		}
	}
	
    /**
     * Runs only when the item's attribute string contains "stock" as a substring. It writes each
     * Id followed by a comma, so two stories give "US:AAPL,US:MSFT,". String.split drops the
     * trailing empty piece, so reloadPrefs reads back exactly two symbols. An empty item writes
     * "".
     */
    protected static void savePrefs(BookmarkItem bookmarkItem) {

        if ( bookmarkItem == null ||
        	 bookmarkItem.getAttributes().indexOf(STOCK) == -1) {
        	return;
        }
        
        // Save the symbols to shared prefs
        SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        int count = bookmarkItem.getItemsCount();
        StringBuilder sb = new StringBuilder();
        for (int i=0; i < count; i++) {
            Story story = bookmarkItem.getItem(i);
            sb.append(story.Id).append(",");
        }
        editor.putString(SYMBOLS, sb.toString());
        // commit writes synchronously, so the saved list is in place before removeStock or the add
        // dialog go on.
        editor.commit();
        
    }
    
    /**
     * Replaces the bookmark item's contents with placeholder stories, one per stored symbol. If
     * nothing is stored, it falls back to the "myStocks" configuration property. mBookmarkItem
     * must already be set by initialize.
     */
    protected void reloadPrefs() {
        // Load the symbols from shared prefs
        SharedPreferences settings = Configuration.getApplicationContext().getSharedPreferences(CHANNEL, Context.MODE_PRIVATE);
        String symbolPrefs = settings.getString(SYMBOLS, "");
		if (symbolPrefs == null || symbolPrefs.length() == 0) {
			symbolPrefs = Configuration.getProperty("myStocks");
		}

        mBookmarkItem.clear();

        String[] aSymbols = symbolPrefs.split(",");
        for (String symbol : aSymbols) {
            Story story = new Story();
            story.Id = symbol;
            StringBuilder sb = new StringBuilder();
            sb.append(story.Id).append(" ");
				// The placeholder title uses the same layout as a real quote, "name (code) trade
				// change ". The symbol stands in for the name and the code, and blanks stand in
				// for the two numbers until quotes arrive.
				sb.append("(").append(story.Id).append(")").append(" ");
            sb.append(" ").append(" ");
            sb.append(" ").append(" ");
            story.TitleHtml = sb.toString();
            story.Link = Configuration.getActivityContext().getResources().getString(R.string.share_this_app_url);
            story.setAttribute(mBookmarkItem.getAttributes());
            story.setCustomAttribute(mAdapterAttribute);
            story.setAttribute(story.getAttributes());
            Diagnostics.d(TAG, "loadedPref = " + symbol);
            mBookmarkItem.AddItem(story);
        }

    }

    protected String mAttribute = "";

    /**
     * Stays null when initialize finds no bookmark for the attribute; isContentStale, UpdateData
     * and updateAvailableItems check for that.
     */
    protected BookmarkItem mBookmarkItem = null;
    protected MyHandler mHandler = new MyHandler();
    /**
     * When true, updateAvailableItems leaves out the "add stocks" action row.
     */
    protected boolean mIsIndices = false;

    /**
     * Needs the bookmark attribute configured in GroupDataCache. Without it the method only
     * records mAttribute and does nothing else.
     */
    public void initialize( Context context, String bookmarkAttribute ) {
		Diagnostics.i(TAG, "initialize");
	
		mAttribute = bookmarkAttribute;
		
	    // Lookup the bookmark
		Bookmark bmark = GroupDataCache.getInstance().getBookmarkWithAttribute( mAttribute );
		if (bmark != null) {
	    	
			// Locate / Create the BookmarkItem container
	    	mBookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById( bmark.Id );
	    	
	        // NOTE: expire stocks info every 2 min
	        mBookmarkItem.StaleLimit = 2 * 60000L;	
	        // Load existing Stories
			mBookmarkItem.LoadBookmarkItem( false );
		    mBookmarkItem.setExact(true);
		    // Stories already in the cache take priority. Preferences are used to seed the item
		    // only when it loaded empty.
		    if (ExpressSettings.getInstance().isAccountCreated(CHANNEL))
		    {
		    	if (mBookmarkItem.getItemsCount() == 0)
		    	{
		    		reloadPrefs();
		    		mBookmarkItem.SaveBookmarkItem();
		    	}
		    }
		    else if (!ExpressSettings.getInstance().isAccountCreateInProcess())
		    {
		    	
		    	ExpressSettings.getInstance().setAccountCreateInProcess(true);

				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
		    }
		    else
		    {
		    	// Another request is already running, so this adapter waits for onCreateSucceeded
		    	// instead of sending its own.
		    	SuperCallAccountMgmt.setOnAccountCreateListener(this);
		    }

	    }
    	
    }

    /**
     * Once the account exists, it rebuilds the list from preferences, saves it, fetches quotes
     * with no progress helper, and copies the list back to preferences.
     */
    public void onCreateSucceeded()
    {
    	Diagnostics.i(TAG, "onCreateSucceeded " + mAttribute);
		reloadPrefs();
		mBookmarkItem.SaveBookmarkItem();
		UpdateData(null);
        savePrefs(mBookmarkItem);
    }

    public void onCreateFailed()
    {
    	Diagnostics.i(TAG, "onCreateFailed " + mAttribute);
    }

    /**
     * Receives callbacks from the server requests. It posts the dialog runnables through this
     * Handler instead of touching views directly. It posts them only while an add dialog exists.
     */
    private class MyHandler extends Handler implements ISupportProgress {

		public void onStartProgress(MppServerBase ps) {
			if (mDialog != null)
        		post(mStartProgressTask);
		}

		public void onCommandCompleted(ISupportSupercall sc) {
			switch (sc.getCallId()) {
				// Call id 400 gets the same reseed, save, fetch and preferences copy as
				// onCreateSucceeded.
				case 400: {
					reloadPrefs();
					mBookmarkItem.SaveBookmarkItem();
					UpdateData(null);
		            savePrefs(mBookmarkItem);
					break;
				}
			}

		}

		public void onCommandError(ISupportSupercall sc) {
		}

		public void onFinishedProgress(MppServerBase ps, int completionCode) {
			if (mDialog != null)
				post(mFinishedProgressTask);
		}

		public void onAccountError(MppServerBase ps) {
			
		}

   
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

	/**
	* Checks if the CustomDataAdapter's underlying data is stale.
	* @return <code>true</code> if the underlying data is stale.
	*
	* @return <code>false</code> if the underlying data is not stale.
	*/
	public boolean isContentStale() {

		if (mBookmarkItem == null) {
			Diagnostics.w("express:StocksAdapter", "isContentStale with null mBookmarkItem");
			return true;
		}

		boolean isStale = false;
		
	    if (mBookmarkItem.getItemsCount() > 0) {
	    	long diff = mBookmarkItem.StaleLimit - (new Date().getTime() - mBookmarkItem.getLastUpdated());
	    	if (diff < 1000) {
	    		diff = 0;
	    	}
	    	isStale = (diff == 0);
	    }

	    return isStale;
	}

	/**
	 * Joins the Ids with a comma only between entries, giving "US:AAPL,US:MSFT", and runs the
	 * quote request on its own thread. Results arrive through the StockUpdateListener callbacks
	 * below. If no account exists yet, it starts account creation instead. It always returns true.
	 */
	public boolean UpdateData(ISupportProgress progressHelper) {

		Diagnostics.i(TAG, "UpdateData");
		
		if (mBookmarkItem != null) {
	    	if (ExpressSettings.getInstance().isAccountCreated(CHANNEL)) {
		    	StringBuilder sb = new StringBuilder();
		    	int count = mBookmarkItem.getItemsCount();
		    	for (int i=0; i < count; i++) {
		    		Story story = mBookmarkItem.getItem(i);
		    		if (i > 0)
		    			sb.append(",");
		    		sb.append(story.Id);
		    	}
		    	// progressHelper may be null, as it is when called from onCreateSucceeded or case
		    	// 400.
		    	SupercallProxyServer ps = SupercallProxyServer.InitializeContentRequest(progressHelper);
		    	SupercallStocks sc = new SupercallStocks(sb.toString(), this);
		    	ps.Items.add(sc);
				new Thread(ps).start();
	    	}
		    else if (!ExpressSettings.getInstance().isAccountCreateInProcess())
		    {
		    	
		    	ExpressSettings.getInstance().setAccountCreateInProcess(true);

				SupercallProxyServer ps = ProxyServerBase.InitializeAcctMgmtRequest(mHandler);
				SuperCallAccountMgmt.RequestAccountCreate(ps, CHANNEL);
				ps.setAllowNoAccount(true);
				new Thread(ps).start();
		    }
		}
		return true;
	}

	public String getNoItemsString() {
		return Configuration.getApplicationContext().getResources().getString(R.string.nostocks_added);
    }

	protected void setAdapterAttribute(String attr)
	{
		mAdapterAttribute = attr;
	}

	/**
	 * Sets the sort order and appends the "add stocks" action as the last row. Its id
	 * "ActionAddItem" is what onItemClicked checks for.
	 */
	public void updateAvailableItems(BaseItemsAdapter dataAdapter, boolean createThreadIfLoading, boolean insertInlineAds) {

		Diagnostics.i(TAG, "updateAvailableItems");

		dataAdapter.applyCustomSort( new StocksComparator() );

		if ( !mIsIndices) {
			Context context = Configuration.getApplicationContext();
			String addStocks = context.getResources().getString(R.string.addstocks);
			if (mBookmarkItem != null) {
				ListActionItem add = new ListActionItem(mBookmarkItem.Id, "ActionAddItem", addStocks, R.drawable.add_action_item);
				dataAdapter.insertItem(dataAdapter.getCount(), add);
			} else {
				Diagnostics.w(TAG, "updateAvailableItems mBookmarkItem is null & attr =" + mAttribute);
			}
		}

    }

	public void configureContainer(final ViewGroup container) {
    }
	
	public boolean isEnabled(Object dataObject) {
        return true;
    }	
	
	/**
	 * Reuses the recycled view when it is already a PEXStockView; returns null for anything other
	 * than a Story.
	 */
	public View getDetailView(Object dataObject, Context context, View v) {
        if (dataObject instanceof Story) {
            if (v != null && v instanceof PEXStockView)
                return v;
            return new PEXStockView(context);
        }
		return null;
	}

	public View getView(Object dataObject, Context context, int position,
			View convertView, ViewGroup parent) {
		return null;
	}

	public boolean providesContainerSettings() {
		return false;
    }

    /**
     * Called when a menu item is clicked.
     * @param item The MenuItem that was selected.
     * 
     * @return <code>true</code> if the event was consumed by the manager and
     * will not be pass along to other objects; otherwise <code>false</code>.
     */
	public boolean onMenuItemSelected(final MenuItem item, final Object dataObject) {
		// Only the remove_stock item on a Story is handled here; it is consumed so no other
		// handler acts on it.
		if (item.getItemId() == R.id.remove_stock && dataObject instanceof Story) {
            Story story = (Story) dataObject;

			removeStock(story);

			return true;
		}

		return false;
	}
	
	public boolean onCreateContextMenu(final ContextMenu menu,
			final View view, final ContextMenu.ContextMenuInfo menuInfo, final Object dataObject) {
		return false;
	}

	/**
	 * A tap on the add action opens dialog 9005, the same id that onCreateDialog and
	 * onPrepareDialog build and reset. It returns true even when the activity is not a
	 * BaseActivity and no dialog opens.
	 */
	public boolean onItemClicked(Object item) {

		if (item instanceof ListActionItem && ((ListActionItem)item).Id.equals("ActionAddItem")) {
			Context context = Configuration.getActivityContext();
			if (context instanceof BaseActivity) {
				((BaseActivity) Configuration.getActivityContext()).showDialog(9005);
			} else {
				Diagnostics.e(TAG, "onItemClicked not a BaseActivity");
			}
			return true;
		}			
		return false;
	}
	
	private Dialog mDialog;
    
    /**
     * Upper-cases the input, trims it and removes spaces before splitting on commas. For example,
     * " aapl, lse:vod " becomes ["AAPL","LSE:VOD"], and a symbol with no market prefix gets "US:",
     * so AAPL becomes "US:AAPL".
     */
    View.OnClickListener mOnClickAdd = new View.OnClickListener() {
    	
    	public void onClick(View v) {
    		EditText symbols = (EditText) mDialog.findViewById(R.id.stock_symbols);
    		String[] sym_array = symbols.getText().toString().toUpperCase().trim().replace(" ", "").split(",");
    		nSymbolsAdded = sym_array.length;
    		
    		if (mBookmarkItem != null && symbols.getText().toString().trim().length() > 0) {
    			
	    		for (String sym : sym_array) {
	        		Story newStock = new Story();
		    		if (!sym.contains(":")) {
		    			sym = "US:" + sym;
		    		}
	    			newStock.Id = sym;
	    			
					StringBuilder sb = new StringBuilder();
                    sb.append(sym).append(" ");
					sb.append("(").append(sym).append(")").append(" ");
					sb.append(" ").append(" ");
					sb.append(" ").append(" ");
					newStock.TitleHtml = sb.toString();
	    			
			    	newStock.Link = Configuration.getActivityContext().getResources().getString(R.string.share_this_app_url);
	    			
		    		newStock.setAttribute(mBookmarkItem.getAttributes());
                    // Stories added here always get STOCK as their custom attribute, while
                    // reloadPrefs uses mAdapterAttribute.
                    newStock.setCustomAttribute(STOCK);
		    		newStock.setAttribute(newStock.getAttributes());
	    			
	    			mBookmarkItem.AddItem(newStock);
	    		}

	            // Save the bookmark item
    			mBookmarkItem.SaveBookmarkItem();
                // The item is saved before preferences are written, so both hold the same symbol
                // list when the update starts.
                savePrefs(mBookmarkItem);

	            // Request data update once saved, as its quotes rebuild the list on another thread
				CustomDataManager.getInstance().requestDataUpdate( mBookmarkItem.getAttributes(), mHandler);
	
    		}
    	}
    	
    };
    
	/**
	 * Builds the add-symbols dialog only for id 9005 and returns null for other ids. The progress
	 * bar starts hidden until MyHandler posts mStartProgressTask.
	 */
	public Dialog onCreateDialog(Context context, int id) {
		Dialog d = null;
		if (id == 9005) {
			mDialog = new Dialog(context);
			mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mDialog.setContentView(R.layout.express_add_stocks);
        	Button btnAdd = (Button)mDialog.findViewById(R.id.stock_add);
			if (btnAdd != null) {
				btnAdd.setOnClickListener(mOnClickAdd);
			}
			View progress = mDialog.findViewById(R.id.stock_progress);
			if ( progress != null ) {
				progress.setVisibility(View.GONE);
			}
			d = mDialog;
		}
		return d;
	}

	/**
	 * Resets the dialog each time it is shown: the count goes back to zero, the progress bar is
	 * hidden, the hint text is restored and the input is cleared. It also rebinds mDialog to the
	 * instance passed in, which the runnables then use.
	 */
	public boolean onPrepareDialog(int id, Dialog dialog) {
		boolean result = false;
		if (id == 9005) {
			nSymbolsAdded = 0;
			mDialog = dialog;
			View v = mDialog.findViewById(R.id.stock_progress);
			if ( v != null ) {
				v.setVisibility(View.GONE);
			}
			v = mDialog.findViewById(R.id.stock_message);
			if ( v != null ) {
				((TextView)v).setText(mDialog.getContext().getResources().getString(R.string.usecommatoseparate));
			}
			EditText ed = (EditText) mDialog.findViewById(R.id.stock_symbols);
			if (ed != null) {
				ed.setText("");
			}
			result = true;
		}
		return result;
	}
	
	/**
	 * Shows the progress bar and a white "retrieving quotes" message while the request runs.
	 */
	final private Runnable mStartProgressTask = new Runnable() {
		public void run() {
			ProgressBar pb = (ProgressBar)mDialog.findViewById(R.id.stock_progress); 
			if (pb != null) {
				pb.setVisibility(View.VISIBLE);
			}
			TextView tv = (TextView) mDialog.findViewById(R.id.stock_message);
			if (tv != null) {
				tv.setText(R.string.retrievingquotes);
				tv.setTextColor(Color.WHITE);
			}
		}
	};

	/**
	 * Static so it can work from a story alone: the story's Bookmark field leads to its bookmark
	 * item. It does nothing if that bookmark is gone. After removing the story it saves the cache,
	 * notifies listeners, then copies the list to preferences, which savePrefs skips for non-stock
	 * items.
	 */
	static void removeStock(Story story) {

	    Bookmark bookmark = GroupDataCache.getInstance().getBookmarkById(story.Bookmark);
	    if (bookmark == null) {
	    	return;
	    }

    	BookmarkItem bookmarkItem = ItemsDataCache.getInstance().getBookmarkItemById(bookmark.Id);

    	bookmarkItem.RemoveItem(story);
    	ItemsDataCache.SaveToCache();

    	ItemsDataCache.getInstance().notifyPossibleChanges();

        savePrefs(bookmarkItem);

	}

    private int nSymbolsAdded = 0;

    /**
     * When every symbol was accepted, it shows the added count and closes the dialog. Otherwise it
     * keeps the dialog open and puts the rejected symbols back into the input so they can be
     * corrected. It subtracts them from the count, so 3 entered with 1 rejected leaves 2. It then
     * clears mInvalidSymbols so the next update starts with none.
     */
    private final Runnable mFinishedProgressTask = new Runnable() {	
		public void run() {
			Context context = Configuration.getActivityContext();
			if (mInvalidSymbols == null) {
				String message = String.format(context.getResources().getString(R.string.symbolsadded), nSymbolsAdded);
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				mDialog.dismiss();
			}
			else {
				ProgressBar pb = (ProgressBar)mDialog.findViewById(R.id.stock_progress); 
				if (pb != null) {
					pb.setVisibility(View.GONE);
				}
				TextView tv = (TextView) mDialog.findViewById(R.id.stock_message);
				if (tv != null) {
					tv.setText(R.string.symbolnotfound);
				}
				EditText symbols = (EditText) mDialog.findViewById(R.id.stock_symbols);
				symbols.setText(mInvalidSymbols);
				String[] sym_array = mInvalidSymbols.toString().split(",");
	    		nSymbolsAdded -= sym_array.length;
				mInvalidSymbols = null;
			}
		}
	};

	/**
	 * Turns one quote into a full story. The title reads "Company (RiCode) Trade Change ". The
	 * body holds label and bold-value pairs for Last, Open, Change, Percent, High, Low, 52-week
	 * range and Volume.
	 */
	public void onStockItemUpdated(StockItem sItem) {
		Story curItem = new Story();
		
		curItem.Id = sItem.Id;
		curItem.setAttribute(mBookmarkItem.getAttributes());
        curItem.setCustomAttribute(mAdapterAttribute);
		curItem.setAttribute(curItem.getAttributes());

        StringBuilder sb = new StringBuilder();
        sb.append(sItem.CompanyName).append(" ");
		sb.append("(").append(sItem.RiCode).append(")").append(" ");
        sb.append(sItem.Trade).append(" ");
        sb.append(sItem.Change).append(" ");
		curItem.TitleHtml = sb.toString();

        StringBuilder sb2 = new StringBuilder();
        sb2.append("Last:").append("<b>").append(sItem.Trade).append("</b>");
        sb2.append("Open:").append("<b>").append(sItem.Open).append("</b>");
        sb2.append("Change:").append("<b>").append(sItem.Change).append("</b>");
        sb2.append("Percent:").append("<b>").append(sItem.PercentChange).append("</b>");
        sb2.append("High:").append("<b>").append(sItem.DayHigh).append("</b>");
        sb2.append("Low:").append("<b>").append(sItem.DayLow).append("</b>");
        sb2.append("52-week range:").append("<b>").append(sItem.YearRange).append("</b>");
        sb2.append("Volume:").append("<b>").append(sItem.Volume).append("</b>");
        curItem.Story = sb2.toString();

		curItem.setTimestamp(sItem.LastUpdated);
		curItem.Bookmark = mBookmarkItem.Id;
	
	    curItem.Link = Configuration.getApplicationContext().getResources().getString(R.string.share_this_app_url);
		// Account creation asks for quotes twice at once, so a symbol may already be in from the other reply.
		mBookmarkItem.RemoveItem(curItem.Id);
		mBookmarkItem.AddItem(curItem);
	}

	/**
	 * Empties the list before quotes arrive, so only symbols the server answers for end up in it.
	 * Stamping the time here makes isContentStale measure age from the start of this update.
	 */
	public void onBeginItemsUpdate() {
		mBookmarkItem.clear();
		mBookmarkItem.setLastUpdatedNow();
	}
	
	/**
	 * invalidSyms is a comma-separated list; an empty string means every symbol was accepted. Each
	 * rejected symbol is kept for the dialog and removed by Id. The item is then saved and
	 * listeners are notified whether or not any were rejected.
	 */
	public void onEndItemsUpdate(String invalidSyms) {

		if (invalidSyms.length() > 0) {
			mInvalidSymbols = new StringBuilder();
			mInvalidSymbols.append(invalidSyms);
	
			for (String invalidStock : invalidSyms.split(",")) {
				mBookmarkItem.RemoveItem(invalidStock);
			}
		}

		mBookmarkItem.SaveBookmarkItem();
		ItemsDataCache.getInstance().notifyPossibleChanges();
	}
	
}
