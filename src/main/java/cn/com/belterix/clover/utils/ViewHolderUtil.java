/*
 * Caches a row's child views in a SparseArray stored as the row's tag, so repeated binds of a
 * recycled row skip findViewById.
 */
package cn.com.belterix.clover.utils;

import android.util.SparseArray;
import android.view.View;

/** Finds a child of a list row once and keeps it in the row's tag for the row's next binds. */
public class ViewHolderUtil {

    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View row, int id) {
        // The row's tag must be unset or this array; any other tag object fails this cast.
        SparseArray<View> children = (SparseArray<View>) row.getTag();
        if (children == null) {
            children = new SparseArray<View>();
            row.setTag(children);
        }
        View child = children.get(id);
        if (child == null) {
            // A missing id caches null, so it is looked up again on the next call.
            child = row.findViewById(id);
            children.put(id, child);
        }
        return (T) child;
    }
}
