/*
 * Offers three buttons, each of which closes the dialog and starts RegistView with a fixed account
 * type, plus a cancel button and an agreement link. bindType ties a view to its type constant.
 * openAgreement opens FleafWebView on the host's agreement path with a localized title. The window
 * is sized to the screen width less a margin on each side.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.RegistView;
import cn.com.belterix.clover_mmjy.R;

/**
 * Lets the user pick the kind of account to register, then opens RegistView with the choice in
 * the "key_contact_id" extra: 4 teacher (mobile number), 5 parent (mobile number), 6 student
 * (user name). The agreement link opens the server's user agreement.
 */
public class RegistDialog extends Dialog {

    public static final int TYPE_TEACHER = 4;
    public static final int TYPE_PARENT = 5;
    public static final int TYPE_STUDENT = 6;

    private Activity activity;
    /**
     * The server base that the agreement path is appended to with no separator, so it must end in
     * a slash. It may be null.
     */
    private String host;

    public RegistDialog(Activity activity, String host) {
        super(activity, R.style.WidgetsDialog);
        this.activity = activity;
        this.host = host;
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.widget_regist_dialog);
        bindType(R.id.regist_dialog_teacher, TYPE_TEACHER);
        bindType(R.id.regist_dialog_parent, TYPE_PARENT);
        bindType(R.id.regist_dialog_student, TYPE_STUDENT);
        findViewById(R.id.regist_dialog_agreement).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAgreement();
            }
        });
        findViewById(R.id.regist_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.widgets_dialog_margin);
        int width = activity.getResources().getDisplayMetrics().widthPixels - margin * 2;
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private void bindType(int viewId, final int contactType) {
        findViewById(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before RegistView starts, so going back from RegistView shows
                // the screen underneath, not this dialog.
                dismiss();
                Intent intent = new Intent(activity, RegistView.class);
                // The type's number is put as an int extra under key_contact_id.
                intent.putExtra("key_contact_id", contactType);
                activity.startActivity(intent);
            }
        });
    }

    private void openAgreement() {
        // Without a host the link does nothing and no page opens.
        if (host == null) {
            return;
        }
        Intent intent = new Intent(activity, FleafWebView.class);
        intent.putExtra("key_url", host + "services/lexin/config/agreement");
        intent.putExtra("key_title", activity.getString(R.string.widgets_user_agreement));
        activity.startActivity(intent);
    }
}
