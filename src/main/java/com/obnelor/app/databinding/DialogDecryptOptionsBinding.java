/*
 * Holds the views of the decrypt dialog layout: the output file name field, the password field, a
 * stats text and the password visibility button. inflate creates the tree without attaching it
 * unless asked, and passes it to bind. bind finds each view by id below the root and builds the
 * binding through the private constructor. If any of the four ids is absent, bind stops at the
 * first one in field order with a NullPointerException naming it.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obnelor.app.R;

/**
 * View binding for the decrypt dialog {@code dialog_decrypt_options.xml}.
 */
public final class DialogDecryptOptionsBinding implements ViewBinding {
    /**
     * Root of the dialog content, returned by getRoot.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText decryptFileNameEditText;

    @NonNull
    public final EditText decryptPasswordEditText;

    @NonNull
    public final TextView decryptStatsText;

    @NonNull
    public final MaterialButton decryptTogglePasswordButton;

    private DialogDecryptOptionsBinding(
            @NonNull LinearLayout rootView,
            @NonNull EditText decryptFileNameEditText,
            @NonNull EditText decryptPasswordEditText,
            @NonNull TextView decryptStatsText,
            @NonNull MaterialButton decryptTogglePasswordButton) {
        this.rootView = rootView;
        this.decryptFileNameEditText = decryptFileNameEditText;
        this.decryptPasswordEditText = decryptPasswordEditText;
        this.decryptStatsText = decryptStatsText;
        this.decryptTogglePasswordButton = decryptTogglePasswordButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogDecryptOptionsBinding inflate(@NonNull LayoutInflater inflater) {
        // A dialog view is inflated detached; the dialog attaches it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogDecryptOptionsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // With attachToRoot false the parent, if given, still supplies layout parameters;
        // attaching is then done by addView, and only when requested.
        View root = inflater.inflate(R.layout.dialog_decrypt_options, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogDecryptOptionsBinding bind(@NonNull View view) {
        // Each lookup reuses id, so at a failure it holds the id that was not found.
        int id = R.id.decryptFileNameEditText;
        EditText decryptFileNameEditText = ViewBindings.findChildViewById(view, id);
        if (decryptFileNameEditText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.decryptPasswordEditText;
        EditText decryptPasswordEditText = ViewBindings.findChildViewById(view, id);
        if (decryptPasswordEditText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.decryptStatsText;
        TextView decryptStatsText = ViewBindings.findChildViewById(view, id);
        if (decryptStatsText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.decryptTogglePasswordButton;
        MaterialButton decryptTogglePasswordButton = ViewBindings.findChildViewById(view, id);
        if (decryptTogglePasswordButton == null) {
            throw noViewBound(view, id);
        }

        // The root must itself be a LinearLayout, or the cast throws.
        return new DialogDecryptOptionsBinding(
                (LinearLayout) view,
                decryptFileNameEditText,
                decryptPasswordEditText,
                decryptStatsText,
                decryptTogglePasswordButton);
    }

    /**
     * Returned to bind, which throws it; e.g. a missing decryptStatsText yields Missing required
     * view with ID: com.obnelor.app:id/decryptStatsText.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
