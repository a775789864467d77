/*
 * Binds the debug console layout's eight views, which include the command field, the scroll
 * container and the console text, to typed fields. The two inflate methods inflate
 * R.layout.activity_debug and hand the view to bind, which callers can also use directly on an
 * inflated view. bind calls the private constructor only after every lookup has found its view, so
 * an instance always has all fields set.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityDebugBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot as a LinearLayout.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonClear;

  @NonNull
  public final Button buttonRunCmd;

  @NonNull
  public final Button buttonSendCustom;

  @NonNull
  public final Button buttonSendTest;

  @NonNull
  public final EditText editCommand;

  @NonNull
  public final ScrollView scrollConsole;

  @NonNull
  public final TextView textConsole;

  /**
   * Private, so bind is the only way to get an instance.
   */
  private ActivityDebugBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonClear, @NonNull Button buttonRunCmd, @NonNull Button buttonSendCustom,
      @NonNull Button buttonSendTest, @NonNull EditText editCommand,
      @NonNull ScrollView scrollConsole, @NonNull TextView textConsole) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonClear = buttonClear;
    this.buttonRunCmd = buttonRunCmd;
    this.buttonSendCustom = buttonSendCustom;
    this.buttonSendTest = buttonSendTest;
    this.editCommand = editCommand;
    this.scrollConsole = scrollConsole;
    this.textConsole = textConsole;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent-based layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDebugBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is always passed here so the inflated root, not the parent, is what bind receives;
    // attaching happens on the next lines.
    View root = inflater.inflate(R.layout.activity_debug, parent, false);
    // Requires a non-null parent when true; a null parent makes addView throw a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDebugBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error names it.
    int id;
    // The first failed lookup ends the block with id still set to that lookup's id. For example,
    // if scrollConsole is absent, six lookups pass and the seventh breaks out with id equal to
    // R.id.scrollConsole, and textConsole is never looked up.
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonClear;
      Button buttonClear = ViewBindings.findChildViewById(rootView, id);
      if (buttonClear == null) {
        break missingId;
      }

      id = R.id.buttonRunCmd;
      Button buttonRunCmd = ViewBindings.findChildViewById(rootView, id);
      if (buttonRunCmd == null) {
        break missingId;
      }

      id = R.id.buttonSendCustom;
      Button buttonSendCustom = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendCustom == null) {
        break missingId;
      }

      id = R.id.buttonSendTest;
      Button buttonSendTest = ViewBindings.findChildViewById(rootView, id);
      if (buttonSendTest == null) {
        break missingId;
      }

      id = R.id.editCommand;
      EditText editCommand = ViewBindings.findChildViewById(rootView, id);
      if (editCommand == null) {
        break missingId;
      }

      id = R.id.scrollConsole;
      ScrollView scrollConsole = ViewBindings.findChildViewById(rootView, id);
      if (scrollConsole == null) {
        break missingId;
      }

      id = R.id.textConsole;
      TextView textConsole = ViewBindings.findChildViewById(rootView, id);
      if (textConsole == null) {
        break missingId;
      }

      // Casting to LinearLayout throws ClassCastException if the root has any other type.
      return new ActivityDebugBinding((LinearLayout) rootView, buttonBack, buttonClear,
          buttonRunCmd, buttonSendCustom, buttonSendTest, editCommand, scrollConsole, textConsole);
    }
    // Turns the failed id into its resource name so the exception message names the view rather
    // than a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
