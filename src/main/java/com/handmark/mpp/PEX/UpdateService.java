/*
 * Redraws home-screen widgets through NewsWidgetLarge.buildUpdate, one start command at a time on
 * the main thread. Widget ids queued in sUpdates by requestUpdate are drained and redrawn by a
 * start with no known action. The button actions act on the single id in the "widgetId" extra.
 * mRefreshing counts fetches in flight, and stopIfIdle stops the service only when that count is
 * zero and WidgetDataCache lists no playing widget. While any widget plays, the mPlay runnable
 * reposts itself on mHandler.
 */
package com.handmark.mpp.PEX;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.handmark.mpp.common.ISupportProgress;
import com.handmark.mpp.common.ISupportSupercall;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.server.MppRSS;
import com.handmark.mpp.server.MppServerBase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Builds the widgets' views: the updates their providers ask for, and the answers to the widgets'
 * buttons (prev, next, refresh, play). It runs while a refresh runs or a widget plays.
 */
public class UpdateService extends Service {

    private static final String TAG = "mpp:UpdateService";

    public static final String ACTION_PREV = "com.handmark.mpp.PEX.ACTION_PREV";
    public static final String ACTION_NEXT = "com.handmark.mpp.PEX.ACTION_NEXT";
    public static final String ACTION_REFRESH = "com.handmark.mpp.PEX.ACTION_REFRESH";
    public static final String ACTION_PLAY = "com.handmark.mpp.PEX.ACTION_PLAY";
    public static final String ACTION_DISABLED = "com.handmark.mpp.PEX.ACTION_DISABLED";

    /** Widget ids waiting for an update, with their provider's class name. */
    private static final LinkedHashMap<Integer, String> sUpdates = new LinkedHashMap<Integer, String>();

    /**
     * Created when the service is constructed, on the main thread, so any runnable posted here
     * runs on the same thread as onStartCommand.
     */
    private Handler mHandler = new Handler();
    /**
     * Raised before each fetch starts and lowered in its finish callback, so a non-zero value
     * keeps stopIfIdle from stopping the service mid-fetch.
     */
    private int mRefreshing = 0;

    /**
     * Putting an id that is already queued replaces its class name but keeps its place in the
     * LinkedHashMap order. The map is locked here, in removeUpdate and in the drain.
     */
    public static void requestUpdate(String widgetClassName, int[] appWidgetIds) {
        synchronized (sUpdates) {
            for (int id : appWidgetIds)
                sUpdates.put(id, widgetClassName);
        }
    }

    /**
     * Removing through the values iterator drops the whole entry, so every queued id of that
     * provider class is removed.
     */
    public static void removeUpdate(String widgetClassName) {
        synchronized (sUpdates) {
            Iterator<String> it = sUpdates.values().iterator();
            while (it.hasNext())
                if (it.next().equals(widgetClassName))
                    it.remove();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Configuration.setApplicationContext(getApplicationContext());
        // A null intent gives a null action and an invalid id, which falls through to the drain of
        // queued ids.
        String action = intent != null ? intent.getAction() : null;
        int widgetId = intent != null ? intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID)
                : AppWidgetManager.INVALID_APPWIDGET_ID;
        WidgetDataCache dCache = WidgetDataCache.getInstance();
        Diagnostics.d(TAG, "onStartCommand " + action + " " + widgetId);

        if (ACTION_PREV.equals(action)) {
            update(widgetId, -1);
        } else if (ACTION_NEXT.equals(action)) {
            update(widgetId, 1);
        } else if (ACTION_REFRESH.equals(action)) {
            refresh(widgetId);
        } else if (ACTION_PLAY.equals(action)) {
            // removeCallbacks before postDelayed leaves exactly one pending tick, so repeated taps
            // never stack timers. Once play is turned off, the next tick finds no playing widget
            // and stops.
            dCache.setPlayMode(widgetId, !dCache.isPlayMode(widgetId));
            update(widgetId, 0);
            mHandler.removeCallbacks(mPlay);
            mHandler.postDelayed(mPlay, getResources().getInteger(R.integer.widget_play_interval));
        } else if (ACTION_DISABLED.equals(action)) {
            // a disabled button: nothing to do
        } else {
            ArrayList<Integer> ids;
            // The queue is copied and cleared under the lock and redrawn outside it, so ids
            // requested during the redraws wait for the next start.
            synchronized (sUpdates) {
                ids = new ArrayList<Integer>(sUpdates.keySet());
                sUpdates.clear();
            }
            for (int id : ids)
                update(id, 0);
        }
        // Runs after every command; refresh has already raised mRefreshing, so a fetch keeps the
        // service alive.
        stopIfIdle();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mPlay);
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (mRefreshing == 0 && WidgetDataCache.getInstance().getPlayingWidgets().isEmpty())
            stopSelf();
    }

    /**
     * Shows the story direction steps away from the current one.
     */
    private void update(int widgetId, int direction) {
        // The flag is read on every redraw, so each image matches the current fetch state.
        boolean refreshing = WidgetDataCache.getInstance().getServerUpdating(widgetId);
        AppWidgetManager.getInstance(this).updateAppWidget(widgetId,
                NewsWidgetLarge.buildUpdate(this, widgetId, direction, refreshing));
    }

    /**
     * Fetches the widget's category; its refresh button shows stop until the feed is in.
     */
    private void refresh(final int widgetId) {
        final WidgetDataCache dCache = WidgetDataCache.getInstance();
        // The count is raised and the flag set before the first redraw, so the widget shows the
        // fetching state at once.
        mRefreshing++;
        dCache.setServerUpdating(widgetId, true);
        update(widgetId, 0);
        MppRSS ps = new MppRSS(new ISupportProgress() {
            public void onFinishedProgress(MppServerBase ps, int completionCode) {
                // ISupportProgress is called on the fetch's worker thread, so the count, the flag
                // and the redraw are moved to the main thread here.
                mHandler.post(new Runnable() {
                    public void run() {
                        mRefreshing--;
                        dCache.setServerUpdating(widgetId, false);
                        update(widgetId, 0);
                        stopIfIdle();
                    }
                });
            }

            public void onStartProgress(MppServerBase ps) {
            }

            public void onCommandCompleted(ISupportSupercall sc) {
            }

            public void onCommandError(ISupportSupercall sc) {
            }

            public void onAccountError(MppServerBase ps) {
            }
        }, dCache.getCategoryId(widgetId), true);
        new Thread(ps).start();
    }

    /**
     * Moves each playing widget to its next story, back to the first after the last.
     */
    private Runnable mPlay = new Runnable() {
        public void run() {
            WidgetDataCache dCache = WidgetDataCache.getInstance();
            ArrayList<Integer> playing = dCache.getPlayingWidgets();
            for (int id : playing) {
                int position = dCache.getPosition(id);
                // Example with a count of 5: at position 2 the step is 1, giving 3; at position 4
                // the step is -4, giving 0. With a count of 0, position 0 gives a step of -0,
                // which is 0.
                update(id, position < dCache.getCount(id) - 1 ? 1 : -position);
            }
            // With no widget playing the tick is not reposted, which ends the timer.
            if (playing.isEmpty())
                stopIfIdle();
            else
                mHandler.postDelayed(mPlay, getResources().getInteger(R.integer.widget_play_interval));
        }
    };
}
