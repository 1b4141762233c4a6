/*
 * Reads and writes the user's settings in the package's default preferences file. Every write uses
 * commit, which stores the value before the call returns. Besides plain string and boolean access,
 * it holds the name check, the pending school approval, the school switches (which default to
 * allowed), the last splash time and the account uuid.
 */
package cn.com.belterix.clover.common;

import android.content.Context;
import android.content.SharedPreferences;

import cn.com.belterix.clover.enums.CustomVersion;
import cn.com.belterix.clover.manager.utils.Constants;

/**
 * The signed-in user's settings: profile values that the screens cache ("key_name",
 * "key_mobile", "key_email", ...), the school's switches and the splash time.
 */
public class SettingManager {

    private final SharedPreferences preferences;

    public SettingManager(Context context) {
        // the app's default file, which SharedPreferenceUtils also reads
        preferences = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public void putConfig(String key, String value) {
        preferences.edit().putString(key, value).commit();
    }

    public void putConfig(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public String getString(String key) {
        return preferences.getString(key, null);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /** A name that the user has given (an account made without one must complete it). */
    public boolean isValidName() {
        String name = getString("key_name");
        // A name made only of spaces counts as missing: "  " trims to length 0.
        return name != null && name.trim().length() > 0;
    }

    public boolean isDaXingVersion() {
        // Decided by the build's SCHOOL_TYPE constant, not by a stored setting.
        return Constants.SCHOOL_TYPE == CustomVersion.DAXING;
    }

    /** The school that the user asked to join and that still awaits its approval. */
    public String getApprovedSchool() {
        return getString("key_approve_school");
    }

    public void resertSchoolApprove() {
        preferences.edit().remove("key_approve_school").commit();
    }

    /** Whether the school lets a student add a parent account. */
    public boolean isOpenReg() {
        // Both switches default to true when the key was never written, so they read as allowed
        // until a false is stored.
        return preferences.getBoolean("key_open_reg", true);
    }

    /** Whether the school lets an account bind another role. */
    public boolean isCanBoundAccount() {
        return preferences.getBoolean("key_can_bound_account", true);
    }

    /** True once for each newer splash image time. */
    public boolean isSwitchSplash(long latestTime) {
        // Stores the time only when it is newer. With 100 stored, latestTime 200 returns true and
        // stores 200; a second call with 200 returns false. A missing key counts as 0.
        if (latestTime > preferences.getLong("key_splash_time", 0)) {
            preferences.edit().putLong("key_splash_time", latestTime).commit();
            return true;
        }
        return false;
    }

    /** The account's uuid that the class apps' pages are opened with; null until fetched. */
    public String getUuid() {
        return getString("key_uuid");
    }

    public void putUuid(String uuid) {
        putConfig("key_uuid", uuid);
    }

    public void clear() {
        // Removes every key in the file, including the splash time and the uuid, and also the
        // values that other code keeps in the same file.
        preferences.edit().clear().commit();
    }

    /** An advert that opens the app's own class activeness ranking (an in-app advert naming it). */
    public boolean isActivenessRank(int isMobileClient, String url) {
        // Does not touch the preferences. It needs isMobileClient to be exactly 1 and a url ending
        // in activeness; a null url returns false.
        return isMobileClient == 1 && url != null && url.endsWith("activeness");
    }
}
