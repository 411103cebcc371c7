/*
 * Binds the number_picker layout, whose root must be a LinearLayout, to two ImageButtons and an
 * EditText found by ID. Both inflate overloads create the view detached, optionally add it to a
 * parent, then call bind. bind returns a binding only when all three children exist; otherwise it
 * throws naming the first ID not found.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

/** @noinspection NullableProblems*/
public final class NumberPickerBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton BTDecrement;

    @NonNull
    public final ImageButton BTIncrement;

    @NonNull
    public final EditText EditText;

    private NumberPickerBinding(
            @NonNull LinearLayout rootView,
            @NonNull ImageButton BTDecrement,
            @NonNull ImageButton BTIncrement,
            @NonNull EditText EditText
    ) {
        this.rootView = rootView;
        this.BTDecrement = BTDecrement;
        this.BTIncrement = BTIncrement;
        this.EditText = EditText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * No parent is given, so the inflated root gets no parent-derived layout params and stays
     * unattached.
     */
    @NonNull
    public static NumberPickerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches by itself, and the optional addView does the attaching.
     * attachToParent true therefore needs a non-null parent.
     */
    @NonNull
    public static NumberPickerBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.number_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up BTDecrement, then BTIncrement, then EditText. A null result breaks out with id
     * still holding that view's ID.
     */
    @NonNull
    public static NumberPickerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.BTDecrement;
            ImageButton BTDecrement = ViewBindings.findChildViewById(rootView, id);
            if (BTDecrement == null) {
                break missingId;
            }

            id = R.id.BTIncrement;
            ImageButton BTIncrement = ViewBindings.findChildViewById(rootView, id);
            if (BTIncrement == null) {
                break missingId;
            }

            id = R.id.EditText;
            EditText EditText = ViewBindings.findChildViewById(rootView, id);
            if (EditText == null) {
                break missingId;
            }

            // Casting the root only after the lookups means a non-LinearLayout root throws
            // ClassCastException even when all children exist.
            return new NumberPickerBinding((LinearLayout) rootView, BTDecrement, BTIncrement, EditText);
        }
        // Example: if BTDecrement resolves but BTIncrement does not, id is R.id.BTIncrement here
        // and the message carries that resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
