/*
 * Binds the password dialog layout to its two controls, the password field and the show-password
 * button. inflate produces the tree detached, optionally adds it to a parent, and passes it to
 * bind. bind finds both views by id below the root, casts the root to LinearLayout and builds the
 * binding. A missing view ends bind with a NullPointerException naming the first absent id.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obnelor.app.R;

/**
 * View binding for the password dialog {@code dialog_pro_open.xml}.
 */
public final class DialogProOpenBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final EditText proOpenPasswordEditText;

    @NonNull
    public final MaterialButton proOpenTogglePasswordButton;

    private DialogProOpenBinding(
            @NonNull LinearLayout rootView,
            @NonNull EditText proOpenPasswordEditText,
            @NonNull MaterialButton proOpenTogglePasswordButton) {
        this.rootView = rootView;
        this.proOpenPasswordEditText = proOpenPasswordEditText;
        this.proOpenTogglePasswordButton = proOpenTogglePasswordButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogProOpenBinding inflate(@NonNull LayoutInflater inflater) {
        // A dialog view is inflated detached; the dialog attaches it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogProOpenBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching, so any parent only lends layout parameters; attachToParent
        // alone decides the addView below.
        View root = inflater.inflate(R.layout.dialog_pro_open, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogProOpenBinding bind(@NonNull View view) {
        // The password field is checked before the button, so if both are missing the error names
        // the password field.
        int id = R.id.proOpenPasswordEditText;
        EditText proOpenPasswordEditText = ViewBindings.findChildViewById(view, id);
        if (proOpenPasswordEditText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.proOpenTogglePasswordButton;
        MaterialButton proOpenTogglePasswordButton = ViewBindings.findChildViewById(view, id);
        if (proOpenTogglePasswordButton == null) {
            throw noViewBound(view, id);
        }

        return new DialogProOpenBinding((LinearLayout) view, proOpenPasswordEditText, proOpenTogglePasswordButton);
    }

    /**
     * The message carries the full name, such as com.obnelor.app:id/proOpenPasswordEditText,
     * rather than the bare integer id.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
