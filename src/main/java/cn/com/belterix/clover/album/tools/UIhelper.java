/*
 * Static helpers with no state of their own: input filters for the registration fields, notice and
 * join dialogs, fragment and screen navigation, pickers, camera and scanner started with fixed
 * request codes, and conversion of a picked Uri into a queryable Uri or a File. getUrl turns a
 * media document Uri into a MediaStore one whose columns can be read, and toFile gives a File for
 * reading the content. gotoClassFilesDown reads the shared ActivityConstant.uploads list under its
 * lock together with the queued jobs of AppContext's remote manager.
 */
package cn.com.belterix.clover.album.tools;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.dialog.FoxConfirmDialog;
import cn.com.belterix.clover.manager.dto.ClassFileDTO;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.utils.ActivityConstant;
import cn.com.belterix.clover.utils.remote.RemoteJob;
import cn.com.belterix.clover.view.FleafWebView;
import cn.com.belterix.clover.view.JoinClassByCodeActivity;
import cn.com.belterix.clover.view.SignatureActivity;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.StringUtils;
import com.sslcs.multiselectalbum.ImageGridActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small UI helpers shared by the screens.
 */
public class UIhelper {

    /** Longest account name accepted at registration. */
    private static final int ACCOUNT_MAX_LENGTH = 40;
    /** Mainland mobile numbers have 11 digits. */
    private static final int PHONE_MAX_LENGTH = 11;

    /**
     * Limits an account field to letters, digits and _ @ . - and to 40 characters. Other
     * characters are dropped silently.
     */
    public static void registAccountFilter(EditText editText) {
        registAccountFilter(editText, 0);
    }

    /**
     * As registAccountFilter(EditText), but shows the warning warnResId whenever typed or pasted
     * characters are dropped (0 for no warning).
     */
    public static void registAccountFilter(final EditText editText, final int warnResId) {
        // Android calls filter with the inserted text source[start, end) before it reaches the
        // field; returning null accepts it, returning a string replaces it. Example: pasting "ab
        // c#1" keeps "abc1", so "abc1" is returned and the warning shows.
        InputFilter charFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                StringBuilder kept = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isAccountChar(c)) {
                        kept.append(c);
                    }
                }
                // When nothing was dropped, null keeps the original text with its spans.
                if (kept.length() == end - start) {
                    return null;
                }
                if (warnResId != 0) {
                    FoxToast.showWarning(editText.getContext(), warnResId, Toast.LENGTH_SHORT);
                }
                return kept.toString();
            }
        };
        // setFilters replaces every filter the field had; the character filter runs first, so the
        // 40-character limit counts cleaned text.
        editText.setFilters(new InputFilter[] { charFilter,
                new InputFilter.LengthFilter(ACCOUNT_MAX_LENGTH) });
    }

    /**
     * Limits a mobile number field to digits and to 11 characters.
     */
    public static void numberAccountFilter(EditText editText) {
        // Same contract as the account filter, without a warning: pasting "138-0013-8000" becomes
        // "13800138000".
        InputFilter digitFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                    int dstart, int dend) {
                StringBuilder kept = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (c >= '0' && c <= '9') {
                        kept.append(c);
                    }
                }
                return kept.length() == end - start ? null : kept.toString();
            }
        };
        // The length filter cuts input beyond 11 digits silently.
        editText.setFilters(new InputFilter[] { digitFilter,
                new InputFilter.LengthFilter(PHONE_MAX_LENGTH) });
    }

    /**
     * ASCII only: accented letters, CJK characters and spaces are rejected.
     */
    private static boolean isAccountChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                || c == '_' || c == '@' || c == '.' || c == '-';
    }

    /**
     * Shows a notice dialog with the message and a single OK button.
     */
    public static void showDialog(Context context, int messageId) {
        showDialog(context, context.getString(messageId));
    }

    public static void showDialog(Context context, String message) {
        // No dialog for an activity that is finishing; a non-Activity context is always tried.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // The title is always the generic tip title; only the message varies.
        FoxConfirmDialog dialog = new FoxConfirmDialog(context,
                context.getString(R.string.widgets_dialog_tip_title), message);
        dialog.setOnPositiveButtonClickListener(null).setPositiveButtonText(R.string.widgets_ok);
        dialog.show();
    }

    /**
     * Puts the fragment into R.id.fragment_container and adds the change to the back stack.
     */
    public static void addFragmentToStack(FragmentActivity activity, Fragment fragment) {
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment R.id.fragment_container held, and addToBackStack(null)
        // lets Back bring it back.
        ft.replace(R.id.fragment_container, fragment);
        ft.addToBackStack(null);
        // Callers may run from a Handler after the activity saved its state.
        ft.commitAllowingStateLoss();
    }

    /** Opens the page under the title: in the device's browser when outside, else in the app's web view. */
    public static void goToWebView(Context context, String url, String title, boolean outside) {
        // With outside the title is not used and the URL goes to any app handling ACTION_VIEW;
        // inside, URL and title travel as the key_url and key_title extras.
        Intent intent = outside ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : new Intent(context, FleafWebView.class).putExtra("key_url", url).putExtra("key_title", title);
        context.startActivity(intent);
    }

    /** Lets the user pick a video; its Uri comes back to onActivityResult (request code 1). */
    public static void startTakeVideo(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        // Request code 1 is also used by startActionCamera, so a screen using both tells the
        // results apart itself.
        activity.startActivityForResult(
                Intent.createChooser(intent, activity.getString(R.string.classfile_vedio_local)),
                1);
    }

    /**
     * The MediaStore address of a picked media document, where its columns (DATA, SIZE, ...) can
     * be queried; any other Uri as it is.
     */
    public static Uri getUrl(Activity activity, Uri uri) {
        // Only documents of the media provider are converted; null and every other Uri are
        // returned as given.
        if (uri != null && DocumentsContract.isDocumentUri(activity, uri)
                && "com.android.providers.media.documents".equals(uri.getAuthority())) {
            // The document id has the form type:id, e.g. "video:1234" gives the Video
            // EXTERNAL_CONTENT_URI with 1234 appended; any type other than video or image falls to
            // the audio table.
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            Uri base = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            return ContentUris.withAppendedId(base, Long.parseLong(split[1]));
        }
        return uri;
    }

    /** The picked file: its own path when the provider tells one, else a copy in the cache folder. */
    public static File toFile(Activity activity, Uri uri) {
        // A file Uri already names the path, so no provider query is made.
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The last path segment is the fallback name of the copy when the provider gives no
        // DISPLAY_NAME.
        String name = uri.getLastPathSegment();
        Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int data = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // The DATA path is used only when it is set and names an existing regular
                    // file; otherwise the content is copied.
                    if (data >= 0 && cursor.getString(data) != null && new File(cursor.getString(data)).isFile()) {
                        return new File(cursor.getString(data));
                    }
                    int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (display >= 0 && cursor.getString(display) != null) {
                        name = cursor.getString(display);
                    }
                }
            } finally {
                // finally closes the cursor also when the DATA path is returned from inside the
                // try.
                cursor.close();
            }
        }
        // getName strips any directories from the name, so the copy always lands directly in the
        // cache folder; a null name becomes "picked", and a copy with the same name replaces the
        // earlier one.
        File copy = new File(activity.getCacheDir(), new File(name == null ? "picked" : name).getName());
        try {
            InputStream in = activity.getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end, which ends the loop; up to 8 KB are moved per pass.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return copy;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Shows the transfers of class files of a model (3 opus, 5 results): the uploads still running
     * and the queued downloads with their progress. The app has no transfer screen, so a toast
     * lists them; it outlives a screen that finishes right after.
     */
    public static void gotoClassFilesDown(Activity activity, int type) {
        StringBuilder text = new StringBuilder();
        // Iterates under the list's own lock, so code that changes uploads while holding the same
        // lock cannot alter it mid-loop.
        synchronized (ActivityConstant.uploads) {
            for (ClassFileDTO file : ActivityConstant.uploads) {
                // type is compared with each upload's model id, e.g. 3 for opus.
                if (file.getModelId() == type) {
                    text.append(activity.getString(R.string.classfile_uploading, file.getResName())).append('\n');
                }
            }
        }
        // Then the queued downloads of the same model, each with its progress.
        for (RemoteJob job : AppContext.getInstance().getRemoteManager().getQueuedRemotes(type)) {
            text.append(activity.getString(R.string.classfile_download_progress,
                    job.getClassFile().getResName(), job.getProgress())).append('\n');
        }
        // trim drops the last newline; with no line at all the no-transfer message shows instead.
        FoxToast.showToast(activity.getApplicationContext(), text.length() == 0
                ? activity.getString(R.string.classfile_no_transfer) : text.toString().trim(), Toast.LENGTH_LONG);
    }

    /**
     * Tells that this needs a class (message, or a default text when null) and offers to join one
     * by its code.
     */
    public static void showJoinClassDialog(final Activity activity, String message) {
        // Null or finishing activities get no dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        FoxConfirmDialog dialog = new FoxConfirmDialog(activity, activity.getString(R.string.profile_join_class),
                message != null ? message : activity.getString(R.string.join_class_dialog_tip));
        // Only the positive button starts JoinClassByCodeActivity; Cancel has no listener.
        dialog.setOnPositiveButtonClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                activity.startActivity(new Intent(activity, JoinClassByCodeActivity.class));
            }
        }).setPositiveButtonText(R.string.profile_join_class);
        dialog.setOnNegativeButtonClickListener(null).setNegativeButtonText(R.string.widgets_cancel);
        dialog.show();
    }

    /** Opens the card of a user (SignatureActivity): the name shows until the profile comes. */
    public static void toSinature(Activity activity, String uid, String role, String name) {
        toSinature(activity, uid, role, name, false);
    }

    /** Opens a user's card; contact: opened from a chat or the contacts (no "add friend"). */
    public static void toSinature(Activity activity, String uid, String role, String name, boolean contact) {
        Intent intent = new Intent(activity, SignatureActivity.class);
        // The id goes under the literal key "key_user_center_id", the other extras under
        // SignatureActivity's constants.
        intent.putExtra("key_user_center_id", uid);
        intent.putExtra(SignatureActivity.ROLE, role);
        intent.putExtra(SignatureActivity.NAME, name);
        intent.putExtra(SignatureActivity.CONTACT, contact);
        activity.startActivity(intent);
    }

    /**
     * Asks the camera for a photo (request code 1) into a new file of the origin pictures, whose
     * path it returns; from: the screen that asks.
     */
    public static String startActionCamera(Activity activity, String from) {
        // The UUID makes the file name unique per call, e.g. from "chat" gives chat_ followed by
        // the UUID and .jpg, handed to buildOriginPictureName.
        String path = Constants.buildOriginPictureName(from + "_" + StringUtils.getUUID() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera writes the photo to that file, so the caller keeps the
        // returned path to find it in onActivityResult.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
        activity.startActivityForResult(intent, 1);
        return path;
    }

    /** Lets the user pick pictures (ImageGridActivity), which come back to the activity's onNewIntent. */
    public static void startTakePicture(Activity activity, String from) {
        startTakePicture(activity, from, 0, 0);
    }

    /** As startTakePicture, then an album of the group gId (field sId) is chosen for them. */
    public static void startTakePicture(Activity activity, String from, long gId, long sId) {
        Intent intent = new Intent(activity, ImageGridActivity.class);
        // The caller's class name tells ImageGridActivity which activity to return the pictures
        // to.
        intent.putExtra(ImageGridActivity.EXTRA_RETURN_CLASS, activity.getClass().getName());
        intent.putExtra(ImageGridActivity.EXTRA_GROUP_ID, gId);
        intent.putExtra(ImageGridActivity.EXTRA_SHIELD_ID, sId);
        activity.startActivity(intent);
    }

    /** Lets the user pick a video (as startTakeVideo(Activity)); from: the screen that asks. */
    public static void startTakeVideo(Activity activity, String from) {
        startTakeVideo(activity);
    }

    /** The icon of a file by its extension. */
    public static Bitmap getFileBm(Activity activity, String suffix) {
        // A null suffix becomes empty and gets the unknown icon; lowercasing lets "DOCX" or "JPG"
        // match.
        String ext = suffix == null ? "" : suffix.toLowerCase();
        // matches tests the whole string, so "docx?" accepts doc and docx but not docm; the checks
        // run in order and the first match wins.
        int icon = ext.matches("docx?") ? R.drawable.icon_file_doc : ext.matches("xlsx?") ? R.drawable.icon_file_excel
                : ext.matches("pptx?") ? R.drawable.icon_file_ppt : ext.equals("pdf") ? R.drawable.icon_file_pdf
                : ext.equals("txt") ? R.drawable.icon_file_txt : ext.matches("rar|zip") ? R.drawable.icon_file_rar
                : ext.matches("jpe?g|png|gif|bmp") ? R.drawable.icon_file_image
                : ext.matches("mp4|3gp|avi|rmvb") ? R.drawable.icon_files_vedio : R.drawable.file_icon_unknow;
        // A new Bitmap is decoded on every call.
        return BitmapFactory.decodeResource(activity.getResources(), icon);
    }

    /** Asks a scanner app for a QR code (request code 4: its text comes back as "result"). */
    public static void StartActionForScanQR(Activity activity) {
        try {
            // When no app handles the SCAN action, the ActivityNotFoundException is shown as a
            // warning instead of a crash.
            activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 4);
        } catch (ActivityNotFoundException e) {
            FoxToast.showWarning(activity, R.string.warn_no_scanner, Toast.LENGTH_SHORT);
        }
    }
}
