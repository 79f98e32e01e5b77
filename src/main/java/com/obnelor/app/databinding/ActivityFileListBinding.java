/*
 * Wraps the views of the activity_file_list layout in typed final fields so callers skip repeated
 * lookups. Both inflate overloads create the layout and pass its root to bind. bind finds the
 * title, beta notice, storage info, empty text and files RecyclerView by ID, stops at the first
 * one missing, and only then builds the instance. getRoot hands back the outer ConstraintLayout.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnelor.app.R;

/**
 * View binding for {@code activity_file_list.xml}.
 */
public final class ActivityFileListBinding implements ViewBinding {
    /**
     * Private and reachable only through getRoot, which the ViewBinding interface requires.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView betaNoticeText;

    @NonNull
    public final TextView emptyText;

    @NonNull
    public final RecyclerView filesRecyclerView;

    @NonNull
    public final TextView storageInfoText;

    @NonNull
    public final TextView titleText;

    private ActivityFileListBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull TextView betaNoticeText,
            @NonNull TextView emptyText,
            @NonNull RecyclerView filesRecyclerView,
            @NonNull TextView storageInfoText,
            @NonNull TextView titleText) {
        this.rootView = rootView;
        this.betaNoticeText = betaNoticeText;
        this.emptyText = emptyText;
        this.filesRecyclerView = filesRecyclerView;
        this.storageInfoText = storageInfoText;
        this.titleText = titleText;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityFileListBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFileListBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater give the root layout params for
        // that parent without adding it; attaching happens separately below. If attachToParent is
        // true, parent must be non-null or addView throws.
        View root = inflater.inflate(R.layout.activity_file_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFileListBinding bind(@NonNull View view) {
        // One id variable is reassigned before each lookup, so noViewBound always names the lookup
        // that just failed. Checks stop at the first missing view, and later views are never
        // searched.
        int id = R.id.betaNoticeText;
        TextView betaNotice = ViewBindings.findChildViewById(view, id);
        if (betaNotice == null) {
            throw noViewBound(view, id);
        }
        id = R.id.emptyText;
        TextView emptyText = ViewBindings.findChildViewById(view, id);
        if (emptyText == null) {
            throw noViewBound(view, id);
        }
        id = R.id.filesRecyclerView;
        RecyclerView recycler = ViewBindings.findChildViewById(view, id);
        if (recycler == null) {
            throw noViewBound(view, id);
        }
        id = R.id.storageInfoText;
        TextView storageInfo = ViewBindings.findChildViewById(view, id);
        if (storageInfo == null) {
            throw noViewBound(view, id);
        }
        id = R.id.titleText;
        TextView title = ViewBindings.findChildViewById(view, id);
        if (title == null) {
            throw noViewBound(view, id);
        }
        // The cast runs only after every child is found; a root that is not a ConstraintLayout
        // fails here with ClassCastException.
        return new ActivityFileListBinding((ConstraintLayout) view, betaNotice, emptyText, recycler, storageInfo, title);
    }

    /**
     * Reports the resource entry name, such as "com.obnelor.app:id/emptyText", rather than the raw
     * number 2131230907.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
