package com.talralin.android.api;

/**
 * Receives the outcome of ApiCall.beginExecute: onCompleted, or one of the two exception
 * callbacks, then always onFinished.
 */
public interface ApiCallback<T>
{
	void onCompleted(T result);

	void onException(Exception ex);

	void onApiException(ApiException ex);

	void onFinished();
}
