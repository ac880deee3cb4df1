/*
 * Shows one level of folders as an alert dialog and reports the choice to a listener. newInstance
 * stores the config in the arguments, and onCreate reads it back. The listener lives only in a
 * field, which onAttach refills from the host when it is missing. onCreateDialog lists the direct
 * subfolders of the start folder, keeping only writable ones unless the config allows read-only
 * ones, and maps a tapped row back to its full path.
 */
package com.zenvilin.album.camera.ui.directory;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder chooser for devices without the Storage Access Framework: lists the writable folders
 * under the configured start folder (external storage by default) and reports the one picked.
 */
public class DirectoryChooserFragment extends DialogFragment {

    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();

        void CancelListener();

        void LoadingListener();
    }

    private DirectoryChooserConfig config;
    private OnFragmentInteractionListener listener;

    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config, OnFragmentInteractionListener listener) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        Bundle args = new Bundle();
        // The config travels in the arguments so it survives re-creation; the listener cannot, so
        // it is set directly.
        args.putSerializable("config", config);
        fragment.setArguments(args);
        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A chooser re-created by the system has no listener; the host activity takes its place.
        if (listener == null && context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        config = (DirectoryChooserConfig) requireArguments().getSerializable("config");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // LoadingListener is called before the folder scan starts.
        listener.LoadingListener();
        String start = config.initialDirectory();
        File root = start == null || start.isEmpty() ? Environment.getExternalStorageDirectory() : new File(start);
        final List<String> paths = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // listFiles gives null when the folder cannot be read, and the dialog then shows no rows.
        File[] children = root.listFiles();
        if (children != null) {
            for (File child : children) {
                // Only direct children are listed. paths and names are filled together, so a row's
                // index picks its matching path.
                if (child.isDirectory() && (config.allowReadOnlyDirectory() || child.canWrite())) {
                    paths.add(child.getAbsolutePath());
                    names.add(child.getName());
                }
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(root.getAbsolutePath())
                .setItems(names.toArray(new String[0]), (dialog, which) -> listener.onSelectDirectory(paths.get(which)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> listener.onCancelChooser())
                .create();
    }
}
