/*
 * Checks WebActivity against a local SafeBrowsingServer whose only unsafe URL is UNSAFE. The open
 * helper points the activity's google_api_url field at that server before setup, then polls while
 * progress_layout is visible. With "openUrl" set, a flagged URL shows danger_layout and loads
 * nothing until the user chooses. Without it, the URL loads directly. A server is started in the
 * constructor and stopped after each test.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import safebrowsing.SafeBrowsingServer;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	/**
	 * The quotes must be escaped in the lookup's JSON body, and the server unescapes them before
	 * comparing.
	 */
	private static final String UNSAFE = "http://unsafe.example/\"download\"";
	private static final String SAFE = "http://safe.example/";

	/**
	 * JUnit makes a new instance per test, so each test has its own server on a port the system
	 * picks.
	 */
	private final SafeBrowsingServer server;

	public WebActivityTest() throws Exception {
		server = new SafeBrowsingServer(UNSAFE);
	}

	@After
	public void stopServer() {
		server.close();
	}

	/** Opens the web screen with its lookup pointed at the stand-in server, and waits for any answer. */
	private WebActivity open(String url, boolean check) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
		if (check) {
			intent.putExtra("openUrl", true);
		}
		ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class, intent);
		// Set before setup() so the address is in place before the activity's lifecycle runs.
		ReflectionHelpers.setField(controller.get(), "google_api_url", server.url());
		WebActivity activity = controller.setup().get();
		// Polls at most 200 times at 20 ms, about 4 s, while progress shows. The HTTP answer comes
		// from outside the main looper, so each round sleeps and then runs what was posted. The
		// loop is skipped when no lookup was asked for.
		for (int i = 0; check && !activity.isFinishing() && i < 200
				&& activity.findViewById(R.id.progress_layout).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return activity;
	}

	private static String loaded(WebActivity activity) {
		// Null means the WebView loaded nothing.
		return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void flaggedUrlWaitsForTheUser() throws Exception {
		WebActivity activity = open(UNSAFE, true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.danger_layout).getVisibility());
		assertNull(loaded(activity));
		// Continuing loads the flagged URL anyway.
		activity.findViewById(R.id.safe_goon_btn).performClick();
		assertEquals(UNSAFE, loaded(activity));

		activity = open(UNSAFE, true);
		activity.findViewById(R.id.safe_back_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void webScreenRules() throws Exception {
		WebActivity activity = open(SAFE, true);
		// A URL that is not flagged loads with no warning.
		assertEquals(View.GONE, activity.findViewById(R.id.danger_layout).getVisibility());
		assertEquals(SAFE, loaded(activity));

		activity = open(UNSAFE, false);
		assertEquals(UNSAFE, loaded(activity));
		activity.findViewById(R.id.share_btn).performClick();
		Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// endsWith because the share text can carry more before the URL.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(UNSAFE));
		activity.findViewById(R.id.close_btn).performClick();
		assertTrue(activity.isFinishing());

		// With no active network, a screen that must check finishes at once with a toast.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertTrue(open(SAFE, true).isFinishing());
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
	}
}
