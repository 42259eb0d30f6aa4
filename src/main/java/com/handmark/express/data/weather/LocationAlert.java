package com.handmark.express.data.weather;

/**
 * A watch or warning issued for a location.
 */
public class LocationAlert {
	public String Title = "";
	public String IssuingOffice = "";
	public String IssueTime = "";
	public String ExpirationTime = "";
	public String Description = "";
}
