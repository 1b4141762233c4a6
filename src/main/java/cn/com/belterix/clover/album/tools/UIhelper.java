package cn.com.belterix.clover.album.tools;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

/**
 * Small UI helpers shared by the screens.
 */
public class UIhelper {

    /** Longest account name accepted at registration. */
    private static final int ACCOUNT_MAX_LENGTH = 40;
    /** Mainland mobile numbers have 11 digits. */
    private static final int PHONE_MAX_LENGTH = 11;

    /**
     * Limits an account field to letters, digits and _ @ . - and to 40 characters. Other
     * characters are dropped silently.
     */
    public static void registAccountFilter(EditText editText) {
        registAccountFilter(editText, 0);
    }

    /**
     * As registAccountFilter(EditText), but shows the warning warnResId whenever typed or pasted
     * characters are dropped (0 for no warning).
     */
    public static void registAccountFilter(final EditText editText, final int warnResId) {
        InputFilter charFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                StringBuilder kept = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isAccountChar(c)) {
                        kept.append(c);
                    }
                }
                if (kept.length() == end - start) {
                    return null;
                }
                if (warnResId != 0) {
                    FoxToast.showWarning(editText.getContext(), warnResId, Toast.LENGTH_SHORT);
                }
                return kept.toString();
            }
        };
        editText.setFilters(new InputFilter[] { charFilter,
                new InputFilter.LengthFilter(ACCOUNT_MAX_LENGTH) });
    }

    /**
     * Limits a mobile number field to digits and to 11 characters.
     */
    public static void numberAccountFilter(EditText editText) {
        InputFilter digitFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                StringBuilder kept = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c >= '0' && c <= '9') {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept.toString();
            }
        };
        editText.setFilters(new InputFilter[] { digitFilter,
                new InputFilter.LengthFilter(PHONE_MAX_LENGTH) });
    }

    private static boolean isAccountChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '@' || c == '.' || c == '-';
    }

    /**
     * Shows a notice dialog with the message and a single OK button.
     */
    public static void showDialog(Context context, int messageId) {
        showDialog(context, context.getString(messageId));
    }

    public static void showDialog(Context context, String message) {
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        FoxConfirmDialog dialog = new FoxConfirmDialog(context,
                context.getString(R.string.widgets_dialog_tip_title), message);
        dialog.setOnPositiveButtonClickListener(null).setPositiveButtonText(R.string.widgets_ok);
        dialog.show();
    }

    /**
     * Puts the fragment into R.id.fragment_container and adds the change to the back stack.
     */
    public static void addFragmentToStack(FragmentActivity activity, Fragment fragment) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        // Callers may run from a Handler after the activity saved its state.
        ft.commitAllowingStateLoss();
    }
}
