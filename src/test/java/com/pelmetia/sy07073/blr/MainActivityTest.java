/*
 * Robolectric tests that drive MainActivity through its WebView and the shadows of the view and
 * activity. Each scenario calls start() to build a fresh activity, then calls the chrome client,
 * web view client, download listener or key and click handlers directly. It checks the loaded URL,
 * started intents, the splash foreground and whether the activity is finishing. The helpers read
 * the fields that start() sets, so start() must run before any of them.
 */
package com.pelmetia.sy07073.blr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.test.syflb.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * These three are replaced on every start() call, so a test that restarts works only with the
	 * newest activity.
	 */
	private MainActivity activity;
	private WebView webView;
	private ShadowWebView web;

	/**
	 * setup() runs the whole create/start/resume lifecycle, so the first page load has already
	 * happened when this returns.
	 */
	private void start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		webView = activity.findViewById(R.id.webView);
		web = shadowOf(webView);
	}

	private MainActivity.GameWebChromeClient chrome() {
		return (MainActivity.GameWebChromeClient) web.getWebChromeClient();
	}

	/**
	 * Consumes the next started intent; with none, view is null and the test fails on the first
	 * assertion.
	 */
	private void assertOpened(String url) {
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(url, view.getDataString());
	}

	/**
	 * The splash is the decor view's foreground drawable; null means it has been removed.
	 */
	private Drawable splash() {
		return ((FrameLayout) activity.getWindow().getDecorView()).getForeground();
	}

	/**
	 * sourceDir must be set before start(), because the channel is read while the activity is
	 * being set up.
	 */
	private String loadedWithChannel(String apk) {
		RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk;
		start();
		return web.getLastLoadedUrl();
	}

	@Test
	public void startLoadsPortalUnderSplash() {
		start();
		assertEquals("https://game-portal.example/?from=apk&tgid=5550018&askload=1", web.getLastLoadedUrl());
		assertFalse(webView.getSettings().getAllowFileAccess());
		assertNotNull(splash());
	}

	@Test
	public void channelComesFromApk() throws Exception {
		File apk = File.createTempFile("channel", ".apk");
		// The entries stay empty; only their names count.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
			zip.putNextEntry(new ZipEntry("META-INF/tgid_7788"));
		}
		assertTrue(loadedWithChannel(apk.getPath()).contains("tgid=7788&"));
		// A path that doesn't exist makes opening the archive fail, so the default channel comes
		// back.
		assertTrue(loadedWithChannel(apk.getPath() + ".missing").contains("tgid=5550018&"));
	}

	@Test
	public void splashEndsOnLoadedAlertOrFullProgress() {
		start();
		MainActivity.GameWebChromeClient chrome = chrome();
		JsResult other = new JsResult(r -> {});
		// Alerts other than "loaded" are not handled, so false is returned and the splash stays.
		assertFalse(chrome.onJsAlert(webView, "", "hello", other));
		assertNotNull(splash());
		JsResult loaded = new JsResult(r -> {});
		assertTrue(chrome.onJsAlert(webView, "", "loaded", loaded));
		// A true result shows that confirm() was called on the handled alert.
		assertTrue(loaded.getResult());
		assertNull(splash());

		start();
		chrome = chrome();
		// The bar is made visible first so that hiding it at 100 can be seen.
		activity.mProgressBar.setVisibility(View.VISIBLE);
		chrome.onProgressChanged(webView, 99);
		// At 99, even a second of idling leaves the splash in place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(splash());
		chrome.onProgressChanged(webView, 100);
		assertEquals(View.GONE, activity.mProgressBar.getVisibility());
		// At 100 the bar hides at once, but the splash goes only after a delay of more than 700 ms
		// and at most 800 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		assertNotNull(splash());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertNull(splash());
	}

	/**
	 * Pushes the start URL and then url, so the history has two entries with url as the current
	 * one.
	 */
	private void startAt(String url) {
		start();
		web.pushEntryToHistory(web.getLastLoadedUrl());
		web.pushEntryToHistory(url);
	}

	private void assertBackCases(Runnable back) {
		// A game page that is not the start page with history behind it goes back once and does
		// not finish.
		startAt("http://game-portal.example/game/1");
		back.run();
		assertEquals(1, web.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// The start URL with a query string still counts as the start page, so back finishes
		// without going back.
		startAt(Constant.url + "?tgid=5550018");
		back.run();
		assertEquals(0, web.getGoBackInvocations());
		assertTrue(activity.isFinishing());

		// With no history pushed, back finishes.
		start();
		back.run();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyGoesBackOrFinishes() {
		assertBackCases(() -> assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))));
		// Keys other than back are not consumed.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void topLeftButtonGoesBackOrFinishes() {
		assertBackCases(() -> activity.findViewById(R.id.btn_tab_top_left).performClick());
	}

	@Test
	public void imageUploadHandsPickedImageToPage() {
		start();
		MainActivity.GameWebChromeClient chrome = chrome();
		List<Uri> got = new ArrayList<>();
		Uri image = Uri.parse("content://media/external/images/1");
		// Each of the three older openFileChooser overloads starts its own picker and reports
		// through got.
		chrome.openFileChooser(got::add, "image/*", "");
		pick(Activity.RESULT_OK, new Intent().setData(image));
		chrome.openFileChooser(got::add, "image/*");
		// A cancelled pick delivers null to the callback.
		pick(Activity.RESULT_CANCELED, new Intent().setData(image));
		chrome.openFileChooser(got::add);
		pick(Activity.RESULT_OK, new Intent().setData(image));
		assertEquals(Arrays.asList(image, null, image), got);
		List<Uri[]> picked = new ArrayList<>();
		// Null chooser params are accepted; a pick delivers a one-element array and a cancel
		// delivers a null array.
		assertTrue(chrome.onShowFileChooser(webView, picked::add, null));
		pick(Activity.RESULT_OK, new Intent().setData(image));
		assertTrue(chrome.onShowFileChooser(webView, picked::add, null));
		pick(Activity.RESULT_CANCELED, new Intent().setData(image));
		assertArrayEquals(new Uri[] {image}, picked.get(0));
		assertEquals(Arrays.asList(picked.get(0), null), picked);
	}

	private void pick(int resultCode, Intent data) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(100, started.requestCode);
		Intent get = started.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		assertTrue(get.hasCategory(Intent.CATEGORY_OPENABLE));
		// Feeds the result back through the activity's result handling, which routes it to the
		// waiting callback.
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
	}

	@Test
	public void externalLinksOpenOutside() {
		start();
		WebViewClient client = web.getWebViewClient();
		// An https page stays in the WebView and starts no activity.
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://game-portal.example/game/1"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Other schemes are consumed and handed to an outside app through ACTION_VIEW.
		assertTrue(client.shouldOverrideUrlLoading(webView, "weixin://wap/pay?id=1"));
		assertOpened("weixin://wap/pay?id=1");
	}

	@Test
	public void errorShowsMessage() {
		start();
		// After a load error, the page body is replaced by a fixed message through a javascript:
		// URL.
		web.getWebViewClient().onReceivedError(webView, -2, "net", "http://game-portal.example/");
		assertEquals("javascript:document.body.innerHTML=\"该页面暂时无法显示！\"", web.getLastLoadedUrl());
	}

	@Test
	public void downloadOpensUrl() {
		start();
		// Downloads are not handled in-app; the URL is opened with ACTION_VIEW.
		web.getDownloadListener().onDownloadStart("http://game-portal.example/a.apk", "", "", "application/vnd.android.package-archive", 1);
		assertOpened("http://game-portal.example/a.apk");
	}

	@Test
	public void logUtilsShowsAndLogs() {
		LogUtils.showMessage(RuntimeEnvironment.getApplication(), "hi");
		assertEquals("hi", ShadowToast.getTextOfLatestToast());
		LogUtils.printString(null);
		LogUtils.printStrings(new String[] {"abc"});
		LogUtils.printStrings("name", null);
		LogUtils.printBoolean(true);
		LogUtils.printCallStack();
		StringBuilder logs = new StringBuilder();
		// Every LogUtils call logs under the tag "logutil", so the lines are joined in call order.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("logutil")) {
			logs.append(item.msg).append('\n');
		}
		// (?s) lets the final .* run across the multi-line call stack, which must contain the word
		// callstack.
		assertTrue(logs.toString(), logs.toString().matches("showMessage=hi\nstring\\[0]=null\nstring array\\[1]=.*\n"
				+ "string\\[3]=abc\nname string array\\[0]=null\nboolean=true\n(?s).*callstack.*"));
	}
}
