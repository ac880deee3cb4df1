package com.zenvilin.base.eugdpr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenvilin.base.R;
import com.zenvilin.base.config.BaseFragment;

/**
 * The full-screen consent page shown before first use: what the app collects, links to the terms
 * and the privacy policy, and the agree button (R.id.btn_privacy_agree), whose tap goes to the
 * listener given by {@link #setOnAgreeClickListener}.
 */
public class EUGDPRFUllFragment extends BaseFragment {

    private View.OnClickListener onAgreeClickListener;

    public void setOnAgreeClickListener(View.OnClickListener listener) {
        onAgreeClickListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_eugdpr_full, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read here, so the listener must be set before the view is created. A null listener
        // leaves the button without a handler.
        view.findViewById(R.id.btn_privacy_agree).setOnClickListener(onAgreeClickListener);
        view.findViewById(R.id.eugdpr_terms).setOnClickListener(
                v -> UmpDialog.showPage(getChildFragmentManager(), UmpDialog.PAGE_TERMS));
        view.findViewById(R.id.eugdpr_privacy_policy).setOnClickListener(
                v -> UmpDialog.showPage(getChildFragmentManager(), UmpDialog.PAGE_PRIVACY_POLICY));
        // Runs after the shared buttons are wired, so a subclass may override them.
        setupContent();
    }

    /** Adds a subclass's own content to the page; nothing by default. */
    protected void setupContent() {
    }
}
