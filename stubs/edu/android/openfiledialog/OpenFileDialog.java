// Stand-in for the OpenFileDialog library, which no registry serves: a folder browser with only the
// members that WebAppInterface.runFileDialog calls.
package edu.android.openfiledialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenFileDialog {

    public interface OpenDialogListener {
        void OnSelectedFile(String fileName);
    }

    private final Activity activity;
    private File currentPath;
    private String filter = "";
    private String title = "";
    private Drawable fileIcon, folderIcon;
    private OpenDialogListener listener;

    public OpenFileDialog(Activity activity, String path) {
        this.activity = activity;
        currentPath = new File(path);
    }

    /** "dir" picks a folder; anything else is a regular expression for the file names shown. */
    public void setFilter(String filter) { this.filter = filter; }
    public void setTitle(String title) { this.title = title; }
    public void setFileIcon(Drawable icon) { fileIcon = icon; }
    public void setFolderIcon(Drawable icon) { folderIcon = icon; }
    public void setOpenDialogListener(OpenDialogListener listener) { this.listener = listener; }

    /** Lists the current folder: its subfolders first, then the files the filter lets through. */
    public void show() {
        final boolean pickFolder = filter.equals("dir");
        List<File> folders = new ArrayList<>(), files = new ArrayList<>();
        File[] entries = currentPath.listFiles();
        if (entries != null) for (File entry : entries) {
            if (entry.isDirectory()) folders.add(entry);
            else if (!pickFolder && entry.getName().matches(filter)) files.add(entry);
        }
        Collections.sort(folders);
        Collections.sort(files);
        folders.addAll(files);
        final List<File> items = folders;

        ArrayAdapter<File> adapter = new ArrayAdapter<File>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File item = getItem(position);
                view.setText(item.getName());
                view.setCompoundDrawablesWithIntrinsicBounds(item.isDirectory() ? folderIcon : fileIcon, null, null, null);
                return view;
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title + "\n" + currentPath.getAbsolutePath())
                .setAdapter(adapter, (dialog, which) -> {
                    File item = items.get(which);
                    if (item.isDirectory()) {
                        currentPath = item;
                        show();
                    } else if (listener != null) {
                        listener.OnSelectedFile(item.getAbsolutePath());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);
        if (pickFolder) builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (listener != null) listener.OnSelectedFile(currentPath.getAbsolutePath());
        });
        builder.show();
    }
}
