/*
 * Shows custom-styled toasts from any thread, keeping at most one on screen at a time. Every
 * public method goes through show, which turns away empty input, reposts itself to the main thread
 * when needed, and inflates widget_toast. It then colours the view by kind, cancels the toast
 * still held in current and shows the new one. Because current is only read and written on the
 * main thread, calls from different threads cannot race on it.
 */
package cn.com.belterix.clover.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.clover_mmjy.R;

/**
 * Toasts in three looks: plain (showToast), warning and exception. A new toast replaces the one
 * still on screen. Calls from other threads are passed to the main thread.
 */
public class FoxToast {

    private static final int KIND_NORMAL = 0;
    private static final int KIND_WARNING = 1;
    private static final int KIND_EXCEPTION = 2;

    /**
     * A handler on the main looper, used to move calls made on other threads onto the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The toast shown last; it is cancelled when the next one appears.
     */
    private static Toast current;

    private FoxToast() {
    }

    public static void showToast(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration, KIND_NORMAL, false);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        show(context, text, duration, KIND_NORMAL, false);
    }

    public static void showWarning(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration, KIND_WARNING, false);
    }

    public static void showWarning(Context context, CharSequence text, int duration) {
        show(context, text, duration, KIND_WARNING, false);
    }

    public static void showException(Context context, int resId, int duration) {
        show(context, context.getString(resId), duration, KIND_EXCEPTION, false);
    }

    public static void showException(Context context, CharSequence text, int duration) {
        show(context, text, duration, KIND_EXCEPTION, false);
    }

    public static void showExceptionAtBottom(Context context, CharSequence text, int duration) {
        show(context, text, duration, KIND_EXCEPTION, true);
    }

    private static void show(final Context context, final CharSequence text, final int duration,
            final int kind, final boolean atBottom) {
        // A null context or null or empty text shows nothing and gives no error.
        if (context == null || text == null || text.length() == 0) {
            return;
        }
        // On any other thread, the same call is posted to the main thread, where it passes this
        // check and runs fully.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    show(context, text, duration, kind, atBottom);
                }
            });
            return;
        }
        // The application context is used when there is one, so the toast does not hold the
        // activity; otherwise the given context is used.
        Context appContext = context.getApplicationContext() != null
                ? context.getApplicationContext() : context;
        View view = LayoutInflater.from(appContext).inflate(R.layout.widget_toast, null);
        TextView tvText = (TextView) view.findViewById(R.id.toast_text);
        tvText.setText(text);
        // Warnings get dark text on their own background; exceptions and plain toasts get light
        // text, each on its own background.
        switch (kind) {
        case KIND_WARNING:
            view.setBackgroundResource(R.drawable.widgets_toast_bg_warning);
            tvText.setTextColor(appContext.getResources().getColor(R.color.widgets_toast_text_dark));
            break;
        case KIND_EXCEPTION:
            view.setBackgroundResource(R.drawable.widgets_toast_bg_error);
            tvText.setTextColor(appContext.getResources().getColor(R.color.widgets_toast_text_light));
            break;
        default:
            view.setBackgroundResource(R.drawable.widgets_toast_bg_normal);
            tvText.setTextColor(appContext.getResources().getColor(R.color.widgets_toast_text_light));
            break;
        }
        // Cancelling the previous toast stops toasts from queuing when they are shown quickly one
        // after another.
        if (current != null) {
            current.cancel();
        }
        Toast toast = new Toast(appContext);
        toast.setView(view);
        // Toast knows only LENGTH_LONG; any other value gives the short duration.
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // The bottom placement wins over the kind; a plain toast not placed at the bottom keeps
        // the platform's default position, while warnings and exceptions are centred.
        if (atBottom) {
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    appContext.getResources().getDimensionPixelSize(R.dimen.widgets_toast_bottom_offset));
        } else if (kind != KIND_NORMAL) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        current = toast;
        toast.show();
    }
}
