/*
 * Binds one file list row from item_file_entry: two text views for name and info, plus open,
 * encrypt, export and delete MaterialButtons inside a LinearLayout root. The inflate overloads
 * create the row and pass it to bind. bind resolves each child by ID, throws on the first that is
 * missing, and returns a binding whose fields are all set. Any click handling or text is applied
 * by the code that holds the binding.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obnelor.app.R;

/**
 * View binding for the file list item {@code item_file_entry.xml}.
 */
public final class ItemFileEntryBinding implements ViewBinding {
    /**
     * The row's top-level view, typed as LinearLayout and exposed only through getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton deleteButton;

    @NonNull
    public final MaterialButton encryptButton;

    @NonNull
    public final MaterialButton exportButton;

    @NonNull
    public final TextView fileInfoText;

    @NonNull
    public final TextView fileNameText;

    @NonNull
    public final MaterialButton openButton;

    private ItemFileEntryBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton deleteButton,
            @NonNull MaterialButton encryptButton,
            @NonNull MaterialButton exportButton,
            @NonNull TextView fileInfoText,
            @NonNull TextView fileNameText,
            @NonNull MaterialButton openButton) {
        this.rootView = rootView;
        this.deleteButton = deleteButton;
        this.encryptButton = encryptButton;
        this.exportButton = exportButton;
        this.fileInfoText = fileInfoText;
        this.fileNameText = fileNameText;
        this.openButton = openButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemFileEntryBinding inflate(@NonNull LayoutInflater inflater) {
        // Creates a detached row with no parent to supply layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemFileEntryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot false makes inflate return the row itself. Inside a RecyclerView adapter,
        // attachToParent must stay false because the RecyclerView adds rows itself. A true value
        // needs a non-null parent.
        View root = inflater.inflate(R.layout.item_file_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemFileEntryBinding bind(@NonNull View view) {
        // Each lookup reuses id, so a failure reports the ID just searched. The first missing
        // button or text ends bind before any later lookup.
        int id = R.id.deleteButton;
        MaterialButton deleteButton = ViewBindings.findChildViewById(view, id);
        if (deleteButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.encryptButton;
        MaterialButton encryptButton = ViewBindings.findChildViewById(view, id);
        if (encryptButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.exportButton;
        MaterialButton exportButton = ViewBindings.findChildViewById(view, id);
        if (exportButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.fileInfoText;
        TextView fileInfoText = ViewBindings.findChildViewById(view, id);
        if (fileInfoText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.fileNameText;
        TextView fileNameText = ViewBindings.findChildViewById(view, id);
        if (fileNameText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.openButton;
        MaterialButton openButton = ViewBindings.findChildViewById(view, id);
        if (openButton == null) {
            throw noViewBound(view, id);
        }

        // The cast happens after all six children are found; a root that is not a LinearLayout
        // throws ClassCastException here.
        return new ItemFileEntryBinding(
                (LinearLayout) view,
                deleteButton,
                encryptButton,
                exportButton,
                fileInfoText,
                fileNameText,
                openButton);
    }

    /**
     * Names the missing view as "Missing required view with ID: com.obnelor.app:id/openButton"
     * instead of the number 2131231068. The exception is returned so each throw site ends its
     * branch.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
