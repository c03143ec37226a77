/*
 * Holds typed references to the views of the settings layout, whose root is a ScrollView. Either
 * inflate overload reads R.layout.activity_settings and hands the new root to bind. bind looks up
 * each of the twenty-four required children by ID and calls the private constructor only once
 * every one is found; otherwise it throws a NullPointerException naming the first missing ID.
 * Callers then read the public final fields and reach the whole tree through getRoot. An instance
 * holds nothing beyond these references and sets no listeners, text or checked state.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

/**
 * Implements ViewBinding, so code that handles any binding can reach the root through getRoot.
 * Every field is final and non-null once built, so the references never change for the life of an
 * instance.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot with its ScrollView type rather than as a plain View.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The Row fields typed LinearLayout are containers, while deleteAccountRow, logoutRow,
   * playdateLogRow, screenModeRow and syncNowRow are single TextViews. If a layout change swaps
   * one kind for the other, the assignment in bind fails with a ClassCastException at runtime.
   */
  @NonNull
  public final LinearLayout accountEmailRow;

  @NonNull
  public final TextView accountEmailValue;

  @NonNull
  public final LinearLayout appVersionRow;

  @NonNull
  public final TextView appVersionValue;

  @NonNull
  public final TextView deleteAccountRow;

  @NonNull
  public final LinearLayout languageRow;

  @NonNull
  public final TextView languageValue;

  @NonNull
  public final TextView logoutRow;

  @NonNull
  public final TextView playdateLogRow;

  @NonNull
  public final LinearLayout playdateRow;

  @NonNull
  public final TextView screenModeRow;

  @NonNull
  public final LinearLayout senseRow;

  @NonNull
  public final LinearLayout sensorSection;

  /**
   * Ten SwitchCompat fields follow, from switchHaptics to switchTorchSense. This class only holds
   * them and reads or sets none of their checked states.
   */
  @NonNull
  public final SwitchCompat switchHaptics;

  @NonNull
  public final SwitchCompat switchMicSense;

  @NonNull
  public final SwitchCompat switchMotionSense;

  @NonNull
  public final SwitchCompat switchNotif;

  @NonNull
  public final SwitchCompat switchPedometer;

  @NonNull
  public final SwitchCompat switchPlaydate;

  @NonNull
  public final SwitchCompat switchRemember;

  @NonNull
  public final SwitchCompat switchSense;

  @NonNull
  public final SwitchCompat switchSound;

  @NonNull
  public final SwitchCompat switchTorchSense;

  @NonNull
  public final TextView syncNowRow;

  /**
   * Private, so every instance comes from bind, which passes only non-null views found under
   * rootView. Many parameters share a type, so the order must match the call in bind exactly; a
   * swap would still compile and put the wrong view in a field.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout accountEmailRow,
      @NonNull TextView accountEmailValue, @NonNull LinearLayout appVersionRow,
      @NonNull TextView appVersionValue, @NonNull TextView deleteAccountRow,
      @NonNull LinearLayout languageRow, @NonNull TextView languageValue,
      @NonNull TextView logoutRow, @NonNull TextView playdateLogRow,
      @NonNull LinearLayout playdateRow, @NonNull TextView screenModeRow,
      @NonNull LinearLayout senseRow, @NonNull LinearLayout sensorSection,
      @NonNull SwitchCompat switchHaptics, @NonNull SwitchCompat switchMicSense,
      @NonNull SwitchCompat switchMotionSense, @NonNull SwitchCompat switchNotif,
      @NonNull SwitchCompat switchPedometer, @NonNull SwitchCompat switchPlaydate,
      @NonNull SwitchCompat switchRemember, @NonNull SwitchCompat switchSense,
      @NonNull SwitchCompat switchSound, @NonNull SwitchCompat switchTorchSense,
      @NonNull TextView syncNowRow) {
    this.rootView = rootView;
    this.accountEmailRow = accountEmailRow;
    this.accountEmailValue = accountEmailValue;
    this.appVersionRow = appVersionRow;
    this.appVersionValue = appVersionValue;
    this.deleteAccountRow = deleteAccountRow;
    this.languageRow = languageRow;
    this.languageValue = languageValue;
    this.logoutRow = logoutRow;
    this.playdateLogRow = playdateLogRow;
    this.playdateRow = playdateRow;
    this.screenModeRow = screenModeRow;
    this.senseRow = senseRow;
    this.sensorSection = sensorSection;
    this.switchHaptics = switchHaptics;
    this.switchMicSense = switchMicSense;
    this.switchMotionSense = switchMotionSense;
    this.switchNotif = switchNotif;
    this.switchPedometer = switchPedometer;
    this.switchPlaydate = switchPlaydate;
    this.switchRemember = switchRemember;
    this.switchSense = switchSense;
    this.switchSound = switchSound;
    this.switchTorchSense = switchTorchSense;
    this.syncNowRow = syncNowRow;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build LayoutParams from, so the root gets
    // none from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can build LayoutParams for the root, and attach is
    // always false here. Attaching inside inflate would return parent instead of the new root, and
    // bind would then search the wrong view.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // Attaching by hand keeps root as the value bound below. A true attachToParent needs a
      // non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds all the required IDs. The root itself must be a ScrollView,
   * or the cast in the constructor call throws ClassCastException.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // On the first missing view, the block is left with its ID still in "id".
    int id;
    // Each lookup writes its ID into id before searching, so a break reports exactly the view that
    // failed. Lookups run in alphabetical order of ID name, which decides which ID is named when
    // several are absent.
    missingId: {
      id = R.id.accountEmailRow;
      LinearLayout accountEmailRow = ViewBindings.findChildViewById(rootView, id);
      if (accountEmailRow == null) {
        break missingId;
      }

      id = R.id.accountEmailValue;
      TextView accountEmailValue = ViewBindings.findChildViewById(rootView, id);
      if (accountEmailValue == null) {
        break missingId;
      }

      id = R.id.appVersionRow;
      LinearLayout appVersionRow = ViewBindings.findChildViewById(rootView, id);
      if (appVersionRow == null) {
        break missingId;
      }

      id = R.id.appVersionValue;
      TextView appVersionValue = ViewBindings.findChildViewById(rootView, id);
      if (appVersionValue == null) {
        break missingId;
      }

      id = R.id.deleteAccountRow;
      TextView deleteAccountRow = ViewBindings.findChildViewById(rootView, id);
      if (deleteAccountRow == null) {
        break missingId;
      }

      id = R.id.languageRow;
      LinearLayout languageRow = ViewBindings.findChildViewById(rootView, id);
      if (languageRow == null) {
        break missingId;
      }

      id = R.id.languageValue;
      TextView languageValue = ViewBindings.findChildViewById(rootView, id);
      if (languageValue == null) {
        break missingId;
      }

      id = R.id.logoutRow;
      TextView logoutRow = ViewBindings.findChildViewById(rootView, id);
      if (logoutRow == null) {
        break missingId;
      }

      id = R.id.playdateLogRow;
      TextView playdateLogRow = ViewBindings.findChildViewById(rootView, id);
      if (playdateLogRow == null) {
        break missingId;
      }

      id = R.id.playdateRow;
      LinearLayout playdateRow = ViewBindings.findChildViewById(rootView, id);
      if (playdateRow == null) {
        break missingId;
      }

      id = R.id.screenModeRow;
      TextView screenModeRow = ViewBindings.findChildViewById(rootView, id);
      if (screenModeRow == null) {
        break missingId;
      }

      id = R.id.senseRow;
      LinearLayout senseRow = ViewBindings.findChildViewById(rootView, id);
      if (senseRow == null) {
        break missingId;
      }

      id = R.id.sensorSection;
      LinearLayout sensorSection = ViewBindings.findChildViewById(rootView, id);
      if (sensorSection == null) {
        break missingId;
      }

      id = R.id.switchHaptics;
      SwitchCompat switchHaptics = ViewBindings.findChildViewById(rootView, id);
      if (switchHaptics == null) {
        break missingId;
      }

      id = R.id.switchMicSense;
      SwitchCompat switchMicSense = ViewBindings.findChildViewById(rootView, id);
      if (switchMicSense == null) {
        break missingId;
      }

      id = R.id.switchMotionSense;
      SwitchCompat switchMotionSense = ViewBindings.findChildViewById(rootView, id);
      if (switchMotionSense == null) {
        break missingId;
      }

      id = R.id.switchNotif;
      SwitchCompat switchNotif = ViewBindings.findChildViewById(rootView, id);
      if (switchNotif == null) {
        break missingId;
      }

      id = R.id.switchPedometer;
      SwitchCompat switchPedometer = ViewBindings.findChildViewById(rootView, id);
      if (switchPedometer == null) {
        break missingId;
      }

      id = R.id.switchPlaydate;
      SwitchCompat switchPlaydate = ViewBindings.findChildViewById(rootView, id);
      if (switchPlaydate == null) {
        break missingId;
      }

      id = R.id.switchRemember;
      SwitchCompat switchRemember = ViewBindings.findChildViewById(rootView, id);
      if (switchRemember == null) {
        break missingId;
      }

      id = R.id.switchSense;
      SwitchCompat switchSense = ViewBindings.findChildViewById(rootView, id);
      if (switchSense == null) {
        break missingId;
      }

      id = R.id.switchSound;
      SwitchCompat switchSound = ViewBindings.findChildViewById(rootView, id);
      if (switchSound == null) {
        break missingId;
      }

      id = R.id.switchTorchSense;
      SwitchCompat switchTorchSense = ViewBindings.findChildViewById(rootView, id);
      if (switchTorchSense == null) {
        break missingId;
      }

      id = R.id.syncNowRow;
      TextView syncNowRow = ViewBindings.findChildViewById(rootView, id);
      if (syncNowRow == null) {
        break missingId;
      }

      // Reached only after all twenty-four lookups succeeded, so every field receives a non-null
      // view.
      return new ActivitySettingsBinding((ScrollView) rootView, accountEmailRow, accountEmailValue,
          appVersionRow, appVersionValue, deleteAccountRow, languageRow, languageValue, logoutRow,
          playdateLogRow, playdateRow, screenModeRow, senseRow, sensorSection, switchHaptics,
          switchMicSense, switchMotionSense, switchNotif, switchPedometer, switchPlaydate,
          switchRemember, switchSense, switchSound, switchTorchSense, syncNowRow);
    }
    // getResourceName turns the integer ID back into package:type/entry form. If logoutRow were
    // the first absent view, the message would end in id/logoutRow.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
