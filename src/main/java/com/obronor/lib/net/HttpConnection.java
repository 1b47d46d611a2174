package com.obronor.lib.net;

import android.os.Handler;
import android.os.Message;

import com.obronor.photogrid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Runs one HTTP request on a thread started by ConnectionManager. It reports to its handler: 0 when
 * started, 1 with the exception, 2 with the body text.
 */
public class HttpConnection implements Runnable {

	public static int a = R.attr.mapType;

	public static int b = R.attr.maskedWalletDetailsBackground;

	public static int c = R.attr.maskedWalletDetailsButtonBackground;

	public static int d = R.attr.maskedWalletDetailsButtonTextAppearance;

	public static int e = R.attr.maskedWalletDetailsHeaderTextAppearance;

	public static int f = R.attr.maskedWalletDetailsLogoImageType;

	public static int g = R.attr.uiCompass;

	public static int h = R.attr.uiRotateGestures;

	public static int i = R.attr.uiScrollGestures;

	public static int j = R.attr.cameraBearing;

	public static int k = R.attr.cameraTargetLat;

	public static int l = R.attr.cameraTargetLng;

	public static int m = R.attr.cameraTilt;

	private String url;
	/**
	 * Stays 0 unless get sets it.
	 */
	private int requestId = 0;
	private Handler handler;
	private int requestMode;
	private HttpClient httpClient;

	public HttpConnection(Handler handler) {
		this.handler = handler;
	}

	public HttpConnection() {
		// new Handler() binds to the calling thread's looper, so this constructor needs a looper
		// thread.
		this(new Handler());
	}

	public void request(int requestMode, String url, String data) {
		this.requestMode = requestMode;
		this.url = url;
		// Queues this task with ConnectionManager, which may start it on a new thread at once.
		ConnectionManager.getInstance().push(this);
	}

	public void get(String url, int requestId) {
		// The request id is echoed as both arg1 and arg2 of message 2.
		this.requestId = requestId;
		request(0, url, null);
	}

	// Handler messages: 0 = started, 1 = failed, 2 = response text
	@Override
	public void run() {
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connect and read timeouts are both 25000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
		HttpConnectionParams.setSoTimeout(httpParams, 25000);
		// A new client per request, shut down at the end of run.
		httpClient = new DefaultHttpClient(httpParams);

		// Sent before the request; DataLoader ignores it.
		handler.sendMessage(Message.obtain(handler, 0));

		try {
			HttpResponse httpResponse = null;

			// Only mode 0 sends a request. Any other mode leaves httpResponse null, and the
			// failure is reported as message 1.
			switch (requestMode) {
			case 0:
				HttpGet httpGet = new HttpGet(url);
				httpResponse = httpClient.execute(httpGet);
				break;
			}
			readResponse(httpResponse.getEntity());
		} catch (Exception e) {
			// Any exception, timeouts included, becomes message 1 with the exception as obj; no
			// message 2 follows.
			handler.sendMessage(Message.obtain(handler, 1, e));
		}
		// Runs after the catch, so the connection is shut down whether the request succeeded or
		// failed.
		httpClient.getConnectionManager().shutdown();
		// This runs after both success and failure, so the task always frees its slot in ConnectionManager.
		ConnectionManager.getInstance().finish(this);
	}

	private void readResponse(HttpEntity entity) throws IllegalStateException,
			IOException {
		// With no charset named, InputStreamReader decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				entity.getContent()));

		String line = "";
		String result = "";
		// Line breaks are dropped, so the lines are joined with no separator.
		while ((line = reader.readLine()) != null) {
			// e.g. a body of "{", "\"a\":1", "}" on three lines arrives as {"a":1}.
			result += line;
		}
		reader.close();

		// Sent from the worker thread; the handler delivers it on its own looper.
		Message msg = Message.obtain(handler, 2, requestId, requestId, result);
		handler.sendMessage(msg);
	}
}
