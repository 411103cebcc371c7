/*
 * Binds the multi_select_list_item layout, whose root is itself the only bound view: rootView and
 * text1 refer to the same CheckedTextView. inflate creates the view detached, optionally adds it
 * to a parent, and passes it to bind, which needs no ID lookups.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.caltania.cmod.R;

/** @noinspection NullableProblems*/
public final class MultiSelectListItemBinding implements ViewBinding {
    @NonNull
    private final CheckedTextView rootView;

    @NonNull
    public final CheckedTextView text1;

    private MultiSelectListItemBinding(@NonNull CheckedTextView rootView, @NonNull CheckedTextView text1) {
        this.rootView = rootView;
        this.text1 = text1;
    }

    @Override
    @NonNull
    public CheckedTextView getRoot() {
        return rootView;
    }

    @NonNull
    public static MultiSelectListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches, so parent only supplies layout params. Passing attachToParent
     * true requires a non-null parent for the addView call.
     */
    @NonNull
    public static MultiSelectListItemBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.multi_select_list_item, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException named "rootView" for null input. A root that is not a
     * CheckedTextView fails the cast with ClassCastException.
     */
    @NonNull
    public static MultiSelectListItemBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // The root doubles as text1, so text changes through either field affect the same view.
        CheckedTextView text1 = (CheckedTextView) rootView;

        return new MultiSelectListItemBinding((CheckedTextView) rootView, text1);
    }
}
