/*
 * Binds the activity_main layout: a camera PreviewView, status and beta notice texts, a bottom
 * LinearLayout panel and five MaterialButtons, each held in a final field. The inflate overloads
 * build the layout and feed its root to bind. bind looks up every view by ID and throws on the
 * first absent one, so a returned binding never holds a null field. Nothing here sets listeners or
 * starts a camera; the binding only holds references.
 */
package com.obnelor.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.obnelor.app.R;

/**
 * View binding for {@code activity_main.xml}.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The layout's outer view, kept private so callers reach it through getRoot, typed as
     * ConstraintLayout.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView betaNoticeText;

    @NonNull
    public final LinearLayout bottomPanel;

    @NonNull
    public final MaterialButton cameraSwitchButton;

    @NonNull
    public final MaterialButton filesButton;

    @NonNull
    public final MaterialButton languageButton;

    /**
     * The CameraX view is only located here; connecting a camera preview to it is left to whoever
     * holds the binding.
     */
    @NonNull
    public final PreviewView previewView;

    @NonNull
    public final MaterialButton recordButton;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final MaterialButton stopButton;

    private ActivityMainBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull TextView betaNoticeText,
            @NonNull LinearLayout bottomPanel,
            @NonNull MaterialButton cameraSwitchButton,
            @NonNull MaterialButton filesButton,
            @NonNull MaterialButton languageButton,
            @NonNull PreviewView previewView,
            @NonNull MaterialButton recordButton,
            @NonNull TextView statusText,
            @NonNull MaterialButton stopButton) {
        this.rootView = rootView;
        this.betaNoticeText = betaNoticeText;
        this.bottomPanel = bottomPanel;
        this.cameraSwitchButton = cameraSwitchButton;
        this.filesButton = filesButton;
        this.languageButton = languageButton;
        this.previewView = previewView;
        this.recordButton = recordButton;
        this.statusText = statusText;
        this.stopButton = stopButton;
    }

    @NonNull
    @Override
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so the root gets no container-specific layout params and
        // stays unattached until the caller adds it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here so the inflater returns the inflated root itself
        // rather than the parent. When attachToParent is true, addView does the attaching instead,
        // and parent must then be non-null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View view) {
        // Lookups run in field order, reusing one id variable. For example, if stopButton is
        // absent, every earlier view is found and the last check throws with stopButton's ID.
        int id = R.id.betaNoticeText;
        TextView betaNotice = ViewBindings.findChildViewById(view, id);
        if (betaNotice == null) {
            throw noViewBound(view, id);
        }

        id = R.id.bottomPanel;
        LinearLayout bottomPanel = ViewBindings.findChildViewById(view, id);
        if (bottomPanel == null) {
            throw noViewBound(view, id);
        }

        id = R.id.cameraSwitchButton;
        MaterialButton cameraSwitch = ViewBindings.findChildViewById(view, id);
        if (cameraSwitch == null) {
            throw noViewBound(view, id);
        }

        id = R.id.filesButton;
        MaterialButton filesButton = ViewBindings.findChildViewById(view, id);
        if (filesButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.languageButton;
        MaterialButton languageButton = ViewBindings.findChildViewById(view, id);
        if (languageButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.previewView;
        PreviewView previewView = ViewBindings.findChildViewById(view, id);
        if (previewView == null) {
            throw noViewBound(view, id);
        }

        id = R.id.recordButton;
        MaterialButton recordButton = ViewBindings.findChildViewById(view, id);
        if (recordButton == null) {
            throw noViewBound(view, id);
        }

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(view, id);
        if (statusText == null) {
            throw noViewBound(view, id);
        }

        id = R.id.stopButton;
        MaterialButton stopButton = ViewBindings.findChildViewById(view, id);
        if (stopButton == null) {
            throw noViewBound(view, id);
        }

        // The root is cast to ConstraintLayout only after all nine children are found. A different
        // root type fails with ClassCastException, not the NullPointerException used for missing
        // children.
        return new ActivityMainBinding(
                (ConstraintLayout) view,
                betaNotice,
                bottomPanel,
                cameraSwitch,
                filesButton,
                languageButton,
                previewView,
                recordButton,
                statusText,
                stopButton);
    }

    /**
     * Builds the message from the resource name, e.g. "Missing required view with ID:
     * com.obnelor.app:id/stopButton". Returned, not thrown, so each caller's throw ends its
     * branch.
     */
    private static RuntimeException noViewBound(@NonNull View view, int id) {
        // getResourceName runs only on the failure path, so a successful bind never resolves
        // names.
        String resourceName = view.getResources().getResourceName(id);
        return new NullPointerException("Missing required view with ID: " + resourceName);
    }
}
