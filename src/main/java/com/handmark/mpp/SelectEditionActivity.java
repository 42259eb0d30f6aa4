/*
 * Shows the comma-separated "editions" property as a list and stores the tapped entry as the
 * edition.
 */
package com.handmark.mpp;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.handmark.mpp.PEX.R;
import com.handmark.mpp.data.Configuration;

/**
 * Lists the editions of the editions property; the one picked is kept. Back cancels.
 */
public class SelectEditionActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.select_edition);
		// Entries are shown untrimmed and trimmed only when stored; for example "US, UK" shows "
		// UK" and stores "UK".
		final String[] editions = Configuration.getProperty("editions").split(",");
		ListView list = (ListView)findViewById(R.id.edition_list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, editions));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Configuration.setEdition(editions[position].trim());
				// RESULT_OK tells the caller an edition was stored; Back leaves the default
				// canceled result.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
