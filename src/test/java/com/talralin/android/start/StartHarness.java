package com.talralin.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.mobile.ui.socialnetwork.netflix.NetFlix;
import com.talralin.android.mobile.ui.socialnetwork.twitter.TwitterApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import backend.Backend;
import dish.DishReceiver;
import gtvhost.GoogleTvHost;
import oauth.OAuthServer;

/**
 * The host side of ./start: starts the stand-ins on loopback, launches the app's launcher activity
 * with the launcher intent, follows each activity it starts while the main looper runs, then prints
 * the screen (activity and visible texts) and writes target/screens/APP-ACTIVITY.png.
 * The app is named by the system property talralin.start (mobile or gtv). Not a test: ./start runs
 * it through surefire by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartHarness
{
	/** Launcher activity of each app. */
	private static final Map<String, String> LAUNCHERS = new LinkedHashMap<String, String>();
	static
	{
		LAUNCHERS.put("mobile", "com.talralin.android.mobile.Main");
		LAUNCHERS.put("gtv", "com.talralin.android.gtv.Main");
	}

	/** How long the screens get to settle (network callbacks included) before the screen is shown. */
	private static final long SETTLE_MS = 3000;

	/** A stand-in from stubs/servers that runs beside the app. */
	interface StandIn
	{
		/** Starts it on loopback and points the app's settings at it. */
		void start() throws Exception;

		void stop();
	}

	/**
	 * The stand-ins an app's run starts, in order. Add a stand-in here; an app's own platform
	 * stand-ins go in its branch.
	 */
	static List<StandIn> standIns(String app)
	{
		List<StandIn> standIns = new ArrayList<StandIn>();
		standIns.add(new StandIn()
		{
			private Backend backend;

			public void start() throws Exception
			{
				backend = Backend.start(0);
				System.setProperty(TalraLinClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + backend.port() + "/");
				// The application started before the stand-in: start the client again against it.
				TalraLinClient.init(RuntimeEnvironment.getApplication());
				System.out.println("backend stand-in on 127.0.0.1:" + backend.port());
			}

			public void stop()
			{
				backend.stop();
			}
		});
		if ("mobile".equals(app))
		{
			// The OAuth services the phone app links: Twitter and Netflix.
			standIns.add(new StandIn()
			{
				private OAuthServer oauth;

				public void start() throws Exception
				{
					oauth = OAuthServer.start(0);
					System.setProperty(TwitterApp.URL_PROPERTY, "http://127.0.0.1:" + oauth.port() + "/");
					System.setProperty(NetFlix.URL_PROPERTY, "http://127.0.0.1:" + oauth.port() + "/");
					System.out.println("OAuth stand-in on 127.0.0.1:" + oauth.port());
				}

				public void stop()
				{
					oauth.stop();
				}
			});
		}
		if ("gtv".equals(app))
		{
			// The Google TV host: device list service, channel and stream providers, tv: handler.
			standIns.add(new StandIn()
			{
				public void start() throws Exception
				{
					GoogleTvHost.install(RuntimeEnvironment.getApplication());
				}

				public void stop()
				{
				}
			});
			// The DISH receiver the TV's default device names; its SSDP answer is on 127.0.0.1:1900.
			standIns.add(new StandIn()
			{
				private DishReceiver receiver;

				public void start() throws Exception
				{
					receiver = new DishReceiver().start();
					System.out.println("DISH receiver stand-in, SSDP on 127.0.0.1:1900");
				}

				public void stop()
				{
					receiver.stop();
				}
			});
		}
		return standIns;
	}

	@Test
	public void start() throws Exception
	{
		String app = System.getProperty("talralin.start", "mobile");
		String launcher = LAUNCHERS.get(app);
		if (launcher == null)
		{
			throw new IllegalArgumentException("Unknown app " + app + "; one of " + LAUNCHERS.keySet());
		}
		List<StandIn> standIns = standIns(app);
		for (StandIn standIn : standIns)
		{
			standIn.start();
		}
		try
		{
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(RuntimeEnvironment.getApplication(), launcher);
			Activity shown = follow(intent);
			show(app, shown);
		}
		finally
		{
			for (StandIn standIn : standIns)
			{
				standIn.stop();
			}
		}
	}

	/** Starts the intent's activity and each one it starts in turn; returns the one left showing. */
	private Activity follow(Intent intent) throws Exception
	{
		Application application = RuntimeEnvironment.getApplication();
		List<Activity> stack = new ArrayList<Activity>();
		while (intent != null)
		{
			// A tv: view intent goes to the Google TV host, which shows it on the TV.
			if (GoogleTvHost.view(intent))
			{
				System.out.println("TV shows " + intent.getData());
				intent = shadowOf(application).getNextStartedActivity();
				continue;
			}
			String name = intent.getComponent().getClassName();
			Class<? extends Activity> type;
			try
			{
				type = Class.forName(name).asSubclass(Activity.class);
			}
			catch (ClassNotFoundException e)
			{
				System.out.println("started " + name + ", which is not in the build yet");
				break;
			}
			System.out.println("started " + name);
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
			stack.add(controller.get());
			settle();
			intent = shadowOf(application).getNextStartedActivity();
		}
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			if (!stack.get(i).isFinishing())
			{
				return stack.get(i);
			}
		}
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/** Lets the main looper run until nothing new starts for a while. */
	private static void settle() throws InterruptedException
	{
		long end = System.currentTimeMillis() + SETTLE_MS;
		while (System.currentTimeMillis() < end)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Prints the activity and its visible texts, and saves the screen as a PNG. */
	private static void show(String app, Activity activity) throws Exception
	{
		if (activity == null)
		{
			throw new IllegalStateException("no screen: the launcher is not in the build");
		}
		View root = activity.getWindow().getDecorView();
		System.out.println("screen: " + activity.getClass().getName());
		List<String> texts = new ArrayList<String>();
		collectTexts(root, texts);
		for (String text : texts)
		{
			System.out.println("  " + text);
		}
		int width = root.getWidth() > 0 ? root.getWidth() : 480;
		int height = root.getHeight() > 0 ? root.getHeight() : 800;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		root.draw(canvas);
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, app + "-" + activity.getClass().getSimpleName() + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		finally
		{
			out.close();
		}
		System.out.println("saved " + file.getPath());
	}

	private static void collectTexts(View view, List<String> texts)
	{
		if (!view.isShown())
		{
			return;
		}
		if (view instanceof TextView)
		{
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0)
			{
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				collectTexts(group.getChildAt(i), texts);
			}
		}
	}
}
