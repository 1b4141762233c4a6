/*
 * Forwards the params to AlbumApiImpl.findCourseList and parses the JSON with a one-off
 * JsonBuilder whose build calls buildList for ClassCourse; an AlbumConnectException from either
 * step is published.
 */
package cn.com.belterix.clover.album.task;

import android.content.Context;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.api.AlbumApi;
import cn.com.belterix.clover.album.api.AlbumApiImpl;
import cn.com.belterix.clover.album.api.builder.JsonBuilder;
import cn.com.belterix.clover.entity.ClassCourse;

import java.util.List;

/**
 * Loads a page of the user's class courses; params: page, limit (as SelectCourseView sends them).
 * A failure is published and gives null; a blank answer an empty list.
 */
public class SelectCourseTask extends BaseTask<String, List<ClassCourse>> {

    public SelectCourseTask(Context context) {
        super(context);
    }

    @Override
    protected List<ClassCourse> doInBackground(String... params) {
        AlbumApi albumApi = new AlbumApiImpl();
        try {
            // params go through unchanged, so their order must match what findCourseList expects:
            // page, then limit.
            String json = albumApi.findCourseList(mContext, params);
            // The anonymous subclass only fixes the element type; the parsing itself is
            // buildList's.
            return new JsonBuilder<List<ClassCourse>>() {
                @Override
                public List<ClassCourse> build(String json) throws AlbumConnectException {
                    return buildList(json, ClassCourse.class);
                }
            }.build(json);
        } catch (AlbumConnectException e) {
            publishProgress(e);
        }
        return null;
    }
}
