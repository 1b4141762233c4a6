/*
 * Looks up how an account's password can be reset and hands that answer to the next step. A click
 * reads the trimmed account, and a background task sends it with the optional role. The task
 * parses the JSON answer twice: first as MsgResult to check success and read msg, then as
 * PasscodeRetrieve for the reset options. A refusal or error is shown as a warning. A result with
 * neither a mobile nor an e-mail stops here. Any other result goes to ResetPatternActivity.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.DefaultFeedListener;
import cn.com.belterix.clover.entity.MsgResult;
import cn.com.belterix.clover.model.PasscodeRetrieve;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * First step of a password reset: takes the account (user name, mobile or e-mail), asks the
 * server what it can be reset with, and opens ResetPatternActivity with that PasscodeRetrieve.
 * Extras: "account" (prefills the field), "role" (int, passed on to the server when given).
 */
public class PasscodeResetActivity extends FoxIocActivity {
    @ViewInject(id = R.id.accounts_account)
    private EditText accountInput;
    @ViewInject(id = R.id.accounts_submit)
    private Button nextBtn;
    /**
     * Stays null unless the "role" extra is given. Then it holds the number as text, for example 2
     * becomes "2".
     */
    private String role;
    private BaseTask<String, PasscodeRetrieve> task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accounts_passcode_reset);
        HeaderView header = new HeaderView(this);
        header.onCreate(savedInstanceState);
        header.setTitle(R.string.account_passcode_reset);
        Intent intent = getIntent();
        String account = intent.getStringExtra("account");
        if (!StringUtils.isEmpty(account)) {
            accountInput.setText(account);
            accountInput.setSelection(account.length());
        }
        // The hasExtra check keeps a missing role null instead of sending the default 0 as "0".
        if (intent.hasExtra("role")) {
            role = String.valueOf(intent.getIntExtra("role", 0));
        }
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                findRetrieve();
            }
        });
    }

    private void findRetrieve() {
        String account = accountInput.getText().toString().trim();
        // A blank account never reaches the server.
        if (StringUtils.isEmpty(account)) {
            FoxToast.showWarning(this, R.string.warn_account_empty_input, Toast.LENGTH_SHORT);
            return;
        }
        task = new BaseTask<String, PasscodeRetrieve>(this) {
            @Override
            protected PasscodeRetrieve doInBackground(String... params) {
                try {
                    // params[0] is the account and params[1] the role, which may be null.
                    String json = new AlbumApiImpl().findPasscodeRetrieve(mContext, params[0], params[1]);
                    Gson gson = new Gson();
                    // Read first as MsgResult to learn success and msg. The full PasscodeRetrieve
                    // is built only once the answer is known to be successful.
                    MsgResult head = gson.fromJson(json, MsgResult.class);
                    // An empty body parses to null. The task then returns null without publishing
                    // any error.
                    if (head == null) {
                        return null;
                    }
                    if (!head.isSuccess()) {
                        publishProgress(new AlbumConnectException(head.getMsg()));
                        return null;
                    }
                    // The same JSON is read a second time, now into the full reset options.
                    return gson.fromJson(json, PasscodeRetrieve.class);
                } catch (AlbumConnectException e) {
                    publishProgress(e);
                } catch (JsonParseException e) {
                    publishProgress(new AlbumConnectException(e.getMessage(), e));
                }
                return null;
            }
        };
        // The feed listener is tied to the Next button.
        task.setFeedListener(new DefaultFeedListener(nextBtn));
        task.setTaskListener(new BaseTask.TaskListener<PasscodeRetrieve>() {
            @Override
            public void onSucess(PasscodeRetrieve retrieve) {
                // With no mobile and no e-mail there is no way to send a reset, so the user stays
                // on this screen with a long warning.
                if (StringUtils.isEmpty(retrieve.getMobile()) && StringUtils.isEmpty(retrieve.getEmail())) {
                    FoxToast.showWarning(PasscodeResetActivity.this, R.string.accounts_reset_no_way,
                            Toast.LENGTH_LONG);
                    return;
                }
                Intent intent = new Intent(PasscodeResetActivity.this, ResetPatternActivity.class);
                Bundle b = new Bundle();
                // The whole answer goes to ResetPatternActivity as a Serializable under the key
                // "PasscodeRetrieve".
                b.putSerializable("PasscodeRetrieve", retrieve);
                intent.putExtras(b);
                startActivity(intent);
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                FoxToast.showWarning(PasscodeResetActivity.this, exception.getMessage(), Toast.LENGTH_SHORT);
            }
        });
        // The order matches params[0] and params[1] in doInBackground.
        task.execute(account, role);
    }

    @Override
    protected void onDestroy() {
        // Cancels the last lookup started, if any.
        if (task != null) {
            task.cancelTask();
        }
        super.onDestroy();
    }
}
