/*
 * Binds the spinner_item_themed layout, whose single TextView root is exposed as both rootView and
 * text1. inflate creates the view detached, optionally adds it to a parent, and bind only casts
 * the root.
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
public final class SpinnerItemThemedBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView text1;

    private SpinnerItemThemedBinding(@NonNull TextView rootView, @NonNull TextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static SpinnerItemThemedBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches on its own, and attachToParent true relies on parent being non-null
     * for addView.
     */
    @NonNull
    public static SpinnerItemThemedBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.spinner_item_themed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Rejects null with NullPointerException "rootView". A root of any type other than TextView
     * fails the cast.
     */
    @NonNull
    public static SpinnerItemThemedBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // text1 is the root itself, so changes through either reference hit one view.
        TextView text1 = (TextView) rootView;

        return new SpinnerItemThemedBinding((TextView) rootView, text1);
    }
}
