package com.handmark.mpp.PEX;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.handmark.mpp.data.BookmarkItem;
import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.ContentParserFactory;
import com.handmark.mpp.data.GroupDataCache;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.Story;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.data.sports.ScoreEvent;
import com.handmark.mpp.data.sports.football.FootballEvent;
import com.handmark.mpp.data.sports.soccer.SoccerEvent;

/**
 * Base of the news widgets: UpdateService builds their views, one story of the widget's category
 * at a time.
 */
public abstract class NewsWidget extends AppWidgetProvider {

    static {
        // Score items carry their game in the abstract
        ContentParserFactory.getInstance().registerParser("soccer", new SoccerEvent.Parser());
        ContentParserFactory.getInstance().registerParser("football", new FootballEvent.Parser());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The widget can be the first of the app to run in its process
        Configuration.setApplicationContext(context.getApplicationContext());
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        UpdateService.requestUpdate(getClass().getName(), appWidgetIds);
        context.startService(new Intent(context, UpdateService.class));
    }

    /**
     * The story direction steps away from position, kept within the category's items, and stored
     * as the widget's position. Null when the category is unknown or has no items.
     */
    public static Story getNextItem(Context context, int widgetId, String groupId, int position, int direction,
            boolean longerWait) {
        WidgetDataCache dCache = WidgetDataCache.getInstance();
        if (GroupDataCache.getInstance().getBookmarkById(groupId) == null)
            return null;
        BookmarkItem bItem = ItemsDataCache.getInstance().getBookmarkItemById(groupId);
        int count = bItem.getItemsCount();
        dCache.setCount(widgetId, count);
        if (count == 0)
            return null;
        position = Math.max(0, Math.min(count - 1, position + direction));
        dCache.setPosition(widgetId, position);
        return bItem.getItem(position);
    }

    public static RemoteViews getSoccerViews(Context context, RemoteViews views, Story item, int widgetId) {
        return getScoreViews(views, (SoccerEvent) item.getParsedContent());
    }

    public static RemoteViews getFootballViews(Context context, RemoteViews views, Story item, int widgetId) {
        return getScoreViews(views, (FootballEvent) item.getParsedContent());
    }

    private static RemoteViews getScoreViews(RemoteViews views, ScoreEvent event) {
        views.setTextViewText(R.id.participant1, event.getParticipantName(0));
        views.setTextViewText(R.id.participant1_score, event.getScore(0));
        views.setTextViewText(R.id.participant2, event.getParticipantName(1));
        views.setTextViewText(R.id.participant2_score, event.getScore(1));
        views.setTextViewText(R.id.event_status, event.getStatus());
        return views;
    }
}
