// Stand-in for the multiselectalbum library's ImageGridActivity (outside code, not served): a grid of the device's images to pick several.
package com.sslcs.multiselectalbum;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.com.belterix.clover.album.model.GroupAlbumListModel;
import cn.com.belterix.clover.view.fragment.SelectAlbumFragment;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.PauseOnScrollListener;
import com.lidroid.xutils.bitmap.core.BitmapSize;
import com.lidroid.xutils.task.PriorityAsyncTask;
import com.lidroid.xutils.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Extras in: "gId"/"sId" (long): after picking, a group album is chosen in SelectAlbumFragment;
 * "return_class": the activity to bring back (CLEAR_TOP|SINGLE_TOP, so it gets onNewIntent)
 * instead of setting a result. Out: Bimp.drr holds the picked paths; the intent has action
 * "pictures_action", "paths" (ArrayList of String) and "albumItem" when an album was chosen.
 */
public class ImageGridActivity extends FragmentActivity {

    public static final String ACTION_PICTURES = "pictures_action";
    public static final String EXTRA_PATHS = "paths";
    public static final String EXTRA_ALBUM = "albumItem";
    public static final String EXTRA_GROUP_ID = "gId";
    public static final String EXTRA_SHIELD_ID = "sId";
    public static final String EXTRA_RETURN_CLASS = "return_class";
    private static final int COLUMNS = 3;

    private final List<ImageItem> images = new ArrayList<ImageItem>();
    private ArrayList<String> picked = new ArrayList<String>();
    private BitmapUtils bitmapUtils;
    private BitmapDisplayConfig thumbConfig;
    private BaseAdapter adapter;
    private Button btnDone;
    private View gridPanel;
    private int cellSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getStringArrayList(EXTRA_PATHS) != null) {
            picked = savedInstanceState.getStringArrayList(EXTRA_PATHS);
        }
        cellSize = getResources().getDisplayMetrics().widthPixels / COLUMNS;
        bitmapUtils = new BitmapUtils(this);
        thumbConfig = new BitmapDisplayConfig();
        thumbConfig.setBitmapMaxSize(new BitmapSize(cellSize, cellSize));
        thumbConfig.setLoadingDrawable(new ColorDrawable(Color.LTGRAY));
        thumbConfig.setLoadFailedDrawable(new ColorDrawable(Color.DKGRAY));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        GridView grid = new GridView(this);
        grid.setNumColumns(COLUMNS);
        grid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String path = images.get(position).imagePath;
                if (!picked.remove(path)) {
                    picked.add(path);
                }
                adapter.notifyDataSetChanged();
                updateDoneButton();
            }
        });
        grid.setOnScrollListener(new PauseOnScrollListener(bitmapUtils, false, true, null));
        panel.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        btnDone = new Button(this);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone();
            }
        });
        panel.addView(btnDone, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        gridPanel = panel;
        setContentView(panel);

        final FragmentManager fm = getSupportFragmentManager();
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                gridPanel.setVisibility(fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        });
        gridPanel.setVisibility(fm.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
        updateDoneButton();
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList(EXTRA_PATHS, picked);
    }

    /** Called by SelectAlbumFragment when an album is chosen for the picked pictures. */
    public void selectAlbum(GroupAlbumListModel album) {
        finishWith(album);
    }

    private void onDone() {
        Bimp.drr.clear();
        Bimp.drr.addAll(picked);
        long groupId = getIntent().getLongExtra(EXTRA_GROUP_ID, 0);
        if (groupId != 0) {
            long shieldId = getIntent().getLongExtra(EXTRA_SHIELD_ID, 0);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, SelectAlbumFragment.newInstance(groupId, shieldId))
                    .addToBackStack(null).commit();
        } else {
            finishWith(null);
        }
    }

    private void finishWith(Serializable album) {
        Intent data = new Intent(ACTION_PICTURES);
        data.putStringArrayListExtra(EXTRA_PATHS, new ArrayList<String>(picked));
        if (album != null) {
            data.putExtra(EXTRA_ALBUM, album);
        }
        String returnClass = getIntent().getStringExtra(EXTRA_RETURN_CLASS);
        if (returnClass != null) {
            data.setClassName(this, returnClass);
            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(data);
        } else {
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void updateDoneButton() {
        String label = getString(android.R.string.ok);
        btnDone.setText(picked.isEmpty() ? label : label + " (" + picked.size() + ")");
        btnDone.setEnabled(!picked.isEmpty());
    }

    /** Newest first, read off the main thread. */
    private void loadImages() {
        new PriorityAsyncTask<Object, Object, List<ImageItem>>() {
            @Override
            protected List<ImageItem> doInBackground(Object... params) {
                List<ImageItem> result = new ArrayList<ImageItem>();
                Cursor cursor = null;
                try {
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE },
                            null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
                    while (cursor != null && cursor.moveToNext()) {
                        if (cursor.getString(0) != null) {
                            result.add(new ImageItem(cursor.getString(0), cursor.getString(1)));
                        }
                    }
                } catch (SecurityException e) {
                    LogUtils.e("no permission to read images", e);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<ImageItem> result) {
                images.clear();
                images.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private static class Holder {
        ImageView image;
        ImageView check;
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                FrameLayout cell = new FrameLayout(ImageGridActivity.this);
                cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
                holder = new Holder();
                holder.image = new ImageView(ImageGridActivity.this);
                holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                cell.addView(holder.image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                holder.check = new ImageView(ImageGridActivity.this);
                holder.check.setImageResource(android.R.drawable.checkbox_on_background);
                cell.addView(holder.check, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
                cell.setTag(holder);
                convertView = cell;
            } else {
                holder = (Holder) convertView.getTag();
            }
            ImageItem item = images.get(position);
            holder.check.setVisibility(picked.contains(item.imagePath) ? View.VISIBLE : View.GONE);
            bitmapUtils.display(holder.image, item.imagePath, thumbConfig, null);
            return convertView;
        }
    }
}
