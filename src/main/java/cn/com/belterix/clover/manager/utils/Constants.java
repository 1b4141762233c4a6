/*
 * Builds the app's local folders and the server addresses of avatars, files, pictures and voices.
 * Every local folder comes from buildPath: it sits under the app's external files directory, or
 * the internal one when that is missing, is created on demand and is returned with a trailing
 * separator. Every file address goes through buildFileUrl, and the sized versions add a size query
 * parameter to it.
 */
package cn.com.belterix.clover.manager.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.entity.SysType;
import cn.com.belterix.clover.enums.CustomVersion;

import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.HttpUtils;

import java.io.File;
import java.util.Collections;

public class Constants {

    /** The edition of this build. */
    public static final CustomVersion SCHOOL_TYPE = CustomVersion.MMJY;

    /** The key under which the single sign-on service keeps this app's account. */
    public static final String AUTH_KEY = "cn.com.belterix.clover_mmjy";

    /**
     * The intent action string of a picture crop screen.
     */
    public static final String ACTION_CROP = "com.android.camera.action.CROP";

    /** Where the server serves a stored file by its id. */
    private static final String FILES = "services/lexin/file/";

    private static String buildPath(String folder) {
        Context context = AppContext.getInstance();
        // getExternalFilesDir gives null when external storage is unavailable, which is why the
        // internal directory is the fallback.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        File dir = new File(base, folder);
        // mkdirs leaves an existing folder as it is, so every call may run it.
        dir.mkdirs();
        // The trailing separator lets callers append a file name directly, as
        // buildOriginPictureName does.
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

    /** The folder of downloaded files (attachments, class files), ending with a separator. */
    public static String buildFilePath() {
        return buildPath("file");
    }

    /** The folders of chat pictures and of their thumbnails, ending with a separator. */
    public static String buildPicturePath() {
        return buildPath("picture");
    }

    public static String buildThumbPicturePath() {
        return buildPath("thumb");
    }

    /** A recorder of the microphone's voice into the file at path (AMR). */
    public static MediaRecorder buildMediaRecorder(String path) {
        // Source, then format, then encoder, then file: MediaRecorder requires this order. The
        // caller still has to call prepare() and start(), and release() the recorder when done.
        MediaRecorder recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(path);
        return recorder;
    }

    /** The kinds of system message that are one-to-one chats' (their notifications go with the chat's). */
    public static final String[] pm = { SysType.NEW_APPLY.getSysTypeValue(), SysType.APPLY_SUCCESS.getSysTypeValue() };

    /** The folder of voices, ending with a separator. */
    public static String buildAudioPath() {
        return buildPath("audio");
    }

    /** The folder of the medal pictures shown on tweets, ending with a separator. */
    public static String buildMetalPath() {
        return buildPath("metal");
    }

    /** The folder where the user saves pictures, ending with a separator; null without external storage. */
    public static String buildSavePicturePath() {
        File dir = AppContext.getInstance().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return null;
        }
        dir.mkdirs();
        return dir.getAbsolutePath() + File.separator;
    }

    public static String buildLoadAvatarUrl(String host, String uid) {
        // This address has no size; buildBigAvatarUrl adds the size value "big" to the same
        // address.
        return host + "services/lexin/user/" + uid + "/avatar";
    }

    public static String buildBigAvatarUrl(String host, String uid) {
        return sized(buildLoadAvatarUrl(host, uid), "big");
    }

    /**
     * A file by its id; a server path as answers give it (one with a '/': absolute, or relative to
     * the host) is used as it is.
     */
    public static String buildFileUrl(String host, String id) {
        // An id "abc" gives host + "services/lexin/file/abc". A path "/upload/a.jpg" gives host +
        // "upload/a.jpg", with the leading '/' dropped because host is joined directly to paths
        // like FILES. A value starting with "http" is returned unchanged.
        if (id != null && id.indexOf('/') >= 0) {
            return id.startsWith("http") ? id : host + (id.startsWith("/") ? id.substring(1) : id);
        }
        return host + FILES + id;
    }

    /** A voice by its server path (or id). */
    public static String buildAudioUrl(String host, String path) {
        return buildFileUrl(host, path);
    }

    /** A picture at its own url, else by its id. */
    public static String buildPictureUrl(String host, FoxBitmap picture) {
        // The picture's own url is used before its id; either one then follows the rules of
        // buildFileUrl.
        return buildFileUrl(host, picture.getUrl() != null ? picture.getUrl() : picture.getId());
    }

    public static String buildThumbPictureUrl(String host, FoxBitmap picture) {
        return sized(buildPictureUrl(host, picture), "thumb");
    }

    public static String buildThumbPictureUrl(String host, String id) {
        return sized(buildFileUrl(host, id), "thumb");
    }

    /** The picture as it was uploaded (the stored file itself). */
    public static String buildOriginPictureUrl(String host, String id) {
        return buildFileUrl(host, id);
    }

    private static String sized(String url, String size) {
        // Adds size as a query parameter through HttpUtils.formatUrl, the same helper the services
        // use for GET parameters.
        return HttpUtils.formatUrl(url, Collections.singletonMap("size", size));
    }
}
