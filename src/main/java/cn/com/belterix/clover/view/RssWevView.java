/*
 * Loads the URL passed under the "link" intent extra into a WebView, with a bare WebChromeClient
 * subclass attached.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.com.belterix.clover_mmjy.R;

/**
 * 在WebView中展示传入的链接
 */
public class RssWevView extends Activity {
	WebView webView;
	private String link;
	private String RSS_LINK = "link";

	class MyWebChromeClient extends WebChromeClient {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rss_webview);
		webView = (WebView) findViewById(R.id.rss_webview);
		webView.setWebChromeClient(new MyWebChromeClient());
		Intent intent = getIntent();
		// The extra is read as a CharSequence, so a String put under "link" is accepted.
		link = intent.getCharSequenceExtra(RSS_LINK).toString();
		webView.loadUrl(link);

	}
}
