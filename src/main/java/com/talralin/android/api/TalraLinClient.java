package com.talralin.android.api;

import android.os.Handler;
import android.os.Looper;

import com.talralin.android.logging.Logger;

/**
 * The backend client, shared by both apps.
 */
public class TalraLinClient
{
	private static String LOG_TAG = TalraLinClient.class.getName();

	private static TalraLinClient instance;

	public static TalraLinClient getInstance()
	{
		return instance;
	}

	private volatile boolean remotesAvailable = true;

	/**
	 * False once the user turned remote control off (a restricted device); true otherwise.
	 */
	public boolean remotesEnabled()
	{
		return remotesAvailable;
	}

	public void setRemotesAvailable(boolean available)
	{
		remotesAvailable = available;
	}

	/**
	 * The status part of a backend reply: a code, zero for success, and the server's message.
	 */
	public static class ResponseStatus
	{
		public int Code;
		public String Message;

		public String getMessage()
		{
			return Message;
		}
	}

	/**
	 * A callback run on the worker thread. The defaults log failures and do nothing else, and
	 * overrides may call them.
	 */
	public static class DefaultApiCallback<T> implements ApiCallback<T>
	{
		@Override
		public void onCompleted(T result)
		{
		}

		@Override
		public void onException(Exception ex)
		{
			Logger.Log.e(LOG_TAG, "Api call failed: " + ex);
		}

		@Override
		public void onApiException(ApiException ex)
		{
			Logger.Log.e(LOG_TAG, "Api call refused: " + ex.getMessage());
		}

		@Override
		public void onFinished()
		{
		}
	}

	/**
	 * A callback whose *Handler methods run on the UI thread, in the order the worker reports.
	 */
	public static class DefaultApiCallbackHandler<T> implements ApiCallback<T>
	{
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		@Override
		public void onCompleted(final T result)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onCompletedHandler(result);
				}
			});
		}

		@Override
		public void onException(final Exception ex)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onExceptionHandler(ex);
				}
			});
		}

		@Override
		public void onApiException(final ApiException ex)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onApiExceptionHandler(ex);
				}
			});
		}

		@Override
		public void onFinished()
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onFinishedHandler();
				}
			});
		}

		public void onCompletedHandler(T result)
		{
		}

		public void onExceptionHandler(Exception ex)
		{
			Logger.Log.e(LOG_TAG, "Api call failed: " + ex);
		}

		public void onApiExceptionHandler(ApiException ex)
		{
			Logger.Log.e(LOG_TAG, "Api call refused: " + ex.getMessage());
		}

		public void onFinishedHandler()
		{
		}
	}
}
