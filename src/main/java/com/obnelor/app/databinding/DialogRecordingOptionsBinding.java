/*
 * Binds the encrypt dialog layout to its seven controls: the delete-original checkbox, the discard
 * button, the file name and password fields, the password generator and visibility buttons, and a
 * stats text. inflate makes the tree detached, adds it to a parent only when attachToParent is
 * true, and calls bind. bind looks up each control by id below the root in alphabetical field
 * order and passes them with the LinearLayout root to the private constructor. The first id not
 * found ends bind with a NullPointerException naming it, so a binding exists only when all seven
 * views do.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
 * View binding for the encrypt dialog {@code dialog_recording_options.xml}.
 */
public final class DialogRecordingOptionsBinding implements ViewBinding {
    /**
     * The root that getRoot returns; it is the view passed to bind, cast to LinearLayout.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final CheckBox deleteOriginalCheckBox;

    @NonNull
    public final MaterialButton discardRecordingButton;

    @NonNull
    public final EditText fileNameEditText;

    @NonNull
    public final MaterialButton generatePasswordButton;

    @NonNull
    public final EditText passwordEditText;

    @NonNull
    public final TextView recordingStatsText;

    @NonNull
    public final MaterialButton togglePasswordButton;

    /**
     * Private, so instances come only from bind after every lookup has succeeded.
     */
    private DialogRecordingOptionsBinding(
            @NonNull LinearLayout rootView,
            @NonNull CheckBox deleteOriginalCheckBox,
            @NonNull MaterialButton discardRecordingButton,
            @NonNull EditText fileNameEditText,
            @NonNull MaterialButton generatePasswordButton,
            @NonNull EditText passwordEditText,
            @NonNull TextView recordingStatsText,
            @NonNull MaterialButton togglePasswordButton) {
        this.rootView = rootView;
        this.deleteOriginalCheckBox = deleteOriginalCheckBox;
        this.discardRecordingButton = discardRecordingButton;
        this.fileNameEditText = fileNameEditText;
        this.generatePasswordButton = generatePasswordButton;
        this.passwordEditText = passwordEditText;
        this.recordingStatsText = recordingStatsText;
        this.togglePasswordButton = togglePasswordButton;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogRecordingOptionsBinding inflate(@NonNull LayoutInflater inflater) {
        // A dialog view is inflated detached; the dialog attaches it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogRecordingOptionsBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Any parent only supplies layout parameters here; attaching happens below, and only on
        // request.
        View root = inflater.inflate(R.layout.dialog_recording_options, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogRecordingOptionsBinding bind(@NonNull View view) {
        // id is reassigned before each lookup so noViewBound can name the one that failed; e.g. if
        // fileNameEditText is absent, the two earlier lookups succeed and the error names
        // fileNameEditText.
        int id = R.id.deleteOriginalCheckBox;
        CheckBox deleteOriginalCheckBox = ViewBindings.findChildViewById(view, id);
        if (deleteOriginalCheckBox == null) {
            throw noViewBound(view, id);
        }

        id = R.id.discardRecordingButton;
        MaterialButton discardRecordingButton = ViewBindings.findChildViewById(view, id);
        if (discardRecordingButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.fileNameEditText;
        EditText fileNameEditText = ViewBindings.findChildViewById(view, id);
        if (fileNameEditText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.generatePasswordButton;
        MaterialButton generatePasswordButton = ViewBindings.findChildViewById(view, id);
        if (generatePasswordButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.passwordEditText;
        EditText passwordEditText = ViewBindings.findChildViewById(view, id);
        if (passwordEditText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.recordingStatsText;
        TextView recordingStatsText = ViewBindings.findChildViewById(view, id);
        if (recordingStatsText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.togglePasswordButton;
        MaterialButton togglePasswordButton = ViewBindings.findChildViewById(view, id);
        if (togglePasswordButton == null) {
            throw noViewBound(view, id);
        }

        // The cast needs the root to be a LinearLayout; any other root type throws
        // ClassCastException.
        return new DialogRecordingOptionsBinding(
                (LinearLayout) view,
                deleteOriginalCheckBox,
                discardRecordingButton,
                fileNameEditText,
                generatePasswordButton,
                passwordEditText,
                recordingStatsText,
                togglePasswordButton);
    }

    /**
     * Only builds the exception, which bind throws. getResourceName gives package:type/entry, e.g.
     * com.obnelor.app:id/passwordEditText.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
