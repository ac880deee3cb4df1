/*
 * Base activity that builds each screen in a fixed order (layout, then views, then data), looks up
 * a toast container whenever content is set, and holds an app-state event subscription only
 * between start and stop. It also plays a slide-up transition whenever it starts another activity
 * and a slide-down when it finishes.
 */
package com.zenvilin.album.camera.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.LayoutRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zenvilin.album.camera.R;
import com.zenvilin.base.JPActivity;
import com.zenvilin.base.JPApplication;
import com.zenvilin.base.util.EventBus;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;

/**
 * Activity 공통 abstract 클래스
 */
public abstract class AppActivity extends JPActivity {

    private ConstraintLayout rootLayout;

    /**
     * 오버라이드 애니메이션 적용 구간
     */
    @Override
    public void finish() {
        super.finish();
        // overridePendingTransition has to come after finish() so that the slide-down replaces the
        // default close transition.
        overridePendingTransition(R.anim.anim_stay, R.anim.anim_slide_down);
    }

    @LayoutRes
    protected abstract int getLayoutResId();

    protected abstract void initViews();

    protected abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before initViews so subclasses can find their views, and initData runs
        // last so it can fill views that already exist.
        setContentView(getLayoutResId());
        initViews();
        initData();
    }

    private CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onStart() {
        super.onStart();
        // 앱 상태 이벤트를 구독만 하고 처리는 하지 않음
        disposables.add(
                EventBus
                        .getInstance()
                        .subscribe(JPApplication.AppState.class, new Consumer<JPApplication.AppState>() {
                            @Override
                            public void accept(JPApplication.AppState appState) throws Exception {

                            }
                        })
        );
    }

    @Override
    protected void onStop() {
        // clear() disposes the current subscriptions but keeps the container usable, so the next
        // onStart adds a fresh one instead of stacking a second.
        disposables.clear();
        super.onStop();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Runs on every setContentView call, including the one in onCreate; rootLayout stays null
        // when the layout has no view with this id.
        rootLayout = findViewById(R.id.cl_toast);
    }

    /**
     * 액티비티가 추가되는 경우의 animation 효과
     */
    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // All four start overloads apply the same pair right after launching: this screen stays
        // while the new one slides up.
        overridePendingTransition(R.anim.anim_stay_142, R.anim.anim_slide_up);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.anim_stay_142, R.anim.anim_slide_up);
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
        overridePendingTransition(R.anim.anim_stay_142, R.anim.anim_slide_up);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.anim_stay_142, R.anim.anim_slide_up);
    }
}
