/*
 * Loads one student's answers to an exam through TweetService in a BaseTask and lists them, one
 * text row per question. doInBackground reports problems by publishing an AlbumConnectException
 * with a readable message: no data when the service returns null, or a network error wrapping the
 * thrown exception. The listener shows a failure's message in a warning. On success it renames the
 * header after the ExamStd and fills the list.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.belterix.clover.album.AlbumConnectException;
import cn.com.belterix.clover.album.HttpConnectException;
import cn.com.belterix.clover.album.task.BaseTask;
import cn.com.belterix.clover.manager.dto.ExamDTO;
import cn.com.belterix.clover.manager.dto.ExamStd;
import cn.com.belterix.clover.widget.FoxToast;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover.widget.ViewType;
import cn.com.belterix.clover_mmjy.R;
import cn.com.belterix.tweet.service.TweetService;
import cn.dorrolor.foxioc.annotation.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * One student's answers to an exam (extras "ExamDTO" and the student's "UID"), from the server:
 * each question with the answer and its score.
 */
public class ExamQuestionView extends BaseStackActivity {

	@Inject
	private TweetService tweetService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		final ExamDTO exam = getIntent().getParcelableExtra("ExamDTO");
		// Falls back to 0 when the extra "UID" is missing.
		final long uid = getIntent().getLongExtra("UID", 0);
		// The FROM_EXAM header has a close view, wired below to resertStack.
		final HeaderView header = new HeaderView(this, ViewType.FROM_EXAM);
		header.onCreate(savedInstanceState);
		// The exam's name shows until a successful load replaces it with the ExamStd's name.
		header.setTitle(exam.getName());
		header.getTvClose().setOnClickListener(v -> resertStack());
		BaseTask<Void, ExamStd> task = new BaseTask<Void, ExamStd>(this) {
			@Override
			protected ExamStd doInBackground(Void... params) {
				try {
					ExamStd std = tweetService.loadExamAnswers(exam.getId(), uid, mContext);
					// A null answer is reported as no data, and null is still returned.
					if (std == null) {
						publishProgress(new AlbumConnectException(getString(R.string.no_data_msg)));
					}
					return std;
				} catch (Exception e) {
					publishProgress(new AlbumConnectException(getString(R.string.ex_network_error), e));
					return null;
				}
			}
		};
		task.setTaskListener(new BaseTask.TaskListener<ExamStd>() {
			@Override
			public void onSucess(ExamStd std) {
				header.setTitle(std.getName());
				List<String> rows = new ArrayList<String>();
				for (ExamStd.Answer a : std.getAnswers()) {
					// Each row formats question, answer and score through R.string.exam_answer.
					rows.add(getString(R.string.exam_answer, a.getQuestion(), a.getAnswer(), a.getScore()));
				}
				((ListView) findViewById(R.id.class_listview)).setAdapter(
						new ArrayAdapter<String>(ExamQuestionView.this, android.R.layout.simple_list_item_1, rows));
			}

			@Override
			public void onFailed(HttpConnectException exception) {
				FoxToast.showWarning(ExamQuestionView.this, exception.getMessage(), Toast.LENGTH_SHORT);
			}
		});
		task.execute();
	}
}
