/*
 * Stand-in for the image picker library: a small working replacement that lists the image files on
 * storage, outside the UNSEARCH_FOLDERS it is given, and returns the one tapped as the result's data.
 */
package com.zhy.imageloader;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectImagesActivity extends Activity {

	private final List<String> images = new ArrayList<String>();
	private List<String> unsearchFolders;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		unsearchFolders = getIntent().getStringArrayListExtra("UNSEARCH_FOLDERS");
		collect(Environment.getExternalStorageDirectory());
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, images));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				setResult(RESULT_OK, new Intent().setData(Uri.fromFile(new File(images.get(position)))));
				finish();
			}
		});
		setContentView(list);
	}

	private void collect(File dir) {
		if (unsearchFolders != null && unsearchFolders.contains(dir.getPath())) {
			return;
		}
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			String name = file.getName().toLowerCase();
			if (file.isDirectory()) {
				collect(file);
			} else if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
				images.add(file.getPath());
			}
		}
	}
}
