/*
 * Fills a gallery page in two stages. A cached thumbnail is fetched first, then the full picture
 * URL is loaded through the shared BitmapManager with that thumbnail passed along as the default
 * bitmap. Loading progress drives a spinner and a percentage text inside the page. A completed
 * load tags the page, so later showGalleryItem calls skip it; displayMidPic does the second stage.
 */
package cn.com.belterix.clover.common.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.GetBitmapFromCacheTask;
import cn.com.belterix.clover_mmjy.R;

import com.cysano.foxutils.media.BitmapManager;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.callback.BitmapLoadFrom;
import com.lidroid.xutils.bitmap.callback.DefaultBitmapLoadCallBack;

import java.lang.ref.WeakReference;

public class AlbumGalleryHelp implements GalleryHelper {

	private BitmapManager bmManager = AppContext.getInstance().getBitmapManager();
	private GetBitmapFromCacheTask mTask;
	@Override
	public void showGalleryItem(final View itemView,final GalleryParam param) {
		// The R.id.extra tag is set only after a full picture loads, so a shown page is not
		// fetched again, while a failed load leaves it unset and the page is tried again next
		// time.
		if(itemView.getTag(R.id.extra)==null){
			mTask = new GetBitmapFromCacheTask(itemView.getContext());
			mTask.setTaskListener(new BaseTask.TaskListener<Bitmap>() {
				
				@Override
				public void onSucess(Bitmap result) {
					displayMidPic(itemView, param.getUrl(), result);
				}
				
				@Override
				public void onFailed(AlbumConnectException exception) {
					// A missing thumbnail still leads on to the full picture, just with a null
					// default bitmap.
					displayMidPic(itemView, param.getUrl(), null);
				}
			});
			mTask.execute(param.getThumbUrl());
		}
	}

	void displayMidPic(final View parent, String url, final Bitmap defalut) {
		// A null or empty URL does nothing, and the page keeps whatever it already shows.
		if (!TextUtils.isEmpty(url)) {
			final WeakReference<TextView> progressText = new WeakReference<TextView>(
					(TextView) parent.findViewById(R.id.progress_indictor));
			final WeakReference<ImageView> displayImage = new WeakReference<ImageView>(
					(ImageView) parent.findViewById(R.id.picture_view));
			final WeakReference<ImageView> loadingImage = new WeakReference<ImageView>(
					(ImageView) parent.findViewById(R.id.loading));
			bmManager.display(displayImage.get(), 
					url,
					new DefaultBitmapLoadCallBack<ImageView>(){
				 @Override
				 public void onLoading(ImageView container, String uri,
				   BitmapDisplayConfig config, long total, long current) {
					if (loadingImage.get() != null) {
						AnimationDrawable animLoading = (AnimationDrawable) loadingImage
								.get().getBackground();
						loadingImage.get().setVisibility(View.VISIBLE);
						animLoading.start();
						// A total of -1 means the length is unknown, so only the spinner runs;
						// otherwise, for example, 512 of 2048 bytes gives 51200 / 2048 = 25, shown
						// as "25%".
						if (total != -1) {
							int progress = (int) ((current * 100) / total);
							progressText.get().setText(
									String.format("%d%%", progress));
						}
					}
				}
				 
				 @Override
				 public void onLoadCompleted(ImageView container, String uri,
				  Bitmap bitmap, BitmapDisplayConfig config, BitmapLoadFrom from) {
					if (displayImage.get() != null) {
						loadingImage.get().setVisibility(View.GONE);
						progressText.get().setVisibility(View.GONE);
						displayImage.get().setImageBitmap(bitmap);
						parent.setTag(R.id.extra,true);
					}
				}
				 
				 @Override
				 public void onLoadFailed(ImageView container, String uri, Drawable drawable) {
					if (displayImage.get() != null) {
						// On failure the thumbnail, when there is one, is shown in place of the
						// full picture.
						if (defalut != null) {
							displayImage.get().setImageBitmap(defalut);
						}
						
						loadingImage.get().setVisibility(View.GONE);
						progressText.get().setVisibility(View.GONE);
					}
				}
			}, defalut, null);
		}
	}

}
