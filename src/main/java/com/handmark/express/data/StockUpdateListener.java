package com.handmark.express.data;

/**
 * Hears a MON_s_bl reply: its begin, each quote, then the end with the rejected symbols
 * comma-joined ("" when none).
 */
public interface StockUpdateListener
{
	void onBeginItemsUpdate();

	void onStockItemUpdated(StockItem item);

	void onEndItemsUpdate(String invalidSymbols);
}
