/*
 * Shows the gateway reading-list screen as an activity with no title bar, using the
 * gateway_readinglist layout and a 32-bit RGBA_8888 window; Android requires the no-title request
 * before setContentView.
 */
package com.handmark.gateway.controller;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Window;

import com.handmark.mpp.PEX.R;

public class GatewayReadinglist extends Activity {
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.gateway_readinglist);
        
        Window window = getWindow();
        window.setFormat(PixelFormat.RGBA_8888);
        
    }
    
}
