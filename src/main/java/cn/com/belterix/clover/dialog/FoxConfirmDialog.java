/*
 * Builds a confirmation dialog from a fixed layout, and callers set it up through chained setters.
 * The constructor finds all views, sets the title and content, hides both buttons and sizes the
 * window. Setting a button listener goes through bindButton, which shows the button and makes a
 * click dismiss the dialog before the listener is called. The optional parts, the input field and
 * the icon row, are shown only when the caller asks for them.
 */
package cn.com.belterix.clover.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover_mmjy.R;

/**
 * Confirmation dialog with a title, a message and up to two buttons. Each button stays hidden
 * until its listener is set (a null listener shows the button, which then only closes the
 * dialog). A button click closes the dialog and then calls the listener.
 */
public class FoxConfirmDialog extends Dialog {

    private TextView tvTitle;
    private TextView tvContent;
    private EditText etInput;
    private View llIcon;
    private ImageView ivIcon;
    private TextView tvIconDescription;
    private Button btnPositive;
    private Button btnNegative;

    public FoxConfirmDialog(Context context, int titleId, int contentId) {
        // Both string ids are resolved before delegating, so an unknown id throws
        // Resources.NotFoundException here.
        this(context, context.getString(titleId), context.getString(contentId));
    }

    public FoxConfirmDialog(Context context, String title, String content) {
        super(context, R.style.WidgetsDialog);
        setContentView(R.layout.widget_confirm_dialog);
        tvTitle = (TextView) findViewById(R.id.confirm_dialog_title);
        tvContent = (TextView) findViewById(R.id.confirm_dialog_content);
        etInput = (EditText) findViewById(R.id.confirm_dialog_input);
        llIcon = findViewById(R.id.confirm_dialog_icon_layout);
        ivIcon = (ImageView) findViewById(R.id.confirm_dialog_icon);
        tvIconDescription = (TextView) findViewById(R.id.confirm_dialog_icon_description);
        btnPositive = (Button) findViewById(R.id.confirm_dialog_positive);
        btnNegative = (Button) findViewById(R.id.confirm_dialog_negative);

        tvTitle.setText(title);
        setContent(content);
        btnPositive.setVisibility(View.GONE);
        btnNegative.setVisibility(View.GONE);
        // The width is the screen width less a margin on each side: 1080 px with a 40 px margin
        // gives 1000 px. The height wraps the content.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.widgets_dialog_margin);
        int width = context.getResources().getDisplayMetrics().widthPixels - margin * 2;
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public FoxConfirmDialog setOnPositiveButtonClickListener(
            final DialogInterface.OnClickListener listener) {
        bindButton(btnPositive, listener, DialogInterface.BUTTON_POSITIVE);
        return this;
    }

    public FoxConfirmDialog setOnNegativeButtonClickListener(
            final DialogInterface.OnClickListener listener) {
        bindButton(btnNegative, listener, DialogInterface.BUTTON_NEGATIVE);
        return this;
    }

    private void bindButton(Button button, final DialogInterface.OnClickListener listener,
            final int which) {
        // Binding the same button again replaces the earlier listener, since setOnClickListener
        // keeps only one.
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so the listener sees a closed dialog. The
                // which argument tells a shared listener whether the positive or the negative
                // button was pressed.
                dismiss();
                if (listener != null) {
                    listener.onClick(FoxConfirmDialog.this, which);
                }
            }
        });
    }

    public FoxConfirmDialog setPositiveButtonText(int resId) {
        btnPositive.setText(resId);
        return this;
    }

    public FoxConfirmDialog setNegativeButtonText(int resId) {
        btnNegative.setText(resId);
        return this;
    }

    public void setContent(CharSequence content) {
        tvContent.setText(content);
        // A null content hides the view. Any other value, even one set later, shows it again.
        tvContent.setVisibility(content == null ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides the text without clearing it; a later setContent shows it again.
     */
    public void hideContentTextView() {
        tvContent.setVisibility(View.GONE);
    }

    public void setTextViewContentMinLines(int lines) {
        tvContent.setMinLines(lines);
    }

    /**
     * Shows the input field and returns it, so the caller can read what was typed.
     */
    public EditText setEditTextVisbile() {
        // Returns the same field on every call, so the caller can keep it and read the typed text
        // after a button click.
        etInput.setVisibility(View.VISIBLE);
        return etInput;
    }

    /**
     * Shows the icon row (an image with a description beside it).
     */
    public void setHasIconLayoutVisbile() {
        // Only the row is shown; the caller fills it through getIconImageView and
        // getIconDescription.
        llIcon.setVisibility(View.VISIBLE);
    }

    public ImageView getIconImageView() {
        return ivIcon;
    }

    public TextView getIconDescription() {
        return tvIconDescription;
    }
}
