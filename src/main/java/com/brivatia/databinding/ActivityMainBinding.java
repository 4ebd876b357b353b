/*
 * Binds the views of the activity_main layout to typed fields, so callers can reach its buttons,
 * text views, port picker and list without repeated id lookups. A caller gets an instance from
 * inflate, which inflates the layout, optionally attaches it and passes the root to bind. It can
 * also call bind directly on a root that is already inflated. bind resolves every field once and
 * throws if any required view is absent, so every public field of a returned instance is non-null.
 */
package com.brivatia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.brivatia.R;

public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the inflated layout and the view that every field was looked up under; it is
     * returned by getRoot.
     */
    private final CoordinatorLayout rootView;

    public final MaterialButton clearButton;

    public final MaterialButton connectButton;

    public final MaterialButton copyButton;

    public final RecyclerView dataRecyclerView;

    public final TextView debugText;

    public final MaterialButton ledsOffButton;

    public final MaterialButton ledsOnButton;

    public final AutoCompleteTextView portSpinner;

    public final MaterialButton projectPageButton;

    public final MaterialButton readDataButton;

    public final MaterialButton readModelButton;

    public final MaterialButton refreshButton;

    public final MaterialButton resetErrorsButton;

    public final TextView versionLabel;

    /**
     * Private, so instances only come from bind after all lookups have succeeded.
     */
    private ActivityMainBinding(CoordinatorLayout rootView, MaterialButton clearButton,
            MaterialButton connectButton, MaterialButton copyButton,
            RecyclerView dataRecyclerView, TextView debugText, MaterialButton ledsOffButton,
            MaterialButton ledsOnButton, AutoCompleteTextView portSpinner,
            MaterialButton projectPageButton, MaterialButton readDataButton,
            MaterialButton readModelButton, MaterialButton refreshButton,
            MaterialButton resetErrorsButton, TextView versionLabel) {
        this.rootView = rootView;
        this.clearButton = clearButton;
        this.connectButton = connectButton;
        this.copyButton = copyButton;
        this.dataRecyclerView = dataRecyclerView;
        this.debugText = debugText;
        this.ledsOffButton = ledsOffButton;
        this.ledsOnButton = ledsOnButton;
        this.portSpinner = portSpinner;
        this.projectPageButton = projectPageButton;
        this.readDataButton = readDataButton;
        this.readModelButton = readModelButton;
        this.refreshButton = refreshButton;
        this.resetErrorsButton = resetErrorsButton;
        this.versionLabel = versionLabel;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is not attached and gets no layout params from a
        // container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Always passes false here, even when attachToParent is true. The parent is still used to
        // build the root's layout params, and addView attaches the root separately. This way bind
        // receives the layout's own root rather than the parent. When attachToParent is true,
        // parent must not be null.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Holds the id of the lookup in progress, so after a break it names the view that was not
        // found.
        int id;
        // Lookups run in a fixed order, and the first null result breaks out of this labelled
        // block, skipping the constructor. Only the first missing view is reported: if debugText
        // is absent, id stays R.id.debugText and the later ids are never looked up.
        missingId: {
            id = R.id.clearButton;
            MaterialButton clearButton = ViewBindings.findChildViewById(rootView, id);
            if (clearButton == null) {
                break missingId;
            }
            id = R.id.connectButton;
            MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
            if (connectButton == null) {
                break missingId;
            }
            id = R.id.copyButton;
            MaterialButton copyButton = ViewBindings.findChildViewById(rootView, id);
            if (copyButton == null) {
                break missingId;
            }
            id = R.id.dataRecyclerView;
            RecyclerView dataRecyclerView = ViewBindings.findChildViewById(rootView, id);
            if (dataRecyclerView == null) {
                break missingId;
            }
            id = R.id.debugText;
            TextView debugText = ViewBindings.findChildViewById(rootView, id);
            if (debugText == null) {
                break missingId;
            }
            id = R.id.ledsOffButton;
            MaterialButton ledsOffButton = ViewBindings.findChildViewById(rootView, id);
            if (ledsOffButton == null) {
                break missingId;
            }
            id = R.id.ledsOnButton;
            MaterialButton ledsOnButton = ViewBindings.findChildViewById(rootView, id);
            if (ledsOnButton == null) {
                break missingId;
            }
            id = R.id.portSpinner;
            AutoCompleteTextView portSpinner = ViewBindings.findChildViewById(rootView, id);
            if (portSpinner == null) {
                break missingId;
            }
            id = R.id.projectPageButton;
            MaterialButton projectPageButton = ViewBindings.findChildViewById(rootView, id);
            if (projectPageButton == null) {
                break missingId;
            }
            id = R.id.readDataButton;
            MaterialButton readDataButton = ViewBindings.findChildViewById(rootView, id);
            if (readDataButton == null) {
                break missingId;
            }
            id = R.id.readModelButton;
            MaterialButton readModelButton = ViewBindings.findChildViewById(rootView, id);
            if (readModelButton == null) {
                break missingId;
            }
            id = R.id.refreshButton;
            MaterialButton refreshButton = ViewBindings.findChildViewById(rootView, id);
            if (refreshButton == null) {
                break missingId;
            }
            id = R.id.resetErrorsButton;
            MaterialButton resetErrorsButton = ViewBindings.findChildViewById(rootView, id);
            if (resetErrorsButton == null) {
                break missingId;
            }
            id = R.id.versionLabel;
            TextView versionLabel = ViewBindings.findChildViewById(rootView, id);
            if (versionLabel == null) {
                break missingId;
            }

            // If the layout's root is not a CoordinatorLayout, this cast throws ClassCastException
            // instead of the missing-view error.
            return new ActivityMainBinding((CoordinatorLayout) rootView, clearButton,
                    connectButton, copyButton, dataRecyclerView, debugText, ledsOffButton,
                    ledsOnButton, portSpinner, projectPageButton, readDataButton, readModelButton,
                    refreshButton, resetErrorsButton, versionLabel);
        }
        // Reached only through a break; it turns the numeric id into its package:type/entry
        // resource name so the message names the missing view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
