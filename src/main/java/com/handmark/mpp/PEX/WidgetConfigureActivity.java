/*
 * Configures one widget's category. The widget id is read from the standard extra, or else from
 * the "widgetId" extra used when the title bar is tapped. The list adapter observes ItemsDataCache
 * while the screen lives, and the widget's current category is checked. A tap stores the choice,
 * starts an UpdateService refresh for the widget and returns RESULT_OK.
 */
package com.handmark.mpp.PEX;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.mpp.data.Configuration;
import com.handmark.mpp.data.GroupListItem;
import com.handmark.mpp.data.ItemsDataCache;
import com.handmark.mpp.data.WidgetDataCache;
import com.handmark.mpp.debug.Diagnostics;
import com.handmark.mpp.widget.WidgetConfigureAdapter;

/**
 * Picks the category a widget shows, when the widget is added or its title bar is tapped. The
 * widget then shows the category while its feed is fetched.
 */
public class WidgetConfigureActivity extends Activity implements AdapterView.OnItemClickListener {

    private static final String TAG = "mpp:WidgetConfigureActivity";

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
    private WidgetConfigureAdapter mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Configuration.setActivityContext(this);
        // Backing out leaves the widget as it was
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure);

        Intent intent = getIntent();
        // Example: started by the widget host, EXTRA_APPWIDGET_ID is present and is used. Started
        // with only "widgetId", that value is used instead.
        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                intent.getIntExtra("widgetId", AppWidgetManager.INVALID_APPWIDGET_ID));
        // No id means there is no widget to configure; the activity ends with the RESULT_CANCELED
        // already set.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Diagnostics.w(TAG, "no widget id");
            finish();
            return;
        }

        mAdapter = new WidgetConfigureAdapter(this);
        // Registered so the list follows changes in the cached items; onDestroy unregisters it.
        ItemsDataCache.getInstance().registerObserver(mAdapter);
        ListView list = (ListView) findViewById(R.id.widget_list);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        String groupId = WidgetDataCache.getInstance().getCategoryId(mAppWidgetId);
        // An empty id means no category has been chosen yet, so nothing is checked.
        if (groupId.length() > 0) {
            int position = mAdapter.getItemPosition(groupId);
            list.setItemChecked(position, true);
            list.setSelection(position);
        }
    }

    @Override
    protected void onDestroy() {
        // mAdapter is still null when onCreate finished early for a missing id.
        if (mAdapter != null)
            ItemsDataCache.getInstance().unregisterObserver(mAdapter);
        super.onDestroy();
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object item = mAdapter.getItem(position);
        // A row that is not a GroupListItem is ignored and the screen stays open.
        if (!(item instanceof GroupListItem))
            return;
        WidgetDataCache.getInstance().setCategoryId(mAppWidgetId, ((GroupListItem) item).getId(),
                NewsWidgetLarge.class.getName());

        Intent refresh = new Intent(UpdateService.ACTION_REFRESH);
        refresh.setClass(this, UpdateService.class);
        refresh.putExtra("widgetId", mAppWidgetId);
        startService(refresh);

        Intent result = new Intent();
        // The widget host needs RESULT_OK with the same widget id to keep a newly added widget.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, result);
        finish();
    }
}
