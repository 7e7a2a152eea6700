package com.talralin.android.gtv.lineup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.gtv.R;
import com.talralin.android.gtv.ui.xlarge.Dashboard;
import com.talralin.android.logging.Logger;

/**
 * Shows the lineup chosen (or auto-detected) for a zip code. Done makes it the user's lineup and
 * opens the Dashboard; the user may instead change the zip code or, for an auto-detected lineup,
 * pick from the list.
 */
public class ProviderSelectedActivity extends Activity
{
	private static final String LOG_TAG = ProviderSelectedActivity.class.getName();

	private int lineupId;
	private String zipCode;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gtv_provider_selected_view);

		Intent intent = getIntent();
		lineupId = intent.getIntExtra("LineupVal", -1);
		zipCode = intent.getStringExtra("zipcode");
		((TextView) findViewById(R.id.gtv_provider_selected_text)).setText(intent.getStringExtra("selectedProvider"));

		Button confirm = (Button) findViewById(R.id.gtv_provider_confirm);
		confirm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				confirm();
			}
		});
		confirm.requestFocus();

		findViewById(R.id.gtv_provider_change_zip).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent(ProviderSelectedActivity.this, ProviderZipCodeActivity.class);
				i.putExtra("zipcode", zipCode);
				startActivity(i);
				finish();
			}
		});

		View notMine = findViewById(R.id.gtv_provider_not_mine);
		if (intent.getBooleanExtra("autoDetected", false))
		{
			notMine.setVisibility(View.VISIBLE);
			notMine.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent i = new Intent(ProviderSelectedActivity.this, ProviderSelectionActivity.class);
					i.putExtra("zipcode", zipCode);
					i.putExtra("forceUserLineupSelection", true);
					startActivity(i);
					finish();
				}
			});
		}
	}

	/**
	 * A new lineup is stored on the server and then here, and the cached data of the old one is
	 * dropped, before the Dashboard opens.
	 */
	private void confirm()
	{
		final TalraLinClient client = TalraLinClient.getInstance();
		if (lineupId <= 0 || lineupId == client.getLineupId())
		{
			openDashboard();
			return;
		}
		Logger.Log.v(LOG_TAG, "Lineup changed to %d", lineupId);
		client.setLineupInfoForUser(zipCode, lineupId).beginExecute(new TalraLinClient.DefaultApiCallbackHandler<Integer>()
		{
			@Override
			public void onCompletedHandler(Integer result)
			{
				// Only a lineup that the server stored is taken here, so both keep the same one.
				client.setLineupId(lineupId);
				DataCleanserFactory.sendCleanersMessage(DataCleanserFactory.DataMessage.AllData);
			}

			@Override
			public void onFinishedHandler()
			{
				openDashboard();
			}
		});
	}

	private void openDashboard()
	{
		startActivity(new Intent(this, Dashboard.class));
		finish();
	}
}
