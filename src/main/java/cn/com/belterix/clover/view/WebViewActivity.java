package cn.com.belterix.clover.view;

/**
 * Shows a link of a notice or a space entry: the page of the extra "key_url" under the title
 * "key_title", as FleafWebView does.
 */
public class WebViewActivity extends FleafWebView {
}
