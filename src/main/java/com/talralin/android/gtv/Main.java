package com.talralin.android.gtv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.model.User;
import com.talralin.android.gtv.dish.DishRemoteStub;
import com.talralin.android.gtv.lineup.ProviderZipCodeActivity;
import com.talralin.android.gtv.remote.services.DishUploaderService;
import com.talralin.android.gtv.ui.modal.WebModal;
import com.talralin.android.gtv.ui.xlarge.Dashboard;
import com.talralin.android.gtv.utility.ApsalarHelpers;
import com.talralin.android.gtv.utility.gtv.TuningHelpers;

import java.security.SecureRandom;

/**
 * The TV app's launcher. It starts the client, analytics, modals, tuning and the DISH receiver
 * search, makes sure a user exists, then opens the lineup screens (no lineup yet), the welcome page
 * (WebModal 0, until hidden) or the Dashboard, and finishes.
 */
public class Main extends Activity
{
	/**
	 * Series and program to open once the Dashboard shows, from a notification; -1 for none.
	 */
	private static long launchSeriesId = -1;
	private static long launchProgramId = -1;

	private static DishRemoteStub dishRemoteStub;

	public static long getLaunchSeriesId()
	{
		return launchSeriesId;
	}

	public static long getLaunchProgramId()
	{
		return launchProgramId;
	}

	public static void clearLaunchSeriesId()
	{
		launchSeriesId = -1;
	}

	public static void clearLaunchProgramId()
	{
		launchProgramId = -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		launchSeriesId = getIntent().getLongExtra("seriesId", -1);
		launchProgramId = getIntent().getLongExtra("programId", -1);

		TalraLinClient.init(this);
		ApsalarHelpers.startSession(this);
		WebModal.setContext(getApplicationContext());

		// The DISH receiver is looked for once the default TV device (and so its model) is known.
		TuningHelpers.init(this, new TalraLinClient.DefaultApiCallback<String>()
		{
			@Override
			public void onCompleted(String deviceId)
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						startDish();
					}
				});
			}
		});

		final TalraLinClient client = TalraLinClient.getInstance();
		if (client.getUser().Id > 0)
		{
			route();
		}
		else
		{
			// A failed registration is logged by the handler; the lineup screens then show the error.
			client.autoRegisterWithPassword(createPassword()).beginExecute(new TalraLinClient.DefaultApiCallbackHandler<User>()
			{
				@Override
				public void onFinishedHandler()
				{
					route();
				}
			});
		}
	}

	private void startDish()
	{
		if (dishRemoteStub == null || !dishRemoteStub.getStarted())
		{
			dishRemoteStub = new DishRemoteStub(this, getApplicationContext());
			dishRemoteStub.start();
		}
		startService(new Intent(getApplicationContext(), DishUploaderService.class));
	}

	private void route()
	{
		Intent next;
		if (TalraLinClient.getInstance().getLineupId() <= 0)
		{
			next = new Intent(this, ProviderZipCodeActivity.class);
		}
		else if (WebModal.displayModal(0))
		{
			next = new Intent(this, WebModal.class);
			next.putExtra("ID", 0);
		}
		else
		{
			next = new Intent(this, Dashboard.class);
		}
		startActivity(next);
		finish();
	}

	/**
	 * A 20-character password of letters and digits for an auto-registered user.
	 */
	private static String createPassword()
	{
		String letters = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		SecureRandom random = new SecureRandom();
		StringBuilder password = new StringBuilder();
		for (int i = 0; i < 20; i++)
		{
			password.append(letters.charAt(random.nextInt(letters.length())));
		}
		return password.toString();
	}
}
