package com.handmark.gateway.modules;

import android.widget.ViewAnimator;

/**
 * What the modules need of the screen that shows them: the strip they sit in, and a way to open
 * one module's detail.
 */
public interface ModuleCallback
{
	ViewAnimator getModuleParent();

	void showModule(GatewayModule module);
}
