package com.talralin.android.api;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talralin.android.api.model.persistance.DatabaseHelper;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/**
 * Starts the backend stand-in on a free loopback port and starts the client against it the way the
 * apps do, through TalraLinClient.init.
 */
public abstract class BackendTestCase
{
	protected static final long HALF_HOUR = 30 * 60 * 1000L;

	protected Backend backend;
	protected TalraLinClient client;
	protected Application app;

	@Before
	public void startClient() throws Exception
	{
		backend = Backend.start(0);
		System.setProperty(TalraLinClient.BASE_URL_PROPERTY, "http://127.0.0.1:" + backend.port() + "/");
		// Each test has a new application and database; the helper singleton must not outlive them.
		for (String name : new String[] { "instance", "database" })
		{
			Field field = DatabaseHelper.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		TalraLinClient.init(app);
		client = TalraLinClient.getInstance();
	}

	@After
	public void stopBackend()
	{
		backend.stop();
	}

	/** Signs the data file's demo user in and takes its lineup, as the login screens do. */
	protected void signIn() throws Exception
	{
		client.signInWithDetails(app, "demo", "demo1234").execute();
		client.setLineupId(client.getLineupIdForUser().execute());
	}

	protected static long halfHourNow()
	{
		return System.currentTimeMillis() / HALF_HOUR * HALF_HOUR;
	}

	/** Runs a call that reports to a callback and returns its result, or throws its failure. */
	protected <T> T await(Consumer<ApiCallback<T>> call) throws Exception
	{
		Outcome<T> outcome = new Outcome<T>();
		call.accept(outcome);
		return outcome.get();
	}

	static class Outcome<T> extends TalraLinClient.DefaultApiCallback<T>
	{
		final CountDownLatch finished = new CountDownLatch(1);
		T result;
		Exception failure;

		@Override
		public void onCompleted(T value)
		{
			result = value;
		}

		@Override
		public void onException(Exception ex)
		{
			failure = ex;
		}

		@Override
		public void onApiException(ApiException ex)
		{
			failure = ex;
		}

		@Override
		public void onFinished()
		{
			finished.countDown();
		}

		T get() throws Exception
		{
			assertTrue("call did not finish", finished.await(30, TimeUnit.SECONDS));
			if (failure != null)
			{
				throw failure;
			}
			return result;
		}
	}
}
