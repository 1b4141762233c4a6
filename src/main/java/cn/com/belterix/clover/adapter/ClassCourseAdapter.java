/*
 * Gives each course a row built from the platform's two-line item: the course name on top and its
 * class name below. It uses the base class's list as it stands.
 */
package cn.com.belterix.clover.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.com.belterix.clover.entity.ClassCourse;

/**
 * Rows of SelectCourseView: the course's name over its class's name.
 */
public class ClassCourseAdapter extends ArrayListAdapter<ClassCourse> {

    public ClassCourseAdapter(Activity context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row is reused, and only its two texts are set again.
        if (row == null) {
            row = mContext.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ClassCourse course = mList.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(course.getName());
        ((TextView) row.findViewById(android.R.id.text2)).setText(course.getClassName());
        return row;
    }
}
