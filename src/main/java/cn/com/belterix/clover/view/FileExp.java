/*
 * Browses the external storage from its root and hands back the path of one tapped file. open()
 * rebuilds two parallel lists together: files holds the File behind each row and adapter holds the
 * row's text, so one position indexes both. The click listener reads files at that position. A
 * folder is opened again with open(); a file ends the screen with the result. The root is the
 * floor, since open() adds the ".." row only below it.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.belterix.clover.widget.HeaderView;
import cn.com.belterix.clover_mmjy.R;
import cn.dorrolor.foxioc.view.FoxIocActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picks a file from the device's storage: a folder opens ("..": back up), a file is handed back
 * ("list_data": its path, "syn" false: to send as it is).
 */
public class FileExp extends FoxIocActivity {

	/**
	 * Fixed top folder. open() compares against it with equals to decide whether a ".." row is
	 * offered.
	 */
	private final File root = Environment.getExternalStorageDirectory();
	private final ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<String> adapter;
	private HeaderView header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_listview);
		header = new HeaderView(this);
		header.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.class_listview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Below the root, row 0 is the parent folder. Tapping ".." therefore goes through
				// the directory branch like any folder.
				File file = files.get(position);
				if (file.isDirectory()) {
					open(file);
				} else {
					ArrayList<String> picked = new ArrayList<String>();
					picked.add(file.getPath());
					setResult(RESULT_OK, new Intent().putStringArrayListExtra("list_data", picked).putExtra("syn", false));
					finish();
				}
			}
		});
		open(root);
	}

	private void open(File folder) {
		header.setTitle(folder.getName());
		// Both lists are cleared together so their positions stay aligned for the click listener.
		files.clear();
		adapter.clear();
		if (!folder.equals(root)) {
			files.add(folder.getParentFile());
			adapter.add("..");
		}
		// listFiles gives null for a folder it cannot read. Then only ".." is listed, or nothing
		// at all at the root.
		File[] children = folder.listFiles();
		if (children != null) {
			// Sorting uses File's natural path-name order, so folders and files are mixed rather
			// than grouped.
			Arrays.sort(children);
			for (File child : children) {
				files.add(child);
				// A trailing "/" is the only mark that tells a folder row from a file row.
				adapter.add(child.isDirectory() ? child.getName() + "/" : child.getName());
			}
		}
	}
}
