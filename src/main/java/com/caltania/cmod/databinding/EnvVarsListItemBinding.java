/*
 * Connects a list row layout to typed fields: a remove button, a text field, a
 * MultiSelectionComboBox, a Spinner, a label and a switch, under a LinearLayout root. inflate
 * creates the row and passes it to bind. bind finds all six children by ID in order, and the
 * constructor runs only when none is absent. Otherwise bind throws, naming the first ID it could
 * not find.
 */
package com.caltania.cmod.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.caltania.cmod.R;
import com.caltania.cmod.shared.ui.widget.MultiSelectionComboBox;

/**
 * ViewBinding for env_vars_list_item
 */
@SuppressWarnings("checkstyle:OverloadMethodsDeclarationOrder")
public final class EnvVarsListItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton BTRemove;

  @NonNull
  public final EditText EditText;

  /**
   * Typed as the project's own widget class, so this binding needs that class on the classpath to
   * load.
   */
  @NonNull
  public final MultiSelectionComboBox MultiSelectionComboBox;

  @NonNull
  public final Spinner Spinner;

  @NonNull
  public final TextView TextView;

  /**
   * Declared as SwitchMaterial from the Material library, so callers get that class's API under
   * this field name.
   */
  @NonNull
  public final SwitchMaterial ToggleButton;

  private EnvVarsListItemBinding(@NonNull LinearLayout rootView, @NonNull ImageButton BTRemove,
      @NonNull EditText EditText, @NonNull MultiSelectionComboBox MultiSelectionComboBox,
      @NonNull Spinner Spinner, @NonNull TextView TextView, @NonNull SwitchMaterial ToggleButton) {
    this.rootView = rootView;
    this.BTRemove = BTRemove;
    this.EditText = EditText;
    this.MultiSelectionComboBox = MultiSelectionComboBox;
    this.Spinner = Spinner;
    this.TextView = TextView;
    this.ToggleButton = ToggleButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EnvVarsListItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EnvVarsListItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; attachToParent true with a null parent throws
    // from addView.
    View root = inflater.inflate(R.layout.env_vars_list_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EnvVarsListItemBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The six lookups run in order and stop at the first null, so only the earliest absent view is
    // reported.
    missingId: {
      id = R.id.BTRemove;
      ImageButton BTRemove = ViewBindings.findChildViewById(rootView, id);
      if (BTRemove == null) {
        break missingId;
      }

      id = R.id.EditText;
      EditText EditText = ViewBindings.findChildViewById(rootView, id);
      if (EditText == null) {
        break missingId;
      }

      id = R.id.MultiSelectionComboBox;
      MultiSelectionComboBox MultiSelectionComboBox = ViewBindings.findChildViewById(rootView, id);
      if (MultiSelectionComboBox == null) {
        break missingId;
      }

      id = R.id.Spinner;
      Spinner Spinner = ViewBindings.findChildViewById(rootView, id);
      if (Spinner == null) {
        break missingId;
      }

      id = R.id.TextView;
      TextView TextView = ViewBindings.findChildViewById(rootView, id);
      if (TextView == null) {
        break missingId;
      }

      // The lookup's result is assigned to a SwitchMaterial variable, so the view with this ID
      // must be that type or a subclass, or the assignment throws ClassCastException.
      id = R.id.ToggleButton;
      SwitchMaterial ToggleButton = ViewBindings.findChildViewById(rootView, id);
      if (ToggleButton == null) {
        break missingId;
      }

      // The arguments follow the constructor's parameter order; swapping EditText and TextView
      // would still compile, since EditText extends TextView.
      return new EnvVarsListItemBinding((LinearLayout) rootView, BTRemove, EditText,
          MultiSelectionComboBox, Spinner, TextView, ToggleButton);
    }
    // For example, if only the spinner is absent, id is R.id.Spinner and the exception message
    // ends with id/Spinner.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
