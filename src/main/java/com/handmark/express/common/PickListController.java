package com.handmark.express.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.mpp.BaseActivity;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.controller.BaseActivityController;
import com.handmark.mpp.debug.Diagnostics;

/**
 * The picker of an express channel, hosted by GenericActivity in express_pick_list: a plain list
 * of the choices of the "type" extra, the string array "pick_" + type. Each choice is an id with
 * '+' separators, shown with commas; the one tapped goes back in the result's "location" extra.
 */
public class PickListController extends BaseActivityController
{
	private static final String TAG = "express:PickListController";

	@Override
	public void onCreate(final BaseActivity activity, Bundle savedInstanceState)
	{
		super.onCreate(activity, savedInstanceState);
		String type = getIntent().getStringExtra("type");
		int choicesId = getResources().getIdentifier("pick_" + type, "array", activity.getPackageName());
		if (choicesId == 0)
		{
			Diagnostics.e(TAG, "no choices for type " + type);
			activity.finish();
			return;
		}
		final String[] ids = getResources().getStringArray(choicesId);
		String[] labels = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			labels[i] = ids[i].replace('+', ',');
		ListView list = (ListView)findViewById(R.id.pick_list);
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, labels));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent result = new Intent();
				result.putExtra("location", ids[position]);
				activity.setResult(Activity.RESULT_OK, result);
				activity.finish();
			}
		});
	}
}
