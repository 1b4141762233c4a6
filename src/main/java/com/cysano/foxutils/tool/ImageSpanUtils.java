/*
 * Builds a two-way map between emotion tags and drawable names at construction, keeping only names
 * that resolve in the app's resources. setImgTextView rewrites tags into img elements and lets
 * Html.fromHtml load them through imageGetter. getImageSpan walks the resulting ImageSpans
 * backwards and swaps each one back for its tag.
 */
package com.cysano.foxutils.tool;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows emotion tags (e.g. "[smile]") in HTML text as pictures, and turns the pictures back into
 * tags when the text is copied. tags[i] is drawn with the drawable resource named names[i].
 */
public class ImageSpanUtils {

	private final Context context;
	private final int width;
	private final int height;
	/** tag -> drawable name, only for names that resolve to a drawable */
	private final Map<String, String> tagToName = new LinkedHashMap<String, String>();
	/**
	 * Reverse of tagToName, looked up by an ImageSpan's source when text is copied.
	 */
	private final Map<String, String> nameToTag = new HashMap<String, String>();

	private final Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int id = resolve(source);
			if (id == 0) {
				return null;
			}
			Drawable drawable = context.getResources().getDrawable(id);
			// A width or height of zero means the drawable's own size; bounds must be set or
			// nothing is drawn.
			drawable.setBounds(0, 0, width > 0 ? width : drawable.getIntrinsicWidth(),
					height > 0 ? height : drawable.getIntrinsicHeight());
			return drawable;
		}
	};

	/** No emotion tags: only the HTML is rendered. */
	public ImageSpanUtils() {
		this(null, null, null, 0, 0);
	}

	/** Pictures are drawn at their own size. */
	public ImageSpanUtils(Context context, String[] tags, String[] names) {
		this(context, tags, names, 0, 0);
	}

	/** Pictures are drawn width x height pixels; tags and names may be null (no emotions). */
	public ImageSpanUtils(Context context, String[] tags, String[] names, int width, int height) {
		this.context = context;
		this.width = width;
		this.height = height;
		if (tags != null && names != null) {
			// Pairs stop at the shorter array, and a repeated tag or name keeps the later pair.
			for (int i = 0; i < tags.length && i < names.length; i++) {
				if (resolve(names[i]) != 0) {
					tagToName.put(tags[i], names[i]);
					nameToTag.put(names[i], tags[i]);
				}
			}
		}
	}

	private int resolve(String name) {
		if (context == null || name == null) {
			return 0;
		}
		// getIdentifier returns 0 for an unknown name, which callers treat as no picture.
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/** Shows HTML text in tv with each emotion tag drawn as its picture; line breaks are kept. */
	public void setImgTextView(TextView tv, String text) {
		if (text == null) {
			tv.setText("");
			return;
		}
		// HTML collapses newlines, so they become <br> before parsing.
		String html = text.replace("\r\n", "<br>").replace("\n", "<br>");
		for (Map.Entry<String, String> entry : tagToName.entrySet()) {
			// Tags are swapped in construction order, so a tag that occurs inside a longer tag
			// must come after it.
			html = html.replace(entry.getKey(), "<img src=\"" + entry.getValue() + "\"/>");
		}
		tv.setText(Html.fromHtml(html, imageGetter, null));
	}

	/**
	 * The text of tv with each emotion picture turned back into its tag. For a forwarded tweet
	 * (shown as "owner: words"), transmit drops the "owner: " part.
	 */
	public String getImageSpan(TextView tv, boolean transmit) {
		final SpannableStringBuilder sb = new SpannableStringBuilder(tv.getText());
		ImageSpan[] spans = sb.getSpans(0, sb.length(), ImageSpan.class);
		Arrays.sort(spans, new Comparator<ImageSpan>() {
			@Override
			public int compare(ImageSpan a, ImageSpan b) {
				return sb.getSpanStart(b) - sb.getSpanStart(a);
			}
		});
		// replaced from the end so that earlier offsets stay valid
		for (ImageSpan span : spans) {
			// A picture whose source has no tag maps to null and is removed from the text.
			String tag = nameToTag.get(span.getSource());
			int start = sb.getSpanStart(span);
			int end = sb.getSpanEnd(span);
			sb.removeSpan(span);
			sb.replace(start, end, tag != null ? tag : "");
		}
		String result = sb.toString();
		if (transmit) {
			// Cuts at the first ": ", so "owner: hi: there" gives "hi: there"; with no ": " the
			// text is kept whole.
			int colon = result.indexOf(": ");
			if (colon >= 0) {
				result = result.substring(colon + 2);
			}
		}
		return result;
	}
}
