package com.handmark.mpp.PEX;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.WidgetDataCache;

/**
 * Rebuilds a widget once the thumbnail it shows a placeholder for has loaded.
 */
public class WidgetImageListener implements Enclosure.ImageReadyListener {

    private Context mContext;
    private int mWidgetId;

    public WidgetImageListener(Context context, int widgetId) {
        mContext = context;
        mWidgetId = widgetId;
    }

    public void onImageReady(Enclosure enclosure) {
        enclosure.setImageReadyListener(null, null);
        // Told on a loader thread; the widget is built on the main one, as everywhere else.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                boolean refreshing = WidgetDataCache.getInstance().getServerUpdating(mWidgetId);
                AppWidgetManager.getInstance(mContext).updateAppWidget(mWidgetId,
                        NewsWidgetLarge.buildUpdate(mContext, mWidgetId, 0, refreshing));
            }
        });
    }

    public void onImageError(Enclosure enclosure, int errorCode) {
        // the placeholder stays
    }
}
