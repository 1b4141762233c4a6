/*
 * Hosts the signed-in screen's tab pages and its stack of opened pages, and passes state between
 * them. Every tab page sits in the view_main_home container under a tag made from its radio id.
 * showTab hides all of them, then shows the chosen tab's page or adds it the first time, and
 * records that tab as currentType for getCurrentType. Pages read the home radios and the new-tweet
 * mark through getters, and can hide or restore the title bar or ask for the one-time message
 * guide. Stacked pages live in fragment_container and get key presses first. Every back-stack
 * change, like every resume, reads the host's name into the user line again.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.view.fragment.ClassAppFragment;
import cn.com.belterix.clover.view.fragment.PaClassFragment;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.view.fragment.RecentMessageFragment;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.model.ThirdTabMsgModel;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;
import cn.dorrolor.foxioc.view.FoxIocFragment;
import cn.dorrolor.foxui.menu.path.PathMenu;
import cn.dorrolor.foxui.menu.path.PathMenuWindow;

/**
 * The screen after sign-in: the user line, which opens the account page, and the tabs of the
 * bottom row (Home: the tweet and notice pages, switched by the home radios; the message tab:
 * RecentMessageFragment; the apps tab: PaClassFragment). Pages that it opens are stacked in its
 * fragment container. It starts the chat service, which signs in to the XMPP server.
 */
public class Main extends FoxIocActivity implements PathMenuWindow.OnMenuClickListener {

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
    @ViewInject(id = R.id.view_main_home_bar)
    private View homeBar;
    @ViewInject(id = R.id.view_main_tabs)
    private RadioGroup tabs;
    @ViewInject(id = R.id.view_main_path_menu)
    private PathMenu pathMenu;
    /**
     * Set only by showTab. If the app tab's page is not a ClassAppFragment, it keeps the value of
     * the tab shown before.
     */
    private ViewType currentType;
    /**
     * Preference flag. Once it is true, judgeIsShowGuide never shows the guide again.
     */
    private static final String KEY_MESSAGE_GUIDE = "key_message_guide";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_main);
        // the first screen: nothing to go back to
        back.setVisibility(View.GONE);
        title.setText(R.string.app_name);
        // the account page
        userText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                addFragmentToStack(new PerfectInfoFragment());
            }
        });
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        // Shows the tab that the layout checks first. If no radio is checked, the id is -1, no
        // page is found or added, and every tab page is just hidden.
        showTab(tabs.getCheckedRadioButtonId());
        // the tab row (tagged "tag1") holds the class-apps tab's new-message mark
        ThirdTabMsgModel.getInstance().attachView(tabs);
        // the plus opens the publish menu, which covers it with its own turning plus
        pathMenu.setOnItemClickListener(new PathMenu.OnItemClickListener() {

            @Override
            public void onItemClick(View view, boolean isExpand) {
                // An expanded PathMenu is toggled back first, so that only the menu window stays
                // open.
                if (isExpand) {
                    pathMenu.toggle();
                }
                // A new window is built on every tap. Main is its click listener, so the chosen
                // action arrives in onMenuClick.
                PathMenuWindow menu = new PathMenuWindow(Main.this, view);
                menu.setOnMenuClickListener(Main.this);
                menu.show();
            }
        });
        // the chat: signs in to the XMPP server
        startService(new Intent(this, XmppChatService.class));
        // Pushing or popping a stacked page, such as the account page, reads the host's name
        // again, so an edit made there shows as soon as the page closes.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

            @Override
            public void onBackStackChanged() {
                showUser();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also re-reads the user line and the third tab's message count after the activity comes
        // back from another screen.
        showUser();
        ThirdTabMsgModel.getInstance().refresh();
    }

    /** The user line with the host's current name (the account page, stacked on Main, may change it). */
    private void showUser() {
        ContactItem host = AppContext.getInstance().getHost();
        // With no host, the user line keeps whatever text it had.
        if (host != null) {
            userText.setText(getString(R.string.view_main_welcome, host.getName()));
        }
    }

    /** Shows the page of a tab (made when it first shows) and hides the other tabs' pages. */
    private void showTab(int tabId) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Hides, without removing, every fragment placed in the tab container, so each tab page
        // keeps its state. Pages in fragment_container are left alone.
        for (Fragment page : fm.getFragments()) {
            if (page.getId() == R.id.view_main_home) {
                transaction.hide(page);
            }
        }
        // One page per tab, found again by this tag on later switches.
        String tag = String.valueOf(tabId);
        Fragment page = fm.findFragmentByTag(tag);
        // A page made before is shown again, not created anew.
        if (page != null) {
            transaction.show(page);
        } else if (tabId == R.id.view_main_tab_home) {
            transaction.add(R.id.view_main_home, new Home(), tag);
        } else if (tabId == R.id.view_main_tab_message) {
            transaction.add(R.id.view_main_home, new RecentMessageFragment(), tag);
        } else if (tabId == R.id.view_main_tab_app) {
            // The new page is kept in page so that the instanceof check below can see it. The home
            // and message branches need no such check because they are matched by tabId.
            page = new PaClassFragment();
            transaction.add(R.id.view_main_home, page, tag);
        }
        // commit only schedules the transaction. The title and bar updates below run before the
        // pages actually switch.
        transaction.commit();
        if (tabId == R.id.view_main_tab_home) {
            currentType = ViewType.TWEET;
            title.setText(R.string.app_name);
        } else if (tabId == R.id.view_main_tab_message) {
            currentType = ViewType.CHAT;
            title.setText(R.string.app_name);
        } else if (page instanceof ClassAppFragment) {
            currentType = ViewType.APP;
            // A new HeaderView, built with no saved state, is made each time the app tab shows.
            HeaderView header = new HeaderView(this);
            header.onCreate(null);
            ((ClassAppFragment) page).setTitle(header);
        }
        // the tweet and notice radios belong to the home tab
        homeBar.setVisibility(tabId == R.id.view_main_tab_home ? View.VISIBLE : View.GONE);
    }

    /** The radios of the home tab, which Home switches its pages with. */
    public RadioGroup getHomeRadios() {
        return homeRadios;
    }

    /** The mark of new tweets beside the home radios. */
    public View getTweetNewMark() {
        return tweetNewMark;
    }

    /** The tab that shows (TWEET: the home tab, CHAT: the message tab, APP: the class apps). */
    public ViewType getCurrentType() {
        return currentType;
    }

    /** An action of the publish menu opens its publish screen. */
    @Override
    public void onMenuClick(PathMenuWindow.PathMenuBean bean) {
        // The action goes as its enum name, so that PublishView can turn it back with valueOf. The
        // title goes as a string resource id.
        startActivity(new Intent(this, PublishView.class).putExtra(PublishView.KEY_ACTION, bean.getAction().name())
                .putExtra(PublishView.KEY_TITLE, bean.getResTextId()));
    }

    /** Shows the message tab's guide the first time it opens. */
    public void judgeIsShowGuide() {
        // Defaults to false. The flag is written before the dialog opens, so the guide appears
        // once even if the dialog is dismissed straight away.
        if (!AppContext.getSharedPreferenceUtils().getBoolean(KEY_MESSAGE_GUIDE, false)) {
            AppContext.getSharedPreferenceUtils().put(KEY_MESSAGE_GUIDE, true);
            UIhelper.showDialog(this, R.string.view_main_message_guide);
        }
    }

    /** Main's title bar goes while a page's search covers the screen, and comes back after. */
    public void hidenTitleBar() {
        ((View) title.getParent()).setVisibility(View.GONE);
    }

    /**
     * Restores the title bar's parent view that hidenTitleBar removed.
     */
    public void showTitleBar() {
        ((View) title.getParent()).setVisibility(View.VISIBLE);
    }

    /**
     * Pages are stacked by UIhelper. onKeyDown later looks for the page on top in
     * fragment_container.
     */
    public void addFragmentToStack(Fragment fragment) {
        UIhelper.addFragmentToStack(this, fragment);
    }

    /** Hands a key to the page on top first. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The top page may consume the key, for example to close its own search. Only an
        // unconsumed key reaches the activity's default handling, such as Back.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (top instanceof FoxIocFragment && ((FoxIocFragment) top).onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
