/*
 * Acts as a touch pad over its hosting Activity: each touch release fades this view out and fades
 * in a sibling view, then tells the navigator which sibling appeared. The sibling is the small
 * remote when this view is under 200 pixels wide and the picture-in-picture view otherwise. On a
 * pad wider than 200 pixels the release point also picks a navigator action by center circle or
 * quadrant. setNavigator must be called before the first release, and the context must be the
 * Activity that holds both siblings.
 */
package com.handmark.gateway.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.handmark.mpp.PEX.R;

public class GatewayPIP extends ImageView {
	
	/**
	 * Must be set before closeRemote or a touch release runs.
	 */
	private GatewayNavigator mNavigator = null;
    
	public GatewayPIP(Context context) {
		this(context, null);
	}
	
	public GatewayPIP(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setNavigator(GatewayNavigator nav) { mNavigator = nav; }
		
	public void closeRemote() {
		Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_out_fast);
		fadeOut.setDuration(500);
		
		Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.alpha_in_fast);
		// The fade-in waits 250 ms, so it overlaps the second half of the 500 ms fade-out.
		fadeIn.setStartOffset(250);
		fadeIn.setDuration(500);
		
		startAnimation(fadeOut);
		setVisibility(View.GONE);
		
		Activity parent = (Activity) getContext();
		
		int rID = R.id.channel_pip;
		
		// Width picks the target: a width of 150 selects the small remote, a width of 300 the
		// picture-in-picture view.
		if (getWidth() < 200) {
			rID = R.id.channel_remote;
		}
		
		View view = parent.findViewById(rID);
		view.setVisibility(View.VISIBLE);
		view.startAnimation(fadeIn);
		
		mNavigator.onShowRemote(rID == R.id.channel_remote);
	}

	private boolean isLargeRemote() {
		return (getWidth() > 200);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent  event)  {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        
        float x = event.getX();
        float y = event.getY();
        
        // offset from the center, rotated so the diagonals split the pad into
        // top (a), right (b), bottom (c) and left (d) quadrants
        int w = getWidth();
        // The center circle's radius is a quarter of the width, computed with integer division; a
        // 200-pixel pad gives 50.
        double r = w/4;
        
        double cx = x - w/2;
        // The vertical offset also uses half the width, so the pad is treated as square.
        double cy = y - w/2;
        double rotatedX = -1*cy;
        double rotatedY = cx;
        cx = rotatedX;
        cy = rotatedY;
        
        // Turns the axes 45 degrees, with 1.414 approximating the square root of two. For a touch
        // straight above center, the swap above gives cx = w/2 and cy = 0, so ccx and ccy are both
        // positive and quadrant a is hit. Points exactly on a diagonal match no quadrant.
        double ccx = (cx - cy)/1.414;
        double ccy = (cx + cy)/1.414;
        double cr = Math.sqrt((cx*cx) + (cy*cy));
        
        boolean bIsCenter = (cr <= r);
        boolean bHitA = ((ccx > 0) && (ccy > 0));
        boolean bHitC = ((ccx < 0) && (ccy < 0));
        boolean bHitD = ((ccx > 0) && (ccy < 0));
        boolean bHitB = ((ccx < 0) && (ccy > 0));
        
        switch (action) 
        {
        	case MotionEvent.ACTION_UP:
        		// hide the remote
        		closeRemote();
        		//if large remote...fire action
        		if (isLargeRemote())
        		{
        		    // The center circle is checked first, so a touch inside it fires startPlayMode
        		    // whatever its quadrant.
        		    if (bIsCenter) mNavigator.startPlayMode();
        		    else if (bHitA) mNavigator.showChannelGuide();
                    else if (bHitB) mNavigator.showReadingList();
                    else if (bHitC) mNavigator.showChannelInfo();
                    else if (bHitD) mNavigator.startSearch();
        		}
            	break;        
        }
        
		return super.onTouchEvent(event);
	}
}
