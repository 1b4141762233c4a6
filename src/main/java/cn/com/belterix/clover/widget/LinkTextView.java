/*
 * Finds web addresses in its current text and makes each one clickable, while keeping spans that
 * were already there, such as emotion pictures. addLinks scans with the platform's WEB_URL pattern
 * and attaches one click span per match. A tap goes to openLink, which offers the address to the
 * listener first, falls back to a browser intent, and shows a warning toast if nothing can open
 * it.
 */
package cn.com.belterix.clover.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cysano.foxutils.tool.ImageSpanUtils;

import java.util.regex.Matcher;

/**
 * A TextView whose web addresses are links. A tapped link goes to the OnLinkClickListener; without
 * one, or when it returns false, the address opens in the browser.
 */
public class LinkTextView extends TextView {

    public interface OnLinkClickListener {
        /** @return true when the click has been handled */
        boolean onLinkClick(String url);
    }

    private OnLinkClickListener linkClickListener;

    public LinkTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLinkClickListener(OnLinkClickListener listener) {
        this.linkClickListener = listener;
    }

    /** Shows HTML text with its emotion tags as pictures and its web addresses as links. */
    public void setLinkText(ImageSpanUtils imageSpanUtils, String text) {
        // The helper puts the text, with its pictures, into this view first; addLinks then adds
        // links on top of that result.
        imageSpanUtils.setImgTextView(this, text);
        addLinks();
    }

    /** Turns the web addresses of the current text into links, keeping its other spans. */
    protected void addLinks() {
        // The copy carries over the spans of the current text, so pictures set earlier survive.
        SpannableString text = new SpannableString(getText());
        Matcher m = Patterns.WEB_URL.matcher(text);
        boolean found = false;
        // Each match captures its own address in its click span.
        while (m.find()) {
            final String url = m.group();
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    openLink(url);
                }
            }, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            found = true;
        }
        // Text with no addresses is left as it is, with its movement method unchanged.
        if (found) {
            setText(text, BufferType.SPANNABLE);
            // Click spans only receive taps under a LinkMovementMethod; it is set once and then
            // kept.
            if (!(getMovementMethod() instanceof LinkMovementMethod)) {
                setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    private void openLink(String url) {
        if (linkClickListener != null && linkClickListener.onLinkClick(url)) {
            return;
        }
        String full = url.contains("://") ? url : "http://" + url;
        try {
            // NEW_TASK lets the view's context start the activity even when that context is not an
            // activity.
            getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(full))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            // When no app can open the address, the address is shown in a warning toast.
            FoxToast.showWarning(getContext(), full, Toast.LENGTH_SHORT);
        }
    }
}
