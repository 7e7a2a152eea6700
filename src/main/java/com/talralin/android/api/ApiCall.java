package com.talralin.android.api;

/**
 * One request to the backend. execute() runs it on the calling thread; beginExecute runs it on a
 * worker thread and reports to the callback, which may be null.
 */
public abstract class ApiCall<T>
{
	public abstract T execute() throws Exception;

	public void beginExecute(final ApiCallback<T> callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				T result;
				try
				{
					result = execute();
				}
				catch (ApiException ex)
				{
					if (callback != null)
					{
						callback.onApiException(ex);
						callback.onFinished();
					}
					return;
				}
				catch (Exception ex)
				{
					if (callback != null)
					{
						callback.onException(ex);
						callback.onFinished();
					}
					return;
				}
				if (callback != null)
				{
					callback.onCompleted(result);
					callback.onFinished();
				}
			}
		}, getClass().getName()).start();
	}
}
