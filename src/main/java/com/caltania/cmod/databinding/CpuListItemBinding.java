/*
 * Connects a list row layout, a LinearLayout holding one CheckBox and one TextView, to typed
 * fields. inflate builds the row and bind finds both children by ID, throwing if either is absent.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

/**
 * ViewBinding for cpu_list_item
 */
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public final class CpuListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The field shares its name with its type, and Java tells the two apart by context.
   */
  @NonNull
  public final CheckBox CheckBox;

  @NonNull
  public final TextView TextView;

  private CpuListItemBinding(@NonNull LinearLayout rootView, @NonNull CheckBox CheckBox,
      @NonNull TextView TextView) {
    this.rootView = rootView;
    this.CheckBox = CheckBox;
    this.TextView = TextView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CpuListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CpuListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here; attachToParent true with a null parent
    // throws from addView.
    View root = inflater.inflate(R.layout.cpu_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CpuListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Checks CheckBox first, then TextView; if both are absent, only CheckBox is named in the
    // exception.
    missingId: {
      id = R.id.CheckBox;
      CheckBox CheckBox = ViewBindings.findChildViewById(rootView, id);
      if (CheckBox == null) {
        break missingId;
      }

      id = R.id.TextView;
      TextView TextView = ViewBindings.findChildViewById(rootView, id);
      if (TextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the row's root is not a LinearLayout, even when both children
      // were found.
      return new CpuListItemBinding((LinearLayout) rootView, CheckBox, TextView);
    }
    // Turns the stored ID into its resource name for the message, for example a name ending in
    // id/TextView when only the label is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
