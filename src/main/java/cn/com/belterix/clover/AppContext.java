package cn.com.belterix.clover;

import android.app.Application;

import cn.com.belterix.clover.common.BeanFactoryProxy;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.entity.Account;
import cn.com.belterix.clover.model.ContactItem;

import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.lidroid.xutils.db.DbException;
import com.lidroid.xutils.db.DbManager;
import com.lidroid.xutils.db.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application: the signed-in user (the host), the default account, the settings and the
 * shared services that the screens reach through {@link #getInstance()}.
 */
public class AppContext extends Application {

    private static final String KEY_DEFAULT_ACCOUNT = "key_default_account";

    private static AppContext instance;
    private static SharedPreferenceUtils sharedPreferenceUtils;

    private ExecutorService executor;
    private SettingManager settingManager;
    private BitmapManager bitmapManager;
    private ContactItem host;

    public static AppContext getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sharedPreferenceUtils = new SharedPreferenceUtils(this);
        settingManager = new SettingManager(this);
        executor = Executors.newCachedThreadPool();
    }

    public static SharedPreferenceUtils getSharedPreferenceUtils() {
        return sharedPreferenceUtils;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public SettingManager getSettingManager() {
        return settingManager;
    }

    /** The `httpUtils` bean of assets/beans.xml, which knows the server. */
    public HttpUtils getHttpUtils() {
        return (HttpUtils) BeanFactoryProxy.getBean("httpUtils");
    }

    public synchronized BitmapManager getBitmapManager() {
        if (bitmapManager == null) {
            bitmapManager = new BitmapManager(this);
        }
        return bitmapManager;
    }

    /** The signed-in user. */
    public ContactItem getHost() {
        return host;
    }

    public void setHost(ContactItem host) {
        this.host = host;
    }

    /**
     * Makes the account the one that the app signs in with at its start, and keeps its profile
     * values in the settings.
     */
    public void setDefaultAccount(SharedPreferenceUtils prefer, Account account) {
        prefer.putString(KEY_DEFAULT_ACCOUNT, account.getUserId());
        prefer.putString("key_password", account.getPassword());
        settingManager.putConfig("key_account_name", account.getUsername());
        settingManager.putConfig("key_name", account.getName());
        settingManager.putConfig("key_user_school_id", account.getSchoolId());
    }

    /** The stored default account, or null. */
    public Account getDefaultAccount() {
        String userId = sharedPreferenceUtils.getString(KEY_DEFAULT_ACCOUNT);
        if (userId == null) {
            return null;
        }
        try {
            return DbManager.getCloverDbUtils(this).findFirst(Account.class,
                    WhereBuilder.b("userId", "=", userId));
        } catch (DbException e) {
            return null;
        }
    }

    public void removeDefaultAccount() {
        sharedPreferenceUtils.remove(KEY_DEFAULT_ACCOUNT, "key_password");
    }

    /** Forgets the signed-in user and what the app keeps for them. */
    public void clearAllContextData() {
        host = null;
        HttpUtils.token = null;
        settingManager.clear();
    }

    /** Drops every table of the database. */
    public void dropAllTable(DbUtils db) throws DbException {
        db.dropDb();
    }
}
