/*
 * Keeps tweet and comment text exactly as its caller built it, then turns the web addresses in it
 * into tappable links.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A LinkTextView for tweet and comment text that is built elsewhere (with emotion pictures or
 * other spans): setMText shows it as it is, with its web addresses as links.
 */
public class FleafTextView extends LinkTextView {

    public FleafTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMText(CharSequence text) {
        setText(text);
        // addLinks works on the text already in the view, so it has to come after setText; called
        // before, it would link the previous text.
        addLinks();
    }
}
