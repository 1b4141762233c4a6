package cn.com.belterix.clover.manager.utils;

import android.content.Context;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.enums.CustomVersion;

import java.io.File;

public class Constants {

    /** The edition of this build. */
    public static final CustomVersion SCHOOL_TYPE = CustomVersion.MMJY;

    /** The key under which the single sign-on service keeps this app's account. */
    public static final String AUTH_KEY = "cn.com.belterix.clover_mmjy";

    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    private static String buildPath(String folder) {
        Context context = AppContext.getInstance();
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, folder);
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    /** The folder of the contacts' avatar files, ending with a separator. */
    public static String buildContactPhotoPath() {
        return buildPath("avatar");
    }

    /** A file in the folder of original (uncropped) pictures. */
    public static String buildOriginPictureName(String name) {
        return buildPath("origin") + name;
    }

    public static String buildLoadAvatarUrl(String host, String uid) {
        return host + "services/lexin/user/" + uid + "/avatar";
    }
}
