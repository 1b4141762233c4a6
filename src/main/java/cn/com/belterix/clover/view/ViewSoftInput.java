/*
 * Collects one line of text and hands it to the OnSendMessageListener held by AppContext instead
 * of returning an activity result. onCreate only adjusts the hint and the button label from the
 * extras and wires the button to send. send checks the text, builds the map and finishes after any
 * non-empty entry, whether or not a listener is registered.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.comment.OnSendMessageListener;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * The comment input. Extras: "id" (what is commented on), "sendType", "replyStr" (shown as the
 * hint when replying) and "isPublishButton" (the button reads "Publish"). Sending hands "words",
 * "sendFlag", "id" and "sendType" to AppContext's OnSendMessageListener and closes the screen.
 */
public class ViewSoftInput extends FoxIocActivity {

    @ViewInject(id = R.id.soft_input_text)
    private EditText input;
    @ViewInject(id = R.id.soft_input_send)
    private Button sendButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_soft_input);
        String replyStr = getIntent().getStringExtra("replyStr");
        // Without replyStr the layout's own hint stays.
        if (replyStr != null) {
            input.setHint(replyStr);
        }
        if (getIntent().getBooleanExtra("isPublishButton", false)) {
            sendButton.setText(R.string.soft_input_publish);
        }
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    private void send() {
        String words = input.getText().toString().trim();
        // The text is trimmed first, so input of only spaces counts as empty and keeps the screen
        // open.
        if (words.length() == 0) {
            FoxToast.showWarning(this, R.string.soft_input_empty, Toast.LENGTH_SHORT);
            return;
        }
        OnSendMessageListener listener = AppContext.getInstance().getOnSendMessageListener();
        // With no listener registered the text is dropped, but the screen still closes.
        if (listener != null) {
            Map<String, Object> datas = new HashMap<String, Object>();
            datas.put("words", words);
            datas.put("sendFlag", Boolean.TRUE);
            // The "id" extra may be of any type; a Long 42 is sent as the String "42", and a
            // missing extra or missing extras bundle gives null.
            Object id = getIntent().getExtras() != null ? getIntent().getExtras().get("id") : null;
            datas.put("id", id == null ? null : String.valueOf(id));
            // A missing sendType is sent as 0.
            datas.put("sendType", getIntent().getIntExtra("sendType", 0));
            listener.onSend(datas);
        }
        finish();
    }
}
