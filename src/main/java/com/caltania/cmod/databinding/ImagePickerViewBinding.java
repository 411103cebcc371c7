/*
 * Binds the image_picker_view layout, whose root must be a LinearLayout, to a Button and two
 * ImageViews found by ID. Both inflate overloads create the view detached, optionally add it to a
 * parent, and hand it to bind. bind checks that all three children exist before it builds the
 * binding, and throws with the first absent ID's name otherwise.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

/** @noinspection NullableProblems*/
public final class ImagePickerViewBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button BTBrowse;

    /**
     * Typed as ImageView, not Button, so click handling must go through the View API.
     */
    @NonNull
    public final ImageView BTRemove;

    @NonNull
    public final ImageView ImageView;

    private ImagePickerViewBinding(
            @NonNull LinearLayout rootView,
            @NonNull Button BTBrowse,
            @NonNull ImageView BTRemove,
            @NonNull ImageView ImageView
    ) {
        this.rootView = rootView;
        this.BTBrowse = BTBrowse;
        this.BTRemove = BTRemove;
        this.ImageView = ImageView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent and no attaching, so the layout's root gets no parent-supplied
     * layout params.
     */
    @NonNull
    public static ImagePickerViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, so a given parent only supplies layout params.
     * The explicit addView then attaches the view when requested, and attachToParent true requires
     * a non-null parent.
     */
    @NonNull
    public static ImagePickerViewBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.image_picker_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks BTBrowse, BTRemove and ImageView in that order. The first one not found leaves its ID
     * in id for the error message.
     */
    @NonNull
    public static ImagePickerViewBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.BTBrowse;
            Button BTBrowse = ViewBindings.findChildViewById(rootView, id);
            if (BTBrowse == null) {
                break missingId;
            }

            id = R.id.BTRemove;
            ImageView BTRemove = ViewBindings.findChildViewById(rootView, id);
            if (BTRemove == null) {
                break missingId;
            }

            id = R.id.ImageView;
            ImageView ImageView = ViewBindings.findChildViewById(rootView, id);
            if (ImageView == null) {
                break missingId;
            }

            // The cast happens only after all lookups succeed, so a root that is not a
            // LinearLayout fails with ClassCastException rather than the missing-view error.
            return new ImagePickerViewBinding((LinearLayout) rootView, BTBrowse, BTRemove, ImageView);
        }
        // Turns the failed ID into its resource name so the exception says which view the layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
