// Stand-in for the single sign-on client AuthUtils (outside code, not served): no account unless a test sets one.
package cn.com.belterix.auth;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AuthUtils {

    private static final Map<String, Map<String, String>> ACCOUNTS = new HashMap<String, Map<String, String>>();

    /** Returns a copy of the account stored under key ("key_username", "key_password"), or null. */
    public static synchronized Map<String, String> checkAuthAccount(Context context, String key) {
        Map<String, String> account = ACCOUNTS.get(key);
        return account == null ? null : new HashMap<String, String>(account);
    }

    /** For tests: stores the account returned for key; null removes it. */
    public static synchronized void setAuthAccountForTest(String key, Map<String, String> account) {
        if (account == null) {
            ACCOUNTS.remove(key);
        } else {
            ACCOUNTS.put(key, new HashMap<String, String>(account));
        }
    }
}
