/*
 * Connects an editor screen's layout, a FrameLayout root with a toolbar, four image buttons and a
 * profile name label, to typed fields. The inflate overloads create the tree and pass it to bind,
 * which finds each child by ID in order. A missing child stops the binding with an exception. The
 * container field is the root itself rather than a found child.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

/**
 * ViewBinding for controls_editor_activity
 */
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public final class ControlsEditorActivityBinding implements ViewBinding {
  /**
   * This object is also stored in FLContainer, so getRoot() and FLContainer return the same
   * instance.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton BTAddElement;

  @NonNull
  public final ImageButton BTColorPicker;

  @NonNull
  public final ImageButton BTElementSettings;

  @NonNull
  public final ImageButton BTRemoveElement;

  /**
   * Holds the root rather than a descendant; adding views to it adds them directly under the root,
   * next to the toolbar.
   */
  @NonNull
  public final FrameLayout FLContainer;

  @NonNull
  public final LinearLayout LLToolbar;

  @NonNull
  public final TextView TVProfileName;

  /**
   * This is private, and only bind calls it, with the root passed both as rootView and as
   * FLContainer.
   */
  private ControlsEditorActivityBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton BTAddElement, @NonNull ImageButton BTColorPicker,
      @NonNull ImageButton BTElementSettings, @NonNull ImageButton BTRemoveElement,
      @NonNull FrameLayout FLContainer, @NonNull LinearLayout LLToolbar,
      @NonNull TextView TVProfileName) {
    this.rootView = rootView;
    this.BTAddElement = BTAddElement;
    this.BTColorPicker = BTColorPicker;
    this.BTElementSettings = BTElementSettings;
    this.BTRemoveElement = BTRemoveElement;
    this.FLContainer = FLContainer;
    this.LLToolbar = LLToolbar;
    this.TVProfileName = TVProfileName;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ControlsEditorActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlsEditorActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false only supplies layout parameters; attaching happens next, and a
    // true flag with a null parent throws from addView.
    View root = inflater.inflate(R.layout.controls_editor_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlsEditorActivityBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // After a break, id holds the ID of the first view in this order that was not found, and the
    // code below reports it.
    missingId: {
      id = R.id.BTAddElement;
      ImageButton BTAddElement = ViewBindings.findChildViewById(rootView, id);
      if (BTAddElement == null) {
        break missingId;
      }

      id = R.id.BTColorPicker;
      ImageButton BTColorPicker = ViewBindings.findChildViewById(rootView, id);
      if (BTColorPicker == null) {
        break missingId;
      }

      id = R.id.BTElementSettings;
      ImageButton BTElementSettings = ViewBindings.findChildViewById(rootView, id);
      if (BTElementSettings == null) {
        break missingId;
      }

      id = R.id.BTRemoveElement;
      ImageButton BTRemoveElement = ViewBindings.findChildViewById(rootView, id);
      if (BTRemoveElement == null) {
        break missingId;
      }

      // Takes no lookup and sets no id, because the container is the root; if the root is not a
      // FrameLayout, this throws ClassCastException before LLToolbar and TVProfileName are
      // searched.
      FrameLayout FLContainer = (FrameLayout) rootView;

      id = R.id.LLToolbar;
      LinearLayout LLToolbar = ViewBindings.findChildViewById(rootView, id);
      if (LLToolbar == null) {
        break missingId;
      }

      id = R.id.TVProfileName;
      TextView TVProfileName = ViewBindings.findChildViewById(rootView, id);
      if (TVProfileName == null) {
        break missingId;
      }

      return new ControlsEditorActivityBinding((FrameLayout) rootView, BTAddElement, BTColorPicker,
          BTElementSettings, BTRemoveElement, FLContainer, LLToolbar, TVProfileName);
    }
    // For example, if the toolbar is absent, id is R.id.LLToolbar and the message ends with its
    // resource name, id/LLToolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
