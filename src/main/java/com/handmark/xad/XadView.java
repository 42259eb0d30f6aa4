/*
 * Shows one ad listing as a horizontal row and handles taps on it. requestNewAd runs an XadRequest
 * on a new thread, with this view as the callback. On a 200 response the top listing is stored in
 * mListing, and mUpdateAd is posted to mHandler to rebuild the child views from the xad_phone
 * layout. setListingContent shows a given listing the same way, but without the slide-in
 * animation. The click listeners open a dialer, a browser or a map from mListing, and each sends
 * an XadNotification on its own thread.
 */
package com.handmark.xad;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;

import java.util.HashMap;

public class XadView extends LinearLayout implements XadRequestCallback
{
	public static final String LATITUDE = "lat";
	public static final String LONGITUDE = "long";
	public static final String KEYWORDS = "i";
	public static final String COUNTRY = "co";
	
	private XadViewListener mListener = null;
	/**
	 * Created with the view, so mUpdateAd runs on the looper of the constructing thread rather
	 * than on the request thread.
	 */
	private Handler mHandler = new Handler();
	private XadListing mListing = null;
	private String mPartnerId = null;;
	private int mTextColor = 0;
	private int mBackgroundColor = 0;
	/**
	 * False for listings set through setListingContent and true for listings just received, so
	 * only received ads slide in.
	 */
	private boolean mDoAnimation = true;
	private boolean mDialEnabled = true;
	
	public XadView(Context context)
	{
		super(context);
	}
	
	public void setBaseUrl(String url)
	{
		XadRequest.setBaseUrl(url);
	}

	public void setListener(XadViewListener listener)
	{
		mListener = listener;
	}
	
	public void setTextFontColor(int color)
	{
		mTextColor = color;
	}
	
	public void setBackgroundColor(int color)
	{
		mBackgroundColor = color;
	}
	
	public void setDialEnabled(boolean enabled)
	{
		mDialEnabled = enabled;
	}
	
	public Object getListingContent()
	{
		return mListing;
	}
	
	public void setListingContent(Object content)
	{
		// Objects of any other type are ignored, and the current listing stays in place.
		if (content instanceof XadListing)
		{
			mListing = (XadListing)content;
			mDoAnimation = false;
			mHandler.post(mUpdateAd);
		}
	}
	
	public void requestNewAd(HashMap<String, String> targetParams, String partnerId)
	{
		// The request runs off the calling thread, and its results come back through
		// onRequestStart and onRequestComplete.
		XadRequest request = new XadRequest(getContext(), partnerId, targetParams, this);
		new Thread(request).start();
		mPartnerId = partnerId;
	}

	public void onRequestStart(XadRequest request)
	{
		// Without a listener both callbacks do nothing: mListing is neither cleared here nor set
		// on completion, so no new ad is shown.
		if (mListener != null)
		{
			mListener.onRequestAd(this);
			mListing = null;
		}
	}

	public void onRequestComplete(XadRequest request)
	{
		if (mListener != null)
		{
			// Any other code is reported as a failure carrying that code, and mListing stays as
			// onRequestStart cleared it.
			if (request.getResponseCode() == 200)
	    	{
				mListing = request.getTopListing();
				mListener.onReceiveAd(this);
				mDoAnimation = true;
				// A 200 response with no listing is still reported as received, but nothing is
				// drawn.
				if (mListing != null)
				{
					mHandler.post(mUpdateAd);
				}
	    	}
			else
			{
				mListener.onFailedToReceiveAd(this, 0, request.getResponseCode());
			}
		}
	}
	
	Runnable mUpdateAd = new Runnable()
	{
		TextView tView = null;
		ImageView iView = null;
		LinearLayout starsLayout = null;
		
		public void run() 
		{
			// A request started since the post clears mListing; its completion posts again.
			XadListing listing = mListing;
			if (listing == null)
				return;
			// Old children are removed first, because each run inflates the layout into this view
			// again.
			removeAllViews();
			setOrientation(LinearLayout.HORIZONTAL);
			Context context = getContext();

			// Vertical gradient from the background color to a slightly darker shade
			if (mBackgroundColor != 0)
			{
				// For example, a background of 0xFF204060 drops each colour channel by 32 to give
				// an end colour of 0xFF002040, with alpha unchanged. A channel below 32 is clamped
				// to 0, so a red of 0x10 becomes 0. A background of 0 skips the gradient.
				int alpha = Color.alpha(mBackgroundColor);
				int red = Color.red(mBackgroundColor);
				int green = Color.green(mBackgroundColor);
				int blue = Color.blue(mBackgroundColor);
				int offset = 32;
				red -= offset;
				if (red < 0)
				{
					red = 0;
				}
				green -= offset;
				if (green < 0)
				{
					green = 0;
				}
				blue -= offset;
				if (blue < 0)
				{
					blue = 0;
				}
				int endColor = Color.argb(alpha, red, green, blue);
				GradientDrawable bkDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {mBackgroundColor, endColor});
				setBackgroundDrawable(bkDrawable);
			}
			

			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// attachToRoot is true, so the layout is added straight into this view and the
			// findViewById calls below search its new children.
			inflater.inflate(R.layout.xad_phone, XadView.this, true);
			tView = (TextView)findViewById(R.id.name);
			if (tView != null)
			{
	            tView.setTextColor(mTextColor);
				tView.setText(listing.getProperty("name"));
			}
			tView = (TextView)findViewById(R.id.s_desc);
			if (tView != null)
			{
	            tView.setTextColor(mTextColor);
				tView.setText(listing.getProperty("s_desc"));
			}
			iView = (ImageView)findViewById(R.id.call_contact);
			if (iView != null)
			{
				// The call button shows only when dialing is enabled and the listing has a
				// non-empty phone number.
				if (!mDialEnabled || listing.getProperty("phone").length() <= 0)
				{
					iView.setVisibility(View.GONE);
				}
				else
				{
					iView.setClickable(true);
					iView.setOnClickListener(mOnClickPhone);
				}
			}
			iView = (ImageView)findViewById(R.id.thumbimage);
			if (iView != null)
			{
				// The map thumbnail shows only for listings with coordinates, because mOnClickMap
				// builds its geo URI from them.
				if (listing.hasLatLong())
				{
					iView.setImageResource(R.drawable.map_small);
					iView.setVisibility(View.VISIBLE);
					iView.setClickable(true);
					iView.setOnClickListener(mOnClickMap);
				}
				else
				{
					iView.setVisibility(View.GONE);
				}
			}
			starsLayout = (LinearLayout)findViewById(R.id.stars_layout);
			if (starsLayout != null)
			{
				// Five stars are drawn, and the first rating of them are lit. A rating of 3 gives
				// three lit and two unlit stars, a rating above 5 lights all five, and a rating of
				// 0 or less hides the row.
				int rating = listing.getRating();
				if (rating > 0)
				{
					starsLayout.setVisibility(View.VISIBLE);
					for (int i=0; i<5; i++)
					{
						ImageView star = new ImageView(context);
						LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						if (i < rating)
						{
							star.setImageResource(R.drawable.rate_star_small_on);
						}
						else
						{
							star.setImageResource(R.drawable.rate_star_small_off);
						}
						starsLayout.addView(star, params);
					}
				}
				else
				{
					starsLayout.setVisibility(View.GONE);
				}
			}
			setClickable(true);
			setOnClickListener(mOnClickAd);
	    	
			if (mDoAnimation)
			{
				startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.slide_top_to_bottom));
			}
		}
	};

	
	View.OnClickListener mOnClickPhone = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (mListing != null)
			{
				Context context = getContext();
            	Intent intent = new Intent(Intent.ACTION_DIAL);
				// Lets startActivity work when the view's context is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri url = Uri.parse("tel:" + mListing.getProperty("phone"));
				intent.setData(url);
				context.startActivity(intent);
				// The notification is tagged with the events call and click. It runs on its own
				// thread so the click handler does not wait for it.
				XadNotification notify = new XadNotification(mPartnerId, mListing.getID(), new String[] {"call", "click"});
				new Thread(notify).start();
			}
		}
	};

	View.OnClickListener mOnClickAd = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (mListing != null)
			{
				Context context = getContext();
            	Intent intent = new Intent(Intent.ACTION_VIEW);
				// Links are tried in the order profile, business, details, more_info, and the
				// first one found is opened. If there is none, the tap does nothing.
				XadUrl url = mListing.getUrl("profile");
				if (url == null)
				{
					url = mListing.getUrl("business");
				}
				if (url == null)
				{
					url = mListing.getUrl("details");
				}
				if (url == null)
				{
					url = mListing.getUrl("more_info");
				}
				if (url != null)
				{
					intent.setData(Uri.parse(url.getClick()));
					context.startActivity(intent);
					// A click notification is sent for every opened link except a profile link.
					if (!url.getType().equals("profile"))
					{
						XadNotification notify = new XadNotification(mPartnerId, mListing.getID(), new String[] {"click"});
						new Thread(notify).start();
					}
				}
			}
		}
	};

	View.OnClickListener mOnClickMap = new View.OnClickListener()
	{
		public void onClick(View v) 
		{
			if (mListing != null)
			{
				Context context = getContext();
            	Intent intent = new Intent(Intent.ACTION_VIEW);
            	// The z parameter of the geo URI sets the map zoom level, here 20.
            	String uri = "geo:"+mListing.getLatLong()+"?z=20";
				intent.setData(Uri.parse(uri));
				context.startActivity(intent);
				XadNotification notify = new XadNotification(mPartnerId, mListing.getID(), new String[] {"map", "click"});
				new Thread(notify).start();
			}
		}
	};
}
