/*
 * Inflates the content_dialog layout and exposes thirteen child views as typed fields: three
 * buttons, an edit text, a frame layout, an image view, three linear layouts, a list view and
 * three text views. Callers either inflate a fresh tree or pass an existing root to bind; both end
 * in bind, which checks each child in the order the fields are declared and builds the instance
 * only when all thirteen are found. A missing child aborts with an exception naming that id, so
 * the binding never holds a partial set of views.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

public final class ContentDialogBinding implements ViewBinding {
  /**
   * The root is the layout's top LinearLayout itself, not one of the named children, and getRoot
   * returns it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button BTCancel;

  @NonNull
  public final Button BTConfirm;

  @NonNull
  public final Button BTReset;

  /**
   * The field names EditText, FrameLayout and ListView match their widget class names; in type
   * positions the name still means the class, so these declarations compile.
   */
  @NonNull
  public final EditText EditText;

  @NonNull
  public final FrameLayout FrameLayout;

  @NonNull
  public final ImageView IVIcon;

  @NonNull
  public final LinearLayout LLBottomBar;

  @NonNull
  public final LinearLayout LLBottomBarPanel;

  @NonNull
  public final LinearLayout LLTitleBar;

  @NonNull
  public final ListView ListView;

  @NonNull
  public final TextView TVBottomBarText;

  @NonNull
  public final TextView TVMessage;

  @NonNull
  public final TextView TVTitle;

  /**
   * Private so that bind is the only way to build an instance, which keeps every field non-null.
   */
  private ContentDialogBinding(@NonNull LinearLayout rootView, @NonNull Button BTCancel,
      @NonNull Button BTConfirm, @NonNull Button BTReset, @NonNull EditText EditText,
      @NonNull FrameLayout FrameLayout, @NonNull ImageView IVIcon,
      @NonNull LinearLayout LLBottomBar, @NonNull LinearLayout LLBottomBarPanel,
      @NonNull LinearLayout LLTitleBar, @NonNull ListView ListView,
      @NonNull TextView TVBottomBarText, @NonNull TextView TVMessage, @NonNull TextView TVTitle) {
    this.rootView = rootView;
    this.BTCancel = BTCancel;
    this.BTConfirm = BTConfirm;
    this.BTReset = BTReset;
    this.EditText = EditText;
    this.FrameLayout = FrameLayout;
    this.IVIcon = IVIcon;
    this.LLBottomBar = LLBottomBar;
    this.LLBottomBarPanel = LLBottomBarPanel;
    this.LLTitleBar = LLTitleBar;
    this.ListView = ListView;
    this.TVBottomBarText = TVBottomBarText;
    this.TVMessage = TVMessage;
    this.TVTitle = TVTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ContentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is inflated detached and keeps no parent-derived layout parameters
    // until added to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflated with attachToParent false so the returned view is the dialog root; attaching
    // is done below by addView.
    View root = inflater.inflate(R.layout.content_dialog, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDialogBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // Each failed lookup breaks out of this labeled block before the constructor runs, leaving id
    // set to the view that was not found.
    missingId: {
      id = R.id.BTCancel;
      Button BTCancel = ViewBindings.findChildViewById(rootView, id);
      if (BTCancel == null) {
        break missingId;
      }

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

      id = R.id.EditText;
      // The local variable shares its type's name; in the expressions that follow, EditText refers
      // to this variable, while in type positions it still means the class.
      EditText EditText = ViewBindings.findChildViewById(rootView, id);
      if (EditText == null) {
        break missingId;
      }

      id = R.id.FrameLayout;
      FrameLayout FrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (FrameLayout == null) {
        break missingId;
      }

      id = R.id.IVIcon;
      ImageView IVIcon = ViewBindings.findChildViewById(rootView, id);
      if (IVIcon == null) {
        break missingId;
      }

      id = R.id.LLBottomBar;
      LinearLayout LLBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (LLBottomBar == null) {
        break missingId;
      }

      id = R.id.LLBottomBarPanel;
      LinearLayout LLBottomBarPanel = ViewBindings.findChildViewById(rootView, id);
      if (LLBottomBarPanel == null) {
        break missingId;
      }

      id = R.id.LLTitleBar;
      LinearLayout LLTitleBar = ViewBindings.findChildViewById(rootView, id);
      if (LLTitleBar == null) {
        break missingId;
      }

      id = R.id.ListView;
      ListView ListView = ViewBindings.findChildViewById(rootView, id);
      if (ListView == null) {
        break missingId;
      }

      id = R.id.TVBottomBarText;
      TextView TVBottomBarText = ViewBindings.findChildViewById(rootView, id);
      if (TVBottomBarText == null) {
        break missingId;
      }

      id = R.id.TVMessage;
      TextView TVMessage = ViewBindings.findChildViewById(rootView, id);
      if (TVMessage == null) {
        break missingId;
      }

      id = R.id.TVTitle;
      TextView TVTitle = ViewBindings.findChildViewById(rootView, id);
      if (TVTitle == null) {
        break missingId;
      }

      // The cast throws ClassCastException if bind is given a root that is not a LinearLayout.
      return new ContentDialogBinding((LinearLayout) rootView, BTCancel, BTConfirm, BTReset,
          EditText, FrameLayout, IVIcon, LLBottomBar, LLBottomBarPanel, LLTitleBar, ListView,
          TVBottomBarText, TVMessage, TVTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, when only the title view is absent the message ends with id/TVTitle.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
