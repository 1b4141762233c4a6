/*
 * Brings the same reflective injection to fragments: beans are injected on attach, and views on
 * each inflate through FoxLayoutInflater. The final onCreateView wraps the system inflater, so
 * subclasses override the FoxLayoutInflater overload instead. They must inflate through that
 * inflater for their ViewInject fields to be set. The fields filled belong to the fragment, not to
 * its activity.
 */
package cn.dorrolor.foxioc.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A fragment whose {@link cn.dorrolor.foxioc.annotation.Inject} fields are filled from the beans
 * of {@link #getBeanLocation()} when it is attached, and whose
 * {@link cn.dorrolor.foxioc.annotation.ViewInject} fields are filled by each
 * {@link FoxLayoutInflater#inflate} call.
 */
public class FoxIocFragment extends Fragment {

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Beans are ready before onCreate and onCreateView, because the fragment lifecycle calls
        // those only after onAttach.
        FoxIocActivity.injectBeans(this, context, getViewClass(), getBeanLocation());
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Declared final, so a subclass cannot override this method and skip the wrapping.
        return onCreateView(new FoxLayoutInflater(inflater), container, savedInstanceState);
    }

    public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returning null means the fragment has no view, as with a plain Fragment.
        return null;
    }

    /**
     * A key that the activity hands on to its page.
     *
     * @return true when the page has handled it; here it has not
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public String getBeanLocation() {
        return "beans.xml";
    }

    public Class<?> getViewClass() {
        return getClass();
    }

    /**
     * Inflates layouts for this fragment and fills its view fields from them.
     */
    public class FoxLayoutInflater {

        private final LayoutInflater inflater;

        public FoxLayoutInflater(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        public View inflate(int resource, ViewGroup root) {
            // Attaches only when a root is given, matching LayoutInflater's two-argument inflate.
            return inflate(resource, root, root != null);
        }

        public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
            View view = inflater.inflate(resource, root, attachToRoot);
            // With attachToRoot true, LayoutInflater returns root, so the whole root tree is
            // searched and views already in it can fill fields too.
            FoxIocActivity.injectViews(FoxIocFragment.this, getViewClass(), view, inflater.getContext());
            return view;
        }

    }
}
