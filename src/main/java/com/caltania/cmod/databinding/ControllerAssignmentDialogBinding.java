/*
 * Connects a dialog layout to typed references for four players' rows of controls, with a
 * ScrollView as the root. The inflate overloads build the view tree and pass it to bind. bind
 * looks up all 25 child views in a fixed order and keeps them in public final fields. If any view
 * is absent, bind throws instead of returning a partly filled object. The fields are set once in
 * the private constructor, and no method changes them afterwards.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

/**
 * ViewBinding for controller_assignment_dialog
 */
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public final class ControllerAssignmentDialogBinding implements ViewBinding {
  /**
   * Holds the view handed to bind, cast to ScrollView; unlike the public fields it is not found by
   * ID, and getRoot is its only way out.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * There are twelve Button fields, in three groups of four that share the P1 to P4 suffixes; bind
   * checks each one for null before building an instance, so none is null afterwards.
   */
  @NonNull
  public final Button BTNAssignP1;

  @NonNull
  public final Button BTNAssignP2;

  @NonNull
  public final Button BTNAssignP3;

  @NonNull
  public final Button BTNAssignP4;

  @NonNull
  public final Button BTNMacrosP1;

  @NonNull
  public final Button BTNMacrosP2;

  @NonNull
  public final Button BTNMacrosP3;

  @NonNull
  public final Button BTNMacrosP4;

  @NonNull
  public final Button BTNResetP1;

  @NonNull
  public final Button BTNResetP2;

  @NonNull
  public final Button BTNResetP3;

  @NonNull
  public final Button BTNResetP4;

  /**
   * There are eight CheckBox fields in two groups of four, one per suffix; like the buttons, each
   * is found by its own ID, and bind refuses to build the binding if any is absent.
   */
  @NonNull
  public final CheckBox CBPlayer1;

  @NonNull
  public final CheckBox CBPlayer2;

  @NonNull
  public final CheckBox CBPlayer3;

  @NonNull
  public final CheckBox CBPlayer4;

  @NonNull
  public final CheckBox CBVibrateP1;

  @NonNull
  public final CheckBox CBVibrateP2;

  @NonNull
  public final CheckBox CBVibrateP3;

  @NonNull
  public final CheckBox CBVibrateP4;

  /**
   * There are five TextView fields: four carry a player number and TVRestartRequired has none, so
   * it is a single view for the whole dialog.
   */
  @NonNull
  public final TextView TVPlayer1DeviceName;

  @NonNull
  public final TextView TVPlayer2DeviceName;

  @NonNull
  public final TextView TVPlayer3DeviceName;

  @NonNull
  public final TextView TVPlayer4DeviceName;

  @NonNull
  public final TextView TVRestartRequired;

  /**
   * This is private, so bind is the only way to make an instance; the argument order must match
   * bind's call exactly, because several neighbouring parameters share a type and a swap would
   * still compile.
   */
  private ControllerAssignmentDialogBinding(@NonNull ScrollView rootView, @NonNull Button BTNAssignP1,
      @NonNull Button BTNAssignP2, @NonNull Button BTNAssignP3, @NonNull Button BTNAssignP4,
      @NonNull Button BTNMacrosP1, @NonNull Button BTNMacrosP2, @NonNull Button BTNMacrosP3,
      @NonNull Button BTNMacrosP4, @NonNull Button BTNResetP1, @NonNull Button BTNResetP2,
      @NonNull Button BTNResetP3, @NonNull Button BTNResetP4, @NonNull CheckBox CBPlayer1,
      @NonNull CheckBox CBPlayer2, @NonNull CheckBox CBPlayer3, @NonNull CheckBox CBPlayer4,
      @NonNull CheckBox CBVibrateP1, @NonNull CheckBox CBVibrateP2, @NonNull CheckBox CBVibrateP3,
      @NonNull CheckBox CBVibrateP4, @NonNull TextView TVPlayer1DeviceName,
      @NonNull TextView TVPlayer2DeviceName, @NonNull TextView TVPlayer3DeviceName,
      @NonNull TextView TVPlayer4DeviceName, @NonNull TextView TVRestartRequired) {
    this.rootView = rootView;
    this.BTNAssignP1 = BTNAssignP1;
    this.BTNAssignP2 = BTNAssignP2;
    this.BTNAssignP3 = BTNAssignP3;
    this.BTNAssignP4 = BTNAssignP4;
    this.BTNMacrosP1 = BTNMacrosP1;
    this.BTNMacrosP2 = BTNMacrosP2;
    this.BTNMacrosP3 = BTNMacrosP3;
    this.BTNMacrosP4 = BTNMacrosP4;
    this.BTNResetP1 = BTNResetP1;
    this.BTNResetP2 = BTNResetP2;
    this.BTNResetP3 = BTNResetP3;
    this.BTNResetP4 = BTNResetP4;
    this.CBPlayer1 = CBPlayer1;
    this.CBPlayer2 = CBPlayer2;
    this.CBPlayer3 = CBPlayer3;
    this.CBPlayer4 = CBPlayer4;
    this.CBVibrateP1 = CBVibrateP1;
    this.CBVibrateP2 = CBVibrateP2;
    this.CBVibrateP3 = CBVibrateP3;
    this.CBVibrateP4 = CBVibrateP4;
    this.TVPlayer1DeviceName = TVPlayer1DeviceName;
    this.TVPlayer2DeviceName = TVPlayer2DeviceName;
    this.TVPlayer3DeviceName = TVPlayer3DeviceName;
    this.TVPlayer4DeviceName = TVPlayer4DeviceName;
    this.TVRestartRequired = TVRestartRequired;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the narrower ScrollView type in place of the View that ViewBinding declares, so
    // callers need no cast.
    return rootView;
  }

  @NonNull
  public static ControllerAssignmentDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the root gets no layout parameters from a container and
    // is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControllerAssignmentDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false here, and the parent only supplies layout parameters for the root;
    // attaching is done by the next step, so bind always receives the layout's own root rather
    // than the parent.
    View root = inflater.inflate(R.layout.controller_assignment_dialog, parent, false);
    // When attachToParent is true the parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works for any view already inflated from this layout: it only looks up descendants and neither
   * inflates nor attaches anything.
   */
  @NonNull
  public static ControllerAssignmentDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its ID in id before the lookup, and a null result breaks out of this
    // labelled block, skipping the return and reaching the throw with id still naming the view
    // that was not found.
    missingId: {
      // The lookups run in this order and stop at the first failure, so when several views are
      // absent, only the earliest one in this sequence is reported.
      id = R.id.BTNAssignP1;
      Button BTNAssignP1 = ViewBindings.findChildViewById(rootView, id);
      if (BTNAssignP1 == null) {
        break missingId;
      }

      id = R.id.BTNAssignP2;
      Button BTNAssignP2 = ViewBindings.findChildViewById(rootView, id);
      if (BTNAssignP2 == null) {
        break missingId;
      }

      id = R.id.BTNAssignP3;
      Button BTNAssignP3 = ViewBindings.findChildViewById(rootView, id);
      if (BTNAssignP3 == null) {
        break missingId;
      }

      id = R.id.BTNAssignP4;
      Button BTNAssignP4 = ViewBindings.findChildViewById(rootView, id);
      if (BTNAssignP4 == null) {
        break missingId;
      }

      id = R.id.BTNMacrosP1;
      Button BTNMacrosP1 = ViewBindings.findChildViewById(rootView, id);
      if (BTNMacrosP1 == null) {
        break missingId;
      }

      id = R.id.BTNMacrosP2;
      Button BTNMacrosP2 = ViewBindings.findChildViewById(rootView, id);
      if (BTNMacrosP2 == null) {
        break missingId;
      }

      id = R.id.BTNMacrosP3;
      Button BTNMacrosP3 = ViewBindings.findChildViewById(rootView, id);
      if (BTNMacrosP3 == null) {
        break missingId;
      }

      id = R.id.BTNMacrosP4;
      Button BTNMacrosP4 = ViewBindings.findChildViewById(rootView, id);
      if (BTNMacrosP4 == null) {
        break missingId;
      }

      id = R.id.BTNResetP1;
      Button BTNResetP1 = ViewBindings.findChildViewById(rootView, id);
      if (BTNResetP1 == null) {
        break missingId;
      }

      id = R.id.BTNResetP2;
      Button BTNResetP2 = ViewBindings.findChildViewById(rootView, id);
      if (BTNResetP2 == null) {
        break missingId;
      }

      id = R.id.BTNResetP3;
      Button BTNResetP3 = ViewBindings.findChildViewById(rootView, id);
      if (BTNResetP3 == null) {
        break missingId;
      }

      id = R.id.BTNResetP4;
      Button BTNResetP4 = ViewBindings.findChildViewById(rootView, id);
      if (BTNResetP4 == null) {
        break missingId;
      }

      id = R.id.CBPlayer1;
      CheckBox CBPlayer1 = ViewBindings.findChildViewById(rootView, id);
      if (CBPlayer1 == null) {
        break missingId;
      }

      id = R.id.CBPlayer2;
      CheckBox CBPlayer2 = ViewBindings.findChildViewById(rootView, id);
      if (CBPlayer2 == null) {
        break missingId;
      }

      id = R.id.CBPlayer3;
      CheckBox CBPlayer3 = ViewBindings.findChildViewById(rootView, id);
      if (CBPlayer3 == null) {
        break missingId;
      }

      id = R.id.CBPlayer4;
      CheckBox CBPlayer4 = ViewBindings.findChildViewById(rootView, id);
      if (CBPlayer4 == null) {
        break missingId;
      }

      id = R.id.CBVibrateP1;
      CheckBox CBVibrateP1 = ViewBindings.findChildViewById(rootView, id);
      if (CBVibrateP1 == null) {
        break missingId;
      }

      id = R.id.CBVibrateP2;
      CheckBox CBVibrateP2 = ViewBindings.findChildViewById(rootView, id);
      if (CBVibrateP2 == null) {
        break missingId;
      }

      id = R.id.CBVibrateP3;
      CheckBox CBVibrateP3 = ViewBindings.findChildViewById(rootView, id);
      if (CBVibrateP3 == null) {
        break missingId;
      }

      id = R.id.CBVibrateP4;
      CheckBox CBVibrateP4 = ViewBindings.findChildViewById(rootView, id);
      if (CBVibrateP4 == null) {
        break missingId;
      }

      id = R.id.TVPlayer1DeviceName;
      TextView TVPlayer1DeviceName = ViewBindings.findChildViewById(rootView, id);
      if (TVPlayer1DeviceName == null) {
        break missingId;
      }

      id = R.id.TVPlayer2DeviceName;
      TextView TVPlayer2DeviceName = ViewBindings.findChildViewById(rootView, id);
      if (TVPlayer2DeviceName == null) {
        break missingId;
      }

      id = R.id.TVPlayer3DeviceName;
      TextView TVPlayer3DeviceName = ViewBindings.findChildViewById(rootView, id);
      if (TVPlayer3DeviceName == null) {
        break missingId;
      }

      id = R.id.TVPlayer4DeviceName;
      TextView TVPlayer4DeviceName = ViewBindings.findChildViewById(rootView, id);
      if (TVPlayer4DeviceName == null) {
        break missingId;
      }

      id = R.id.TVRestartRequired;
      TextView TVRestartRequired = ViewBindings.findChildViewById(rootView, id);
      if (TVRestartRequired == null) {
        break missingId;
      }

      // Reached only after all 25 lookups succeed; a root that is not a ScrollView throws
      // ClassCastException here, even though every child was found.
      return new ControllerAssignmentDialogBinding((ScrollView) rootView, BTNAssignP1, BTNAssignP2,
          BTNAssignP3, BTNAssignP4, BTNMacrosP1, BTNMacrosP2, BTNMacrosP3, BTNMacrosP4, BTNResetP1,
          BTNResetP2, BTNResetP3, BTNResetP4, CBPlayer1, CBPlayer2, CBPlayer3, CBPlayer4, CBVibrateP1,
          CBVibrateP2, CBVibrateP3, CBVibrateP4, TVPlayer1DeviceName, TVPlayer2DeviceName,
          TVPlayer3DeviceName, TVPlayer4DeviceName, TVRestartRequired);
    }
    // Turns the numeric ID into its full resource name; for example, if BTNAssignP1 is found but
    // BTNAssignP2 is not, id holds R.id.BTNAssignP2 and the name ends in id/BTNAssignP2.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked exception, so inflate and bind declare no throws clause, and a layout without a
    // required view fails when it is bound rather than later when the field is used.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
