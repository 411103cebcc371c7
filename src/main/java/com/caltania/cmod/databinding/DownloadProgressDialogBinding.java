/*
 * Connects a progress dialog layout to typed fields: a cancel button, a Material
 * CircularProgressIndicator, a bottom bar, a progress label and a second text label, under a
 * FrameLayout root. inflate creates the tree and passes it to bind. bind finds the five children
 * by ID in order and builds the binding only when all are present. Otherwise it throws, naming the
 * first one not found.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.caltania.cmod.R;

/**
 * ViewBinding for download_progress_dialog
 */
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public final class DownloadProgressDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button BTCancel;

  /**
   * The field shares its name with the Material class it holds; the import makes the type resolve
   * to that library class.
   */
  @NonNull
  public final CircularProgressIndicator CircularProgressIndicator;

  @NonNull
  public final LinearLayout LLBottomBar;

  @NonNull
  public final TextView TVProgress;

  /**
   * A separate TextView from TVProgress, found by its own ID, so the two labels can be updated
   * independently.
   */
  @NonNull
  public final TextView TextView;

  private DownloadProgressDialogBinding(@NonNull FrameLayout rootView, @NonNull Button BTCancel,
      @NonNull CircularProgressIndicator CircularProgressIndicator,
      @NonNull LinearLayout LLBottomBar, @NonNull TextView TVProgress, @NonNull TextView TextView) {
    this.rootView = rootView;
    this.BTCancel = BTCancel;
    this.CircularProgressIndicator = CircularProgressIndicator;
    this.LLBottomBar = LLBottomBar;
    this.TVProgress = TVProgress;
    this.TextView = TextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadProgressDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadProgressDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attaching happens next, and attachToParent true
    // with a null parent throws from addView.
    View root = inflater.inflate(R.layout.download_progress_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadProgressDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before searching, so a break leaves id naming the view that was not
    // found, and the throw below reports it.
    missingId: {
      id = R.id.BTCancel;
      Button BTCancel = ViewBindings.findChildViewById(rootView, id);
      if (BTCancel == null) {
        break missingId;
      }

      id = R.id.CircularProgressIndicator;
      CircularProgressIndicator CircularProgressIndicator = ViewBindings.findChildViewById(rootView, id);
      if (CircularProgressIndicator == null) {
        break missingId;
      }

      id = R.id.LLBottomBar;
      LinearLayout LLBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (LLBottomBar == null) {
        break missingId;
      }

      id = R.id.TVProgress;
      TextView TVProgress = ViewBindings.findChildViewById(rootView, id);
      if (TVProgress == null) {
        break missingId;
      }

      id = R.id.TextView;
      TextView TextView = ViewBindings.findChildViewById(rootView, id);
      if (TextView == null) {
        break missingId;
      }

      // Reached only if all five lookups succeeded; a root that is not a FrameLayout throws
      // ClassCastException here.
      return new DownloadProgressDialogBinding((FrameLayout) rootView, BTCancel,
          CircularProgressIndicator, LLBottomBar, TVProgress, TextView);
    }
    // For example, if the progress indicator is absent, id is R.id.CircularProgressIndicator and
    // the message ends with id/CircularProgressIndicator.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
