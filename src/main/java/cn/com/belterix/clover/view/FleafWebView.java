/*
 * Shows one web page inside the app under a header whose back button closes the screen; the page's
 * title and address come from the starting intent.
 */
package cn.com.belterix.clover.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

/**
 * Shows the web page of the extra "key_url" under the title of the extra "key_title".
 */
public class FleafWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_web);
        ((TextView) findViewById(R.id.header_title)).setText(getIntent().getStringExtra("key_title"));
        findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView web = (WebView) findViewById(R.id.view_web_content);
        // A plain WebViewClient makes pages the user follows load in this view instead of being
        // handed to another app.
        web.setWebViewClient(new WebViewClient());
        // Whitespace around the address is trimmed off before loading.
        web.loadUrl(getIntent().getStringExtra("key_url").trim());
    }
}
