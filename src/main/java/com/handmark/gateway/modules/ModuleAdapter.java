/*
 * Builds the module strip's items. The constructor loads four known module classes by reflection
 * and keeps only those that load and implement GatewayModule. The enabled ones are exposed as
 * adapter items. Each item's view is a ContentViewGroup that pages through that module's own
 * adapter. A five-second timer, posted on the callback's ViewAnimator, advances the current group
 * by one screen. The timer is restarted after each finished scroll and each rotation, cancelled by
 * onPause and posted again by onResume; all of these need a non-null callback.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewAnimator;

import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.BaseItemsAdapter;
import com.handmark.mpp.widget.ContentViewGroup;

import java.util.ArrayList;

public class ModuleAdapter extends BaseItemsAdapter
{
	private static final String TAG = "mpp:ModuleAdapter";
	private ArrayList<GatewayModule> mModules = new ArrayList<GatewayModule>();
	private ModuleCallback mCallback = null;

	public ModuleAdapter(Context context, ModuleCallback callback)
	{
	    super(context, null, null, 0);
		// A class that is missing from the build is logged and skipped, so any subset of these
		// modules can be present.
		String[] modules = new String[] {
		        "com.handmark.express.horoscopes.ModuleAdapter",
			    "com.handmark.express.scores.ModuleAdapter",
			    "com.handmark.express.stocks.ModuleAdapter",
			    "com.handmark.express.weather.ModuleAdapter"};
		for (String s : modules)
		{
			try {
		        Class<?> theclass = null;
		        theclass = Class.forName(s);
		        if (theclass != null)
		        {
		            // newInstance needs an accessible no-argument constructor; failures are
		            // printed and the class is skipped.
		            Object instance = theclass.newInstance();
		            // Classes that load but do not implement GatewayModule are dropped without a
		            // log.
		            if (instance instanceof GatewayModule)
		            {
		            	GatewayModule module = (GatewayModule)instance;
		            	// Each module gets the same callback the adapter later stores in
		            	// mCallback.
		            	module.initialize(context, callback);
		            	mModules.add(module);
		            }
		        }
			} catch (ClassNotFoundException e) {
		        Diagnostics.w(TAG, "ClassNotFoundException: " + e.getMessage());
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
		}
		// Filling the items does not use mCallback, so it can run before the callback is stored.
		updateAvailableItems(false, false);
		mCallback = callback;
	}

	@Override
	public void updateAvailableItems(boolean bRefreshData, boolean bInsertAds)
	{
		// Both flags are ignored; the items are rebuilt from each module's enabled flag, keeping
		// the order of the class list.
		mItems.clear();
		for (GatewayModule module : mModules)
		{
			if (module.isEnabled())
			{
				mItems.add(module);
			}
		}
	}

	@Override
	    public View getView(int position, View convertView, ViewGroup parent) 
    	{
	        GatewayModule module = (GatewayModule)getItem(position);
    	    // A new group is built on every call; convertView is not reused.
    	    ContentViewGroup moduleGroup = new ContentViewGroup(mContext);
            moduleGroup.setAdapter(module.getAdapter());
            moduleGroup.setCurrentScreen(0);
            moduleGroup.setViewChangeListener(mOnChangeListener);
            return moduleGroup;
    	}

	ContentViewGroup.ViewChangeListener mOnChangeListener = new ContentViewGroup.ViewChangeListener()
	    {
	        @Override
	        public void onLayoutClicked() {
	        }

            @Override
            public void onFinishedScroll(View v) {
                Diagnostics.d(TAG, "onFinishedScroll");
                ViewAnimator moduleParent = mCallback.getModuleParent();
                // Removing before posting keeps at most one pending switch from this path, so each
                // finished scroll restarts the full 5000 ms wait.
                moduleParent.removeCallbacks(mSwitchScreens);
                moduleParent.postDelayed(mSwitchScreens, 5000);
            }
	    };
	    
	    Runnable mSwitchScreens = new Runnable()
	    {
	        @Override
	        public void run() {
                ViewAnimator moduleParent = mCallback.getModuleParent();
                // The cast relies on every child being a ContentViewGroup; the children
                // ModuleManager.refreshModules adds all come from getView above.
                ContentViewGroup moduleGroup = (ContentViewGroup)moduleParent.getCurrentView();
                if (moduleGroup != null)
                {
                    moduleGroup.scrollToScreen(moduleGroup.getCurrentScreen() + 1);
                }
	        }
	    };
	    
	    public void onRotate()
	    {
            Diagnostics.d(TAG, "onRotate");
			for (GatewayModule module : mModules)
			{
				// Only enabled modules that report themselves stale are updated.
				if (module.isEnabled() && module.isStale())
				{
					module.update();
				}
			}
 	        ViewAnimator moduleParent = mCallback.getModuleParent();
	        // Restarts the countdown so the newly shown module gets the full five seconds.
	        moduleParent.removeCallbacks(mSwitchScreens);
            moduleParent.postDelayed(mSwitchScreens, 5000);
	    }
	    
	    public void onPause()
	    {
            Diagnostics.d(TAG, "onPause");
            ViewAnimator moduleParent = mCallback.getModuleParent();
            moduleParent.removeCallbacks(mSwitchScreens);
        }
        
        public void onResume()
        {
            Diagnostics.d(TAG, "onResume");
            ViewAnimator moduleParent = mCallback.getModuleParent();
            // Posts again the switch that onPause removed.
            moduleParent.postDelayed(mSwitchScreens, 5000);
        }
}
