/*
 * Countdown that locks a code button, shows the seconds left on it once a second, and restores the
 * original label when time is up or on reset.
 */
package cn.com.belterix.clover.view;

import android.os.CountDownTimer;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

/**
 * Keeps a "get code" button disabled for a minute after a code was sent, counting the seconds
 * down on it, so the server is not asked again too soon.
 */
public class CaptchaTimer extends CountDownTimer {
    private static final long WAIT_MILLIS = 60000L;

    private final TextView button;
    /**
     * The button's text at construction, restored in onFinish; the timer must be built before the
     * button text is changed.
     */
    private final CharSequence label;

    public CaptchaTimer(TextView button) {
        // Ticks every second for 60 seconds.
        super(WAIT_MILLIS, 1000L);
        this.button = button;
        this.label = button.getText();
    }

    /** Disables the button and starts counting. */
    public void begin() {
        button.setEnabled(false);
        start();
    }

    /** Stops counting and gives the button back at once (e.g. when the code could not be sent). */
    public void reset() {
        cancel();
        // Calls onFinish directly because cancel() does not run it, and the button must come back
        // enabled with its label.
        onFinish();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setText(button.getContext().getString(R.string.accounts_code_wait,
                (int) ((millisUntilFinished + 999) / 1000)));
    }

    @Override
    public void onFinish() {
        button.setText(label);
        button.setEnabled(true);
    }
}
