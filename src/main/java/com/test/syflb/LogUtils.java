/*
 * Static debug helpers that write to the Android log under TAG, plus init, which turns an
 * activity's top-left button into a back button for its WebView. init finds both views by resource
 * name and keeps them in static fields. The click handler reads those fields at click time. Its
 * home-page test and back navigation mirror MainActivity's back-key handling.
 */
package com.test.syflb;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtils {    
	public static String TAG = "logutil";

	public static void test(){
	}

	public static void printCallStack(){
		
		// The exception is never thrown; it exists only to capture the current stack for the log.
		Exception ex = new Exception("================callstack===============");
		
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		ex.printStackTrace(pw);
		
		String stackstr = writer.toString();
		
		Log.d(TAG,stackstr);
		
	}
	
	public static void printCallStack(Exception eTemp){
		StringWriter writer = new StringWriter();
		PrintWriter pw = new PrintWriter(writer);
		
		eTemp.printStackTrace(pw);
		
		String stackstr = writer.toString();
		
		Log.d(TAG,stackstr);
		
	}
	
	public static void showMessage(Context ctx, String strInfo){
		Toast.makeText(ctx, strInfo, Toast.LENGTH_SHORT).show();
		Log.d(TAG,"showMessage=" + strInfo);
	}

	public static void printStrings(String strs[]){
		int nLen = 0;
		if(strs != null){
			nLen = strs.length;
			// Concatenating the array logs its identity, not its contents; the elements follow one
			// per line through printString. A null array logs length 0.
			Log.d(TAG, "string array["+ nLen + "]=" + strs);
			for(int i = 0; i < strs.length; i++){
				printString(strs[i]);
			}
		}else{
			Log.d(TAG, "string array["+ nLen + "]=" + strs);
		}
	}
	
	public static void printStrings(String strName, String strs[]){
		int nLen = 0;
		if(strs != null){
			nLen = strs.length;
			Log.d(TAG, strName + " string array["+ nLen + "]=" + strs);
			for(int i = 0; i < strs.length; i++){
				printString(strs[i]);
			}
		}else{
			Log.d(TAG, strName + " string array["+ nLen + "]=" + strs);
		}
	}

	public static void printString(String strContent){
		// Null content logs as length 0 followed by null.
		int nLen = 0;
		if(strContent != null){
			nLen = strContent.length();
		}	
		Log.d(TAG, "string["+ nLen + "]=" + strContent);
	}
	
	public static void printString(String strName, String strContent){
		int nLen = 0;
		if(strContent != null){
			nLen = strContent.length();
		}	
		Log.d(TAG, strName + " string["+ nLen + "]=" + strContent);
	}

	public static void printBoolean(boolean b){
		Log.d(TAG, "boolean=" + b);
	}
	public static void printBoolean(String strName, boolean b){
		Log.d(TAG, strName + " boolean=" + b);
	}

	private static int getResId(Activity activity, String strClassName, String strName) {
        Resources res = activity.getResources();
        // Looks the id up by name at runtime; Resources.getIdentifier returns 0 when the name is
        // missing.
        int nId = res.getIdentifier(strName, strClassName, activity.getPackageName());
        return nId;
    }

    public static void init(final Activity ctx, final String strBaseUrl, final String strTgid) {
    	// Requires that ctx already shows a layout with btn_tab_top_left and webView. If the
    	// button is absent, findViewById returns null and setOnClickListener throws.
    	btnBack = ctx.findViewById(getResId(ctx, "id", "btn_tab_top_left"));
    	mWebView = ctx.findViewById(getResId(ctx, "id", "webView"));
		

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = mWebView.getUrl();
				// Same exact-match rule as MainActivity: the bare base URL, or the base URL plus
				// ?tgid=, finishes the activity; otherwise the WebView goes back if it can.
				if(url != null && (url.equals(strBaseUrl) || url.equals(strBaseUrl+"?tgid="+strTgid))) {
					ctx.finish();
				}else if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					ctx.finish();
				}
			}
		});

    }
    
	/**
	 * Static, so a later init call replaces these references for every earlier click handler as
	 * well.
	 */
	public static ImageButton btnBack = null;
	public static WebView mWebView = null;
}
