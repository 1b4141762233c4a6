/*
 * Chooses the first screen at launch. With no stored default account it opens LoginView at once.
 * Otherwise a CheckAccountTask signs in again with the stored name and password: a valid answer
 * with a host set opens Main, and a refusal, a failure or a cancel opens LoginView with the user
 * name filled in. Every path goes through open, which starts one screen and finishes this one.
 */
package cn.com.belterix.clover;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.CheckAccountTask;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.view.LoginView;
import cn.com.belterix.clover.view.Main;

/**
 * The launcher: signs the stored default account in again and opens Main, or opens LoginView
 * when there is none or the server refuses it.
 */
public class AppStart extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getDefaultAccount returns null both when nothing is stored and when the database fails,
        // so either case leads to the login screen.
        final Account account = AppContext.getInstance().getDefaultAccount();
        if (account == null) {
            open(LoginView.class, null);
            return;
        }
        CheckAccountTask task = new CheckAccountTask(this) {

            @Override
            protected void onCancelled() {
                // no answer from the server
                super.onCancelled();
                open(LoginView.class, account.getUsername());
            }
        };
        task.setTaskListener(new BaseTask.TaskListener<Boolean>() {

            @Override
            public void onSucess(Boolean valid) {
                // The answer alone is not enough: the task must also have left a host in
                // AppContext before Main is opened.
                if (valid && AppContext.getInstance().getHost() != null) {
                    open(Main.class, null);
                } else {
                    open(LoginView.class, account.getUsername());
                }
            }

            @Override
            public void onFailed(AlbumConnectException exception) {
                open(LoginView.class, account.getUsername());
            }
        });
        task.execute(account.getUsername(), account.getPassword());
    }

    private void open(Class<?> view, String username) {
        // Once this activity is finishing, a later callback opens nothing, so no second screen is
        // started.
        if (isFinishing()) {
            return;
        }
        Intent intent = new Intent(this, view);
        if (username != null) {
            intent.putExtra("key_username", username);
        }
        startActivity(intent);
        // Finishing here keeps the launcher out of the back stack.
        finish();
    }
}
