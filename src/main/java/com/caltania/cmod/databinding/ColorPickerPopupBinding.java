/*
 * Inflates the color_picker_popup layout and exposes its BTConfirm and BTReset buttons, ETHexColor
 * text field and GVColors grid as typed fields. inflate builds the view tree, optionally adds it
 * to a parent, and passes the root to bind, which looks up the four children in declaration order
 * and stops at the first absent one.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

public final class ColorPickerPopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button BTConfirm;

  @NonNull
  public final Button BTReset;

  @NonNull
  public final EditText ETHexColor;

  @NonNull
  public final GridView GVColors;

  private ColorPickerPopupBinding(@NonNull LinearLayout rootView, @NonNull Button BTConfirm,
      @NonNull Button BTReset, @NonNull EditText ETHexColor, @NonNull GridView GVColors) {
    this.rootView = rootView;
    this.BTConfirm = BTConfirm;
    this.BTReset = BTReset;
    this.ETHexColor = ETHexColor;
    this.GVColors = GVColors;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ColorPickerPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the root is neither parented nor given layout
    // parameters from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ColorPickerPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never forwarded to the inflater; attaching separately keeps the returned
    // view the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.color_picker_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ColorPickerPopupBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // break missingId jumps past the return to the error path, so reaching that path means some
    // lookup returned null and id holds its id.
    missingId: {
      id = R.id.BTConfirm;
      Button BTConfirm = ViewBindings.findChildViewById(rootView, id);
      if (BTConfirm == null) {
        break missingId;
      }

      id = R.id.BTReset;
      Button BTReset = ViewBindings.findChildViewById(rootView, id);
      if (BTReset == null) {
        break missingId;
      }

      id = R.id.ETHexColor;
      EditText ETHexColor = ViewBindings.findChildViewById(rootView, id);
      if (ETHexColor == null) {
        break missingId;
      }

      id = R.id.GVColors;
      GridView GVColors = ViewBindings.findChildViewById(rootView, id);
      if (GVColors == null) {
        break missingId;
      }

      return new ColorPickerPopupBinding((LinearLayout) rootView, BTConfirm, BTReset, ETHexColor,
          GVColors);
    }
    // getResourceName yields the package-qualified name of the failed id, in the form
    // package:id/GVColors when the grid is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
