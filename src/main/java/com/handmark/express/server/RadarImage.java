package com.handmark.express.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.handmark.express.common.NoAccountException;
import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Class to retrieve a radar image. This calls w_radar, however we must pass the image size too.
 * 
 */
public class RadarImage extends ProxyServerBase {

	/**
	 * Private member variables */
	private String Command = "w_radar";
	private String mItemId = "";
	
	/**
	 * Constructor to create a "w_radar" proxy request
	 * @param progress
	 * @param itemId - the locationId we are getting the radar for
	 */
	public RadarImage(ISupportProgress progress, String itemId) {
		super(progress);
		// Requests go to the weather page. The command and parameters are appended in
		// ConstructURL.
		mBasePage = "express30_weather.php?";
		mItemId = itemId;
	}
	
	/**
	 * Construct a bitmap from the response data
	 * @return The bitmap of the image
	 */
	public Bitmap getBitmap() {
		Bitmap bitmap = null;
		try {
			if(data != null) {
				// decodeByteArray returns null for bytes it cannot decode, so callers get null for
				// no data, undecodable data or a caught failure.
				bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not a RuntimeException, so it needs its own catch to
			// avoid escaping a large decode.
			Diagnostics.w("express:ProxyServerBase", e);
		}
		catch (ArrayIndexOutOfBoundsException e) {
			Diagnostics.w("express:ProxyServerBase", e);
		}
		catch (RuntimeException e) {
			Diagnostics.w("express:ProxyServerBase", e);
		}
		return bitmap;				
	}

	/**
	 * Construct the URL for the request
	 */
	@Override
	protected String ConstructURL() {
		StringBuilder strBuilder = new StringBuilder();
		try {			
			strBuilder.append(super.ConstructURL());
		    strBuilder.append(super.ConstructCommonURLComponents(Command));
			
		    // id
			strBuilder.append("&p1=");
			// The id is URL-encoded so characters such as spaces or '&' cannot split the query.
			strBuilder.append(URLEncoder.encode(mItemId, "UTF8"));
						
			// w/h
			WindowManager wMgr = (WindowManager)Configuration.getActivityContext().getSystemService(Context.WINDOW_SERVICE);
	        DisplayMetrics dm = new DisplayMetrics();
	        // The image size is the screen in pixels, width first: a 480 by 800 display appends
	        // "&ims=480x800".
	        wMgr.getDefaultDisplay().getMetrics(dm);
	        strBuilder.append("&ims=");
	        strBuilder.append(dm.widthPixels);
	        strBuilder.append("x");
	        strBuilder.append(dm.heightPixels);
		} catch (NoAccountException e) {
			Diagnostics.e("express:ProxyServerBase", "No account");
			if(mProgress != null) {
				mProgress.onAccountError(this);
			}
			// With no account, an empty URL is returned instead of a partly built one.
			strBuilder = new StringBuilder();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return strBuilder.toString();
	}	
}
