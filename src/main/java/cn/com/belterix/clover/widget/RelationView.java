package cn.com.belterix.clover.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.model.TweetItem;
import cn.com.belterix.clover_mmjy.R;

/**
 * Shows how a tweet's owner belongs to the class: "Teacher", "Parent", or "Student" with the
 * student's class. Hidden for any other role.
 */
public class RelationView extends TextView {

    public RelationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void attachRelation(TweetItem item) {
        String role = item.getRole();
        String text = null;
        if ("teacher".equals(role)) {
            text = getContext().getString(R.string.profile_role_teacher);
        } else if ("parent".equals(role)) {
            text = getContext().getString(R.string.profile_role_parent);
        } else if ("student".equals(role)) {
            text = getContext().getString(R.string.profile_role_student);
            if (!TextUtils.isEmpty(item.getClassName())) {
                text += " · " + item.getClassName();
            }
        }
        setText(text);
        setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
