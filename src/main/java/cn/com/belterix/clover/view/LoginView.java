/*
 * Shows the sign-in screen and drives one login attempt from input to navigation. Credentials come
 * from the text fields, from intent extras, or from an auth store. They are checked and then
 * handed to loginTask on the app executor. That task calls contactService.login, stores an Account
 * row and the default account, and posts a result code to MyHandler. MyHandler runs on the main
 * thread: it switches the UI between loading and idle, opens Main, or pushes PerfectInfoFragment.
 * The keyboard listener also posts to MyHandler, which moves layoutScro's margins so the form
 * stays visible. The screen also starts a version check and can reset the stored account.
 */
package cn.com.belterix.clover.view;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.belterix.auth.AuthUtils;
import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.tools.UIhelper;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.dialog.RegistDialog;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.enums.CustomVersion;
import cn.com.belterix.clover.manager.VersionManager;
import cn.com.belterix.clover.manager.app.AppService;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.ContactItem;
import cn.com.belterix.clover.service.xmpp.XmppChatService;
import cn.com.belterix.clover.view.fragment.PerfectInfoFragment;
import cn.com.belterix.clover.widget.AboutView;
import cn.com.belterix.clover.widget.CopyPopuWindow;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.lechat.core.entity.Contact;
import cn.com.belterix.lechat.core.exception.ContactLoginException;
import cn.com.belterix.lechat.core.service.ContactService;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxui.widget.container.ChatMsgLinearLayout;
import com.cysano.foxui.widget.container.ChatMsgLinearLayout.OnResizeListener;
import com.cysano.foxui.widget.container.ChatMsgLinearLayout.onKybdsChangeListener;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.util.LogUtils;
import com.tencent.stat.StatService;

import java.lang.ref.WeakReference;
import java.util.Map;

public class LoginView extends FoxIocActivity {

    public final static String TAG = "Clover-LoginView";
    
    /**
     * Codes that MyHandler switches on. loginTask posts the login outcomes from its worker thread,
     * and the keyboard listener posts ROOT_LAYOUT_CHANGED, so every view change happens on the
     * main thread.
     */
    private static final int VIEW_STATE_LOGIN_SUCCESS = 0;
    private static final int VIEW_STATE_LOGIN_FAILED = 1;
    private static final int VIEW_STATE_LOGIN_SERVER_ERROR = 2;
    private static final int ROOT_LAYOUT_CHANGED = 3;
    private static final int VIEW_STATE_JOIN_CLASS = 4;
    private static final int VIEW_STATE_POP_WINDOW = 5;
    
    /**
     * The Handler is built during field initialisation, on the thread that creates the activity,
     * so it is bound to that thread's Looper and runs its messages there.
     */
    private MyHandler loginHandler = new MyHandler(this);
    
    private InputMethodManager imm;

    //parentLayout position height
    private int rivLoginMarginBottom = 0;
    
    @ViewInject(id = R.id.view_login_username)
    private AutoCompleteTextView actvUsername;
    
    @ViewInject(id = R.id.view_login_password)
    private EditText etPassword;
    
    @ViewInject(id = R.id.view_login_positive)
    private Button rivLogin;
    
    @ViewInject(id = R.id.view_regeist_positive)
    private Button rivRegist;
    
    @ViewInject(id = R.id.view_clear)
    private Button btnClear;
    @ViewInject(id = R.id.view_login_forget_password)
    private Button btnForgetPassword;
    
    @ViewInject(id = R.id.login_layout)
    private ChatMsgLinearLayout layoutLogin;
    @ViewInject(id=R.id.layout_scro)
    LinearLayout layoutScro;
    
    @ViewInject(id = R.id.clover_loading)
    private View     vLoading;
    /**
     * Taken lazily from vLoading's background the first time onLogining runs, then reused for
     * later start and stop calls.
     */
    private AnimationDrawable animLogin;
    
    @ViewInject(id = R.anim.shake)
    private Animation animShake;
    
    @ViewInject(id = R.id.view_regeist_layout)
    private LinearLayout regeistLayout;
    
    /**
     * Written on the main thread by login() and checkAuthAccount, and read by loginTask on the
     * executor thread. They are always assigned before the task is submitted.
     */
    private String   username;
    private String   password;
    private RegistDialog registDialog;
    private SharedPreferenceUtils sharedPreferenceUtils;
    
    private VersionManager vm;
    private DbUtils db;
    private AppContext appContext;
    
    /**
     * Screen Y of measureView, recorded on each keyboard change.
     */
    int loginMarginHeight = 0;
    @ViewInject(id=R.id.measure_tag)
    private View measureView;

    @ViewInject(id=R.id.widget_download_pb)
    private ProgressBar pbDownload;
    @ViewInject(id=R.id.widget_download_value)
    private TextView tvDownloadValue;
    @ViewInject(id=R.id.widget_download)
    private View vDownload;
    
    @Inject
    private AppService appService;
    @Inject
    private ContactService contactService;
    @Inject
    private HttpUtils httpUtils;
    
    /**
     * Read by MyHandler to choose between the landscape and portrait margin rules.
     */
    private boolean isLandscape(){
    	int orientation = this.getResources().getConfiguration().orientation;
    	return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    public LoginView(){

    }
    
    public void clearInput() {
        actvUsername.setText("");
        etPassword.setText("");
    }
    
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = (AppContext) this.getApplication();
        
                // The layout is chosen from Constants.SCHOOL_TYPE before any bound view is
                // touched. The DAXING build then hides the register button, and onLoginFailed
                // keeps it hidden for that build.
                if (Constants.SCHOOL_TYPE == CustomVersion.HD_ERXIAO) {
            setContentView(R.layout.view_login_xiao2);
        }  else {
            setContentView(R.layout.view_login);
        }
                if (Constants.SCHOOL_TYPE == CustomVersion.DAXING) {
                    rivRegist.setVisibility(View.GONE);
                }
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        this.sharedPreferenceUtils = AppContext.getSharedPreferenceUtils();
        this.db = DbManager.getCloverDbUtils(this);
        UIhelper.registAccountFilter(actvUsername);
        
        Bundle bundle = this.getIntent().getExtras();
        // All flags default to false, so an intent without extras never triggers the automatic
        // sign-in below.
        boolean xmppConflict = false, xmppMailChange = false, xmppUserRemoved = false, normal_sso = false;
        if (bundle != null) {
            username = bundle.getString("key_username");
            password = bundle.getString("key_password");
            if (!StringUtils.isEmpty(username)) {
                actvUsername.setText(username);
            }
            if (!StringUtils.isEmpty(password)) {
                etPassword.setText(password);
            }
            xmppConflict = bundle.getBoolean("xmpp-conflict", false);
            if (xmppConflict) {
                UIhelper.showDialog(this, R.string.xmpp_conflict);
            }
            xmppMailChange = bundle.getBoolean("xmpp-mail-change", false);
            if (xmppMailChange) {
                UIhelper.showDialog(this, R.string.xmpp_mail_change);
            }
            xmppUserRemoved = bundle.getBoolean("xmpp-user-removed", false);
            if (xmppUserRemoved) {
                UIhelper.showDialog(this, bundle.getString("msg"));
            }
            normal_sso = bundle.getBoolean("key_normal_sso",false);
        } else {
            actvUsername.setText("");
            actvUsername.requestFocus();
        }
        // Automatic sign-in runs only when normal_sso is set and no server notice was shown, so a
        // conflict, mail-change or removal dialog is never replaced at once by a new login.
        if(!xmppConflict && !xmppMailChange && !xmppUserRemoved && normal_sso) {
            checkAuthAccount();
        }
        // Keyboard show and hide events arrive here and feed the margin logic in MyHandler.
        layoutLogin.setOnkbdStateListener(mKybdsChangeListener);
        rivLogin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                login();
            }
        });
        rivRegist.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                showRegist();
            }
        });
        

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              // The popup offers two actions: drop every table, or open passcode reset. After a
              // successful drop the popup is dismissed. On a DbException it stays open and only a
              // failure toast appears.
              final CopyPopuWindow  copyPopuWindow = new CopyPopuWindow(LoginView.this, v);
              copyPopuWindow.setTvText(getString(R.string.view_loading_clear));
              copyPopuWindow.setTvOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  try {
                    appContext.dropAllTable(db);
                    FoxToast.showToast(LoginView.this, R.string.view_clear_suc, 100);
                    copyPopuWindow.dismiss();
                  } catch (DbException e) {
                    e.printStackTrace();
                    FoxToast.showToast(LoginView.this, R.string.view_clear_fail, 100);
                  }

                }
              });
              copyPopuWindow.getPasscodeResetText().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  copyPopuWindow.dismiss();
                  Intent intent = new Intent();
                  intent.setClass(getApplicationContext(), PasscodeResetActivity.class);
                  startActivity(intent);
                }
              });
              // The DAXING build hides the passcode reset entry, matching the hidden register
              // button.
              if (Constants.SCHOOL_TYPE == CustomVersion.DAXING) {
                copyPopuWindow.getPasscodeResetText().setVisibility(View.GONE);
              }
              copyPopuWindow.show();
            }
        });
        
        btnForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), PasscodeResetActivity.class));
            }
        });
        new AboutView(this,httpUtils.getHost()).onCreate(savedInstanceState);
        // VersionManager is a shared instance, fetched once per activity. Its download views must
        // be wired and its data initialised before checkUpdate runs, because progress is reported
        // into vDownload, tvDownloadValue and pbDownload.
        if (vm == null) {
            vm = VersionManager.getInstance();
        }
        vm.intiDownloadView(vDownload, tvDownloadValue, pbDownload);
        vm.initDownloadData(appService,LoginView.this, httpUtils.getHost());
        vm.setShowVersionToast(false);
        vm.checkUpdate();
        // For the relogin action, the stored account is reset only after the UI and the version
        // check are set up.
        if("cn.com.belterix.Settings.ACCOUNT_RELOGIN".equals(getIntent().getAction())){
            resertAccountData();
        }

    }

    /**
     * Reads saved credentials through AuthUtils using Constants.AUTH_KEY and does nothing on a
     * null map. Otherwise it copies the non-empty values into the fields and calls login(), which
     * reads the fields again. An empty stored value therefore leaves that field as it was, and the
     * field's contents are what get validated.
     */
    private void checkAuthAccount() {
        Map<String,String> authMap = AuthUtils.checkAuthAccount(this, Constants.AUTH_KEY);
        if(authMap != null){
            username = authMap.get("key_username");
            password = authMap.get("key_password");
            if (!StringUtils.isEmpty(username)) {
                actvUsername.setText(username);
            }
            if (!StringUtils.isEmpty(password)) {
                etPassword.setText(password);
            }
            login();
        }
    }
    
    /* 
     * 打开主页面并关闭登录页面
     */
    public void toMainView() {
        // Finishing after starting Main removes the login screen from the back stack, so Back from
        // Main does not return here.
        Intent intent = new Intent(this, Main.class);
        this.startActivity(intent);
        this.finish();
    }
    
    /**
     * Stops XmppChatService, clears the context data, then deletes every row of tb_account and
     * removes the default account. Any exception is only logged. If the DELETE throws,
     * removeDefaultAccount is skipped.
     */
    private void resertAccountData() {
        FoxToast.showWarning(this, R.string.warn_account_not_match, Toast.LENGTH_SHORT);
        Intent msgIntent = new Intent(this, XmppChatService.class);
        appContext.stopService(msgIntent);
        appContext.clearAllContextData();
        try {
            String sql = "DELETE FROM tb_account";
            db.getDatabase().execSQL(sql);
            appContext.removeDefaultAccount();
        } catch (Exception e) {
            LogUtils.e("delete tb_account error:" + e.getMessage());
        }
    }
    
    /**
     * The dialog is created once and reused on later taps, so its state carries over between
     * openings.
     */
    private void showRegist() {
        if (registDialog == null) {
            registDialog = new RegistDialog(this,
                    httpUtils.getHost());
        }
        registDialog.show();
    }
    
    /**
     * Runs on the app executor and never touches views; each outcome is posted to loginHandler. A
     * null contact posts SERVER_ERROR. A ContactLoginException or DbException posts LOGIN_FAILED
     * with the exception as obj, whose message becomes the toast text. Success posts SUCCESS or
     * JOIN_CLASS.
     */
    Runnable loginTask = new Runnable() {
        
        @Override
        public void run() {
            try {
                Contact contact = contactService.login(username, password, LoginView.this);
                if (contact == null) {
                    loginHandler.sendEmptyMessage(VIEW_STATE_LOGIN_SERVER_ERROR);
                } else {
                    // success
                    ContactItem host = new ContactItem(contact);
                    host.setUserName(contact.getUserName());
                    appContext.setHost(host);
                    
                    // Always built from the fresh host data. It is inserted only for a new user,
                    // but it is always passed to setDefaultAccount, even when an existing row was
                    // updated instead.
                    Account account = new Account();
                    account.setUserId(host.getId());
                    account.setPassword(password);
                    account.setPhotoJson(host.getAvatarBmpJson());
                    account.setUsername(username);
                    account.setName(host.getName());
                    account.setRole(host.getType());
                    account.setOwenerId(host.getId());
                    account.setDirector(host.isDirector() ? 1 : 0);
                    account.setSchoolId(host.getSchoolId());
                    account.setStatus(host.getStatus());
                    account.setEcampus(host.isEcampus() ? 1 : 0);
                    account.setClassId(host.getClassId());
                    account.setApps(contact.getApps());
                  // A row matches when both userId and owenerId equal the host id. For an existing
                  // row only password and classId are refreshed, and every other stored column
                  // keeps its old value.
                  WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", host.getId()).and("owenerId","=",host.getId());
                  try {
                       if(db.count(Account.class, whereBuilder) > 0) {
                            Account dbAccount = db.findFirst(Account.class, whereBuilder);
                            dbAccount.setPassword(password);
                            dbAccount.setClassId(host.getClassId());
                            db.update(dbAccount);
                        }else {
                            db.save(account);
                        }
                    } catch (DbException e) {
                        Message msg = new Message();
                        msg.obj = e;
                        msg.what = VIEW_STATE_LOGIN_FAILED;
                        loginHandler.sendMessage(msg);
                        // Returning here skips setDefaultAccount, so a failed DB write leaves the
                        // previous default account in place.
                        return;
                    }
                    appContext.setDefaultAccount(sharedPreferenceUtils, account);
                    // Both a valid school id and a valid name are needed to go to Main. Otherwise
                    // JOIN_CLASS shows PerfectInfoFragment so the profile can be completed.
                    if(StringUtils.verfySchoolId(host.getSchoolId())&&appContext.getSettingManager().isValidName()){
                    	
                    	loginHandler.sendEmptyMessage(VIEW_STATE_LOGIN_SUCCESS);
                    }else{
                    	loginHandler.sendEmptyMessage(VIEW_STATE_JOIN_CLASS);
                    }
                }
            } catch (ContactLoginException e) {
                Message msg = new Message();
                msg.obj = e;
                msg.what = VIEW_STATE_LOGIN_FAILED;
                loginHandler.sendMessage(msg);
            } 
        }
    };
    
    /**
     * Username is checked first, so when both fields are empty only the username field shakes. On
     * valid input the keyboard is hidden and the UI switches to loading before the task is
     * submitted. The login and register buttons are gone by then, so they cannot start a second
     * task while one is running.
     */
    public void login() {
        username = actvUsername.getText().toString();
        password = etPassword.getText().toString();
        if (StringUtils.isEmpty(username)) {
            actvUsername.startAnimation(animShake);
            FoxToast.showException(this, R.string.ex_username_not_found, Toast.LENGTH_SHORT);
        } else if (StringUtils.isEmpty(password)) {
            etPassword.startAnimation(animShake);
            FoxToast.showException(this, R.string.ex_password_not_found, Toast.LENGTH_SHORT);
        } else {
            imm.hideSoftInputFromWindow(actvUsername.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
            this.onLogining();
            this.appContext.getExecutor().execute(loginTask);
        }
    }

    private void onLoginSuccess(){
        // resertSchoolApprove is called before navigating, while this activity is still alive.
        this.appContext.getSettingManager().resertSchoolApprove();
        toMainView();
    }
    
    /**
     * Hides the action buttons and disables both inputs. The animation starts only if it is not
     * already running, so repeated calls are harmless.
     */
    private void onLogining() {
        rivLogin.setVisibility(View.GONE);
        rivRegist.setVisibility(View.GONE);
        btnClear.setVisibility(View.GONE);
        vLoading.setVisibility(View.VISIBLE);
        actvUsername.setEnabled(false);
        etPassword.setEnabled(false);
        
        if (animLogin == null) {
            animLogin = (AnimationDrawable) vLoading.getBackground();
        }
        if (!animLogin.isRunning()) {
            animLogin.start();
        }
    }
    
    /**
     * Restores the idle UI. It is also called with null after JOIN_CLASS and POP_WINDOW just to
     * reset the screen; a null or empty message shows no toast. selectDrawable(0) rewinds the
     * stopped animation to its first frame.
     */
    private void onLoginFailed(String errorMsg) {
        rivLogin.setVisibility(View.VISIBLE);
        if (Constants.SCHOOL_TYPE == CustomVersion.DAXING) {
            rivRegist.setVisibility(View.GONE);

        } else {
            rivRegist.setVisibility(View.VISIBLE);

        }
               btnClear.setVisibility(View.VISIBLE);
       vLoading.setVisibility(View.GONE);
       actvUsername.setEnabled(true);
       etPassword.setEnabled(true);
       
       vLoading.clearAnimation();
       if (animLogin != null && animLogin.isRunning()) {
           animLogin.stop();
           animLogin.selectDrawable(0);
       }
       
       if (!StringUtils.isEmpty(errorMsg)) {
           
           FoxToast.showExceptionAtBottom(this,
                   getString(R.string.ex_login_prefix, errorMsg),
                   Toast.LENGTH_SHORT);
       }
    }
    
    @Override
    protected void onPause() {
    	// Begin and end page tracking use the same label string, so StatService can pair the two
    	// calls.
    	StatService.trackEndPage(this, getString(R.string.view_login_positive));
        super.onPause();
    }

    @Override
    protected void onResume() {
    	StatService.trackBeginPage(this, getString(R.string.view_login_positive));
        super.onResume();
    }

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }
    
    @Override
    public Class<?> getViewClass() {
        return this.getClass();
    }
    
    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that was never registered,
     * so the flag gates the call.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(vm != null){
            vm.OnDestory();
        }
        if(exitInfoRegistered){
            unregisterReceiver(receiver);
        }
    }

    /**
     * Applies to any key. While the download view is shown, the cancel dialog opens. If
     * PerfectInfoFragment is in fragment_container, its logout dialog opens. Both cases return
     * true and consume the event; otherwise the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (vm != null && vDownload.isShown()) {
            vm.showCancelDialog();  
        } else {
               FragmentManager fragmentManager = getSupportFragmentManager();  
               Fragment f = fragmentManager.findFragmentById(R.id.fragment_container);
                 if(f != null && f instanceof PerfectInfoFragment) {
                       final PerfectInfoFragment pf =  (PerfectInfoFragment) f;
                       pf.showLogoutDialog();
                }else {
                       return super.onKeyDown(keyCode, event);
                }
            }
        return true;
    }
    /**
     * A re-delivered intent only refreshes the username from its account extra. The password field
     * and any login state are left untouched.
     */
    @Override
    protected void onNewIntent(Intent intent) {
      LogUtils.e("onnewintent" + rivLoginMarginBottom);
      super.onNewIntent(intent);
      String account = intent.getStringExtra("account");
      if(!TextUtils.isEmpty(account)) {
          actvUsername.setText(account);
      }
    }


    /**
     * Holds the activity weakly, so messages still in the queue do not keep a destroyed activity
     * in memory.
     */
    static class MyHandler extends Handler {
        
        WeakReference<LoginView> reference;
        public MyHandler(LoginView activity) {
            this.reference = new  WeakReference<LoginView>(activity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            LoginView activity = this.reference.get();
            switch (msg.what) {
            // change is the keyboard-driven height delta, and 100 px separates a real keyboard
            // from small resizes. Portrait example: with rivLoginMarginBottom 300 and change 500,
            // top becomes 300 - 500 = -200 and bottom becomes -300, lifting the form by 200. With
            // change 250, the keyboard does not reach measureView, so the margins reset to zero.
            case ROOT_LAYOUT_CHANGED:
                int change = (Integer)msg.obj;
                ViewGroup.LayoutParams params = activity.layoutScro.getLayoutParams();
                int bottom = ((MarginLayoutParams)params).bottomMargin,top = ((MarginLayoutParams)params).topMargin;
                
                // Landscape adds two cases. When measureView lies below the screen (negative
                // value) and bottom is at most 0, the top margin becomes rivLoginMarginBottom -
                // change, for example -50 - 400 = -450. When both change and the offset are under
                // 100, the current margins are reapplied unchanged.
                if(activity.isLandscape()){
                      if(activity.rivLoginMarginBottom < 0 && bottom <= 0){
                            ((MarginLayoutParams)params).setMargins(0,activity.rivLoginMarginBottom - change,0,0);
                            activity.layoutScro.setLayoutParams(params);
                    }else if(change < 100 && activity.rivLoginMarginBottom < 100){
                            ((MarginLayoutParams)params).setMargins(0,top,0, bottom);
                            activity.layoutScro.setLayoutParams(params);
                    }else if(change > 100){
                            if(activity.rivLoginMarginBottom > change && top == 0) {
                                  ((MarginLayoutParams)params).setMargins(0,0,0,0);
                                  activity.layoutScro.setLayoutParams(params);
                            }else if(top == 0){
                                    ((MarginLayoutParams)params).setMargins(0,activity.rivLoginMarginBottom - change,0,-activity.rivLoginMarginBottom);
                                    activity.layoutScro.setLayoutParams(params);
                            }
                    }else {
                            ((MarginLayoutParams)params).setMargins(0,0,0,0);
                            activity.layoutScro.setLayoutParams(params);
                    }
                }else {
                    if(change > 100 ){
                            if(activity.rivLoginMarginBottom > change) {
                                  ((MarginLayoutParams)params).setMargins(0,0,0,0);
                                  activity.layoutScro.setLayoutParams(params);
                            }else if(top == 0){
                                    ((MarginLayoutParams)params).setMargins(0,activity.rivLoginMarginBottom- change,0,-activity.rivLoginMarginBottom);
                                    activity.layoutScro.setLayoutParams(params);
                            }
                    }else {
                            ((MarginLayoutParams)params).setMargins(0,0,0,0);
                            activity.layoutScro.setLayoutParams(params);
                    }
                }
                break;
            // obj always carries the exception, so its message becomes the toast text.
            case VIEW_STATE_LOGIN_FAILED:
                Exception e = (Exception) msg.obj;
                activity.onLoginFailed(e.getMessage());
                break;
            case VIEW_STATE_LOGIN_SUCCESS:
                activity.onLoginSuccess();
                break;
            case VIEW_STATE_POP_WINDOW:
                activity.popWarningDialog();
                activity.onLoginFailed(null);
                break;
            // Pushes PerfectInfoFragment over the form and resets the login UI behind it. It then
            // registers for the finish broadcast so this activity can be closed from elsewhere.
            case VIEW_STATE_JOIN_CLASS:
                UIhelper.addFragmentToStack(activity, new PerfectInfoFragment());
                activity.onLoginFailed(null);
                activity.registExitInfoReceiver();
                break;
            case VIEW_STATE_LOGIN_SERVER_ERROR:
                activity.onLoginFailed(activity.appContext.getResources().getString(R.string.msg_server_errror));
                break;
            default:
                break;
            }
            // super.handleMessage runs after every case, including the ones that did nothing.
            super.handleMessage(msg);
        }
    }
    private OnResizeListener resizeListener = new OnResizeListener() {
        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Positive when the view grew and negative when it shrank. The message is skipped when
            // either height is 0, as happens on the first layout pass.
            int change = h - oldh;
            if (oldh != 0 && h != 0) {
                Message message = loginHandler.obtainMessage();
                message.what = ROOT_LAYOUT_CHANGED;
                message.obj = change;
                loginHandler.sendMessage(message);
            }
        }
    };
    private onKybdsChangeListener mKybdsChangeListener = new onKybdsChangeListener() {
        
        @Override
        public void onKeyBoardStateChange(boolean changed, int l, int t, int r, int b) {
            // Only real keyboard transitions recompute the offsets. change is the display height
            // minus the layout bottom, for example 1920 - 1100 = 820.
            if (changed ) {
                DisplayMetrics dm = new DisplayMetrics();
                LoginView.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
                int height =  dm.heightPixels;
                int[] location = new int[2];
                measureView.getLocationOnScreen(location);
                loginMarginHeight = location[1];
                rivLoginMarginBottom = height - loginMarginHeight;
                int change = height - b;
                Message message = loginHandler.obtainMessage();
                message.what = ROOT_LAYOUT_CHANGED;
                message.obj = change;
                loginHandler.sendMessage(message);
            }
        }
    };
    
    /**
     * Set once the finish receiver is registered, and read by onDestroy before it unregisters.
     */
    private boolean exitInfoRegistered;
    /**
     * Any broadcast that matches the filter closes this activity.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        finish();
      }

    };

    /**
     * Both button listeners are null and an outside touch cancels, so the dialog only informs and
     * triggers no action.
     */
    private void popWarningDialog() {
      final FoxConfirmDialog foxDialog = new FoxConfirmDialog(LoginView.this, R.string.sys_exit_title,
        R.string.must_have_access_code);
       foxDialog.setCanceledOnTouchOutside(true);
       foxDialog.setOnPositiveButtonClickListener(null);
       foxDialog.setOnNegativeButtonClickListener(null);
       foxDialog.show();
    }


    private void registExitInfoReceiver() {
      // The action string must match the sender's broadcast exactly for the receiver to fire.
      IntentFilter filter = new IntentFilter("com.belterix.login.finish");
      registerReceiver(receiver, filter);
      exitInfoRegistered = true;
    }

}
