/*
 * The activity keeps one current folder, iFolder, where null stands for the list of root folders.
 * The start path and every list click go through open, which resets the list, the path label and
 * the Select button together. Going up from a folder that is itself a root returns to the root
 * list instead of its parent. Select accepts the current folder only when its name matches the
 * "folder-name-regexp" extra; otherwise it shows the "folder-name-error-message" extra.
 */
package com.briravex.initd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.briravex.utilities.LogUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Folder picker used below Android Q. It browses from the "root-folders" extra (or opens the
 * "start-folder" one) and returns the chosen path in the "selected-folder" extra.
 */
public class FolderSelectionActivity extends Activity {
	/**
	 * Added first to every folder listing; a click on it is an up-step, not a sub-folder.
	 */
	private static final String PARENT_FOLDER = "..";
	/**
	 * Compared with iFolder.getAbsolutePath(), so a root stops the up-step only when it is given
	 * as an absolute path.
	 */
	private List<String> iRootFolders;
	private File iFolder = null;
	private ArrayAdapter<String> iAdapter;
	private TextView iCurrentFolder;
	private Button iSelectButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_selection_activity);
		iRootFolders = getIntent().getStringArrayListExtra("root-folders");
		iCurrentFolder = findViewById(R.id.current_folder);
		iAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		ListView folders = findViewById(R.id.folders);
		folders.setAdapter(iAdapter);
		folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String name = iAdapter.getItem(position);
				// On the root list each item is a full path; in a folder listing each item is a
				// name relative to iFolder.
				if (iFolder == null) open(new File(name));
				else if (PARENT_FOLDER.equals(name)) open(iRootFolders.contains(iFolder.getAbsolutePath()) ? null : iFolder.getParentFile());
				else open(new File(iFolder, name));
			}
		});
		iSelectButton = findViewById(R.id.select);
		iSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// String.matches needs the whole name to match the pattern, not a part of it.
				// iFolder isn't null here because open disables the button on the root list.
				if (iFolder.getName().matches(getIntent().getStringExtra("folder-name-regexp"))) {
					setResult(RESULT_OK, new Intent().putExtra("selected-folder", iFolder.getAbsolutePath()));
					finish();
				} else {
					Toast.makeText(FolderSelectionActivity.this, getIntent().getStringExtra("folder-name-error-message"), Toast.LENGTH_LONG).show();
				}
			}
		});
		String startFolder = getIntent().getStringExtra("start-folder");
		// Without a start folder, the root list is shown first.
		open((startFolder == null) ? null : new File(startFolder));
		LogUtilities.show(this, "Class created");
	}

	/**
	 * A null folder lists the root folders; any other lists ".." and its sorted sub-folders.
	 */
	private void open(File folder) {
		iFolder = folder;
		iAdapter.clear();
		if (folder == null) {
			iAdapter.addAll(iRootFolders);
		} else {
			List<String> names = new ArrayList<String>();
			// listFiles gives null for a folder that can't be read, and then only ".." is listed,
			// so the user can still go back.
			File[] files = folder.listFiles();
			if (files != null) for (File file : files) if (file.isDirectory()) names.add(file.getName());
			// Case is ignored, so ["b", "A", "C"] sorts as A, b, C.
			Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
			iAdapter.add(PARENT_FOLDER);
			iAdapter.addAll(names);
		}
		iCurrentFolder.setText((folder == null) ? "" : folder.getAbsolutePath());
		// The root list has no single folder to return, so Select stays disabled there.
		iSelectButton.setEnabled(folder != null);
	}
}
