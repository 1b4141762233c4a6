package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.view.FoxIocFragment;

/**
 * The screen after sign-in: the home tab (Home: the tweet and notice pages, switched by the radios)
 * under the user line, which opens the account page. Pages that it opens are stacked in its
 * fragment container.
 */
public class Main extends FoxIocActivity {

    @ViewInject(id = R.id.header_back)
    private View back;
    @ViewInject(id = R.id.header_title)
    private TextView title;
    @ViewInject(id = R.id.view_main_user)
    private TextView userText;
    @ViewInject(id = R.id.view_main_home_radios)
    private RadioGroup homeRadios;
    @ViewInject(id = R.id.view_main_tweet_new)
    private View tweetNewMark;
    private ViewType currentType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);
        // the first screen: nothing to go back to
        back.setVisibility(View.GONE);
        title.setText(R.string.app_name);
        ContactItem host = AppContext.getInstance().getHost();
        if (host != null) {
            userText.setText(getString(R.string.view_main_welcome, host.getName()));
        }
        // the account page
        userText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addFragmentToStack(new PerfectInfoFragment());
            }
        });
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.view_main_home, new Home()).commit();
        }
        currentType = ViewType.TWEET;
    }

    /** The radios of the home tab, which Home switches its pages with. */
    public RadioGroup getHomeRadios() {
        return homeRadios;
    }

    /** The mark of new tweets beside the home radios. */
    public View getTweetNewMark() {
        return tweetNewMark;
    }

    /** The tab that shows (the home tab with the tweet page). */
    public ViewType getCurrentType() {
        return currentType;
    }

    public void addFragmentToStack(Fragment fragment) {
        UIhelper.addFragmentToStack(this, fragment);
    }

    /** Hands a key to the page on top first. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (top instanceof FoxIocFragment && ((FoxIocFragment) top).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
