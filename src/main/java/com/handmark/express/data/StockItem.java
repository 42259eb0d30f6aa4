package com.handmark.express.data;

import com.handmark.express.common.ProxyServerBase;

import java.io.EOFException;

/**
 * One quote of a MON_s_bl reply. Its record is Id~CompanyName~RiCode~Trade~Change~PercentChange~
 * Open~DayHigh~DayLow~YearRange~Volume~LastUpdated; an unknown symbol comes back with the company
 * name "N/A".
 */
public class StockItem
{
	public String Id = "";
	public String CompanyName = "";
	public String RiCode = "";
	public String Trade = "";
	public String Change = "";
	public String PercentChange = "";
	public String Open = "";
	public String DayHigh = "";
	public String DayLow = "";
	public String YearRange = "";
	public String Volume = "";
	/**
	 * Time of the quote, in ms.
	 */
	public long LastUpdated = 0;

	public StockItem(ProxyServerBase ps) throws EOFException
	{
		Id = ps.NextToken();
		CompanyName = ps.NextToken();
		RiCode = ps.NextToken();
		Trade = ps.NextToken();
		Change = ps.NextToken();
		PercentChange = ps.NextToken();
		Open = ps.NextToken();
		DayHigh = ps.NextToken();
		DayLow = ps.NextToken();
		YearRange = ps.NextToken();
		Volume = ps.NextToken();
		LastUpdated = Long.parseLong(ps.NextToken());
	}
}
