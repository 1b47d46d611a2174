package com.google.android.gms.a;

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
 * Runs one HTTP request on a thread started by d. It reports to handler p: 0 when started, 1 with
 * the exception, 2 with the body text.
 */
public class b implements Runnable {

	public static int a = R.attr.mapType;

	public static int b = R.attr.maskedWalletDetailsBackground;

	public static int c = R.attr.maskedWalletDetailsButtonBackground;

	public static int d_2 = R.attr.maskedWalletDetailsButtonTextAppearance;

	public static int e = R.attr.maskedWalletDetailsHeaderTextAppearance;

	public static int f = R.attr.maskedWalletDetailsLogoImageType;

	public static int g = R.attr.uiCompass;

	public static int h = R.attr.uiRotateGestures;

	public static int i = R.attr.uiScrollGestures;

	public static int j = R.attr.cameraBearing;

	public static int k = R.attr.cameraTargetLat;

	public static int l = R.attr.cameraTargetLng;

	public static int m = R.attr.cameraTilt;

	private String n;
	private int q = 0;
	private Handler p;
	private int o;
	private HttpClient r;

	public b(Handler handler) {
		this.p = handler;
	}

	public b() {
		// new Handler() binds to the calling thread's looper, so this constructor needs a looper
		// thread.
		this(new Handler());
	}

	public void a(int requestMode, String url, String data) {
		this.o = requestMode;
		this.n = url;
		// Queues this task with d, which may start it on a new thread at once.
		d.a().a(this);
	}

	public void a(String url, int requestId) {
		// The request id is echoed as both arg1 and arg2 of message 2.
		this.q = requestId;
		a(0, url, null);
	}

	// Handler messages: 0 = started, 1 = failed, 2 = response text
	@Override
	public void run() {
		BasicHttpParams httpParams = new BasicHttpParams();
		// Connect and read timeouts are both 25000 ms.
		HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
		HttpConnectionParams.setSoTimeout(httpParams, 25000);
		r = new DefaultHttpClient(httpParams);

		p.sendMessage(Message.obtain(p, 0));

		try {
			HttpResponse httpResponse = null;

			// Only mode 0 sends a request. Any other mode leaves httpResponse null, and the
			// failure is reported as message 1.
			switch (o) {
			case 0:
				HttpGet httpGet = new HttpGet(n);
				httpResponse = r.execute(httpGet);
				break;
			}
			a(httpResponse.getEntity());
		} catch (Exception e) {
			p.sendMessage(Message.obtain(p, 1, e));
		}
		r.getConnectionManager().shutdown();
		// This runs after both success and failure, so the task always frees its slot in d.
		d.a().b(this);
	}

	private void a(HttpEntity entity) throws IllegalStateException,
			IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				entity.getContent()));

		String line = "";
		String result = "";
		// Line breaks are dropped, so the lines are joined with no separator.
		while ((line = reader.readLine()) != null) {
			result += line;
		}
		reader.close();

		Message msg = Message.obtain(p, 2, q, q, result);
		p.sendMessage(msg);
	}
}
