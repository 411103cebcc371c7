/*
 * Binds the spinner_dropdown_item_themed layout, whose root is the single TextView exposed both as
 * rootView and as text1. inflate creates it detached, optionally adds it to a parent, and bind
 * simply casts the root.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.caltania.cmod.R;

/** @noinspection NullableProblems*/
public final class SpinnerDropdownItemThemedBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView text1;

    private SpinnerDropdownItemThemedBinding(@NonNull TextView rootView, @NonNull TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static SpinnerDropdownItemThemedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is told not to attach, so parent only supplies layout params. attachToParent
     * true requires a non-null parent for addView.
     */
    @NonNull
    public static SpinnerDropdownItemThemedBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_dropdown_item_themed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException "rootView" for null input, and ClassCastException if the root is
     * not a TextView.
     */
    @NonNull
    public static SpinnerDropdownItemThemedBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The same object is stored twice, so text1 and getRoot are interchangeable.
        TextView text1 = (TextView) rootView;

        return new SpinnerDropdownItemThemedBinding((TextView) rootView, text1);
    }
}
