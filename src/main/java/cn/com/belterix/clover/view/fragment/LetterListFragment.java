/*
 * Builds a plain list page in onCreateView: a header title, a back button, an empty view and a
 * String adapter. MsgResultTask.ask fills the adapter with one formatted line per letter returned
 * by loadLetters(0, 1, -1).
 */
package cn.com.belterix.clover.view.fragment;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.belterix.clover.bean.LetterList;
import cn.com.belterix.clover.view.MsgResultTask;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocFragment;

import com.cysano.foxutils.data.DateUtils;

/** The school's letters to the host, newest first (the server counts them read once listed here). */
public class LetterListFragment extends FoxIocFragment {

	@Override
	public View onCreateView(FoxLayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is made on each call, so the letters are requested again whenever the page is
		// shown.
		View view = inflater.inflate(R.layout.single_listview, null);
		((TextView) view.findViewById(R.id.header_title)).setText(R.string.letter);
		view.findViewById(R.id.header_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getSupportFragmentManager().popBackStack();
			}
		});
		ListView list = (ListView) view.findViewById(R.id.class_listview);
		// The empty view shows until a line is added, and stays whenever none is.
		list.setEmptyView(view.findViewById(R.id.emptyView));
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		MsgResultTask.ask(getActivity(), LetterList.class, api -> api.loadLetters(0, 1, -1), result -> {
			// Each letter becomes one line of title, sender, formatted time and content.
			for (LetterList.LetterBean letter : result.getList()) {
				adapter.add(getString(R.string.letter_item, letter.getTitle(), letter.getSender(),
						DateUtils.getDateToStr(letter.getTime()), letter.getContent()));
			}
		});
		return view;
	}
}
