/*
 * Lists every enabled module as one row of a module list: a name cell on the left and the module's
 * first cached item view on the right. The split between them depends on the display width. The
 * base constructor gets a null callback, which each module receives through initialize. Rows are
 * built on each call, with a fixed height that matches the module strip in ModuleManager.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.util.Utils;

public class ModuleListAdapter extends ModuleAdapter
{

	public ModuleListAdapter(Context context) 
	{
		super(context, null);
	}
	
    @Override
    public boolean usesListItemDivider()
    {
        // Rows are drawn without list dividers.
        return false;
    }
    
	@Override
	public boolean isEnabled(int position) 
	{
		// Every row can be selected, whatever the module's state.
		return true;
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
	    GatewayModule module = (GatewayModule)getItem(position);
	    LinearLayout layout = new LinearLayout(mContext);
	    layout.setOrientation(LinearLayout.HORIZONTAL);
	    layout.setGravity(Gravity.CENTER_VERTICAL);
	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
	    if (Configuration.isXLargeLayout())
	    {
	        // 72 raw pixels on extra-large layouts; elsewhere 60 goes through Utils.getPixels, the
	        // same heights ModuleManager gives the strip.
	        params.height = 72;
	    }
	    else
	    {
	        params.height = Utils.getPixels(mContext, 60);
	    }
	    layout.setLayoutParams(params);
	    // The module is stored on the row so code that receives the row view can get it back.
	    layout.setTag(module);
	    WindowManager wMgr = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	    DisplayMetrics dm = new DisplayMetrics();
	    wMgr.getDefaultDisplay().getMetrics(dm);
	    
	    // narrower screens give the module name a larger share of the row
	    float namewidth = 0.25f;
	    // Example: 480 px wide gives the name 0.4 and the module view 0.6; 720 px gives 0.3 and
	    // 0.7; 1024 px gives 0.25 and 0.75.
	    if (dm.widthPixels < 600)
	    {
            namewidth = 0.4f;
	    }
	    else if (dm.widthPixels < 800)
	    {
	        namewidth = 0.3f;
	    }
	    
	    TextView tv = new TextView(mContext);

	    // Width 0 with a weight makes the row split its width by the weights alone.
	    LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
	    lparams.weight = namewidth;
	    tv.setText(module.getName());
        tv.setGravity(Gravity.CENTER);
	    tv.setTextSize(20.0f);
	    tv.setTextColor(mContext.getResources().getColor(R.color.white));
	    tv.setLayoutParams(lparams);
        tv.setBackgroundResource(R.drawable.gateway_module_background);
        layout.addView(tv);
	    View mv = module.getListViewItem();
	    
        LinearLayout.LayoutParams mvParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT);
        // The two weights always add up to 1.
        mvParams.weight = 1.0f - namewidth;
        if (mv != null)		// a module with nothing cached shows its name only
        {
            mv.setLayoutParams(mvParams);
            layout.addView(mv);
        }
	    return layout;
	}
}
