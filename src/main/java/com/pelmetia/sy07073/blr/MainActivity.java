/*
 * Hosts the game site in a full-screen WebView and covers the window with a welcome image until
 * the page is ready. onCreate configures the WebView and attaches the chrome client, page client
 * and download listener. It then loads the base URL with the channel tgid and passes the same URL
 * and tgid to LogUtils for its back button. Non-web links and downloads go to other apps through
 * VIEW intents. File uploads open an image chooser with request code 100, and onActivityResult
 * delivers the pick to whichever WebView callback was stored.
 */
package com.pelmetia.sy07073.blr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.test.syflb.LogUtils;

public class MainActivity extends Activity {

	private WebView mWebView ;
    private WebSettings settings;
    private String tgid = "";
    private boolean inited = false ;
    private Drawable mDrawable;
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The welcome drawable is the decor view's foreground, so it sits over all content; either
		// a "loaded" alert or the first full page load clears it.
		mDrawable = getResources().getDrawable(R.drawable.welcome);
		((FrameLayout)getWindow().getDecorView()).setForeground(mDrawable);
		// tgid is used in the start URL and in the back-key comparison, so it must be set before
		// both.
		tgid = Common.getChannelFromApk(getApplicationContext());
		mWebView = findViewById(R.id.webView);

		// mProgressBar is assigned here although it is declared further down; it starts hidden and
		// is only hidden again when progress reaches 100.
		mProgressBar =  this.findViewById(R.id.progressBar);
		mProgressBar.setVisibility(View.GONE);

        settings = mWebView.getSettings();
        settings.setJavaScriptCanOpenWindowsAutomatically(true );
        settings.setJavaScriptEnabled(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        mWebChromeClient = new GameWebChromeClient();
		mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(new GameWebViewClient());
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setAllowFileAccess(false);
		// Example with tgid 123: this loads the base URL followed by ?from=apk&tgid=123&askload=1.
		mWebView.loadUrl(Constant.url+"?from=apk&tgid="+tgid+"&askload=1");
		// Must come after setContentView, because LogUtils.init looks up the back button and the
		// WebView in this layout.
		LogUtils.init(this,Constant.url,tgid);
	}

	public View mProgressBar;

	private GameWebChromeClient mWebChromeClient;


	/**
	 * Pending upload callbacks, one for each callback shape; onActivityResult answers each one
	 * once and then clears it.
	 */
	public ValueCallback<Uri> mUploadMessage;
	public ValueCallback<Uri[]> mFilePathCallback;


	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	 boolean ret = true;
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				String url = mWebView.getUrl();
				// The match is an exact string comparison: only the bare base URL, or the base URL
				// plus ?tgid=, counts as home and closes the activity. Any other query, such as
				// the from and askload parameters, falls through to history navigation.
				if(url != null && (url.equals(Constant.url) || url.equals(Constant.url+"?tgid="+tgid))) {
					MainActivity.this.finish();
				}else if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					MainActivity.this.finish();
				}
				break;
			default:
				// Returning false lets every other key get its default handling.
				ret = false;
				break;
			}
			return ret;
		}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// 100 is the request code that every file chooser here uses.
		if(requestCode == 100) {
			if(mUploadMessage != null){
				Uri result = null;
				// A cancelled pick or a missing intent still answers with null, so the page's
				// pending upload call completes.
				if(intent!=null && resultCode == RESULT_OK)
				{
					result = intent.getData();
				}
				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
			if(mFilePathCallback != null){
				Uri result = intent!=null && resultCode == RESULT_OK ? intent.getData() : null;
				// The array callback gets a one-element array, or null on cancel; more than one
				// file is never returned.
				mFilePathCallback.onReceiveValue(result == null ? null : new Uri[]{result});
				mFilePathCallback = null;
			}

		}

	}

	class GameWebChromeClient extends WebChromeClient {


		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			boolean ret = false;
			// Only the "loaded" alert is consumed: it removes the splash and confirms without a
			// dialog. Other messages return false, so the WebView shows its default alert.
			if(message.equals("loaded")){
				((FrameLayout)getWindow().getDecorView()).setForeground(null);
                result.confirm();
				ret = true;
			}
			return ret;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			if (newProgress == 100) {
				// inited makes the 800 ms splash removal run only once, on the first page that
				// reaches 100, whether or not that page sent the "loaded" alert.
				if(!inited) {
					view.postDelayed(new Runnable() {
						public void run() {
							((FrameLayout) getWindow().getDecorView()).setForeground(null);
						}
					}, 800);
				}
				inited = true;
				mProgressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view,newProgress);
		}
		/**
		 * These openFileChooser overloads are not overrides; each one stores the single-URI
		 * callback and opens a chooser limited to images.
		 */
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

			mUploadMessage = uploadMsg;Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "请选择"), 100);

		}
		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType){
			mUploadMessage = uploadMsg;Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "请选择"), 100);
		}

		public void openFileChooser(ValueCallback<Uri> uploadMsg)
		{
			mUploadMessage = uploadMsg;Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/*");
			startActivityForResult(Intent.createChooser(intent, "请选择"), 100);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
			// The array callback is stored first, then openFileChooser(null) sets mUploadMessage
			// to null and opens the same image chooser. Returning true tells the WebView the
			// callback will be answered later; fileChooserParams is ignored.
			mFilePathCallback = filePathCallback;
			openFileChooser(null);
			return true;
		}
	}

	class GameWebViewClient extends WebViewClient {

		@SuppressLint("SetJavaScriptEnabled")
        @Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean ret = false;
    	     // The prefix test also passes https, so only other schemes go to the system. Those
    	     // return true even when starting the activity fails, so the WebView never tries to
    	     // load them itself.
    	     if (!url.startsWith("http")) {
    	        try {
    	            Uri uri = Uri.parse(url);
    	            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	            intent.addCategory(Intent.CATEGORY_BROWSABLE);
    	            // Clearing the component and selector leaves resolution to the URI alone.
    	            intent.setComponent(null);
    	            intent.setSelector(null);
    	            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	            MainActivity.this.startActivity(intent);
					ret = true;
    	        } catch (Exception e) {
					ret = true;
    	        }
    	    }
    	    return ret;
    	}

    	/**
    	 * 发生错误时显示提示
    	 */
        @Override
        public void onReceivedError(WebView view, int errorCode,
                   String description, String failingUrl) {
            // Replaces the page body with a fixed message through a javascript: URL.
            view.loadUrl("javascript:document.body.innerHTML=\"" +
                    "该页面暂时无法显示！" + "\"");
        }
    }
	/**
	 * webview的downloadlistener
	 */
	private class MyWebViewDownLoadListener implements DownloadListener
	{

		@Override
		public void onDownloadStart(String url, String userAgent,
									String contentDisposition, String mimetype, long contentLength)
		{

			// The app does not fetch downloads itself; the URL goes to whatever app handles VIEW
			// for it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addCategory(Intent.CATEGORY_BROWSABLE);
			intent.setComponent(null);
			intent.setSelector(null);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			MainActivity.this.startActivity(intent);
		}

	}
}
