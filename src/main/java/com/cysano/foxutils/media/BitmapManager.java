/*
 * Loads images into ImageViews and caches them through one shared xUtils BitmapUtils instance,
 * adding rounded-corner avatars, role-based default avatars and fallback placeholder images. Most
 * load methods first set the instance's default loading, failure or maximum-size settings, then
 * call display, so each call leaves those settings in place for later calls until another call
 * changes them. Two display callbacks are built once per manager: avatars are drawn with an
 * 8-pixel corner radius, and other pictures are set unchanged. The default bitmaps and the
 * contact-avatar path are created on first use and then kept for the life of the instance.
 */
package com.cysano.foxutils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.tool.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapCacheListener;
import com.lidroid.xutils.bitmap.BitmapCommonUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadCallBack;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.bitmap.download.BitmapLoader;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;

@SuppressLint("NewApi")
public class BitmapManager {
	
	private Context mContext;
	private Bitmap defaultBmp;
	private Bitmap defaultParentBmp;
	private Bitmap defaultTeacherBmp;
	private Bitmap defaultStudentBm;
	private Bitmap defaultReceiverBm;
	private String contactAvatarPath;
	public static final String TAG = "FoxUtils-BitmapManager";

	private DefaultBitmapLoadCallBack<ImageView> avatarcallback;

	private DefaultBitmapLoadCallBack<ImageView> picCallback;

	private com.lidroid.xutils.BitmapUtils bitmapUtils;
	
	public com.lidroid.xutils.BitmapUtils getBitmapTools(){
		return bitmapUtils;
	}

	@SuppressWarnings("deprecation")
	public BitmapManager(){
		this(AppContext.getInstance());
		// chatBitmapConfig is only assigned here, after the delegated constructor returns, so
		// managers built from a Context or a Bitmap keep it null and pass a null config on the
		// chat loading path.
		chatBitmapConfig = new BitmapDisplayConfig();
		int width = mContext.getResources().getDimensionPixelSize(
				R.dimen.single_pic_max_width);
		int height = mContext.getResources().getDimensionPixelSize(
				R.dimen.single_pic_max_heigth);
		chatBitmapConfig.setBitmapMaxSize(new BitmapSize(width, height));
	}

	public BitmapManager(Context context) {
		this.mContext = context;
		bitmapUtils = new com.lidroid.xutils.BitmapUtils(context);
		// Avatar callback: each loaded bitmap is rounded with radius 8.0f before it is shown.
		avatarcallback = new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				container.setImageBitmap(BitmapUtils
						.getRoundedCornerBitmap(bitmap,8.0f));
			}
		};

		picCallback = new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoadCompleted(ImageView container, String uri,
					Bitmap bitmap, BitmapDisplayConfig config,
					BitmapLoadFrom from) {
				container.setImageBitmap(bitmap);
			}
		};

	}

	public BitmapManager(Bitmap bm) {
		this(AppContext.getInstance());
		this.defaultBmp = bm;
	}

	public void setDefaultBmp(Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
	}

	/**
	 * If fileName is empty, the image comes from url, and nothing happens when url is empty too.
	 * Otherwise the local file is tried first. If it decodes and a callback is given, the callback
	 * gets it directly with null uri, config and source. If it does not, url is displayed with the
	 * decoded bitmap, which may be null, as its placeholder.
	 */
	public void loadBitmap(String url, String fileName, ImageView imageView,
			BitmapLoadCallBack<ImageView> callBack) {
		if (StringUtils.isEmpty(fileName)) {
			if (!StringUtils.isEmpty(url)) {
				display(imageView, url, callBack, null, chatBitmapConfig);
			}
		} else {
			Bitmap bm = null;
			try {
				bm = BitmapUtils.loadBitmapFromSdCard(imageView.getContext(),
						fileName);
			} catch (FileNotFoundException e) {
				LogUtils.e("Abnormal loading local image");
			}
			if (bm != null && callBack != null) {
				callBack.onLoadCompleted(imageView, null, bm, null, null);
			} else {
				display(imageView, url, callBack, bm, chatBitmapConfig);
			}
		}
	}

	

	

	public boolean loadBitmap(String url, String filePath, String fileName,
			ImageView imageView) {
		return loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0,
				true);
	}
	
	public boolean loadBitmap(String url, String filePath, String fileName,
			ImageView imageView,boolean isFromServer) {
		return loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0,
				isFromServer);
	}
	
	/**
	 * A non-null defaultBm becomes both the loading and the failure image; otherwise two drawable
	 * resources are used. The setting stays on the shared instance after this call.
	 */
	public void display(ImageView container,String uri,BitmapLoadCallBack<ImageView> callBack,Bitmap defaultBm,BitmapDisplayConfig config){
		if(defaultBm!=null){
			bitmapUtils.configDefaultLoadingImage(defaultBm);
			bitmapUtils.configDefaultLoadFailedImage(defaultBm);
		}else{
			bitmapUtils.configDefaultLoadingImage(R.drawable.half_rect_bg);
			bitmapUtils.configDefaultLoadFailedImage(R.drawable.pic_image_not_found_normal);
		}
		bitmapUtils.display(container, uri, config,callBack);		
	}

	public boolean loadAvatarBitmap(Context ctx, String url, String fileName, String role, ImageView imageView) {
		// The role picks the default avatar: "teacher" and "parent" pick their own bitmaps, and
		// any other value, null included, falls back to the student bitmap.
		Bitmap defAvatar = "teacher".equals(role) ? getDefaultTeacherBmp(ctx)
				: "parent".equals(role) ? getDefaultParentBmp(ctx) : getDefaultStudentBm(ctx);
		return loadAvatarBmp(url, getContactAvatarPath(), fileName, imageView, defAvatar);
	}

	public void loadAdBmp(ImageView adImage, String url,
			DefaultBitmapLoadCallBack<ImageView> defaultBitmapLoadCallBack) {
		bitmapUtils.display(adImage, url, defaultBitmapLoadCallBack);
	}
	
	public void loadAvatarBmp(String url, ImageView imageView,Bitmap defAvatar){
		loadAvatarBmp(url, null, null, imageView, defAvatar);
	}

	/**
	 * A null defAvatar leaves the loading and failure images set by whichever call ran before. The
	 * method returns true even before the load finishes.
	 */
	private boolean loadAvatarBmp(String url, String filePath, String fileName,
			ImageView imageView, Bitmap defAvatar) {
		
		if (defAvatar != null) {
			this.bitmapUtils.configDefaultLoadingImage(defAvatar);
			this.bitmapUtils.configDefaultLoadFailedImage(defAvatar);
		}
		this.bitmapUtils.display(imageView, url, this.avatarcallback);
		return true;
	}

	public void loadBm(String url, BitmapLoader.BitmapLoadListener bitmapLoadListener) {
		this.bitmapUtils.loadBmFromNet(url, bitmapLoadListener);
	}

	
	public boolean loadBitmap(String url, String filePath, String fileName,
			ImageView imageView, Bitmap defaultBmp) {
		return loadBitmap(url, filePath, fileName, imageView, defaultBmp, 0, 0,
				true);
	}

	/**
	 * The maximum size is reset to BitmapSize.ZERO, undoing any screen-size limit left by
	 * getBmFromCache. The image is shown through picCallback, and true is returned in every case.
	 */
	public boolean loadBitmap(String url, String filePath, String fileName,
			ImageView imageView, Bitmap defaultBmp, int reqWidth, int reqHeight,
			boolean isLoadServer) {

		this.bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
		if (defaultBmp != null) {
			this.bitmapUtils.configDefaultLoadingImage(defaultBmp);
			this.bitmapUtils.configDefaultLoadFailedImage(defaultBmp);
		} else {
			this.bitmapUtils
					.configDefaultLoadFailedImage(R.drawable.half_rect_bg);
			this.bitmapUtils.configDefaultLoadingImage(R.drawable.half_rect_bg);
		}

		this.bitmapUtils.display(imageView, url, null, this.picCallback);
		return true;
	}

	/**
	 * Stores defaultBmp on the instance, so later calls that use the field, such as the
	 * four-argument loadBitmap, reuse it.
	 */
	public boolean loadBitmap(String url, ImageView imageView, Bitmap defaultBmp) {
		this.defaultBmp = defaultBmp;
		return this.loadBitmap(url, null, null, imageView, false);
	}

	public boolean loadFrontCover(String url, String filePath, String fileName,
			ImageView imageView) {

		this.bitmapUtils.configDefaultBitmapMaxSize(BitmapSize.ZERO);
		// When defaultBmp is set, only the loading image is changed, and the failure image stays
		// as the last call left it.
		if (defaultBmp != null) {
			this.bitmapUtils.configDefaultLoadingImage(defaultBmp);
		} else {
			this.bitmapUtils
					.configDefaultLoadFailedImage(R.drawable.preview_backgroud_4);
			this.bitmapUtils.configDefaultLoadingImage(R.drawable.preview_backgroud_4);
		}

		this.bitmapUtils.display(imageView, url, null, this.picCallback);

		return true;

	}


	/**
	 * The decoded resource is replaced by its rounded copy, and the result is cached in the field,
	 * so later calls skip decoding even when given a different Context.
	 */
	public Bitmap getDefaultTeacherBmp(Context ctx) {
		if (this.defaultTeacherBmp == null) {
			this.defaultTeacherBmp = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.default_teacher);
			this.defaultTeacherBmp = BitmapUtils.getRoundedCornerBitmap(
					defaultTeacherBmp, 8.0f);
		}
		return this.defaultTeacherBmp;
	}

	public Bitmap getDefaultParentBmp(Context ctx) {
		if (this.defaultParentBmp == null) {
			this.defaultParentBmp = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.default_parent);
			this.defaultParentBmp = BitmapUtils.getRoundedCornerBitmap(
					defaultParentBmp, 8.0f);
		}
		return this.defaultParentBmp;
	}

	public Bitmap getDefaultStudentBm(Context ctx) {
		if (this.defaultStudentBm == null) {

			this.defaultStudentBm = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.default_avatar);
			this.defaultStudentBm = BitmapUtils.getRoundedCornerBitmap(
					defaultStudentBm, 8.0f);
		}

		return this.defaultStudentBm;
	}
	
	/**
	 * Unlike the other defaults, this bitmap is cached without rounded corners.
	 */
	public Bitmap getDefaultHWReceiverBm(Context ctx) {
		if (this.defaultReceiverBm == null) {

			this.defaultReceiverBm = BitmapFactory.decodeResource(
					ctx.getResources(), R.drawable.hw_photo_default);
		}

		return this.defaultReceiverBm;
	}

	public String getContactAvatarPath() {
		// The path is built again whenever the cached value is null or empty.
		if (StringUtils.isEmpty(this.contactAvatarPath)) {
			contactAvatarPath = Constants.buildContactPhotoPath();
		}
		return this.contactAvatarPath;
	}

	/**
	 * Returns the absolute path only when the cache has a file for url and that file exists on
	 * disk; otherwise it returns null.
	 */
	public String getBitmapFilePathFromDiskCache(String url) {
		File res = this.bitmapUtils.getBitmapFileFromDiskCache(url);
		if (res != null && res.exists()) {
			return res.getAbsolutePath();
		}
		return null;
	}

	public File getBitmapFileFromDisk(String url) {
		File res = this.bitmapUtils.getBitmapFileFromDiskCache(url);
		// A cache entry whose file is no longer on disk is reported as null, the same as no entry.
		if (res != null && !res.exists()) {
			res = null;
		}
		return res;
	}

	public void clearAvatarCache(String avatarUrl) {
		this.bitmapUtils.clearCache(avatarUrl);
	}

	public void clearDiskCache(String url) {
		this.bitmapUtils.clearDiskCache(url);
	}

	public void clearMemoryCache(String url) {
		this.bitmapUtils.clearMemoryCache(url);
	}

	/**
	 * Returns the cache's File without checking that it exists, unlike getBitmapFileFromDisk.
	 */
	public File getBitmapFileFromDiskCache(String url) {
		return bitmapUtils.getBitmapFileFromDiskCache(url);
	}

	public Bitmap getBmFromCache(String url) {
		// Sets the shared maximum size to the screen size before reading. The limit stays until a
		// loadBitmap or loadFrontCover call resets it to ZERO. The memory cache is checked first,
		// and the disk cache only on a miss.
		this.bitmapUtils.configDefaultBitmapMaxSize(BitmapCommonUtils
				.getScreenSize(AppContext.getInstance()));
		Bitmap bm = bitmapUtils.getBitmapFromMemCache(url, null);
		if (bm == null) {
			bm = bitmapUtils.getBitmapFromDiskCache(url, null);
		}
		return bm;
	}

	public boolean addBitmapToDiskCache(String uri, Bitmap bitmap, int quality) {
		return bitmapUtils.addBitmapToDiskCache(uri, bitmap, quality);
	}

	public boolean addImageFileToDiskCache(String uri, String filePath,
			int quality) {
		return bitmapUtils.addImageFileToDiskCache(uri, filePath, quality);
	}

	public void setBitmapCacheListener(BitmapCacheListener listener) {
		// The listener is set on the global config, so it applies to every load made through this
		// instance.
		this.bitmapUtils.getGlobalConfig().setBitmapCacheListener(listener);
	}
	
	/**
	 * Declared without an initializer, so only the no-argument constructor gives it a value.
	 */
	private BitmapDisplayConfig chatBitmapConfig;
}
