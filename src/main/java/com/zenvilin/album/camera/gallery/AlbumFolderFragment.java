/*
 * Bottom sheet that lists album folders through AlbumFolderAdapter. setAlbums may run before or
 * after the view exists: the values are kept in fields for onViewCreated, and an existing adapter
 * receives them at once. Tapping a folder asks ActivityAlbum to select it by sort order and title,
 * then closes the sheet. A long press opens a NaturalDialog; on confirm, the folder is removed
 * from the albums list, the same list object the adapter reads, and the list is redrawn.
 */
package com.zenvilin.album.camera.gallery;

import android.os.Bundle;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.folder.MediaInfo;
import com.zenvilin.album.camera.ui.NaturalDialog;
import com.zenvilin.base.config.HtmlHelper;
import com.zenvilin.base.ui.BaseAlertDialog;
import com.zenvilin.base.ui.bottomsheet.BottomSheetFragment;

import java.util.ArrayList;

public class AlbumFolderFragment extends BottomSheetFragment {
    private RecyclerView recyclerView;
    private AlbumFolderAdapter adapter;
    private ArrayList<MediaInfo> albums = null;
    private String selectedName;
    private boolean multiSelect = false;

    /**
     * This does nothing until onViewCreated has built the adapter.
     */
    public void clearAdapterCache() {
        if (this.adapter != null) {
            this.adapter.clearImageCache();
        }
    }

    /**
     * multiSelect reaches only an adapter built later.
     */
    public void setAlbums(ArrayList<MediaInfo> albums, String selectedName, boolean multiSelect) {
        this.albums = albums;
        this.selectedName = selectedName;

        // With no adapter yet, the fields alone carry the values to onViewCreated.
        if (this.adapter != null) {
            this.adapter.updateItems(albums, this.selectedName);
        }
        this.multiSelect = multiSelect;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_albums_folder, container, false);
    }

    private NaturalDialog dialog;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // albums may still be null here, in which case the adapter shows no rows until setAlbums
        // supplies a list.
        this.adapter = new AlbumFolderAdapter(getActivity(), albums, this.selectedName, this.multiSelect);
        this.adapter.setListener(new AlbumFolderAdapter.FolderItemListener() {
            @Override
            public void onDeleteClick(int i, MediaInfo mediaInfo) {

                if (albums == null || adapter == null) return;
                // The folder title is coloured through an HTML font tag and put in front of the
                // delete message.
                Spanned span = HtmlHelper.toSpanned( "<font color='#77cdc9'>" + mediaInfo.getTitle() + "</font> " + getString(R.string.album_title_delete_message));
                dialog = new NaturalDialog(getContext(), span, new BaseAlertDialog.DialogResultListener() {
                    @Override
                    public void onResultNegative(BaseAlertDialog alertDialog) {
                        alertDialog.dismiss();
                    }

                    @Override
                    public void onResultPositive(BaseAlertDialog alertDialog) {
                        // delete
                        if(albums == null || adapter == null) return;
                        // Removal goes through MediaInfo.equals, and the list redraws only when an
                        // element was actually removed. The adapter holds this same list, so no
                        // updateItems call is needed.
                        if(albums.remove(mediaInfo)) {
                            if(adapter != null)adapter.notifyDataSetChanged();
                        }
                        // dismiss goes through the dialog field, which holds the dialog created by
                        // the most recent long press.
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }

            @Override
            public void onFolderClick(int position, MediaInfo item) {
                // The selection reaches the host only when it is an ActivityAlbum; the sheet is
                // dismissed in either case.
                if(getActivity() instanceof  ActivityAlbum) {
                    ((ActivityAlbum)getActivity()).selectAlbum(item.sortOrder, item.getTitle());
                }
                dismiss();
            }
        });
        this.recyclerView = view.findViewById(R.id.rv_folders);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(this.adapter);
    }
}
