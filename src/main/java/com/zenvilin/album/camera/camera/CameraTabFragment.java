/*
 * Shows one tab of the camera mode strip: a title whose color follows whether the tab matches the
 * selected position, and a check icon. The pager adapter pushes the tab's index and the current
 * selection through setPosition and updateSelectionState, and these calls can arrive before the
 * view exists. When that happens, refreshUi skips the missing views and onCreateView replays the
 * stored state. A tap reports the tab's own index to the listener.
 */
package com.zenvilin.album.camera.camera;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.config.LayoutHelper;
import com.zenvilin.album.camera.ui.LetterSpacingAutoFitTextView;
import com.zenvilin.base.util.FontLoader;

public class CameraTabFragment extends Fragment {

    /**
     * The dark pair is used when smoothScroll is false and the light pair when it is true; within
     * a pair, the tab's visible flag picks selected or normal.
     */
    private int selectedColor = Color.BLACK;
    private int normalColor = 0x7f454545;

    private int selectedHighlightColor = Color.WHITE;
    private int normalHighlightColor = 0x99ffffff;

    private int currentTextColor = Color.BLACK;

    private LetterSpacingAutoFitTextView titleView;
    private ImageView checkIcon;

    /**
     * Latest arguments to bind, kept so onCreateView can replay them once the title and icon views
     * exist.
     */
    private int currentPosition;
    /**
     * This tab's own index, set by the adapter and kept in saved state; it is compared with the
     * selected index and sent on clicks.
     */
    private int position;
    private boolean smoothScroll;
    private PictureRatio pendingState;

    private TabInfo tabInfo;

    private OnTabClickListener selectionListener;

    public interface OnTabClickListener {
        void onItemClick(int i);
    }

    /**
     * Does nothing on screen before onCreateView, because both views are still null. Example: a
     * visible tab with smoothScroll true gets selectedHighlightColor, and with it false gets
     * selectedColor.
     */
    private void refreshUi() {
        if (this.tabInfo == null) {
            return;
        }

        if (this.titleView != null) {
            this.titleView.setText(this.tabInfo.getTitle());

            if (this.tabInfo.isVisible()) {
                this.currentTextColor = (this.smoothScroll) ? selectedHighlightColor : selectedColor;
            } else {
                this.currentTextColor = (this.smoothScroll) ? normalHighlightColor : normalColor;
            }

            this.titleView.setTextColor(currentTextColor);
        }

        if (this.checkIcon != null) {
            this.checkIcon.setVisibility(this.tabInfo.isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Puts tabInfo in the arguments under tab_info, so a re-created tab can read it back, and also
     * sets it directly for immediate use.
     */
    public static CameraTabFragment newInstance(TabInfo tabInfo) {
        CameraTabFragment fragment = new CameraTabFragment();
        Bundle args = new Bundle();
        args.putSerializable("tab_info", tabInfo);
        fragment.setArguments(args);
        fragment.setTabInfo(tabInfo);
        return fragment;
    }

    private void setTabInfo(TabInfo newTabInfo) {
        tabInfo = newTabInfo;
    }

    public void setSelectionListener(OnTabClickListener listener) {
        selectionListener = listener;
    }

    public void setPosition(int newPosition) {
        position = newPosition;
    }

    /**
     * A null state leaves the visible flag as it is; in either case position and state are stored
     * for replay and the views refresh.
     */
    public void bind(int position, PictureRatio state) {
        if (state != null) {
            this.tabInfo.setVisible(position == this.position);
        }
        this.currentPosition = position;
        this.pendingState = state;

        this.refreshUi();
    }

    /**
     * Marks the tab visible only when position equals its own index, so selection 1 makes tab 1
     * visible and tab 0 not; tabInfo must already be set.
     */
    public void updateSelectionState(int position, boolean smoothScroll) {
        this.tabInfo.setVisible(position == this.position);
        this.currentPosition = position;
        this.smoothScroll = smoothScroll;
        this.refreshUi();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A tab re-created by the system has no listener; a host that listens takes its place.
        if (selectionListener == null && context instanceof OnTabClickListener) {
            selectionListener = (OnTabClickListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pager gives info and position only to the tabs it builds, so a tab re-created by
        // the system takes them back from its arguments and saved state.
        if (savedInstanceState != null) {
            setTabInfo((TabInfo) requireArguments().getSerializable("tab_info"));
            position = savedInstanceState.getInt("position");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_view_item, container, false);

        titleView = view.findViewById(R.id.camera_tab_item_letter);
        checkIcon = view.findViewById(R.id.camera_tab_item_check_icon);

        // Applies the regular font and the letter spacing dimension to the title before its first
        // refresh.
        LayoutHelper.getInstance2(view.getContext()).setTextTypeface(
                FontLoader.getRegular(getContext()),
                R.dimen.tabview_item_letter_spacing, titleView);

        refreshUi();
        // Replays any bind or selection that arrived before the view existed.
        bind(currentPosition, pendingState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectionListener != null) {
                    // Sends this tab's own index, not the currently selected one.
                    selectionListener.onItemClick(position);
                }
            }
        });

        return view;
    }
}
