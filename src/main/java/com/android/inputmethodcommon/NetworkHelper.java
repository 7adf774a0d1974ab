/*
 * Keeps one Volley request queue for the process and sends requests through it with a shared tag
 * and retry policy. The holder class builds the instance on first access, so getInstance stores
 * the application context before touching it; later calls overwrite sContext, but the queue keeps
 * the first context.
 */
package com.android.inputmethodcommon;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.RetryPolicy;
import com.android.volley.toolbox.Volley;

public class NetworkHelper {

	private static Context sContext = null;
	private final RequestQueue mRequestQueue;

	/**
	 * Applied to each request in add: a 1000 ms initial timeout, at most one retry, and a backoff
	 * multiplier of 1.0.
	 */
	private final RetryPolicy retryPolicy = new DefaultRetryPolicy(
			1000, 1, 1.0f);

	private static class SingletonHolder {
		private static final NetworkHelper sInstance = new NetworkHelper(
				sContext);
	}

	private NetworkHelper(final Context context) {
		mRequestQueue = Volley.newRequestQueue(context);
	}

	public static NetworkHelper getInstance(final Context context) {
		sContext = context.getApplicationContext();
		return SingletonHolder.sInstance;
	}

	public void add(final Request<?> request) {
		request.setTag("tag");
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}
}
