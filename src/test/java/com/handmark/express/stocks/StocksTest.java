/*
 * Drives the stocks watch list, the indices page and the module strip through Robolectric,
 * starting from a first run of the app. The setup waits until the list reads IBM, MSFT and the add
 * row, so every test starts from those two quoted stocks. Helpers look rows up by the text the
 * user sees, open the add dialog and read the symbols stored in the STOCKS shared preferences.
 * Each test then adds, rejects or removes symbols and checks the visible rows, the dialog's
 * messages and the saved string against one another.
 */
package com.handmark.express.stocks;

import static com.handmark.express.ExpressScreens.*;
import static com.handmark.mpp.AppTestSupport.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.handmark.express.common.ExpressSettings;
import com.handmark.mpp.ContentListActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;
import com.handmark.mpp.widget.ListActionItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stocks and market indices channels, from the main screen, against the stand-in proxy's
 * quotes (stubs/data/quotes.txt).
 */
@RunWith(RobolectricTestRunner.class)
public class StocksTest
{
	/**
	 * Row titles as rendered: the name, the symbol in parentheses, the last trade and the change.
	 * They are compared exactly, so any change to the row format breaks every wait that uses them.
	 */
	private static final String IBM = "International Business Machines (IBM) 168.20 +1.35";
	private static final String MSFT = "Microsoft Corporation (MSFT) 372.45 -2.10";
	/**
	 * Label of the action row that closes the stocks list; it stays last after every add and
	 * remove.
	 */
	private static final String ADD = "Add stocks";

	/**
	 * Main activity from launchApp, replaced before each test by the setup method.
	 */
	private ContentListActivity mMain;

	/**
	 * The app's first run, until the watch list of the myStocks property is quoted.
	 */
	@Before
	public void watchListQuoted() throws Exception
	{
		mMain = launchApp().get();
		// Polls until the rows read exactly IBM, MSFT and then the add row. Tests that read the
		// list straight away depend on this wait.
		waitFor(() -> titles(stocks()).equals(Arrays.asList(IBM, MSFT, ADD)));
	}

	private ListView stocks()
	{
		// Looked up again on every call instead of being kept in a field, so callers get whatever
		// list the page shows at that moment.
		return page(mMain, "B500", StocksAdapter.class);
	}

	/**
	 * The rows as the user reads them: each story's title, each action's label.
	 */
	private static List<String> titles(ListView list)
	{
		// Every row must be a Story or a ListActionItem, because anything else fails the cast.
		// After setup this gives [IBM, MSFT, "Add stocks"].
		List<String> titles = new ArrayList<String>();
		for (Object row : rows(list))
			titles.add(row instanceof Story ? ((Story)row).getTitle() : ((ListActionItem)row).Label);
		return titles;
	}

	private static Object row(ListView list, String title)
	{
		// Returns the first row whose title or label matches exactly. When none matches it throws
		// an AssertionError that names the title, so the test fails there rather than later on a
		// null row.
		for (Object row : rows(list))
			if (row instanceof Story ? ((Story)row).getTitle().equals(title) : ((ListActionItem)row).Label.equals(title))
				return row;
		throw new AssertionError("no row " + title);
	}

	private String savedSymbols()
	{
		// Returns "" when nothing has been saved yet. The stored form is prefixed and
		// comma-terminated, for example "US:IBM,US:MSFT,".
		return mMain.getSharedPreferences("STOCKS", Context.MODE_PRIVATE).getString("symbols", "");
	}

	private Dialog addDialog()
	{
		// Takes the latest dialog Robolectric recorded, so the tap must show the dialog before
		// this call returns.
		tap(stocks(), row(stocks(), ADD));
		return ShadowDialog.getLatestDialog();
	}

	private static void add(Dialog dialog, String symbols)
	{
		((EditText)dialog.findViewById(R.id.stock_symbols)).setText(symbols);
		// Clicking the add button makes the dialog's own code parse the field; this helper neither
		// waits nor checks the result.
		dialog.findViewById(R.id.stock_add).performClick();
	}

	private static String text(View view, int id)
	{
		// The view must hold a TextView under the id, or the cast throws.
		return ((TextView)view.findViewById(id)).getText().toString();
	}

	@Test
	public void watchListIsMadeOnFirstUseAndStaysFreshTwoMinutes() throws Exception
	{
		assertTrue(ExpressSettings.getInstance().isAccountCreated("STOCKS"));
		// The two default symbols are saved with their US: exchange prefix and a trailing comma.
		assertEquals("US:IBM,US:MSFT,", savedSymbols());
		BaseItemsAdapter page = (BaseItemsAdapter)stocks().getAdapter();
		BookmarkItem watchList = ItemsDataCache.getInstance().getBookmarkItemById("B500");
		// Sets the private mLastUpdated field on the cached B500 bookmark through reflection, so
		// staleness can be tested without waiting.
		java.lang.reflect.Field updated = BookmarkItem.class.getDeclaredField("mLastUpdated");
		updated.setAccessible(true);
		updated.setLong(watchList, System.currentTimeMillis() - 110000);
		// At 110 000 ms old the page is still fresh and at 120 000 ms it is stale, which places
		// the limit between the two, at two minutes.
		assertFalse(page.getDataHandler().isContentStale());
		updated.setLong(watchList, System.currentTimeMillis() - 120000);
		assertTrue(page.getDataHandler().isContentStale());
	}

	@Test
	public void addedSymbolsAreQuotedCountedAndSaved() throws Exception
	{
		Dialog dialog = addDialog();
		add(dialog, "aapl, goog");
		// The dialog closes first, and only then do the toast and the quotes appear.
		waitFor(() -> !dialog.isShowing());
		assertEquals("2 symbol(s) added", ShadowToast.getTextOfLatestToast());
		// The dialog's message still reads "Retrieving quotes…" after it closes.
		assertEquals("Retrieving quotes…", text(dialog.getWindow().getDecorView(), R.id.stock_message));
		// The new quotes appear ahead of IBM and MSFT in the list, while the saved string below
		// appends them after the old ones. List order and saved order differ.
		waitFor(() -> titles(stocks()).equals(Arrays.asList("Apple Inc. (AAPL) 191.30 +0.42", "Alphabet Inc. (GOOG) 136.90 +1.05", IBM, MSFT, ADD)));
		assertEquals("US:IBM,US:MSFT,US:AAPL,US:GOOG,", savedSymbols());
	}

	@Test
	public void symbolRulesAndRejectedSymbols() throws Exception
	{
		Dialog dialog = addDialog();
		add(dialog, " ");
		// A blank entry adds nothing: the bookmark still holds its two stocks.
		assertEquals(2, ItemsDataCache.getInstance().getBookmarkItemById("B500").getItemsCount());
		assertEquals("Enter symbols, separated by commas", text(dialog.getWindow().getDecorView(), R.id.stock_message));
		// "orcl" becomes US:ORCL, quoted; "lse:vod" keeps its exchange and is unknown to the proxy.
		add(dialog, "orcl, lse:vod");
		// The known symbol is taken while the unknown one leaves the dialog open with this
		// message.
		waitFor(() -> text(dialog.getWindow().getDecorView(), R.id.stock_message).equals("Symbol not found"));
		assertTrue(dialog.isShowing());
		// Only the rejected symbol is left in the field, upper-cased and with its exchange kept.
		assertEquals("LSE:VOD", text(dialog.getWindow().getDecorView(), R.id.stock_symbols));
		// ORCL lands after MSFT, not ahead of IBM as AAPL and GOOG did in the test above.
		waitFor(() -> titles(stocks()).equals(Arrays.asList(IBM, MSFT, "Oracle Corporation (ORCL) 104.15 -0.65", ADD)));
	}

	@Test
	public void removingFromTheContextMenu() throws Exception
	{
		// Long-presses MSFT's row and picks the remove item from its context menu.
		contextMenu(stocks(), row(stocks(), MSFT), R.id.remove_stock);
		waitFor(() -> titles(stocks()).equals(Arrays.asList(IBM, ADD)));
		// The removal is also written back to the saved symbols, leaving only IBM.
		assertEquals("US:IBM,", savedSymbols());
	}

	@Test
	public void stockDetailShowsTheQuoteSharesAndRemoves() throws Exception
	{
		// Opens IBM's row in the item viewer and reads the fields of its detail view.
		ItemViewerActivity viewer = open(mMain, stocks(), row(stocks(), IBM));
		View detail = detail(viewer);
		assertTrue(detail instanceof PEXStockView);
		assertEquals("International Business Machines", text(detail, R.id.stock_name));
		assertEquals("Last trade: 168.20", text(detail, R.id.stock_price));
		assertEquals("Day range: 166.40 - 168.75", text(detail, R.id.stock_day_range));
		assertEquals("52-week range: 120.50 - 175.60", text(detail, R.id.stock_week_range));
		// The detail's own share button and the viewer's save button are hidden, so sharing goes
		// through nav_share.
		assertEquals(View.GONE, viewer.findViewById(R.id.stock_share).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.nav_save).getVisibility());
		viewer.findViewById(R.id.nav_share).performClick();
		Intent share = shared(viewer);
		// The subject is compared exactly, including the double space before the delay note and
		// the trailing space.
		assertEquals("International Business Machines (IBM), Last trade: 168.20, Change: +1.35  (20 min delay) ", share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("PEX: check out this stock quote"));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Day range: 166.40 - 168.75\n52-week range: 120.50 - 175.60"));
		// The detail's remove button updates both the list and the saved symbols, as the context
		// menu does.
		viewer.findViewById(R.id.stock_remove).performClick();
		waitFor(() -> titles(stocks()).equals(Arrays.asList(MSFT, ADD)));
		assertEquals("US:MSFT,", savedSymbols());
	}

	@Test
	public void indicesAreQuotedWithoutAddRowOrRemoveButton() throws Exception
	{
		// The indices page, B510, uses IndicesAdapter. Its titles contain no add row.
		ListView indices = page(mMain, "B510", IndicesAdapter.class);
		waitFor(() -> titles(indices).equals(Arrays.asList("Nasdaq Composite (COMP) 14813.92 +52.36", "Dow Jones Industrial Average (DJI) 37305.16 +56.81")));
		ItemViewerActivity viewer = open(mMain, indices, rows(indices).get(0));
		// Index quotes cannot be removed, so the detail hides the remove button.
		assertEquals(View.GONE, viewer.findViewById(R.id.stock_remove).getVisibility());
		viewer.findViewById(R.id.nav_share).performClick();
		// Shares with the index wording instead of the stock wording.
		assertTrue(shared(viewer).getStringExtra(Intent.EXTRA_TEXT).contains("check out this index quote"));
	}

	@Test
	public void moduleStripShowsTheWatchList() throws Exception
	{
		ViewAnimator strip = (ViewAnimator)mMain.findViewById(R.id.module_bar);
		ContentViewGroup module = null;
		// Picks the strip child whose adapter is a ModuleAdapter; if there are several, the last
		// one wins. If there is none, module stays null and the next line throws.
		for (int i = 0; i < strip.getChildCount(); i++)
			if (((ContentViewGroup)strip.getChildAt(i)).getAdapter() instanceof ModuleAdapter)
				module = (ContentViewGroup)strip.getChildAt(i);
		// One cell for each watch-list stock, in list order: the second cell shows MSFT's change.
		assertEquals(2, module.getChildCount());
		assertEquals("International Business Machines", text(module.getChildAt(0), R.id.module_stock_name));
		assertEquals("168.20", text(module.getChildAt(0), R.id.module_stock_price));
		assertEquals("-2.10", text(module.getChildAt(1), R.id.module_stock_change));
	}
}
