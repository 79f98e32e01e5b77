/*
 * Ties the activity_pro_files layout to typed fields. inflate builds the view tree unattached,
 * adds it to the parent only when asked, and hands it to bind. bind looks up the empty-state text
 * and the list by id below the given root, then casts the root to LinearLayout and stores all
 * three. A missing child stops bind with a NullPointerException whose message names that id.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnelor.app.R;

/**
 * View binding for {@code activity_pro_files.xml}.
 */
public final class ActivityProFilesBinding implements ViewBinding {
    /**
     * The view getRoot returns; it is the view passed to bind.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView proFilesEmptyText;

    @NonNull
    public final RecyclerView proFilesRecyclerView;

    private ActivityProFilesBinding(
            @NonNull LinearLayout rootView,
            @NonNull TextView proFilesEmptyText,
            @NonNull RecyclerView proFilesRecyclerView) {
        this.rootView = rootView;
        this.proFilesEmptyText = proFilesEmptyText;
        this.proFilesRecyclerView = proFilesRecyclerView;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityProFilesBinding inflate(@NonNull LayoutInflater inflater) {
        // The one-argument form inflates with no parent and never attaches.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityProFilesBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The layout root is returned and attached by hand, as in the other bindings.
        View root = inflater.inflate(R.layout.activity_pro_files, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityProFilesBinding bind(@NonNull View view) {
        // Lookups run in field order; id names the view that is missing.
        int id = R.id.proFilesEmptyText;
        TextView proFilesEmptyText = ViewBindings.findChildViewById(view, id);
        if (proFilesEmptyText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.proFilesRecyclerView;
        RecyclerView proFilesRecyclerView = ViewBindings.findChildViewById(view, id);
        if (proFilesRecyclerView == null) {
            throw noViewBound(view, id);
        }

        // The given view must itself be a LinearLayout, or the cast throws ClassCastException.
        return new ActivityProFilesBinding((LinearLayout) view, proFilesEmptyText, proFilesRecyclerView);
    }

    /**
     * Builds the error without throwing it; the message uses the full resource name that
     * getResourceName returns in package:type/entry form, e.g.
     * com.obnelor.app:id/proFilesEmptyText.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
