/*
 * Fills in the version line and the agreement link of the given activity, finding both by id when
 * onCreate runs. onCreate must run after the activity's content view is set; before that, neither
 * view is found and both steps are skipped. The agreement opens in FleafWebView, pointed at a
 * fixed path under the host.
 */
package cn.com.belterix.clover.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover_mmjy.R;

/**
 * Wires the about part of the login screen (@layout/widget_about, included by the login layout):
 * the app version line and the link to the server's user agreement. Screens without these views
 * are left alone.
 */
public class AboutView {

    private Activity activity;
    private String host;

    public AboutView(Activity activity, String host) {
        this.activity = activity;
        this.host = host;
    }

    public void onCreate(Bundle savedInstanceState) {
        TextView tvVersion = (TextView) activity.findViewById(R.id.about_version);
        if (tvVersion != null) {
            tvVersion.setText(activity.getString(R.string.widgets_about_version,
                    activity.getString(R.string.app_name), getVersionName()));
        }
        View agreement = activity.findViewById(R.id.about_agreement);
        if (agreement != null) {
            // A null host hides the link; the click listener is still set but cannot be reached
            // while the view is gone.
            agreement.setVisibility(host == null ? View.GONE : View.VISIBLE);
            agreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, FleafWebView.class);
                    // The path is appended directly to host, so host must already end with a path
                    // separator.
                    intent.putExtra("key_url", host + "services/lexin/config/agreement");
                    intent.putExtra("key_title", activity.getString(R.string.widgets_user_agreement));
                    activity.startActivity(intent);
                }
            });
        }
    }

    private String getVersionName() {
        try {
            String name = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0).versionName;
            // An empty string instead of null keeps the version line from showing the text "null"
            // when no version name is set.
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
