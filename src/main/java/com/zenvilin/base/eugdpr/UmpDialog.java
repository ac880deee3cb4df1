package com.zenvilin.base.eugdpr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.zenvilin.base.R;

/**
 * A full-screen page of the app's consent texts: the terms of use ("terms") or the privacy policy
 * ("privacy-policy"). The texts ship with the app; no consent service is asked.
 */
public class UmpDialog extends DialogFragment {

    public static final String PAGE_TERMS = "terms";
    public static final String PAGE_PRIVACY_POLICY = "privacy-policy";
    private static final String ARG_PAGE = "page";

    /** Shows the page ({@link #PAGE_TERMS} or {@link #PAGE_PRIVACY_POLICY}) over the screen. */
    public static UmpDialog showPage(FragmentManager fragmentManager, String page) {
        UmpDialog dialog = new UmpDialog();
        Bundle args = new Bundle();
        // Kept in the arguments, so the chosen page survives re-creation of the fragment.
        args.putString(ARG_PAGE, page);
        dialog.setArguments(args);
        // The page name is also used as the fragment tag.
        dialog.show(fragmentManager, page);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme without a title or action bar, so the page covers the whole screen.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ump_page, container, false);
        // Anything but PAGE_TERMS, even a null page, shows the privacy policy. requireArguments
        // throws if no arguments were set.
        boolean terms = PAGE_TERMS.equals(requireArguments().getString(ARG_PAGE));
        ((TextView) view.findViewById(R.id.ump_page_title)).setText(terms ? R.string.ump_terms_title : R.string.ump_privacy_title);
        ((TextView) view.findViewById(R.id.ump_page_text)).setText(terms ? R.string.ump_terms_text : R.string.ump_privacy_text);
        view.findViewById(R.id.ump_page_close).setOnClickListener(v -> dismiss());
        return view;
    }
}
