/*
 * Inflates the binding_field layout and keeps typed references to two spinners and a title text
 * view, found once so callers skip later lookups. Both inflate overloads route through bind, which
 * resolves every child by id and throws if any is missing, so a returned instance always has all
 * fields set.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

public final class BindingFieldBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner SBinding;

  @NonNull
  public final Spinner SBindingType;

  @NonNull
  public final TextView TVTitle;

  private BindingFieldBinding(@NonNull LinearLayout rootView, @NonNull Spinner SBinding,
      @NonNull Spinner SBindingType, @NonNull TextView TVTitle) {
    this.rootView = rootView;
    this.SBinding = SBinding;
    this.SBindingType = SBindingType;
    this.TVTitle = TVTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BindingFieldBinding inflate(@NonNull LayoutInflater inflater) {
    // Passing no parent means the root's XML layout parameters are not applied until it is added
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BindingFieldBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to addView below so inflate returns the layout root itself, which bind
    // needs; the parent is still used to build layout parameters.
    View root = inflater.inflate(R.layout.binding_field, parent, false);
    // parent must be non-null here, as addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BindingFieldBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    missingId: {
      id = R.id.SBinding;
      Spinner SBinding = ViewBindings.findChildViewById(rootView, id);
      if (SBinding == null) {
        break missingId;
      }

      id = R.id.SBindingType;
      Spinner SBindingType = ViewBindings.findChildViewById(rootView, id);
      if (SBindingType == null) {
        break missingId;
      }

      id = R.id.TVTitle;
      TextView TVTitle = ViewBindings.findChildViewById(rootView, id);
      if (TVTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new BindingFieldBinding((LinearLayout) rootView, SBinding, SBindingType, TVTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
