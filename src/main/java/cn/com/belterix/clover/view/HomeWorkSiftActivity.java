/*
 * Lets the user pick how students' works are listed and stores the pick as a setting. The rows
 * come from hw_sift_choices and must be in the same order as HomeWorkServiceImpl.SIFTS. A row's
 * position serves as the SIFTS index both when checking the current choice and when saving a new
 * one.
 */
package cn.com.belterix.clover.view;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.belterix.clover.AppContext;
import cn.com.belterix.clover.common.SettingManager;
import cn.com.belterix.clover.manager.tweet.HomeWorkServiceImpl;
import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.util.Arrays;

/**
 * How the students' works are listed (HWStudentWorksActivity's sort button): newest first, by
 * name, or only who has or has not handed in. A tap keeps the choice and comes back with RESULT_OK.
 */
public class HomeWorkSiftActivity extends FoxIocActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		HeaderView header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		header.setTitle(R.string.hw_sift_title);
		final SettingManager settings = AppContext.getInstance().getSettingManager();
		ListView list = (ListView) findViewById(R.id.class_listview);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
				getResources().getStringArray(R.array.hw_sift_choices)));
		// With no stored value, SIFTS[0] is used, so the first row starts checked.
		list.setItemChecked(Arrays.asList(HomeWorkServiceImpl.SIFTS).indexOf(
				settings.getString(HomeWorkServiceImpl.KEY_SIFT, HomeWorkServiceImpl.SIFTS[0])), true);
		list.setOnItemClickListener((parent, view, position, id) -> {
			// For example, tapping the second row stores SIFTS[1]. The caller learns of the change
			// only through RESULT_OK.
			settings.putConfig(HomeWorkServiceImpl.KEY_SIFT, HomeWorkServiceImpl.SIFTS[position]);
			setResult(RESULT_OK);
			finish();
		});
	}
}
