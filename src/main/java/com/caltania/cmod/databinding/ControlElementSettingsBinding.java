/*
 * Inflates the control_element_settings layout, whose root is a ScrollView, and exposes
 * twenty-five child views as typed fields: a checkbox, an edit text, seven linear layouts, two
 * radio buttons and a radio group, two seek bars, nine spinners and two text views. Construction
 * follows one path: inflate builds the tree, optionally adds it to a parent, and bind looks up
 * each child by id in field order, building the instance only when all are present. The first
 * missing child ends the lookup with an exception naming it, so every field of a returned binding
 * refers to a real view.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.caltania.cmod.R;

public final class ControlElementSettingsBinding implements ViewBinding {
  /**
   * Unlike the other bindings here, the root is a ScrollView, so getRoot and the cast in bind use
   * that type.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final CheckBox CBToggleSwitch;

  @NonNull
  public final EditText ETCustomText;

  @NonNull
  public final LinearLayout LLBindings;

  @NonNull
  public final LinearLayout LLCustomTextIcon;

  @NonNull
  public final LinearLayout LLDPadBindings;

  @NonNull
  public final LinearLayout LLIconList;

  @NonNull
  public final LinearLayout LLRadialMenuOptions;

  @NonNull
  public final LinearLayout LLRangeOptions;

  @NonNull
  public final LinearLayout LLShape;

  @NonNull
  public final RadioButton RBHorizontal;

  @NonNull
  public final RadioButton RBVertical;

  @NonNull
  public final RadioGroup RGOrientation;

  @NonNull
  public final SeekBar SBOpacity;

  @NonNull
  public final SeekBar SBScale;

  /**
   * SBOpacity and SBScale are SeekBars while the SBinding fields and the other S-prefixed fields
   * are Spinners; the prefix alone does not tell the type.
   */
  @NonNull
  public final Spinner SBindingDown;

  @NonNull
  public final Spinner SBindingLeft;

  @NonNull
  public final Spinner SBindingRight;

  @NonNull
  public final Spinner SBindingUp;

  @NonNull
  public final Spinner SBindingsCount;

  @NonNull
  public final Spinner SColumns;

  @NonNull
  public final Spinner SRange;

  @NonNull
  public final Spinner SShape;

  @NonNull
  public final Spinner SType;

  @NonNull
  public final TextView TVOpacity;

  @NonNull
  public final TextView TVScale;

  /**
   * Private: only bind calls this, after confirming all twenty-five views, so no field is ever
   * null.
   */
  private ControlElementSettingsBinding(@NonNull ScrollView rootView,
      @NonNull CheckBox CBToggleSwitch, @NonNull EditText ETCustomText,
      @NonNull LinearLayout LLBindings, @NonNull LinearLayout LLCustomTextIcon,
      @NonNull LinearLayout LLDPadBindings, @NonNull LinearLayout LLIconList,
      @NonNull LinearLayout LLRadialMenuOptions, @NonNull LinearLayout LLRangeOptions,
      @NonNull LinearLayout LLShape, @NonNull RadioButton RBHorizontal,
      @NonNull RadioButton RBVertical, @NonNull RadioGroup RGOrientation, @NonNull SeekBar SBOpacity,
      @NonNull SeekBar SBScale, @NonNull Spinner SBindingDown, @NonNull Spinner SBindingLeft,
      @NonNull Spinner SBindingRight, @NonNull Spinner SBindingUp, @NonNull Spinner SBindingsCount,
      @NonNull Spinner SColumns, @NonNull Spinner SRange, @NonNull Spinner SShape,
      @NonNull Spinner SType, @NonNull TextView TVOpacity, @NonNull TextView TVScale) {
    this.rootView = rootView;
    this.CBToggleSwitch = CBToggleSwitch;
    this.ETCustomText = ETCustomText;
    this.LLBindings = LLBindings;
    this.LLCustomTextIcon = LLCustomTextIcon;
    this.LLDPadBindings = LLDPadBindings;
    this.LLIconList = LLIconList;
    this.LLRadialMenuOptions = LLRadialMenuOptions;
    this.LLRangeOptions = LLRangeOptions;
    this.LLShape = LLShape;
    this.RBHorizontal = RBHorizontal;
    this.RBVertical = RBVertical;
    this.RGOrientation = RGOrientation;
    this.SBOpacity = SBOpacity;
    this.SBScale = SBScale;
    this.SBindingDown = SBindingDown;
    this.SBindingLeft = SBindingLeft;
    this.SBindingRight = SBindingRight;
    this.SBindingUp = SBindingUp;
    this.SBindingsCount = SBindingsCount;
    this.SColumns = SColumns;
    this.SRange = SRange;
    this.SShape = SShape;
    this.SType = SType;
    this.TVOpacity = TVOpacity;
    this.TVScale = TVScale;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView that bind was given; it is the view to add to a container when
    // inflate was called without attaching.
    return rootView;
  }

  @NonNull
  public static ControlElementSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching; the caller places the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ControlElementSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to derive layout parameters; attaching is left to addView so bind
    // receives the ScrollView root rather than the parent.
    View root = inflater.inflate(R.layout.control_element_settings, parent, false);
    // A true flag with a null parent fails here with NullPointerException before any binding is
    // made.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ControlElementSettingsBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its resource name.
    int id;
    // The labeled block lets every failed lookup share one error path: break skips the constructor
    // call and falls through with id holding the failed id.
    missingId: {
      // Lookups run in field declaration order, so if several views are missing only the first is
      // reported, CBToggleSwitch before ETCustomText and so on.
      id = R.id.CBToggleSwitch;
      CheckBox CBToggleSwitch = ViewBindings.findChildViewById(rootView, id);
      if (CBToggleSwitch == null) {
        break missingId;
      }

      id = R.id.ETCustomText;
      EditText ETCustomText = ViewBindings.findChildViewById(rootView, id);
      if (ETCustomText == null) {
        break missingId;
      }

      id = R.id.LLBindings;
      LinearLayout LLBindings = ViewBindings.findChildViewById(rootView, id);
      if (LLBindings == null) {
        break missingId;
      }

      id = R.id.LLCustomTextIcon;
      LinearLayout LLCustomTextIcon = ViewBindings.findChildViewById(rootView, id);
      if (LLCustomTextIcon == null) {
        break missingId;
      }

      id = R.id.LLDPadBindings;
      LinearLayout LLDPadBindings = ViewBindings.findChildViewById(rootView, id);
      if (LLDPadBindings == null) {
        break missingId;
      }

      id = R.id.LLIconList;
      LinearLayout LLIconList = ViewBindings.findChildViewById(rootView, id);
      if (LLIconList == null) {
        break missingId;
      }

      id = R.id.LLRadialMenuOptions;
      LinearLayout LLRadialMenuOptions = ViewBindings.findChildViewById(rootView, id);
      if (LLRadialMenuOptions == null) {
        break missingId;
      }

      id = R.id.LLRangeOptions;
      LinearLayout LLRangeOptions = ViewBindings.findChildViewById(rootView, id);
      if (LLRangeOptions == null) {
        break missingId;
      }

      id = R.id.LLShape;
      LinearLayout LLShape = ViewBindings.findChildViewById(rootView, id);
      if (LLShape == null) {
        break missingId;
      }

      id = R.id.RBHorizontal;
      RadioButton RBHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (RBHorizontal == null) {
        break missingId;
      }

      id = R.id.RBVertical;
      RadioButton RBVertical = ViewBindings.findChildViewById(rootView, id);
      if (RBVertical == null) {
        break missingId;
      }

      id = R.id.RGOrientation;
      RadioGroup RGOrientation = ViewBindings.findChildViewById(rootView, id);
      if (RGOrientation == null) {
        break missingId;
      }

      id = R.id.SBOpacity;
      SeekBar SBOpacity = ViewBindings.findChildViewById(rootView, id);
      if (SBOpacity == null) {
        break missingId;
      }

      id = R.id.SBScale;
      SeekBar SBScale = ViewBindings.findChildViewById(rootView, id);
      if (SBScale == null) {
        break missingId;
      }

      // The four direction spinners are looked up one by one; a layout lacking any one of them
      // fails even if the others exist.
      id = R.id.SBindingDown;
      Spinner SBindingDown = ViewBindings.findChildViewById(rootView, id);
      if (SBindingDown == null) {
        break missingId;
      }

      id = R.id.SBindingLeft;
      Spinner SBindingLeft = ViewBindings.findChildViewById(rootView, id);
      if (SBindingLeft == null) {
        break missingId;
      }

      id = R.id.SBindingRight;
      Spinner SBindingRight = ViewBindings.findChildViewById(rootView, id);
      if (SBindingRight == null) {
        break missingId;
      }

      id = R.id.SBindingUp;
      Spinner SBindingUp = ViewBindings.findChildViewById(rootView, id);
      if (SBindingUp == null) {
        break missingId;
      }

      id = R.id.SBindingsCount;
      Spinner SBindingsCount = ViewBindings.findChildViewById(rootView, id);
      if (SBindingsCount == null) {
        break missingId;
      }

      id = R.id.SColumns;
      Spinner SColumns = ViewBindings.findChildViewById(rootView, id);
      if (SColumns == null) {
        break missingId;
      }

      id = R.id.SRange;
      Spinner SRange = ViewBindings.findChildViewById(rootView, id);
      if (SRange == null) {
        break missingId;
      }

      id = R.id.SShape;
      Spinner SShape = ViewBindings.findChildViewById(rootView, id);
      if (SShape == null) {
        break missingId;
      }

      id = R.id.SType;
      Spinner SType = ViewBindings.findChildViewById(rootView, id);
      if (SType == null) {
        break missingId;
      }

      id = R.id.TVOpacity;
      TextView TVOpacity = ViewBindings.findChildViewById(rootView, id);
      if (TVOpacity == null) {
        break missingId;
      }

      id = R.id.TVScale;
      TextView TVScale = ViewBindings.findChildViewById(rootView, id);
      if (TVScale == null) {
        break missingId;
      }

      // The cast requires the inflated or supplied root to be a ScrollView; any other type throws
      // ClassCastException here.
      return new ControlElementSettingsBinding((ScrollView) rootView, CBToggleSwitch, ETCustomText,
          LLBindings, LLCustomTextIcon, LLDPadBindings, LLIconList, LLRadialMenuOptions,
          LLRangeOptions, LLShape, RBHorizontal, RBVertical, RGOrientation, SBOpacity, SBScale,
          SBindingDown, SBindingLeft, SBindingRight, SBindingUp, SBindingsCount, SColumns, SRange,
          SShape, SType, TVOpacity, TVScale);
    }
    // getResourceName turns the numeric id into a readable name, so a missing spinner reads as
    // package:id/SType rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is thrown rather than null being returned, so callers need no null check on
    // the result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
