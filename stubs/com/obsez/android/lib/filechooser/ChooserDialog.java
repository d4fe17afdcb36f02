/*
 * Stand-in for the obsez file chooser's ChooserDialog (the obsez file chooser is not served by the
 * registry): a dialog that lists the folders and then the files of a folder, sorted by name. A
 * click on a folder (or on ".." for the one above) lists that folder; a click on a file closes
 * the dialog and hands the file's path to the chosen listener. With dirOnly only folders are
 * listed and the OK button chooses the folder shown.
 */
package com.obsez.android.lib.filechooser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ChooserDialog {

    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private static final String PARENT = "..";

    private Context context;
    private File folder = Environment.getExternalStorageDirectory();
    private boolean dirOnly;
    private boolean allowHidden;
    private String[] suffixes = {};
    private Result chosenListener;
    private DialogInterface.OnCancelListener cancelListener;
    private AlertDialog dialog;
    private ArrayAdapter<String> entries;
    private final List<File> files = new ArrayList<>();

    public ChooserDialog with(Context context) {
        this.context = context;
        return this;
    }

    public ChooserDialog withStartFile(String startFile) {
        folder = new File(startFile);
        return this;
    }

    /** Only folders, or only files whose names end in one of the suffixes (none: all files). */
    public ChooserDialog withFilter(boolean dirOnly, boolean allowHidden, String... suffixes) {
        this.dirOnly = dirOnly;
        this.allowHidden = allowHidden;
        this.suffixes = suffixes;
        return this;
    }

    public ChooserDialog withChosenListener(Result listener) {
        chosenListener = listener;
        return this;
    }

    public ChooserDialog withOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
        return this;
    }

    public ChooserDialog build() {
        entries = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1);
        ListView list = new ListView(context);
        list.setAdapter(entries);
        list.setOnItemClickListener((parent, view, position, id) -> open(files.get(position)));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(cancelListener);
        if (dirOnly) {
            builder.setPositiveButton(android.R.string.ok, (d, which) -> choose(folder));
        }
        dialog = builder.create();
        list(folder);
        return this;
    }

    public ChooserDialog show() {
        dialog.show();
        return this;
    }

    private void open(File file) {
        if (file.isDirectory()) {
            list(file);
        } else {
            choose(file);
        }
    }

    private void choose(File file) {
        dialog.dismiss();
        if (chosenListener != null) {
            chosenListener.onChoosePath(file.getAbsolutePath(), file);
        }
    }

    private void list(File folder) {
        this.folder = folder;
        files.clear();
        entries.clear();
        File parent = folder.getParentFile();
        if (parent != null && parent.canRead()) {
            files.add(parent);
            entries.add(PARENT);
        }
        File[] content = folder.listFiles();
        if (content != null) {
            Arrays.sort(content, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File file : content) {
                if (shows(file)) {
                    files.add(file);
                    entries.add(file.isDirectory() ? file.getName() + "/" : file.getName());
                }
            }
        }
        dialog.setTitle(folder.getAbsolutePath());
    }

    private boolean shows(File file) {
        if (file.isHidden() && !allowHidden) {
            return false;
        }
        if (file.isDirectory()) {
            return true;
        }
        if (dirOnly) {
            return false;
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (name.endsWith("." + suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return suffixes.length == 0;
    }
}
