/*
 * Contract each gateway module implements for the rotating module strip and the module list: setup
 * with a callback, an adapter and views, an enable flag, a name, a view state, a staleness check
 * with update, and add and remove hooks.
 */
package com.handmark.gateway.modules;

import android.content.Context;
import android.view.View;
import android.widget.Adapter;

public interface GatewayModule 
{
    /**
     * Values passed to setViewState.
     */
    public static final int MODULE_STATE_EXPANDED = 1;
    public static final int MODULE_STATE_COLLAPSED = 2;

    public void initialize(Context context, ModuleCallback callback);
    
	public Adapter getAdapter();
	
	public View getListViewItem();
	public View getDetailViewItem();
	
    public void enable(boolean bEnabled);
    public boolean isEnabled();

    public String getName();
    public String getDescription();
    
    public void setViewState(int viewState);

	public boolean isStale();
	public void update();
    public void onModuleAdded();
    public void onModuleRemoved();
}
