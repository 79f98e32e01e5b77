/*
 * Binds one row of the pro file list: name and info texts plus open, export and delete buttons.
 * inflate creates the row detached, adds it to a parent only when asked, and passes it to bind.
 * bind finds the five views by id under the row root, casts the root to LinearLayout and returns a
 * binding holding all of them. The first view that cannot be found ends bind with a
 * NullPointerException naming its id, so a partly filled binding is never returned.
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
 * View binding for the pro file list item {@code item_pro_file_entry.xml}.
 */
public final class ItemProFileEntryBinding implements ViewBinding {
    /**
     * The row root, returned by getRoot as the row's view.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton proDeleteButton;

    @NonNull
    public final MaterialButton proExportButton;

    @NonNull
    public final TextView proFileInfoText;

    @NonNull
    public final TextView proFileNameText;

    @NonNull
    public final MaterialButton proOpenButton;

    private ItemProFileEntryBinding(
            @NonNull LinearLayout rootView,
            @NonNull MaterialButton proDeleteButton,
            @NonNull MaterialButton proExportButton,
            @NonNull TextView proFileInfoText,
            @NonNull TextView proFileNameText,
            @NonNull MaterialButton proOpenButton) {
        this.rootView = rootView;
        this.proDeleteButton = proDeleteButton;
        this.proExportButton = proExportButton;
        this.proFileInfoText = proFileInfoText;
        this.proFileNameText = proFileNameText;
        this.proOpenButton = proOpenButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemProFileEntryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemProFileEntryBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // RecyclerView attaches rows itself, so its adapter passes false here.
        View root = inflater.inflate(R.layout.item_pro_file_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemProFileEntryBinding bind(@NonNull View view) {
        // Lookups run in alphabetical field order, and id holds the one being looked up, so a
        // failure names exactly the missing view.
        int id = R.id.proDeleteButton;
        MaterialButton proDeleteButton = ViewBindings.findChildViewById(view, id);
        if (proDeleteButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.proExportButton;
        MaterialButton proExportButton = ViewBindings.findChildViewById(view, id);
        if (proExportButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.proFileInfoText;
        TextView proFileInfoText = ViewBindings.findChildViewById(view, id);
        if (proFileInfoText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.proFileNameText;
        TextView proFileNameText = ViewBindings.findChildViewById(view, id);
        if (proFileNameText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.proOpenButton;
        MaterialButton proOpenButton = ViewBindings.findChildViewById(view, id);
        if (proOpenButton == null) {
            throw noViewBound(view, id);
        }

        // The root must be a LinearLayout; otherwise the cast throws before a binding is made.
        return new ItemProFileEntryBinding(
                (LinearLayout) view,
                proDeleteButton,
                proExportButton,
                proFileInfoText,
                proFileNameText,
                proOpenButton);
    }

    /**
     * Turns the integer id into its full resource name, e.g. com.obnelor.app:id/proOpenButton, for
     * the message of the returned exception.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
