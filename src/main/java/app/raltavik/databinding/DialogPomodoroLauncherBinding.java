/*
 * Binds the thirteen required views of the dialog_pomodoro_launcher layout, held under a
 * ScrollView root, into typed final fields. The inflate overloads read the layout and hand its
 * root to bind. bind looks up each ID in turn and calls the private constructor only after all are
 * found; otherwise it throws a NullPointerException naming the first missing ID. The binding sets
 * no listeners, text or checked state, so callers wire the fields after it returns.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

public final class DialogPomodoroLauncherBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * btnCancel, btnMoreOptions and btnStart are typed TextView, so a layout that makes them Buttons
   * still binds, since Button extends TextView. A view that is not a TextView fails with a
   * ClassCastException in bind.
   */
  @NonNull
  public final TextView btnCancel;

  @NonNull
  public final TextView btnMoreOptions;

  @NonNull
  public final TextView btnStart;

  /**
   * Both RadioGroups are held alongside the five RadioButtons. Which buttons sit in which group is
   * set by the layout, not by this class.
   */
  @NonNull
  public final RadioGroup groupCompanionStyle;

  @NonNull
  public final RadioGroup groupPreset;

  @NonNull
  public final EditText inputTopic;

  @NonNull
  public final TextView lastChoiceText;

  @NonNull
  public final LinearLayout optionsGroup;

  @NonNull
  public final RadioButton radioClassic;

  @NonNull
  public final RadioButton radioDeep;

  @NonNull
  public final RadioButton radioMeditating;

  @NonNull
  public final RadioButton radioReading;

  @NonNull
  public final RadioButton radioSprint;

  /**
   * Many parameters share a type, so the order here must match the call in bind exactly. A swap
   * would still compile and put the wrong view in a field.
   */
  private DialogPomodoroLauncherBinding(@NonNull ScrollView rootView, @NonNull TextView btnCancel,
      @NonNull TextView btnMoreOptions, @NonNull TextView btnStart,
      @NonNull RadioGroup groupCompanionStyle, @NonNull RadioGroup groupPreset,
      @NonNull EditText inputTopic, @NonNull TextView lastChoiceText,
      @NonNull LinearLayout optionsGroup, @NonNull RadioButton radioClassic,
      @NonNull RadioButton radioDeep, @NonNull RadioButton radioMeditating,
      @NonNull RadioButton radioReading, @NonNull RadioButton radioSprint) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnMoreOptions = btnMoreOptions;
    this.btnStart = btnStart;
    this.groupCompanionStyle = groupCompanionStyle;
    this.groupPreset = groupPreset;
    this.inputTopic = inputTopic;
    this.lastChoiceText = lastChoiceText;
    this.optionsGroup = optionsGroup;
    this.radioClassic = radioClassic;
    this.radioDeep = radioDeep;
    this.radioMeditating = radioMeditating;
    this.radioReading = radioReading;
    this.radioSprint = radioSprint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPomodoroLauncherBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPomodoroLauncherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns the new root rather than parent. parent only
    // lends LayoutParams, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_pomodoro_launcher, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPomodoroLauncherBinding bind(@NonNull View rootView) {
    // On the first missing view, the block is left with its ID still in "id".
    int id;
    // IDs are checked in alphabetical order of name. With several missing, the message names the
    // earliest one, for example btnCancel before radioSprint.
    missingId: {
      id = R.id.btnCancel;
      TextView btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnMoreOptions;
      TextView btnMoreOptions = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreOptions == null) {
        break missingId;
      }

      id = R.id.btnStart;
      TextView btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.groupCompanionStyle;
      RadioGroup groupCompanionStyle = ViewBindings.findChildViewById(rootView, id);
      if (groupCompanionStyle == null) {
        break missingId;
      }

      id = R.id.groupPreset;
      RadioGroup groupPreset = ViewBindings.findChildViewById(rootView, id);
      if (groupPreset == null) {
        break missingId;
      }

      id = R.id.inputTopic;
      EditText inputTopic = ViewBindings.findChildViewById(rootView, id);
      if (inputTopic == null) {
        break missingId;
      }

      id = R.id.lastChoiceText;
      TextView lastChoiceText = ViewBindings.findChildViewById(rootView, id);
      if (lastChoiceText == null) {
        break missingId;
      }

      id = R.id.optionsGroup;
      LinearLayout optionsGroup = ViewBindings.findChildViewById(rootView, id);
      if (optionsGroup == null) {
        break missingId;
      }

      id = R.id.radioClassic;
      RadioButton radioClassic = ViewBindings.findChildViewById(rootView, id);
      if (radioClassic == null) {
        break missingId;
      }

      id = R.id.radioDeep;
      RadioButton radioDeep = ViewBindings.findChildViewById(rootView, id);
      if (radioDeep == null) {
        break missingId;
      }

      id = R.id.radioMeditating;
      RadioButton radioMeditating = ViewBindings.findChildViewById(rootView, id);
      if (radioMeditating == null) {
        break missingId;
      }

      id = R.id.radioReading;
      RadioButton radioReading = ViewBindings.findChildViewById(rootView, id);
      if (radioReading == null) {
        break missingId;
      }

      id = R.id.radioSprint;
      RadioButton radioSprint = ViewBindings.findChildViewById(rootView, id);
      if (radioSprint == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups found a view. The cast requires the layout root to
      // be a ScrollView.
      return new DialogPomodoroLauncherBinding((ScrollView) rootView, btnCancel, btnMoreOptions,
          btnStart, groupCompanionStyle, groupPreset, inputTopic, lastChoiceText, optionsGroup,
          radioClassic, radioDeep, radioMeditating, radioReading, radioSprint);
    }
    // With inputTopic the first absent view, the message would end in id/inputTopic, the
    // package:type/entry form that getResourceName returns.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
