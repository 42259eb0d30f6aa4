/*
 * Keeps one shared instance that owns the module strip's adapter and callback. addModuleViews
 * stores the callback and drops the old adapter. refreshModules then builds a new adapter, fills
 * the callback's ViewAnimator with one view per enabled module, adds slide animations when there
 * is more than one view and sets the strip's height, 0 when empty. rotate, pause and resume
 * forward to the adapter and do nothing before the first refresh. getInstance creates the instance
 * lazily and does not lock.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ViewAnimator;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

/**
 * ModuleManager contains methods for managing the plug in modules.
 * 
 */
public class ModuleManager
{
	private static final String TAG = "mpp:ModuleManager";
	private static ModuleManager _SingleInstance = null;
	private ModuleAdapter mModuleAdapter = null;
	private ModuleCallback mCallback = null;
	
	/**
	 * This is a singleton class - constructor is private
	 */
	private ModuleManager() {}
	
	/**
	 * Retrieve the single ModuleManager instance.
	 * 
	 * @return single instance
	 */
	public static ModuleManager getInstance()
	{
		if (_SingleInstance == null)
		{
			_SingleInstance = new ModuleManager();
		}
		return _SingleInstance;
	}
	
	/**
	 * Returns a new list adapter on each call; it loads its own module instances, separate from
	 * the strip's adapter.
	 */
	public ListAdapter getModuleListAdapter(Context context)
	{
		return new ModuleListAdapter(context);
	}

	public void addModuleViews(Context context, ModuleCallback callback)
	{
	    Diagnostics.d(TAG, "addModuleViews");
	    mCallback = callback;
	    // Dropping the adapter makes refreshModules load the module classes again with the new
	    // callback.
	    mModuleAdapter = null;
	    refreshModules(context);
	}

	public void rotate()
	{
	    Diagnostics.d(TAG, "rotate");
	    // An empty strip has nothing to show next (Robolectric's ViewAnimator divides by its count).
	    if (mModuleAdapter != null && mModuleAdapter.getCount() > 0)
	    {
	    	// Shows the next module, then lets the adapter update stale modules and restart its
	    	// five-second screen timer.
	    	mCallback.getModuleParent().showNext();
	    	mModuleAdapter.onRotate();
	    }
	}
	
	public void pause()
	{
	    Diagnostics.d(TAG, "pause");
	    if (mModuleAdapter != null)
	    {
	    	mModuleAdapter.onPause();
	    }
	}
	
	public void resume()
	{
	    Diagnostics.d(TAG, "resume");
	    if (mModuleAdapter != null)
	    {
	    	mModuleAdapter.onResume();
	    }
	}
	
	public void refreshModules(Context context)
	{
        Diagnostics.d(TAG, "refreshModules");
		// Nothing happens until addModuleViews has stored a callback; BaseModule.updateModules
		// depends on this to be harmless early on.
		if (mCallback != null)
		{
	    	ViewAnimator moduleparent = mCallback.getModuleParent();
	    	// The first view appears without an entry animation.
	    	moduleparent.setAnimateFirstView(false);
	    	// Existing views are removed so a refresh does not add the modules a second time.
	    	moduleparent.removeAllViews();
			if (mModuleAdapter == null)
			{
				mModuleAdapter = new ModuleAdapter(context, mCallback);
			}
			// The enabled modules are picked again on each refresh, so changes made through
			// enable() show up here.
			mModuleAdapter.updateAvailableItems(false, false);
			int count = mModuleAdapter.getCount();
			for (int i = 0; i < count; i++)
			{
				View view = mModuleAdapter.getView(i, null, moduleparent);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				moduleparent.addView(view, params);
			}
			// Slide animations of 500 ms each are set only when there is another view to switch
			// to.
			if (moduleparent.getChildCount() > 1)
			{
		        Animation in = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_to_top);
		        in.setDuration(500);
		        moduleparent.setInAnimation(in);
                Animation out = AnimationUtils.loadAnimation(context, R.anim.slide_bottom_to_top2);
                out.setDuration(500);
                moduleparent.setOutAnimation(out);
			}
			// The cast requires the module parent to sit inside a RelativeLayout.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)moduleparent.getLayoutParams();
			if (moduleparent.getChildCount() > 0)
			{
				if (Configuration.isXLargeLayout())
				{
					params.height = 72;
				}
				else
				{
					params.height = Utils.getPixels(context, 60);
				}
			}
			else
			{
				// With no enabled modules the strip collapses to zero height.
				params.height = 0;
			}
			moduleparent.setLayoutParams(params);
		}
	}
	
}
