/*
 * Lists courses page by page and returns the tapped one to the caller. Each request goes through
 * createTask, which asks for the next page of LIMIT rows. mTaskListener appends the rows to
 * courses; it shows the load-more footer after a full page and removes it after a short one. On
 * failure it rolls the page back, so the same page is requested again. Empty and error views
 * replace the list only while nothing has been loaded.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.com.belterix.clover.adapter.ClassCourseAdapter;
import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.album.task.SelectCourseTask;
import cn.com.belterix.clover.album.tools.TaskFactory;
import cn.com.belterix.clover.entity.ClassCourse;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.RefreshListView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.annotation.ViewInject;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import com.cysano.foxutils.data.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择课程页面
 */
public class SelectCourseView extends FoxIocActivity implements
        RefreshListView.OnTaskDoingListener {
    /**
     * A page of exactly this size is taken as a sign that more rows may follow.
     */
    private static final int LIMIT = 16;// 请求行数

    @ViewInject(id = R.id.view_load_fail)
    private View nodataView;
    @ViewInject(id = R.id.view_http_err)
    private View erroView;
    @ViewInject(id = R.id.listView)
    private RefreshListView mListView;
    @ViewInject(id = R.id.refresh_page)
    private View errFreshView;

    private View footerView;
    private HeaderView headerView;
    /**
     * Holds the last page asked for; createTask raises it before each request and onFailed lowers
     * it again.
     */
    private int page = 0;// 请求页数
    /**
     * The adapter is handed this same list, so each page is appended to it rather than replacing
     * it.
     */
    private List<ClassCourse> courses = new ArrayList<ClassCourse>();
    private ClassCourseAdapter mAdapter;

    /**
     * 点击加载更多数据
     */
    private View.OnClickListener loadMoreClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            createTask(mTaskListener);
        }
    };

    /**
     * 按条目点击，回传所选课程，且关闭当前界面
     */
    private AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            ClassCourse course = (ClassCourse) parent.getAdapter().getItem(position);
            // The launching intent is reused as the result, so its own extras go back along with
            // "course".
            Intent intent = getIntent();
            intent.putExtra("course", course);
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_course);
        headerView = new HeaderView(this);
        headerView.onCreate(savedInstanceState);
        headerView.setTitle(R.string.view_tweet_publish_course_select);
        footerView = getLayoutInflater().inflate(
                R.layout.list_footerview_layout, null);
        footerView.setOnClickListener(loadMoreClickListener);
        footerView.setVisibility(View.GONE);
        // Any existing footer is cleared before the load-more footer is added; the footer stays
        // hidden until a full page arrives.
        mListView.removeFooterView();
        mListView.addFooterView(footerView);
        mAdapter = new ClassCourseAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnTaskDoingListener(this);
        mListView.setOnItemClickListener(listItemClickListener);
        loadData();
        errFreshView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * 获取数据
     */
    private void loadData() {
        // Resets to the list view first, so the retry button can recover from the error view.
        mListView.setVisibility(View.VISIBLE);
        nodataView.setVisibility(View.GONE);
        erroView.setVisibility(View.GONE);
        mListView.showHeaderView();
        mListView.startLoadingAnimation();
        createTask(mTaskListener);

    }

    /**
     * 创建获取数据任务
     * 
     * @param listener
     */
    private void createTask(BaseTask.TaskListener<List<ClassCourse>> listener) {
        // The factory result is cast to SelectCourseTask, so the factory must return that type
        // here.
        SelectCourseTask mTask = (SelectCourseTask) TaskFactory
                .getTaskInstance(SelectCourseView.this, 0);
        mTask.setTaskListener(listener);
        // The pre-increment makes the first request page "1": with page at 0 the call sends "1"
        // and "16", and the next call sends "2" and "16".
        mTask.execute(++page + "", LIMIT + "");
    }

    @Override
    public String getBeanLocation() {
        return "beans.xml";
    }

    @Override
    public Class<?> getViewClass() {
        return getClass();
    }

    @Override
    public void refreshingData(RefreshListView view) {
        // Pulling to refresh only ends the refresh animation; no data is fetched.
        mListView.refreshingDataComplete();
    }

    @Override
    public void loadMoreData(RefreshListView view) {

    }

    private BaseTask.TaskListener<List<ClassCourse>> mTaskListener = new BaseTask.TaskListener<List<ClassCourse>>() {

        @Override
        public void onSucess(List<ClassCourse> result) {
            mListView.refreshingDataComplete();
            courses.addAll(result);
            mAdapter.setList(courses);
            mAdapter.notifyDataSetChanged();
            // With LIMIT 16, a page of 16 shows the footer for another tap, while a page of 10
            // removes it; if nothing has arrived at all, the no-data view replaces the list.
            if (result.size() == LIMIT) {
                footerView.setVisibility(View.VISIBLE);
            } else {
                if (CollectionUtils.isEmpty(courses)
                        && CollectionUtils.isEmpty(result)) {
                    mListView.setVisibility(View.GONE);
                    nodataView.setVisibility(View.VISIBLE);
                }
                mListView.removeFooterView(footerView);
            }

        }

        @Override
        public void onFailed(AlbumConnectException exception) {
            // Undoes the increment from createTask, so the next tap or retry asks for the same
            // page.
            page--;
            // The error view replaces the list only when nothing has loaded yet; otherwise earlier
            // rows stay visible.
            if (CollectionUtils.isEmpty(courses)) {
                mListView.setVisibility(View.GONE);
                erroView.setVisibility(View.VISIBLE);
            }
            mListView.refreshingDataComplete();
            // The warning shows the message of the exception's cause, not its own.
            FoxToast.showWarning(SelectCourseView.this, exception.getCause()
                    .getMessage(), 1000);

        }

    };
}
