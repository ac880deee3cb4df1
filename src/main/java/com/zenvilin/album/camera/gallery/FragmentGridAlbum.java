/*
 * Grid fragment that shows album media in an ItemAdapter, with header rows spanning the full
 * width. The host fills it through setItems. The fragment in turn calls ActivityAlbum for
 * pull-to-refresh (reloadMedia) and endless scrolling (loadMore). A scroll listener or alpha given
 * before the view exists is stored and applied in setupAdapter, and the column count travels as a
 * fragment argument read in onCreate. forSelectMode is static, so every instance shares it.
 */
package com.zenvilin.album.camera.gallery;

import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.MemoryCategory;
import com.zenvilin.album.camera.R;
import com.zenvilin.album.camera.base.NaturalFragment;
import com.zenvilin.album.camera.util.GlideApp;
import eu.davidea.flexibleadapter.common.FlexibleItemDecoration;
import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;
import com.zenvilin.base.ui.list.ItemAdapter;
import com.zenvilin.base.ui.list.items.ListItem;
import com.zenvilin.base.util.MemoryLogger;
import com.zenvilin.base.util.AppLog.Logger;

import java.util.ArrayList;
import java.util.List;

public class FragmentGridAlbum extends NaturalFragment implements ItemAdapter.OnLoadMoreListener {

    /**
     * This default of 3 holds only when the column_count argument is missing.
     */
    private int columnCount = 3;
    private RecyclerView.OnScrollListener scrollListener = null;
    /**
     * The value -1 means no extra header type is registered.
     */
    private int headerViewType = -1;

    private RecyclerView recyclerView;

    private ItemAdapter<ListItem> adapter;

    private SwipeRefreshLayout swipeRefresh;

    private boolean loadMoreEnabled = true;

    public static FragmentGridAlbum newInstance(int columnCount) {
        FragmentGridAlbum fragment = new FragmentGridAlbum();
        fragment.setColumnCount(columnCount);
        return fragment;
    }

    /**
     * Once the view exists, the old listener is swapped for the new one at once; before that, the
     * listener is only stored and setupAdapter adds it.
     */
    public void setScrollListener(RecyclerView.OnScrollListener scrollListener) {
        if(this.recyclerView != null) {
            if (this.scrollListener != null) {
                this.recyclerView.removeOnScrollListener(this.scrollListener);
            }

            this.recyclerView.addOnScrollListener(scrollListener);
        }
        this.scrollListener = scrollListener;

    }

    public void selectItem(int position) {
        if(adapter != null) {
            adapter.toggleSelection(position);
        }
    }

    protected GridLayoutManager createLayoutManager() {
        GridLayoutManager gridLayoutManager = new SmoothScrollGridLayoutManager(getActivity(), columnCount);
        //Increase the span of headers
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header row takes columnCount spans and every other row takes one. With 3
                // columns, a header fills a row on its own and the next three media cells share
                // the row after it. The lookup reads adapter, which setupAdapter assigns before
                // attaching this layout manager.
                if (headerViewType != -1 && adapter.getItemViewType(position) == headerViewType) {
                    return columnCount;
                }
                if (adapter.getItemViewType(position) != R.layout.item_grid_header) {
                    return 1;
                }
                return columnCount;
            }
        });
        return gridLayoutManager;
    }

    /**
     * Kept as the column_count argument, so the count survives the fragment's recreation.
     */
    private void setColumnCount(int columnCount) {
        Bundle args = new Bundle();
        args.putInt("column_count", columnCount);
        setArguments(args);
    }

    public void clearAll() {

        if(adapter != null) {
            adapter.clear();
        }

        // Memory use is logged after the adapter is emptied.
        MemoryLogger.logMemory();
    }

    @Nullable
    public ListItem getItem(int position) {
        if(adapter == null) return null;
        return adapter.getItem(position);
    }

    public int getItemCount() {
        if(adapter == null) return 0;
        return adapter.getItemCount();
    }

    @Nullable
    public List<ListItem> getItems() {

        if(adapter == null) return null;

        return adapter.getCurrentItems();

    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    public boolean isForSelectMode() {
        return forSelectMode;
    }

    public void refreshItem(int position) {
        if (this.adapter != null) {
            // Out-of-range positions are ignored, and only GalleryItem rows are redrawn, not
            // headers or other item types.
            if (position >= 0 && this.adapter.getItemCount() > position) {
                if (this.adapter.getItem(position) == null) return;
                if (this.adapter.getItem(position) instanceof GalleryItem) {
                    this.adapter.notifyItemChanged(position);
                }
            }
        }
    }

    public void notifyAllChanged() {
        if(this.adapter != null)adapter.notifyDataSetChanged();
    }


    public void refreshItemAt(int startPosition) {
        // Unlike refreshItem, this passes the position straight through with no range check, so
        // the caller must supply a valid index.
        if(this.adapter != null)adapter.notifyItemChanged(startPosition);
    }

    public void removeItemAt(int position) {
        if(this.adapter != null)adapter.removeItem(position);
    }

    public void setHeaderViewType(int headerViewType) {
        this.headerViewType = headerViewType;
    }

    /**
     * The field only matters before the view exists; setupAdapter applies it when the RecyclerView
     * is set up.
     */
    private float alpha = 1.0f;
    public void setAlpha(float alpha) {
        if(this.recyclerView != null)recyclerView.setAlpha(alpha);
        else this.alpha = alpha;
    }

    /**
     * Only visible media cells (GalleryEntry) animate, over 250 ms; rows off screen depend on the
     * degree handed to the adapter first.
     */
    public void setRotation(float degree) {
        // adapter is set only in setupAdapter, after recyclerView, so the layout-manager cast
        // below has a view to work on.
        if(this.adapter != null) {
            this.adapter.setItemRotation(degree);
            GridLayoutManager linearLayoutManager = ((GridLayoutManager)recyclerView.getLayoutManager());
            int first = linearLayoutManager.findFirstVisibleItemPosition();
            int last = linearLayoutManager.findLastVisibleItemPosition();
            for(int i = first; i <= last; i++) {
                if (this.adapter.getItem(i) != null && this.adapter.getItem(i) instanceof GalleryEntry)  {
                    View view = linearLayoutManager.findViewByPosition(i);
                    if(view == null) continue;
                    view.animate()
                            .setDuration(250)
                            .rotation(degree);
                }
            }
        }
    }
    /**
     * Being static, a value set by any instance is seen by all of them and outlives a single
     * fragment.
     */
    public static boolean forSelectMode = false;
    public void setForSelectMode(boolean forSelect) {
        forSelectMode = forSelect;
    }

    public void setItems(ArrayList<ListItem> list) {
        // A null list is ignored, and a list given before the adapter exists is not kept.
        if(list == null) return;
        if(adapter != null)adapter.updateDataSet(list);

    }

    @Override
    public void detachFragment() {
        // The adapter is emptied before the base class detaches the fragment.
        if(adapter != null)adapter.clear();

        super.detachFragment();
    }

    @Override
    protected void enterAnim(AnimatorListenerAdapter animatorListener) {
        // No animation plays; the pre and post hooks run back to back.
        onPreEnterAnim();
        onPostEnterAnim();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_grid_albums;
    }

    @Override
    protected void findViews(View view) {
        this.recyclerView = view.findViewById(R.id.recyclerView);
        this.swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
    }

    @Override
    protected void init() {
        // The spinner stops right after the reload request, without waiting for the reload to
        // finish. The cast requires the host to be an ActivityAlbum.
        this.swipeRefresh.setOnRefreshListener(() -> {
            ((ActivityAlbum)getActivity()).reloadMedia(true);
            swipeRefresh.setRefreshing(false);
        });
        setupAdapter();
    }

    private void setupAdapter() {
        // The adapter starts empty; rows arrive through setItems.
        this.adapter = new ItemAdapter<>(new ArrayList<ListItem>(), getActivity());
        adapter.setLoadingMoreAtStartUp(loadMoreEnabled);

        // Item animations are turned off for scrolling in both directions.
        this.adapter.setAnimationOnForwardScrolling(false);
        this.adapter.setAnimationOnReverseScrolling(false);
        // A listener stored by setScrollListener before the view existed is attached here.
        if(this.scrollListener != null)this.recyclerView.addOnScrollListener(this.scrollListener);
        this.recyclerView.setLayoutManager(createLayoutManager());
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.setHasFixedSize(true); //Size of RV will not change
        this.recyclerView.setAlpha(alpha);
        this.recyclerView.addItemDecoration(new FlexibleItemDecoration(getActivity()).withDefaultDivider().withOffset(1));
        adapter.showAllHeaders();
        adapter.setAutoCollapseOnExpand(true);
        // flexible-adapter scrolls endlessly only with a progress item; a cell of no media id
        // stands in, shown and taken away within the one load-more call.
        adapter.setEndlessScrollListener(FragmentGridAlbum.this, new GalleryItem2(-1));
        // With a threshold of 4, onLoadMore fires once the scroll comes within four items of the
        // end.
        adapter.setEndlessScrollThreshold(4);
    }


    @Override
    public void onLoadMore() {

        Logger.log("onLoadMore invoked!");

        if(getActivity() != null && getActivity() instanceof ActivityAlbum) {

            ((ActivityAlbum)getActivity()).loadMore();
        }

        // Completing with null adds no items through this path; it only ends the load-more cycle
        // and takes the progress item away.
        if(adapter != null)adapter.onLoadMoreComplete(null);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current default is passed as the fallback, so a missing key keeps 3 columns.
            this.columnCount = getArguments().getInt("column_count", columnCount);
        }
        if(getContext() != null) {
            // Glide is an app-wide singleton, so the LOW category shrinks its caches for every
            // screen, not just this one.
            GlideApp.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter writes its own state into the same bundle and reads it back in
        // onViewStateRestored.
        if(adapter != null)this.adapter.onSaveInstanceState(outState);
        // putFragment stores a reference to this fragment under "active_fragment", so the host can
        // fetch it with getFragment after recreation.
        if (getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager().putFragment(outState, "active_fragment", this);
    }
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {

        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null && adapter != null ) {
            adapter.onRestoreInstanceState(savedInstanceState);
        }
    }

}
