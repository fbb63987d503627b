// Stand-in for a file chooser dialog library (outside code). A small working dialog: it lists
// the current folder through the FileFilter ("..", then folders, then files unless dirOnly),
// enters a folder or goes up on a tap, and hands the tapped file, or in dirOnly mode the
// current folder ("Choose"), to the listener.
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChooserDialog {
	/** Listener of the chosen path. */
	public interface Result {
		void onChoosePath(String path, File pathFile);
	}

	private Context context;
	private boolean dirOnly;
	private boolean allowHidden;
	private FileFilter filter;
	private File current;
	private Result listener;
	private AlertDialog dialog;
	private ArrayAdapter<String> adapter;
	private final List<File> shown = new ArrayList<>();

	public ChooserDialog with(Context context) {
		this.context = context;
		return this;
	}

	public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, FileFilter filter) {
		this.dirOnly = dirOnly;
		this.allowHidden = allowHidden;
		this.filter = filter;
		return this;
	}

	public ChooserDialog withStartFile(String startPath) {
		current = new File(startPath);
		return this;
	}

	public ChooserDialog withChosenListener(Result listener) {
		this.listener = listener;
		return this;
	}

	public ChooserDialog build() {
		ListView list = new ListView(context);
		adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<String>());
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> open(shown.get(position)));
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(list).setNegativeButton("Cancel", null);
		if (dirOnly)
			builder.setPositiveButton("Choose", (d, which) -> choose(current));
		dialog = builder.create();
		load(current);
		return this;
	}

	public void show() {
		dialog.show();
	}

	private void open(File file) {
		if (file.isDirectory())
			load(file);
		else
			choose(file);
	}

	private void choose(File file) {
		dialog.dismiss();
		listener.onChoosePath(file.getAbsolutePath(), file);
	}

	private void load(File dir) {
		current = dir;
		shown.clear();
		adapter.clear();
		if (dir.getParentFile() != null) {
			shown.add(dir.getParentFile());
			adapter.add("..");
		}
		File[] files = dir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (int pass = 0; pass < 2; pass++) {
				for (File file : files) {
					boolean wanted = pass == 0 ? file.isDirectory() : !dirOnly && file.isFile();
					if (wanted && (allowHidden || !file.isHidden()) && (filter == null || filter.accept(file))) {
						shown.add(file);
						adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
					}
				}
			}
		}
		dialog.setTitle(dir.getAbsolutePath());
	}
}
