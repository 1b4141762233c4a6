/*
 * Sets HTML on a TextView and loads each <img> through the xUtils bitmap classes, returning a
 * placeholder drawable at once so the text shows before any picture has arrived.
 */
package cn.com.belterix.clover.utils;

import android.text.Html;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.BitmapGlobalConfig;
import com.lidroid.xutils.bitmap.core.UrlDrawable;
import com.lidroid.xutils.bitmap.download.UrlBitmapTask;

/**
 * HTML text with its pictures: each <img> shows in the text once UrlBitmapTask has fetched it
 * (HtmlDrawableDownloader: a server path, an address, or inline data:image/png).
 */
public class HtmlImageUtils {

	public static void setHtmlText(final TextView tv, String html) {
		final BitmapGlobalConfig config = BitmapGlobalConfig.getInstance(tv.getContext(), null);
		final String host = AppContext.getInstance().getHttpUtils().getHost();
		// Html.fromHtml calls this getter once for each <img> while parsing, and the null tag
		// handler leaves unknown tags to the default handling.
		tv.setText(Html.fromHtml(html, source -> {
			// http(s) and data: sources are used as they are, and any other source is taken
			// relative to the server host, so "/img/a.png" becomes host + "/img/a.png".
			UrlDrawable drawable = new UrlDrawable(tv, source.startsWith("http") || source.startsWith("data:")
					? source : host + source);
			// Each picture gets its own task on the shared bitmap executor, so pictures can arrive
			// in any order.
			new UrlBitmapTask(config, new BitmapDisplayConfig(), drawable).executeOnExecutor(config.getExecutor());
			return drawable;
		}, null));
	}
}
