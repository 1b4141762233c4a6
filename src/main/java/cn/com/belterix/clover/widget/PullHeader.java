/*
 * Adds a header row to a list and, given that list's touch events, turns a downward drag from the
 * top into a pull-to-refresh. The header hides by setting its top padding to minus its own
 * measured height and opens by raising that padding; state moves from IDLE through PULL and
 * RELEASE to REFRESHING. onTouchEvent tracks the drag and, on release past the header's height,
 * opens the header and runs the given refresh. fold brings everything back to IDLE. The owning
 * list must send it every touch before handling the touch itself.
 */
package cn.com.belterix.clover.widget;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

/**
 * The pull-to-refresh header row of a list (added as its first header): pulling the list down from
 * its top past the header's height and letting go refreshes; the header shows the pull's state.
 */
class PullHeader {

    static final int IDLE = 0;
    static final int PULL = 1;
    static final int RELEASE = 2;
    static final int REFRESHING = 3;

    private final ListView list;
    private final LinearLayout header;
    private final ProgressBar progress;
    private final TextView text;
    /**
     * The header's natural height, measured once before layout; it is both the fold offset and the
     * pull distance needed to refresh.
     */
    final int height;
    int state = IDLE;
    /** y where the current pull started; -1 while not pulling */
    private float pullStartY = -1;

    PullHeader(ListView list) {
        this.list = list;
        header = new LinearLayout(list.getContext());
        header.setGravity(Gravity.CENTER);
        progress = new ProgressBar(list.getContext(), null, android.R.attr.progressBarStyleSmall);
        text = padded(new TextView(list.getContext()));
        header.addView(progress);
        header.addView(text);
        show();
        // Measuring with no limits gives the height before the list has laid anything out.
        header.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        height = header.getMeasuredHeight();
        setTop(-height);
        // Not selectable, so the header is never picked as a list item.
        list.addHeaderView(header, null, false);
    }

    static TextView padded(TextView view) {
        // 12 dp on each side: at density 2 that is 24 px.
        int pad = (int) (12 * view.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        return view;
    }

    /** Follows a touch of the list; true when a pull takes it. refresh runs when a pull is let go far enough. */
    boolean onTouchEvent(MotionEvent ev, boolean canRefresh, Runnable refresh) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_MOVE:
            // During a refresh, or when no refresh is allowed, moves fall through to the list's
            // own scrolling.
            if (state == REFRESHING || !canRefresh) {
                break;
            }
            // The folded header has no height, so the list may start at row 1 while at the top.
            boolean atTop = list.getFirstVisiblePosition() <= 1
                    && (list.getChildCount() == 0 || list.getChildAt(0).getTop() >= 0);
            // A pull begins only at a move made while the list is at its top; that move's y
            // becomes the start.
            if (pullStartY < 0) {
                if (!atTop) {
                    break;
                }
                pullStartY = ev.getY();
            }
            // Half of the finger's travel opens the header.
            int pulled = (int) ((ev.getY() - pullStartY) / 2);
            // Moving back above the start folds the header; once the list has left the top, the
            // start is dropped so a new pull needs the top again.
            if (pulled <= 0) {
                if (state != IDLE) {
                    state = IDLE;
                    setTop(-height);
                }
                if (!atTop) {
                    pullStartY = -1;
                }
                break;
            }
            state = pulled >= height ? RELEASE : PULL;
            setTop(pulled - height);
            show();
            if (list.getFirstVisiblePosition() != 0) {
                // Keeps the header row in view while it grows.
                list.setSelection(0);
            }
            // A move taken by the pull is not passed to the list, so the list does not scroll at
            // the same time.
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            pullStartY = -1;
            // When the state is IDLE or REFRESHING, the event reaches the list unchanged.
            if (state == RELEASE || state == PULL) {
                // A pull is no tap: the list sees it as cancelled.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                if (state == RELEASE) {
                    openRefreshing();
                    refresh.run();
                } else {
                    state = IDLE;
                    setTop(-height);
                }
            }
            break;
        default:
            break;
        }
        // Up and cancel events are never consumed, so the list still ends its gesture, now as a
        // cancel when a pull was under way.
        return false;
    }

    /** The header shows its refreshing state (folded or open as it is). */
    void showRefreshing() {
        state = REFRESHING;
        show();
    }

    /** The header opens in its refreshing state. */
    void openRefreshing() {
        // A top padding of 0 shows the whole header.
        setTop(0);
        showRefreshing();
    }

    /** The refresh has ended: the header folds. */
    void fold() {
        // Clearing pullStartY as well means a new pull has to start from the top again.
        state = IDLE;
        pullStartY = -1;
        setTop(-height);
        show();
    }

    void setTop(int top) {
        header.setPadding(0, top, 0, 0);
    }

    void show() {
        progress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
        text.setText(state == REFRESHING ? R.string.refresh_list_refreshing
                : state == RELEASE ? R.string.refresh_list_release : R.string.refresh_list_pull);
    }
}
