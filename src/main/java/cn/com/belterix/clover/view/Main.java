package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

/**
 * The screen after sign-in. Pages that it opens are stacked in its fragment container.
 */
public class Main extends FoxIocActivity {

    @ViewInject(id = R.id.header_title)
    private TextView title;
    @ViewInject(id = R.id.view_main_user)
    private TextView userText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);
        title.setText(R.string.app_name);
        ContactItem host = AppContext.getInstance().getHost();
        if (host != null) {
            userText.setText(getString(R.string.view_main_welcome, host.getName()));
        }
    }

    public void addFragmentToStack(Fragment fragment) {
        UIhelper.addFragmentToStack(this, fragment);
    }
}
