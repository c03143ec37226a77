/*
 * Binds the activity_main layout, a FrameLayout root whose children cover the scene, two creature
 * stages, dialog and chat controls, a pomodoro card, stat bars and a header. bind walks the ids in
 * the order of the fields, requiring most views, leaving seven optional, and building a nested
 * StatBarBinding for each of the five stat bars. inflate only builds the tree and delegates to
 * bind, so both entry points share one failure path: a NullPointerException naming the first
 * missing required view. An instance holds references into the view tree and no other state.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;
import app.raltavik.ui.ActionDockView;
import app.raltavik.ui.StampHeaderView;
import app.raltavik.ui.creature.PomodoroCardView;
import app.raltavik.ui.creature.ProgressArc;
import app.raltavik.ui.creature.StageView;
import app.raltavik.ui.scene.SceneBackgroundView;
import app.raltavik.ui.scene.SceneObjectsView;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView actionCloud;

  @NonNull
  public final ActionDockView actionDock;

  /**
   * Null when the inflated layout has no view with this id; callers must check before use, unlike
   * the non-null fields, which bind guarantees.
   */
  @Nullable
  public final LinearLayout bottomHud;

  @Nullable
  public final Button btnPlaydateCoop;

  @Nullable
  public final View cameraFlashOverlay;

  @NonNull
  public final EditText chatInput;

  @NonNull
  public final LinearLayout chatInputRow;

  @NonNull
  public final ImageButton chatSend;

  @NonNull
  public final LinearLayout choicesRow;

  @Nullable
  public final LinearLayout controlsPanel;

  @NonNull
  public final StageView creatureView;

  @NonNull
  public final TextView dialogCloseButton;

  @NonNull
  public final LinearLayout dialogGroup;

  @NonNull
  public final ScrollView dialogScroll;

  @Nullable
  public final TextView formText;

  @NonNull
  public final StageView guestStageView;

  /**
   * The custom view fields are found through a generic lookup and assigned to their declared type,
   * so the view behind each id must be that class or a subclass, or the assignment throws
   * ClassCastException.
   */
  @NonNull
  public final StampHeaderView headerBar;

  @NonNull
  public final FrameLayout interactionZone;

  @NonNull
  public final TextView menuButton;

  @NonNull
  public final FrameLayout minigameOverlay;

  @NonNull
  public final TextView nameText;

  @NonNull
  public final PomodoroCardView pomodoroCard;

  @NonNull
  public final ProgressArc progressArc;

  @NonNull
  public final TextView reactionBubble;

  @NonNull
  public final SceneBackgroundView sceneBackground;

  @NonNull
  public final SceneObjectsView sceneObjects;

  @Nullable
  public final ImageView scenesButton;

  @NonNull
  public final LinearLayout shelfRow;

  @NonNull
  public final TextView speechText;

  @Nullable
  public final FrameLayout stage;

  /**
   * A nested binding over the stat bar subtree, so that bar's parts are reached through this
   * object rather than from the root.
   */
  @NonNull
  public final StatBarBinding statBond;

  @NonNull
  public final StatBarBinding statCalm;

  @NonNull
  public final StatBarBinding statCuriosity;

  @NonNull
  public final StatBarBinding statEnergy;

  @NonNull
  public final StatBarBinding statHygiene;

  @NonNull
  public final LinearLayout statsBar;

  @NonNull
  public final TextView userLineText;

  /**
   * Receives every view already resolved by bind; it only stores references and does no lookup or
   * checks of its own.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView actionCloud,
      @NonNull ActionDockView actionDock, @Nullable LinearLayout bottomHud,
      @Nullable Button btnPlaydateCoop, @Nullable View cameraFlashOverlay,
      @NonNull EditText chatInput, @NonNull LinearLayout chatInputRow,
      @NonNull ImageButton chatSend, @NonNull LinearLayout choicesRow,
      @Nullable LinearLayout controlsPanel, @NonNull StageView creatureView,
      @NonNull TextView dialogCloseButton, @NonNull LinearLayout dialogGroup,
      @NonNull ScrollView dialogScroll, @Nullable TextView formText,
      @NonNull StageView guestStageView, @NonNull StampHeaderView headerBar,
      @NonNull FrameLayout interactionZone, @NonNull TextView menuButton,
      @NonNull FrameLayout minigameOverlay, @NonNull TextView nameText,
      @NonNull PomodoroCardView pomodoroCard, @NonNull ProgressArc progressArc,
      @NonNull TextView reactionBubble, @NonNull SceneBackgroundView sceneBackground,
      @NonNull SceneObjectsView sceneObjects, @Nullable ImageView scenesButton,
      @NonNull LinearLayout shelfRow, @NonNull TextView speechText, @Nullable FrameLayout stage,
      @NonNull StatBarBinding statBond, @NonNull StatBarBinding statCalm,
      @NonNull StatBarBinding statCuriosity, @NonNull StatBarBinding statEnergy,
      @NonNull StatBarBinding statHygiene, @NonNull LinearLayout statsBar,
      @NonNull TextView userLineText) {
    this.rootView = rootView;
    this.actionCloud = actionCloud;
    this.actionDock = actionDock;
    this.bottomHud = bottomHud;
    this.btnPlaydateCoop = btnPlaydateCoop;
    this.cameraFlashOverlay = cameraFlashOverlay;
    this.chatInput = chatInput;
    this.chatInputRow = chatInputRow;
    this.chatSend = chatSend;
    this.choicesRow = choicesRow;
    this.controlsPanel = controlsPanel;
    this.creatureView = creatureView;
    this.dialogCloseButton = dialogCloseButton;
    this.dialogGroup = dialogGroup;
    this.dialogScroll = dialogScroll;
    this.formText = formText;
    this.guestStageView = guestStageView;
    this.headerBar = headerBar;
    this.interactionZone = interactionZone;
    this.menuButton = menuButton;
    this.minigameOverlay = minigameOverlay;
    this.nameText = nameText;
    this.pomodoroCard = pomodoroCard;
    this.progressArc = progressArc;
    this.reactionBubble = reactionBubble;
    this.sceneBackground = sceneBackground;
    this.sceneObjects = sceneObjects;
    this.scenesButton = scenesButton;
    this.shelfRow = shelfRow;
    this.speechText = speechText;
    this.stage = stage;
    this.statBond = statBond;
    this.statCalm = statCalm;
    this.statCuriosity = statCuriosity;
    this.statEnergy = statEnergy;
    this.statHygiene = statHygiene;
    this.statsBar = statsBar;
    this.userLineText = userLineText;
  }

  /**
   * Returns the FrameLayout that bind was given, which is the top of the activity_main tree when
   * the instance comes from inflate.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // The one-argument form passes no parent and never attaches, leaving the caller to place
    // getRoot().
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false yields the layout root itself, which bind needs; with true
    // the call would return the parent instead. Attaching afterwards via addView requires a
    // non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    // Leaving this block through break skips the constructor and falls to the exception below; id
    // holds the id of the lookup that failed because each id is assigned just before its lookup.
    missingId: {
      id = R.id.actionCloud;
      TextView actionCloud = ViewBindings.findChildViewById(rootView, id);
      if (actionCloud == null) {
        break missingId;
      }

      id = R.id.actionDock;
      ActionDockView actionDock = ViewBindings.findChildViewById(rootView, id);
      if (actionDock == null) {
        break missingId;
      }

      // Views that are absent from some layout variants stay nullable
      id = R.id.bottomHud;
      // No null check follows, so a missing bottomHud does not break; the next assignment to id
      // overwrites it, so an optional id never reaches the error message.
      LinearLayout bottomHud = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnPlaydateCoop;
      Button btnPlaydateCoop = ViewBindings.findChildViewById(rootView, id);

      id = R.id.cameraFlashOverlay;
      View cameraFlashOverlay = ViewBindings.findChildViewById(rootView, id);

      id = R.id.chatInput;
      EditText chatInput = ViewBindings.findChildViewById(rootView, id);
      // A missing chatInput ends the walk here with id still R.id.chatInput; none of the later
      // lookups, optional ones included, are attempted.
      if (chatInput == null) {
        break missingId;
      }

      id = R.id.chatInputRow;
      LinearLayout chatInputRow = ViewBindings.findChildViewById(rootView, id);
      if (chatInputRow == null) {
        break missingId;
      }

      id = R.id.chatSend;
      ImageButton chatSend = ViewBindings.findChildViewById(rootView, id);
      if (chatSend == null) {
        break missingId;
      }

      id = R.id.choicesRow;
      LinearLayout choicesRow = ViewBindings.findChildViewById(rootView, id);
      if (choicesRow == null) {
        break missingId;
      }

      id = R.id.controlsPanel;
      // controlsPanel is stored as found, possibly null, and the walk continues to creatureView.
      LinearLayout controlsPanel = ViewBindings.findChildViewById(rootView, id);

      id = R.id.creatureView;
      StageView creatureView = ViewBindings.findChildViewById(rootView, id);
      if (creatureView == null) {
        break missingId;
      }

      id = R.id.dialogCloseButton;
      TextView dialogCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (dialogCloseButton == null) {
        break missingId;
      }

      id = R.id.dialogGroup;
      LinearLayout dialogGroup = ViewBindings.findChildViewById(rootView, id);
      if (dialogGroup == null) {
        break missingId;
      }

      id = R.id.dialogScroll;
      ScrollView dialogScroll = ViewBindings.findChildViewById(rootView, id);
      if (dialogScroll == null) {
        break missingId;
      }

      id = R.id.formText;
      TextView formText = ViewBindings.findChildViewById(rootView, id);

      id = R.id.guestStageView;
      // creatureView and guestStageView share the StageView type but are separate ids, each
      // checked on its own.
      StageView guestStageView = ViewBindings.findChildViewById(rootView, id);
      if (guestStageView == null) {
        break missingId;
      }

      id = R.id.headerBar;
      StampHeaderView headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.interactionZone;
      FrameLayout interactionZone = ViewBindings.findChildViewById(rootView, id);
      if (interactionZone == null) {
        break missingId;
      }

      id = R.id.menuButton;
      TextView menuButton = ViewBindings.findChildViewById(rootView, id);
      if (menuButton == null) {
        break missingId;
      }

      id = R.id.minigameOverlay;
      FrameLayout minigameOverlay = ViewBindings.findChildViewById(rootView, id);
      if (minigameOverlay == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.pomodoroCard;
      PomodoroCardView pomodoroCard = ViewBindings.findChildViewById(rootView, id);
      if (pomodoroCard == null) {
        break missingId;
      }

      id = R.id.progressArc;
      ProgressArc progressArc = ViewBindings.findChildViewById(rootView, id);
      if (progressArc == null) {
        break missingId;
      }

      id = R.id.reactionBubble;
      TextView reactionBubble = ViewBindings.findChildViewById(rootView, id);
      if (reactionBubble == null) {
        break missingId;
      }

      id = R.id.sceneBackground;
      SceneBackgroundView sceneBackground = ViewBindings.findChildViewById(rootView, id);
      if (sceneBackground == null) {
        break missingId;
      }

      id = R.id.sceneObjects;
      SceneObjectsView sceneObjects = ViewBindings.findChildViewById(rootView, id);
      if (sceneObjects == null) {
        break missingId;
      }

      // scenesButton is optional; found or not, the walk goes on to shelfRow.
      id = R.id.scenesButton;
      ImageView scenesButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.shelfRow;
      LinearLayout shelfRow = ViewBindings.findChildViewById(rootView, id);
      if (shelfRow == null) {
        break missingId;
      }

      id = R.id.speechText;
      TextView speechText = ViewBindings.findChildViewById(rootView, id);
      if (speechText == null) {
        break missingId;
      }

      id = R.id.stage;
      // stage is the last optional view in the order; every lookup after it is required.
      FrameLayout stage = ViewBindings.findChildViewById(rootView, id);

      id = R.id.statBond;
      // Each stat bar is fetched as a plain View because only its id is known here;
      // StatBarBinding.bind then builds a nested binding from that subtree.
      View statBond = ViewBindings.findChildViewById(rootView, id);
      if (statBond == null) {
        break missingId;
      }
      // The nested binding is built only after the null check, so StatBarBinding.bind is never
      // handed a null view.
      StatBarBinding binding_statBond = StatBarBinding.bind(statBond);

      id = R.id.statCalm;
      View statCalm = ViewBindings.findChildViewById(rootView, id);
      if (statCalm == null) {
        break missingId;
      }
      StatBarBinding binding_statCalm = StatBarBinding.bind(statCalm);

      id = R.id.statCuriosity;
      View statCuriosity = ViewBindings.findChildViewById(rootView, id);
      if (statCuriosity == null) {
        break missingId;
      }
      StatBarBinding binding_statCuriosity = StatBarBinding.bind(statCuriosity);

      id = R.id.statEnergy;
      View statEnergy = ViewBindings.findChildViewById(rootView, id);
      if (statEnergy == null) {
        break missingId;
      }
      StatBarBinding binding_statEnergy = StatBarBinding.bind(statEnergy);

      id = R.id.statHygiene;
      View statHygiene = ViewBindings.findChildViewById(rootView, id);
      if (statHygiene == null) {
        break missingId;
      }
      StatBarBinding binding_statHygiene = StatBarBinding.bind(statHygiene);

      id = R.id.statsBar;
      LinearLayout statsBar = ViewBindings.findChildViewById(rootView, id);
      if (statsBar == null) {
        break missingId;
      }

      // userLineText is the last required lookup; once it passes, every required view has been
      // found.
      id = R.id.userLineText;
      TextView userLineText = ViewBindings.findChildViewById(rootView, id);
      if (userLineText == null) {
        break missingId;
      }

      // rootView must be a FrameLayout or this cast throws ClassCastException; the seven optional
      // views are passed exactly as found, which may be null.
      return new ActivityMainBinding((FrameLayout) rootView, actionCloud, actionDock, bottomHud,
          btnPlaydateCoop, cameraFlashOverlay, chatInput, chatInputRow, chatSend, choicesRow,
          controlsPanel, creatureView, dialogCloseButton, dialogGroup, dialogScroll, formText,
          guestStageView, headerBar, interactionZone, menuButton, minigameOverlay, nameText,
          pomodoroCard, progressArc, reactionBubble, sceneBackground, sceneObjects, scenesButton,
          shelfRow, speechText, stage, binding_statBond, binding_statCalm, binding_statCuriosity,
          binding_statEnergy, binding_statHygiene, statsBar, userLineText);
    }
    // getResourceName returns the package:type/entry form, so a layout without chatInput produces
    // a message ending in ":id/chatInput" after "Missing required view with ID: ".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
