/*
 * Binds the item_battery_data layout, a card holding a parameter name and a value, to typed fields
 * for one list row. inflate builds the view and passes its root to bind, which resolves the two
 * text views and returns an instance whose fields are all non-null.
 */
package com.brivatia.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.brivatia.R;

public final class ItemBatteryDataBinding implements ViewBinding {
    private final MaterialCardView rootView;

    public final MaterialCardView cardView;

    public final TextView parameterName;

    public final TextView parameterValue;

    private ItemBatteryDataBinding(MaterialCardView rootView, MaterialCardView cardView,
            TextView parameterName, TextView parameterValue) {
        this.rootView = rootView;
        this.cardView = cardView;
        this.parameterName = parameterName;
        this.parameterValue = parameterValue;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemBatteryDataBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemBatteryDataBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passes the parent only for layout params and attaches with addView afterwards, so bind
        // always gets the card root.
        View root = inflater.inflate(R.layout.item_battery_data, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemBatteryDataBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The card is the layout root itself, so it is cast rather than looked up and has no
            // missing-id check. rootView and cardView end up as the same object, and a root of
            // another type throws ClassCastException here.
            MaterialCardView cardView = (MaterialCardView) rootView;

            id = R.id.parameterName;
            TextView parameterName = ViewBindings.findChildViewById(rootView, id);
            if (parameterName == null) {
                break missingId;
            }
            id = R.id.parameterValue;
            TextView parameterValue = ViewBindings.findChildViewById(rootView, id);
            if (parameterValue == null) {
                break missingId;
            }

            return new ItemBatteryDataBinding(cardView, cardView, parameterName, parameterValue);
        }
        // Reached only when a text view lookup fails; id holds whichever of the two was missing
        // first, turned into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
