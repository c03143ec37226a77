/*
 * Binds the activity_onboarding layout: a LinearLayout root plus 27 required descendants, among
 * them text fields, buttons, radio buttons with their groups, a check box, a ViewFlipper and the
 * app's StageView. inflate builds the tree and delegates to bind. bind looks the views up one by
 * one in the order written, stops at the first absent ID and throws, and only when all 27 are
 * present calls the private constructor. The resulting object holds final references, so it stays
 * tied to the one view tree it was built from.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;
import app.raltavik.ui.creature.StageView;

/**
 * Binding local generado para activity_onboarding.xml.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * Kept private and returned by getRoot; unlike the child fields it is not looked up by ID but is
   * the view handed to bind.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout activationWaitingLayout;

  @NonNull
  public final TextView awaitingBody;

  @NonNull
  public final TextView awaitingChangeEmail;

  @NonNull
  public final Button awaitingResendBtn;

  @NonNull
  public final ViewFlipper flipper;

  @NonNull
  public final EditText humanInput;

  @NonNull
  public final RadioButton langEn;

  @NonNull
  public final RadioButton langEs;

  @NonNull
  public final RadioGroup langGroup;

  @NonNull
  public final RadioButton langPt;

  @NonNull
  public final TextView nameBack;

  @NonNull
  public final LinearLayout nameChips;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final TextView nameMore;

  @NonNull
  public final Button nextButton;

  @NonNull
  public final StageView obCreature;

  @NonNull
  public final TextView readyBody;

  @NonNull
  public final TextView restoreLink;

  @NonNull
  public final RadioButton screenFull;

  @NonNull
  public final RadioGroup screenGroup;

  @NonNull
  public final RadioButton screenLauncher;

  @NonNull
  public final RadioButton screenNormal;

  @NonNull
  public final CheckBox senseCheck;

  @NonNull
  public final TextView toneBack;

  @NonNull
  public final LinearLayout toneOptions;

  @NonNull
  public final TextView toneQuestion;

  @NonNull
  public final TextView toneStep;

  /**
   * Private: only bind calls it, after every argument has been found non-null. Many parameters
   * share a type, so arguments are matched purely by position.
   */
  private ActivityOnboardingBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout activationWaitingLayout, @NonNull TextView awaitingBody,
      @NonNull TextView awaitingChangeEmail, @NonNull Button awaitingResendBtn,
      @NonNull ViewFlipper flipper, @NonNull EditText humanInput, @NonNull RadioButton langEn,
      @NonNull RadioButton langEs, @NonNull RadioGroup langGroup, @NonNull RadioButton langPt,
      @NonNull TextView nameBack, @NonNull LinearLayout nameChips, @NonNull EditText nameInput,
      @NonNull TextView nameMore, @NonNull Button nextButton, @NonNull StageView obCreature,
      @NonNull TextView readyBody, @NonNull TextView restoreLink, @NonNull RadioButton screenFull,
      @NonNull RadioGroup screenGroup, @NonNull RadioButton screenLauncher,
      @NonNull RadioButton screenNormal, @NonNull CheckBox senseCheck, @NonNull TextView toneBack,
      @NonNull LinearLayout toneOptions, @NonNull TextView toneQuestion,
      @NonNull TextView toneStep) {
    this.rootView = rootView;
    this.activationWaitingLayout = activationWaitingLayout;
    this.awaitingBody = awaitingBody;
    this.awaitingChangeEmail = awaitingChangeEmail;
    this.awaitingResendBtn = awaitingResendBtn;
    this.flipper = flipper;
    this.humanInput = humanInput;
    this.langEn = langEn;
    this.langEs = langEs;
    this.langGroup = langGroup;
    this.langPt = langPt;
    this.nameBack = nameBack;
    this.nameChips = nameChips;
    this.nameInput = nameInput;
    this.nameMore = nameMore;
    this.nextButton = nextButton;
    this.obCreature = obCreature;
    this.readyBody = readyBody;
    this.restoreLink = restoreLink;
    this.screenFull = screenFull;
    this.screenGroup = screenGroup;
    this.screenLauncher = screenLauncher;
    this.screenNormal = screenNormal;
    this.senseCheck = senseCheck;
    this.toneBack = toneBack;
    this.toneOptions = toneOptions;
    this.toneQuestion = toneQuestion;
    this.toneStep = toneStep;
  }

  /**
   * Narrows the View return type of ViewBinding to LinearLayout, the type the root is cast to in
   * bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent and no attaching, so layout_ attributes on the layout's root element
    // are not turned into layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that the inflater returns the layout root itself rather
    // than the parent; attaching, when asked, is done by addView below, which requires parent to
    // be non-null.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so a missing view throws only once the tree is already attached
    // to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    // Every lookup first stores its ID in id, so a break from anywhere in this block leaves the
    // failing ID there for the error message below.
    missingId: {
      id = R.id.activationWaitingLayout;
      // The generic return is cast at this assignment: a view of another class under this ID
      // throws ClassCastException rather than breaking out, and only a null result counts as
      // missing.
      LinearLayout activationWaitingLayout = ViewBindings.findChildViewById(rootView, id);
      if (activationWaitingLayout == null) {
        break missingId;
      }

      id = R.id.awaitingBody;
      TextView awaitingBody = ViewBindings.findChildViewById(rootView, id);
      if (awaitingBody == null) {
        break missingId;
      }

      id = R.id.awaitingChangeEmail;
      TextView awaitingChangeEmail = ViewBindings.findChildViewById(rootView, id);
      if (awaitingChangeEmail == null) {
        break missingId;
      }

      id = R.id.awaitingResendBtn;
      Button awaitingResendBtn = ViewBindings.findChildViewById(rootView, id);
      if (awaitingResendBtn == null) {
        break missingId;
      }

      id = R.id.flipper;
      ViewFlipper flipper = ViewBindings.findChildViewById(rootView, id);
      if (flipper == null) {
        break missingId;
      }

      id = R.id.humanInput;
      EditText humanInput = ViewBindings.findChildViewById(rootView, id);
      if (humanInput == null) {
        break missingId;
      }

      id = R.id.langEn;
      RadioButton langEn = ViewBindings.findChildViewById(rootView, id);
      if (langEn == null) {
        break missingId;
      }

      id = R.id.langEs;
      RadioButton langEs = ViewBindings.findChildViewById(rootView, id);
      if (langEs == null) {
        break missingId;
      }

      id = R.id.langGroup;
      // The group is fetched on its own like every other view; all lookups start from rootView, so
      // nothing checks that langEn, langEs and langPt sit inside langGroup.
      RadioGroup langGroup = ViewBindings.findChildViewById(rootView, id);
      if (langGroup == null) {
        break missingId;
      }

      id = R.id.langPt;
      RadioButton langPt = ViewBindings.findChildViewById(rootView, id);
      if (langPt == null) {
        break missingId;
      }

      id = R.id.nameBack;
      TextView nameBack = ViewBindings.findChildViewById(rootView, id);
      if (nameBack == null) {
        break missingId;
      }

      id = R.id.nameChips;
      LinearLayout nameChips = ViewBindings.findChildViewById(rootView, id);
      if (nameChips == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.nameMore;
      TextView nameMore = ViewBindings.findChildViewById(rootView, id);
      if (nameMore == null) {
        break missingId;
      }

      id = R.id.nextButton;
      Button nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.obCreature;
      // StageView is the app's own view class; the view inflated under this ID must be that class,
      // or the assignment fails with ClassCastException.
      StageView obCreature = ViewBindings.findChildViewById(rootView, id);
      if (obCreature == null) {
        break missingId;
      }

      id = R.id.readyBody;
      TextView readyBody = ViewBindings.findChildViewById(rootView, id);
      if (readyBody == null) {
        break missingId;
      }

      id = R.id.restoreLink;
      TextView restoreLink = ViewBindings.findChildViewById(rootView, id);
      if (restoreLink == null) {
        break missingId;
      }

      id = R.id.screenFull;
      RadioButton screenFull = ViewBindings.findChildViewById(rootView, id);
      if (screenFull == null) {
        break missingId;
      }

      id = R.id.screenGroup;
      RadioGroup screenGroup = ViewBindings.findChildViewById(rootView, id);
      if (screenGroup == null) {
        break missingId;
      }

      id = R.id.screenLauncher;
      RadioButton screenLauncher = ViewBindings.findChildViewById(rootView, id);
      if (screenLauncher == null) {
        break missingId;
      }

      id = R.id.screenNormal;
      RadioButton screenNormal = ViewBindings.findChildViewById(rootView, id);
      if (screenNormal == null) {
        break missingId;
      }

      id = R.id.senseCheck;
      CheckBox senseCheck = ViewBindings.findChildViewById(rootView, id);
      if (senseCheck == null) {
        break missingId;
      }

      id = R.id.toneBack;
      TextView toneBack = ViewBindings.findChildViewById(rootView, id);
      if (toneBack == null) {
        break missingId;
      }

      id = R.id.toneOptions;
      LinearLayout toneOptions = ViewBindings.findChildViewById(rootView, id);
      if (toneOptions == null) {
        break missingId;
      }

      id = R.id.toneQuestion;
      TextView toneQuestion = ViewBindings.findChildViewById(rootView, id);
      if (toneQuestion == null) {
        break missingId;
      }

      id = R.id.toneStep;
      TextView toneStep = ViewBindings.findChildViewById(rootView, id);
      if (toneStep == null) {
        break missingId;
      }

      // All 27 lookups passed; rootView is cast to LinearLayout only now, so a root of another
      // class fails here with ClassCastException after the children were found. Argument order
      // must follow the constructor exactly, since swapping two TextViews would still compile.
      return new ActivityOnboardingBinding((LinearLayout) rootView, activationWaitingLayout,
          awaitingBody, awaitingChangeEmail, awaitingResendBtn, flipper, humanInput, langEn, langEs,
          langGroup, langPt, nameBack, nameChips, nameInput, nameMore, nextButton, obCreature,
          readyBody, restoreLink, screenFull, screenGroup, screenLauncher, screenNormal, senseCheck,
          toneBack, toneOptions, toneQuestion, toneStep);
    }
    // Reached only through a break. getResourceName turns the stored int into the full resource
    // name; for example, if langEs and toneStep were both absent, the block stops at langEs, so
    // only that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, an unchecked exception, so callers need no try block and a
    // bad layout surfaces as a crash at bind time.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
