/*
 * Binds the xserver_display_activity layout, whose root is a single ComposeView exposed as both
 * rootView and XServerDisplayHost. inflate creates the view detached, adds it to a parent only
 * when asked, and bind casts the root without any ID lookup.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import com.caltania.cmod.R;

/** @noinspection NullableProblems*/
public final class XserverDisplayActivityBinding implements ViewBinding {
    @NonNull
    private final ComposeView rootView;

    /**
     * The same object as the root, kept as a separate name for the view that hosts Compose
     * content.
     */
    @NonNull
    public final ComposeView XServerDisplayHost;

    private XserverDisplayActivityBinding(@NonNull ComposeView rootView, @NonNull ComposeView XServerDisplayHost) {
        this.rootView = rootView;
        this.XServerDisplayHost = XServerDisplayHost;
    }

    @Override
    @NonNull
    public ComposeView getRoot() {
        return rootView;
    }

    @NonNull
    public static XserverDisplayActivityBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches, and addView does it when attachToParent is true, which needs a
     * non-null parent.
     */
    @NonNull
    public static XserverDisplayActivityBinding inflate(@NonNull LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.xserver_display_activity, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Throws NullPointerException "rootView" on null. If the layout root is not a ComposeView, the
     * cast throws ClassCastException.
     */
    @NonNull
    public static XserverDisplayActivityBinding bind(@NonNull View rootView) {
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        ComposeView XServerDisplayHost = (ComposeView) rootView;

        return new XserverDisplayActivityBinding((ComposeView) rootView, XServerDisplayHost);
    }
}
