/*
 * Builds the RemoteViews for the large news widget. buildUpdate reads the widget's category and
 * current position from WidgetDataCache, asks getNextItem for the story to show and picks a
 * soccer, football or news layout for it. It then wires the story, previous, next, refresh, play
 * and category-title controls to pending intents aimed at the viewer activities, UpdateService and
 * WidgetConfigureActivity. With no story it shows a loading or empty message, or a configure
 * prompt when the category has no bookmark. onDisabled removes this widget class's entries from
 * UpdateService and WidgetDataCache.
 */
package com.handmark.mpp.PEX;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;

import com.handmark.mpp.ImageViewerActivity;
import com.handmark.mpp.ItemViewerActivity;
import com.handmark.mpp.data.AppSettings;
import com.handmark.mpp.data.Bookmark;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.Enclosure;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.util.Utils;

import java.util.Date;

public class NewsWidgetLarge extends NewsWidget {

    private static final String TAG = "mpp:NewsWidgetLarge";
    
    /**
     * Android calls onDisabled when the last instance of this provider is removed. The service is
     * stopped, and the update and widget entries keyed by this class name are dropped.
     */
    @Override
    public void onDisabled(Context context) {
        Diagnostics.w(TAG, "OnDisabled()");
        context.stopService(new Intent(context, UpdateService.class));
        UpdateService.removeUpdate(NewsWidgetLarge.class.getName());
        WidgetDataCache.getInstance().removeAllWidgets(NewsWidgetLarge.class.getName());
    }

    /**
     * Builds the complete view for one widget; every branch assigns views, so the result is never
     * null. direction and longerWait are passed on to getNextItem, and longerWait also switches
     * the refresh button to its stop state.
     */
    public static RemoteViews buildUpdate(Context context, int appWidgetId, int direction, boolean longerWait) {

        Diagnostics.d(TAG, "Building update: " + appWidgetId);
        Configuration.setApplicationContext(context);
        Configuration.InitializeProperties();
        
        WidgetDataCache dCache = WidgetDataCache.getInstance();
        String groupId = dCache.getCategoryId(appWidgetId);
        // If groupId names no bookmark, bmark is null. The no-story branch then shows the initial
        // configure layout, and the category label is left empty.
        Bookmark bmark = GroupDataCache.getInstance().getBookmarkById(groupId);
        Resources res = context.getResources();
        RemoteViews views = null;
        int widgetLayout;

        Intent configure = new Intent(context, WidgetConfigureActivity.class);
        configure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        configure.putExtra("widgetId", appWidgetId);
        // Using appWidgetId as the request code keeps each widget's configure intent separate. The
        // widget id travels both under the standard AppWidgetManager key and under "widgetId".
        PendingIntent pendingConfig = PendingIntent.getActivity(context, appWidgetId, configure, PendingIntent.FLAG_UPDATE_CURRENT);
        
        int position = dCache.getPosition(appWidgetId);
        Diagnostics.d(TAG, "Bookmark is at position: " + position + " direction:" + direction);
        Story nItem = getNextItem(context, appWidgetId, groupId, position, direction, longerWait);

        if (nItem != null) {

            // Captured before duplicates are resolved, so the click intent names the id as it is
            // listed in this category while the view shows the resolved story.
            String originalItemId = nItem.Id;

            if (nItem.isDupItem())
                nItem = nItem.resolveDupItem();

            // The sports layouts are used only for a parsed event with exactly two participants. A
            // null event or any other count leaves views null, so the news layout below is used.
            // For example, a soccer event with three participants gets the news layout.
            if (nItem.isSoccerContent()){
                SoccerEvent soccerEvent = ((SoccerEvent)(nItem.getParsedContent()));

                if (soccerEvent != null)
                {
                    if (soccerEvent.getParticipantCount() == 2){
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_soccer_large);
                        views = getSoccerViews(context, views, nItem, appWidgetId);
                    }
                }
            }
            else if (nItem.isFootballContent()){
                FootballEvent footballEvent = ((FootballEvent)(nItem.getParsedContent()));

                if (footballEvent != null)
                {
                    if (footballEvent.getParticipantCount() == 2){
                        views = new RemoteViews(context.getPackageName(), R.layout.widget_football_large);
                        views = getFootballViews(context, views, nItem, appWidgetId);
                    }
                }                
                
            }

            if (views == null)
            {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_news_large);
                Enclosure thumbnail = null;
                // A thumbnail is considered only when image downloads are enabled. Otherwise the
                // code falls through to the generic thumbnail images.
                if (AppSettings.getInstance().getDownloadImages())
                    thumbnail = nItem.getThumbnail();
                
                if (thumbnail != null) {
                    Bitmap bitmap = thumbnail.getBitmap();
                    if (bitmap != null) {
                        views.setImageViewBitmap(R.id.headline_image, bitmap);
                        views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                    } else {
                        // The bitmap is not available yet. A category placeholder is shown, and a
                        // listener tied to this widget id is registered for when the image is
                        // ready.
                        int place_holder = Utils.getDrawableResource(context, groupId, true);
                        views.setImageViewResource(R.id.headline_image, place_holder);
                        views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                        thumbnail.setImageReadyListener(new WidgetImageListener(context, appWidgetId), null);
                    }
                } else {
                    // Without a thumbnail, feed items get the RSS image and all other items get
                    // the generic one.
                    if (nItem.isFeed())
                        views.setImageViewResource(R.id.headline_image, R.drawable.rss_thumb);
                    else {
                        views.setImageViewResource(R.id.headline_image, R.drawable.thumb);
                    }
                    views.setViewVisibility(R.id.headline_image, View.VISIBLE);
                }

                if (!nItem.isUndated()) {
                    // Dated items show the time elapsed since their timestamp; undated ones get an
                    // empty label.
                    long now = new Date().getTime();
                    String formated_time = Utils.formatTimeSince(context, now, nItem.getTimestampLong());
                    views.setTextViewText(R.id.timestamp, formated_time);
                } else {
                    views.setTextViewText(R.id.timestamp, "");
                }
                
                SpannableString s = new SpannableString(nItem.getTitle());
                // The span covers the whole title: bold while the story is unread, normal once it
                // has been read.
                if (nItem.isStoryRead()) {
                    s.setSpan(new StyleSpan(Typeface.NORMAL), 0, nItem.getTitle().length(), 0);
                } else {
                    s.setSpan(new StyleSpan(Typeface.BOLD), 0, nItem.getTitle().length(), 0);
                }
                views.setTextViewText(R.id.headline_title, s);

                String storyTxt = nItem.Story;
                if ( storyTxt != null && storyTxt.length() > 0) {
                    // Exact <br/> tags become newlines, then every other tag is stripped
                    // non-greedily. Example: "A<br/>B <b>C</b>" becomes "A\nB C". Other spellings
                    // such as <br> are simply removed. Null or empty text is passed through
                    // unchanged.
                    storyTxt = storyTxt.replaceAll("\\<br/>", "\n").replaceAll("\\<.*?>", "");
                }
                views.setTextViewText(R.id.story_summary, storyTxt);
            }
            
            Intent intent;
            // Photo items open the image viewer; everything else opens the story viewer.
            if (nItem.isPhoto())
                intent = new Intent(context, ImageViewerActivity.class);
            else
                intent = new Intent(context, ItemViewerActivity.class);

            intent.putExtra("restoreState", false);
            intent.putExtra("BOOKMARKID", groupId);
            intent.putExtra("STORY_ID", originalItemId);
            intent.putExtra("widgetId", appWidgetId);
            Diagnostics.d(TAG, "UpdateIntent:" + originalItemId);
            // appWidgetId is the request code here too, so two widgets showing different stories
            // do not overwrite each other's click intents.
            PendingIntent pending = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setOnClickPendingIntent(R.id.story_layout, pending);

            /** is this first item? */
            int pos = dCache.getPosition(appWidgetId);
            Intent updatePrev;
            // Previous is live only after the first item. At position 0 the button is greyed and
            // sends ACTION_DISABLED without a widget id.
            if (pos > 0) {
                updatePrev = new Intent(UpdateService.ACTION_PREV);
                updatePrev.setClass(context, UpdateService.class);
                updatePrev.putExtra("widgetId", appWidgetId);
                views.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, appWidgetId, updatePrev,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.left, R.drawable.widget_previous);
            } else {
                updatePrev = new Intent(UpdateService.ACTION_DISABLED);
                updatePrev.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.left, PendingIntent.getService(context, appWidgetId, updatePrev,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.left, R.drawable.widget_previous_disabled);
            }

            /** is this last item? */
            int count = dCache.getCount(appWidgetId) - 1;
            Intent updateNext;
            if (pos < count) {
                updateNext = new Intent(UpdateService.ACTION_NEXT);
                updateNext.setClass(context, UpdateService.class);
                updateNext.putExtra("widgetId", appWidgetId);

                views.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, appWidgetId, updateNext,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.right, R.drawable.widget_next);
            } else {
                updateNext = new Intent(UpdateService.ACTION_DISABLED);
                updateNext.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.right, PendingIntent.getService(context, appWidgetId, updateNext,
                        PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.right, R.drawable.widget_next_disabled);
            }

            /** is a refresh in progress? */
            Intent updateRefresh;
            // While a longer wait is under way, the refresh button shows a stop icon and sends
            // only ACTION_DISABLED.
            if (longerWait) {
                updateRefresh = new Intent(UpdateService.ACTION_DISABLED);
                updateRefresh.setClass(context, UpdateService.class);
                views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, appWidgetId,
                        updateRefresh, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.refresh, R.drawable.widget_stop_dark);
            } else {
                updateRefresh = new Intent(UpdateService.ACTION_REFRESH);
                updateRefresh.setClass(context, UpdateService.class);
                updateRefresh.putExtra("widgetId", appWidgetId);
                views.setOnClickPendingIntent(R.id.refresh, PendingIntent.getService(context, appWidgetId,
                        updateRefresh, PendingIntent.FLAG_UPDATE_CURRENT));
                views.setImageViewResource(R.id.refresh, R.drawable.widget_refresh);
            }

            Intent updatePlay;
            updatePlay = new Intent(UpdateService.ACTION_PLAY);
            updatePlay.setClass(context, UpdateService.class);
            updatePlay.putExtra("widgetId", appWidgetId);
            // The play button is always live. Its icon shows pause while play mode is on and play
            // otherwise.
            views.setImageViewResource(R.id.play, dCache.isPlayMode(appWidgetId) ? R.drawable.widget_pause
                    : R.drawable.widget_play);
            views.setOnClickPendingIntent(R.id.play, PendingIntent.getService(context, appWidgetId, updatePlay,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            views.setTextViewText(R.id.category, bmark != null ? bmark.Label : "");
            // Tapping the category title opens the widget's configuration in every story layout.
            views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
        } else {
            /** initial loading*/
            if (bmark != null) {
                // No story was returned but the category exists, so the loading layout is shown
                // with the category label.
                int count = dCache.getCount(appWidgetId);
                boolean serverUpdating = dCache.getServerUpdating(appWidgetId);
                widgetLayout = R.layout.widget_loading_large;
                views = new RemoteViews(context.getPackageName(), widgetLayout);
                views.setTextViewText(R.id.category, bmark.Label);
                //If there are no stories in the bookmark and no server update is running,
                //show that there is nothing to display
                if (count == 0 && !serverUpdating) {
                    if (bmark.isSportsScore()) 
                        views.setTextViewText(R.id.loading, res.getString(R.string.no_scores));
                    else
                        views.setTextViewText(R.id.loading, res.getString(R.string.no_stories));
                } else {
                    // Cached stories or a running server update mean data is expected, so the
                    // loading text is shown even when count is above zero.
                    views.setTextViewText(R.id.loading, res.getString(R.string.loading_headlines));
                }
                Diagnostics.w(TAG, "buildUpdate couldn't find data - count: " + count + " server updating? " + serverUpdating);
                views.setOnClickPendingIntent(R.id.title_layout, pendingConfig);
            } else {
                Diagnostics.w(TAG, "buildUpdate bookmark is null - category not found");
                // Unknown category: the initial layout's button opens configuration for this
                // widget.
                views = new RemoteViews(context.getPackageName(), R.layout.widget_initial);
                views.setOnClickPendingIntent(R.id.widget_config, pendingConfig);
            }
        }
        return views;
    }
}
