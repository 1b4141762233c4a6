/*
 * Full-screen Android activity that pages through pictures passed in the launching Intent and
 * loads each page's image when that page is shown. onCreate parses the JSON picture lists and
 * builds the page views: one per picture, or a single page for web, chat and avatar types. It also
 * hooks a ViewPager listener that calls showPicture for each newly selected page. showPicture
 * picks a source by GalleryType: it decodes an inline base64 image, reads a local file, or has the
 * bitmap manager download the image, using a cached smaller bitmap as the placeholder when one
 * exists. A long press opens a one-item dialog that saves the page's drawn view as a JPEG, and a
 * separate button downloads the full-size original and caches it under the smaller picture's URL.
 */
package cn.com.belterix.clover.view;

import Decoder.BASE64Decoder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetBitmapFromCacheTask;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.utils.EmotionUtils;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.Inject;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.CollectionUtils;
import com.cysano.foxutils.data.StringUtils;
import com.cysano.foxutils.media.BitmapManager;
import com.cysano.foxutils.model.FoxBitmap;
import com.cysano.foxutils.tool.BitmapUtils;
import com.cysano.foxutils.tool.FileUtils;
import com.cysano.foxutils.tool.HttpUtils;
import com.cysano.foxutils.tool.SharedPreferenceUtils;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;
import com.sslcs.multiselectalbum.Bimp;
import com.tencent.stat.StatService;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.HackyViewPager;
import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryView extends FoxIocActivity {
	/**
	 * Prefix of an inline data URI; isFormula looks for it, and showPicture drops exactly this
	 * many leading characters before base64-decoding the rest.
	 */
	private static final String	KEY_FORMULA				= "data:image/png;base64,";
	public static final String				TAG						= "Clover-GalleryView";

	@Inject
	private	HttpUtils						httpUtils;
	@ViewInject(id = R.id.view_picture_viewer_pager)
	private HackyViewPager	pagerPictures;
	private PicturePagerAdapter		adtPictures;
	@ViewInject(id = R.id.view_picture_index_tip)
	private TextView				indexTips;
	@ViewInject(id = R.anim.circle)
	private Animation				animCircle;

	/**
	 * pictures is what the pager shows; orignPictures is matched to it by index and holds the
	 * full-size originals. Each stays null when its extra is not JSON.
	 */
	private List<FoxBitmap>			pictures, orignPictures;
	/**
	 * One inflated page per pager position, indexed like pictures; showPicture fills a page and
	 * the adapter hands the same object to the pager.
	 */
	private List<View>				picViews;
	private GetBitmapFromCacheTask	mTask;
	/**
	 * downloadPath is shared by all pages: each showPicture call overwrites it, and the cache-task
	 * callbacks read it when they run, not when they were created.
	 */
	private String					downloadPath, picCacheUrl;
	private BitmapManager			bitmapManager;

	/**
	 * Entries for the long-press dialog; onCreate adds a single save item.
	 */
	private List<TagItem>			operationsList			= new ArrayList<TagItem>();
	private ListDialogAdapter		dialogAdapter;
	private FoxListViewDialog		dialog;
	private SharedPreferenceUtils	prefer;
	/**
	 * The type extra is matched against lower-cased constant names, so "chat_pic" maps to CHAT_PIC
	 * and "Chat_Pic" maps to nothing.
	 */
	public static enum GalleryType {
		PICTURE, ATTACHEMENT, CHAT_PIC, WEB_PIC, AVATAR;

		@Override
		public String toString() {
			return this.name().toLowerCase();
		}

		/**
		 * Returns null for empty or unknown names; showPicture treats a null type like PICTURE.
		 */
		public static GalleryType getByName(String name) {
			if (StringUtils.isEmpty(name)) {
				return null;
			}
			for (GalleryType t : values()) {
				if(t.toString().equals(name)) {
					return t;
				}
			}
			return null;
		}
	}

	/**
	 * Kept as the raw extra string and converted with getByName at each use.
	 */
	String	type;
	private String	orginPicJson;
	/**
	 * Page view that was long-pressed last; the dialog's click handler saves this view.
	 */
	private View	saveView;
	private String	picPath;
	/**
	 * Created on the first inline-image decode and reused for later ones.
	 */
	private BASE64Decoder	decoder64;
	/**
	 * Remote address or data URI used by the WEB_PIC and CHAT_PIC branches of showPicture.
	 */
	private String	url;
	private String	uid;
	/**
	 * An action of "transparent" gives each shown page the list background color.
	 */
	private String	action;
	private AppContext	appContext;
	@ViewInject(id = R.id.view_picture_view_original)
	private TextView	viewOrign;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_picture_viewer);
		
		appContext = (AppContext) getApplication();
		prefer = AppContext.getSharedPreferenceUtils();
		bitmapManager = appContext.getBitmapManager();

		// Every extra is read before any check; getExtras() is dereferenced directly, so the
		// Intent must carry an extras bundle.
		Intent intent = getIntent();
		action = intent.getAction();
		String picJson = intent.getExtras().getString("key_picture");
		orginPicJson = intent.getStringExtra("key_orgin_picture");
		type = intent.getExtras().getString("key_picture_download_type");
		url = intent.getStringExtra("key_url");
		picPath = intent.getStringExtra("key_picture_path");
		uid = intent.getStringExtra("key_uid");
		
		if (StringUtils.isJson(picJson)) {
			pictures = appContext.expandGson().fromJson(picJson, new TypeToken<List<FoxBitmap>>() {}.getType());
		}
		
		// Without a JSON originals list the view-original button is hidden here, and showPicture
		// never makes it visible again because getOrignFoxBmp then returns null.
		if (StringUtils.isJson(orginPicJson)) {
			orignPictures = appContext.expandGson().fromJson(orginPicJson, new TypeToken<List<FoxBitmap>>() {}.getType());
		} else {
			viewOrign.setVisibility(View.GONE);
		}

		// Only WEB_PIC, CHAT_PIC and AVATAR can run without a picture list; any other type,
		// including an unknown one, closes the activity when pictures is null.
		GalleryType viewType = GalleryType.getByName(type);
		if(null == pictures && viewType != GalleryType.WEB_PIC &&
				viewType != GalleryType.CHAT_PIC && viewType != GalleryType.AVATAR) {
			finish();
			return;
		}

		// A non-negative id appends one extra page marked "R.drawable", which showPicture draws
		// from bundled resources instead of downloading; two parsed pictures plus an id give three
		// pages.
		int pictureId = getIntent().getExtras().getInt("key_picture_id", -1);
		if (pictureId > -1) {
			FoxBitmap emotionPic = new FoxBitmap();
			emotionPic.obj = "R.drawable";
			emotionPic.what1 = pictureId;
			if (CollectionUtils.isEmpty(pictures)) {
				pictures = new ArrayList<FoxBitmap>();
			}
			pictures.add(emotionPic);
		}
		// Multi-picture types fill only page 0 now; the other pages stay blank until
		// onPageSelected calls showPicture for them.
		picViews = new ArrayList<View>();
		if (viewType != GalleryType.WEB_PIC && viewType != GalleryType.CHAT_PIC
				&& viewType != GalleryType.AVATAR) {
			for (int i = 0; i < pictures.size(); i++) {
				View page = getLayoutInflater().inflate(R.layout.item_gallery_picture, null);
				picViews.add(page);
				if (i == 0) {
					showPicture(0, type);
				}
			}
		} else {
			View v = getLayoutInflater().inflate(R.layout.item_gallery_picture, null);
			picViews.add(v);
			showPicture(0, type);
		}

		adtPictures = new PicturePagerAdapter();
		pagerPictures.setAdapter(adtPictures);
		pagerPictures.setOnPageChangeListener(new GalleryPaperListenner(type));
		
		
		// Missing index reads as 0. An out-of-range index leaves the pager on page 0 and the tip
		// unset; index 2 of 5 pages shows "3/5".
		int startPicIndex = getIntent().getExtras().getInt("key_picture_index");
		if (startPicIndex >= 0 && startPicIndex < picViews.size()) {
			pagerPictures.setCurrentItem(startPicIndex);
			String text = String.format("%d/%d", startPicIndex + 1, picViews.size());
			indexTips.setText(text);
		}
		
		// Prepare dialog options
		TagItem tagItme = new TagItem(getString(R.string.view_oper_dialog_item_save));
		operationsList.add(tagItme);
		
		dialogAdapter = new ListDialogAdapter(operationsList, false, this, false);
		dialog = new FoxListViewDialog(this, R.string.view_oper_dialog_title, dialogAdapter);
		dialog.setOnItemClickListener(onItemClickListener);
		
		// Acts on whichever page is current when the button is pressed.
		viewOrign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performViewOrign(pagerPictures.getCurrentItem());
			}
		});
	}
	
	/**
	 * Returns the original at the same index as the shown picture, or null when there is no
	 * originals list or it has no entry at position.
	 */
	private FoxBitmap getOrignFoxBmp(int position) {
		FoxBitmap foxBitmap = null;
		if(null != orignPictures && orignPictures.size() > position) {
			foxBitmap = orignPictures.get(position);
		}
		return foxBitmap;
	}
	
	/**
	 * Loads the full-size original into the page. The page's current drawing is the placeholder,
	 * so the smaller image stays visible during the download.
	 */
	private void performViewOrign(final int position) {
		View convertView = picViews.get(position);
		final PhotoView pvPicture = (PhotoView) convertView.findViewById(R.id.picture_view);
		final TextView progressIndictor = (TextView) convertView.findViewById(R.id.progress_indictor);
		final ImageView loading = (ImageView) convertView.findViewById(R.id.loading);
		Bitmap defaultBitmap = getDefaultBitmap(pvPicture);
		FoxBitmap foxBmp = getOrignFoxBmp(position);
		String url = Constants.buildOriginPictureUrl(httpUtils.getHost(), foxBmp.getId());
		bitmapManager.display(pvPicture, url, new DefaultBitmapLoadCallBack<ImageView>() {
			@Override
			public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
				AnimationDrawable animLoading = (AnimationDrawable) loading.getBackground();
				loading.setVisibility(View.VISIBLE);
				animLoading.start();
				
				if (total != -1) {
					// The multiplication happens in long before the cast, so large sizes don't
					// overflow: current 300 of total 1200 gives 300*100/1200 = 25, shown as "25%".
					// A total of -1 means the size is unknown and the text is left as is.
					int progress = (int) (current * 100 / total);
					progressIndictor.setText(String.format("%d%%", progress));
				}
			}
			
			@Override
			public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
				super.onLoadCompleted(container, uri, bitmap, config, from);
				FoxBitmap orginBitmap = getOrignFoxBmp(position);
				if(null != orginBitmap) {
					if(CollectionUtils.isEmpty(pictures)) {
						return;
					}
					FoxBitmap foxBm = pictures.get(position);
					if(null == foxBm) {
						return;
					}
					// The original is written under the smaller picture's cache key, so a later
					// showPicture for this page finds the full-size bitmap in its cache lookup.
					String midPicUrl = getPictureCacheUrl(position, GalleryType.getByName(type));
					// The preference flag is cleared only when the disk write reports success.
					// After that, showPicture stops offering the button for this original; a
					// failed write leaves it offered next time.
					if(bitmapManager.addBitmapToDiskCache(midPicUrl, bitmap, 100)) {
						prefer.put(orginBitmap.getId(), false);
					}
					viewOrign.setVisibility(View.INVISIBLE);
				}
				loading.setVisibility(View.GONE);
				progressIndictor.setVisibility(View.GONE);
			}
		}, defaultBitmap, null);
	}
	
	/**
	 * Turns on the view's drawing cache and returns its cached rendering of what the view shows
	 * now; the cache stays enabled afterwards.
	 */
	private Bitmap getDefaultBitmap(View v) {
		v.setDrawingCacheEnabled(true);
		return v.getDrawingCache();
	}
	
	/**
	 * Fills the page at position. Tap-to-close and long-press-to-save are wired before any branch,
	 * so every page type gets them even when loading returns early.
	 */
	private void showPicture(final int position, String typeStr) {
		View convertView = picViews.get(position);
		final PhotoView pvPicture = (PhotoView) convertView.findViewById(R.id.picture_view);
		if("transparent".equals(action)) {
			pvPicture.setBackgroundColor(getResources().getColor(R.color.view_list_bg_color));
		}
		pvPicture.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
			@Override
			public void onViewTap(View view, float x, float y) {
				finish();
			}
		});
		//长按保存图片
		pvPicture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				saveView = v;
				dialog.show(false);
				return true;
			}
		});
		
		final TextView progressIndictor = (TextView) convertView.findViewById(R.id.progress_indictor);
		final ImageView loading = (ImageView) convertView.findViewById(R.id.loading);
		GalleryType type = GalleryType.getByName(typeStr);
		// A null type or PICTURE builds the URL from the whole FoxBitmap, ATTACHEMENT from its id
		// only; both continue to the original-button and cache logic below.
		if(type == null || type == GalleryType.PICTURE) {
			downloadPath = Constants.buildPictureUrl(httpUtils.getHost(), pictures.get(position));
		} else if(type == GalleryType.ATTACHEMENT) {
			downloadPath = Constants.buildFileUrl(httpUtils.getHost(), pictures.get(position).getId());
		} else if(type == GalleryType.WEB_PIC || type == GalleryType.CHAT_PIC) {
			// Inline image: the text after the prefix is base64-decoded and drawn onto white. A
			// decode exception is only printed, and a null bitmap from BitmapFactory leaves the
			// page empty.
			if(isFormula(url)) {
				try {
					String stringImage = url.substring(KEY_FORMULA.length());
					if(null == decoder64) {
						decoder64 = new BASE64Decoder();
					}
					byte[] b = decoder64.decodeBuffer(new ByteArrayInputStream(stringImage.getBytes()));
					Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
					bitmap = getMixBitmap(bitmap);
					if(null != bitmap) {
						pvPicture.setImageBitmap(bitmap);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return;
			} else if(type == GalleryType.CHAT_PIC
					&& !StringUtils.isEmpty(picPath)){
				Bitmap bm = null;
				try {
					bm = BitmapUtils.loadBitmapFromSdCard(this, picPath);
				} catch (FileNotFoundException e) {
				}
				if(null != bm) {
					pvPicture.setImageBitmap(bm);
					return;
				}
			}
			// Remote web and chat loads start with no placeholder and return before the
			// original-button logic, so that button's state is left as it was.
			bitmapManager.display(pvPicture, url, new DefaultBitmapLoadCallBack<ImageView>() {
				@Override
				public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
					AnimationDrawable animLoading = (AnimationDrawable) loading.getBackground();
					loading.setVisibility(View.VISIBLE);
					animLoading.start();
					
					if (total != -1) {
						int progress = (int) (current * 100 / total);
						progressIndictor.setText(String.format("%d%%", progress));
					}
				}
				@Override
				public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					super.onLoadFailed(container, uri, drawable);
					loading.setVisibility(View.GONE);
					progressIndictor.setVisibility(View.GONE);
				}
				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
					super.onLoadCompleted(container, uri, bitmap, config, from);
					loading.setVisibility(View.GONE);
					progressIndictor.setVisibility(View.GONE);
				}
			}, null, null);
			return;
		} else if(type == GalleryType.AVATAR) {
			// Avatars are always fetched by uid, whatever pictures holds, and likewise skip the
			// original-button logic.
			downloadPath = Constants.buildBigAvatarUrl(httpUtils.getHost(), uid);
			bitmapManager.display(pvPicture, downloadPath, new DefaultBitmapLoadCallBack<ImageView>() {
				@Override
				public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
					AnimationDrawable animLoading = (AnimationDrawable) loading.getBackground();
					loading.setVisibility(View.VISIBLE);
					animLoading.start();
					
					if (total != -1) {
						int progress = (int) (current * 100 / total);
						progressIndictor.setText(String.format("%d%%", progress));
					}
				}
				@Override
				public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					super.onLoadFailed(container, uri, drawable);
					loading.setVisibility(View.GONE);
					progressIndictor.setVisibility(View.GONE);
				}
				@Override
				public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
					super.onLoadCompleted(container, uri, bitmap, config, from);
					loading.setVisibility(View.GONE);
					progressIndictor.setVisibility(View.GONE);
				}
			}, null, null);
			return;
		}
		// The original is offered while the preference for its id is unset or true. The label
		// shows the formatted size when the size is positive and a generic text otherwise.
		FoxBitmap foxBitmap = getOrignFoxBmp(position);
		if(null != foxBitmap && prefer.getBoolean(foxBitmap.getId(), true)) {
			viewOrign.setVisibility(View.VISIBLE);
			if(foxBitmap.getSize() > 0) {
				viewOrign.setText(getString(R.string.view_gallery_view_original, FileUtils.formatFileSize(foxBitmap.getSize())));
			} else {
				viewOrign.setText(getString(R.string.view_orginal));
			}
		} else {
			viewOrign.setVisibility(View.INVISIBLE);
		}
		
		final FoxBitmap picture = pictures.get(position);
		// Emotion page from onCreate: what1 minus 51 indexes EMOTIONS_NORMAL, so what1 must be at
		// least 51 and fall within that array.
		if (null != picture.obj && picture.obj.equals("R.drawable")) {
			pvPicture.setImageResource(EmotionUtils.EMOTIONS_NORMAL[picture.what1 - 51]);
		} else {
			// Two-stage load: the task looks up a cached bitmap. On success that bitmap is the
			// placeholder while downloadPath downloads; on failure the download runs with no
			// placeholder. Each call replaces mTask.
			mTask = new GetBitmapFromCacheTask(this);
			mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {
				@Override
				public void onSucess(Bitmap defBitmap) {
					bitmapManager.display(pvPicture, downloadPath, new DefaultBitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
							AnimationDrawable animLoading = (AnimationDrawable) loading.getBackground();
							loading.setVisibility(View.VISIBLE);
							animLoading.start();
							
							if (total != -1) {
								int progress = (int) (current * 100 / total);
								progressIndictor.setText(String.format("%d%%", progress));
							}
						}
						@Override
						public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
							super.onLoadCompleted(container, uri, bitmap, config, from);
							loading.setVisibility(View.GONE);
							progressIndictor.setVisibility(View.GONE);
						}
					}, defBitmap, null);
				}
				
				@Override
				public void onFailed(AlbumConnectException exception) {
					bitmapManager.display(pvPicture, downloadPath, new DefaultBitmapLoadCallBack<ImageView>() {
						@Override
						public void onLoading(ImageView container, String uri, BitmapDisplayConfig config, long total, long current) {
							AnimationDrawable animLoading = (AnimationDrawable) loading.getBackground();
							loading.setVisibility(View.VISIBLE);
							animLoading.start();
							
							if (total != -1) {
								int progress = (int) (current * 100 / total);
								progressIndictor.setText(String.format("%d%%", progress));
							}
						}
						@Override
						public void onLoadCompleted(ImageView container, String uri, Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
							super.onLoadCompleted(container, uri, bitmap, config, from);
							loading.setVisibility(View.GONE);
							progressIndictor.setVisibility(View.GONE);
						}
					}, null, null);
				}
			});
			if(type != null && type == GalleryType.CHAT_PIC) {
				mTask.execute(downloadPath);
			} else {
				mTask.execute(getPictureCacheUrl(position,type));
			}
		}
	}

	/**
	 * The dialog has a single entry, so any item click saves the long-pressed view.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			saveViewToSd(saveView);
			dialog.dismiss();
		}
	};
	/**
	 * Saves what the view currently draws rather than the downloaded file, so the current zoom and
	 * any white background are in the image. The file name is the millisecond clock plus ".jpg".
	 */
	private void saveViewToSd(View v) {
		String filePath = Constants.buildSavePicturePath();
		// An empty save path means no storage is available: a warning toast is shown and nothing
		// is written.
		if (StringUtils.isEmpty(filePath)) {
			FoxToast.showWarning(this, R.string.sd_card_no_mound,
					1000);
			return;
		}
		String fileName = System.currentTimeMillis() + ".jpg";
		v.setDrawingCacheEnabled(true);
		Bitmap bitmap = v.getDrawingCache();

		boolean result = BitmapUtils.persistImageToSdCard(filePath, fileName,
				bitmap);
		if (result) {
			String success = getString(R.string.view_oper_result_success_tips);
			FoxToast.showToast(this, String.format(success,filePath,fileName),1000);
			// The media scan gets filePath and fileName joined with no separator, so filePath must
			// already end with one.
			Bimp.scanPhoto(GalleryView.this, filePath + fileName);
		}else {
			FoxToast.showToast(this, R.string.view_oper_result_fail_tips,
					1000);
		}
	}

	/**
	 * Drops the picture and page lists before the base teardown.
	 */
	@Override
	protected void onDestroy() {
		pictures = null;
		picViews = null;
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Page tracking is paired: begin in onResume, end in onPause, under the same label string.
		StatService.trackEndPage(this, getString(R.string.stat_galleryview));
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		StatService.trackBeginPage(this, getString(R.string.stat_galleryview));
		super.onResume();
	}

	/**
	 * Bean file name handed to the FoxIocActivity base for its injected fields.
	 */
	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return this.getClass();
	}

	/**
	 * Pages are built up front, so this adapter only attaches and detaches the same view objects.
	 * A page keeps its image when scrolled away and back, and isViewFromObject holds because
	 * instantiateItem returns the view itself.
	 */
	class PicturePagerAdapter extends PagerAdapter {
		
		@Override
		public int getCount() {
			return picViews.size();
		}

		@Override
		public View instantiateItem(ViewGroup container, int position) {
			View view = picViews.get(position);
			((ViewPager) container).addView(view);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Keeps the raw type string. Each selection calls showPicture again and rewrites the "n/total"
	 * tip, so revisiting a page starts a fresh load.
	 */
	private class GalleryPaperListenner implements ViewPager.OnPageChangeListener {
		private String	galleryType;

		public GalleryPaperListenner(String typeStr) {
			this.galleryType = typeStr;
		}

		@Override
		public void onPageScrollStateChanged(int state) {}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

		@Override
		public void onPageSelected(int position) {
			showPicture(position, galleryType);
			String text = String.format("%d/%d", (position + 1), picViews.size());
			indexTips.setText(text);
		}
		
	}
	
	/**
	 * Picks the smaller-image URL used as the cache key: CHAT_PIC uses the thumbnail, a
	 * one-picture gallery the full picture URL, and larger galleries thumbnails. With an empty
	 * list no branch matches and the previous picCacheUrl is returned.
	 */
	private String getPictureCacheUrl(int position, GalleryType type) {
		if(type != null && type == GalleryType.CHAT_PIC) {
			picCacheUrl = Constants.buildThumbPictureUrl(httpUtils.getHost(), pictures.get(position));
		} else if(pictures.size() == 1) {
			picCacheUrl = Constants.buildPictureUrl(httpUtils.getHost(), pictures.get(position));
		} else if(pictures.size() > 1) {
			picCacheUrl = Constants.buildThumbPictureUrl(httpUtils.getHost(), pictures.get(position));
		}
		return picCacheUrl;
	}
	
	/**
	 * True when the prefix appears anywhere in a non-blank source.
	 */
	private boolean isFormula(String source) {
		return StringUtils.isNotBlank(source) && source.indexOf(KEY_FORMULA) > -1 ? true : false;
	}
	
	/**
	 * Copies src onto an opaque white ARGB_8888 bitmap of the same size, so transparent pixels of
	 * the decoded image show as white; a null src gives null.
	 */
	private Bitmap getMixBitmap(Bitmap src){
		Bitmap bitmap = null;
		if(null != src) {
			bitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas  = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(src, 0, 0, null);
		}
		return bitmap;
	}
}
