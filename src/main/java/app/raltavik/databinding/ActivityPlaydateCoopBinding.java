/*
 * Binds the activity_playdate_coop layout, whose root must be a FrameLayout, to nine required
 * descendants plus the root itself. inflate creates the tree and passes it to bind, which resolves
 * the children in the order written and either returns a complete binding or throws at the first
 * absent ID.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

/**
 * Binding local generado para activity_playdate_coop.xml.
 */
public final class ActivityPlaydateCoopBinding implements ViewBinding {
  /**
   * Same view object as the public coopRoot field; both come from casting the view given to bind.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton btnClose;

  @NonNull
  public final Button btnFinishAndSave;

  @NonNull
  public final FrameLayout coopRoot;

  @NonNull
  public final FrameLayout gameContainer;

  @NonNull
  public final ImageView ivVictoryPolaroid;

  @NonNull
  public final TextView tvGameTitle;

  @NonNull
  public final TextView tvPartnerStatus;

  @NonNull
  public final TextView tvScore;

  @NonNull
  public final TextView tvVictoryMessage;

  @NonNull
  public final FrameLayout victoryOverlay;

  /**
   * Only bind calls this, with every argument already checked; coopRoot and rootView arrive as the
   * same reference.
   */
  private ActivityPlaydateCoopBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton btnClose, @NonNull Button btnFinishAndSave,
      @NonNull FrameLayout coopRoot, @NonNull FrameLayout gameContainer,
      @NonNull ImageView ivVictoryPolaroid, @NonNull TextView tvGameTitle,
      @NonNull TextView tvPartnerStatus, @NonNull TextView tvScore,
      @NonNull TextView tvVictoryMessage, @NonNull FrameLayout victoryOverlay) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnFinishAndSave = btnFinishAndSave;
    this.coopRoot = coopRoot;
    this.gameContainer = gameContainer;
    this.ivVictoryPolaroid = ivVictoryPolaroid;
    this.tvGameTitle = tvGameTitle;
    this.tvPartnerStatus = tvPartnerStatus;
    this.tvScore = tvScore;
    this.tvVictoryMessage = tvVictoryMessage;
    this.victoryOverlay = victoryOverlay;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaydateCoopBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaydateCoopBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the layout root, not the parent, is returned; a true
    // attachToParent with a null parent makes addView throw NullPointerException.
    View root = inflater.inflate(R.layout.activity_playdate_coop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaydateCoopBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.btnClose;
      ImageButton btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnFinishAndSave;
      Button btnFinishAndSave = ViewBindings.findChildViewById(rootView, id);
      if (btnFinishAndSave == null) {
        break missingId;
      }

      // The root is not looked up by ID. This cast runs after btnClose and btnFinishAndSave are
      // found but before the remaining lookups, so a non-FrameLayout root with both buttons
      // present gives ClassCastException, while a missing button is still reported by ID first.
      FrameLayout coopRoot = (FrameLayout) rootView;

      id = R.id.gameContainer;
      FrameLayout gameContainer = ViewBindings.findChildViewById(rootView, id);
      if (gameContainer == null) {
        break missingId;
      }

      id = R.id.ivVictoryPolaroid;
      ImageView ivVictoryPolaroid = ViewBindings.findChildViewById(rootView, id);
      if (ivVictoryPolaroid == null) {
        break missingId;
      }

      id = R.id.tvGameTitle;
      TextView tvGameTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvGameTitle == null) {
        break missingId;
      }

      id = R.id.tvPartnerStatus;
      TextView tvPartnerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPartnerStatus == null) {
        break missingId;
      }

      id = R.id.tvScore;
      TextView tvScore = ViewBindings.findChildViewById(rootView, id);
      if (tvScore == null) {
        break missingId;
      }

      id = R.id.tvVictoryMessage;
      TextView tvVictoryMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvVictoryMessage == null) {
        break missingId;
      }

      id = R.id.victoryOverlay;
      // victoryOverlay must be a FrameLayout; a different view class under this ID throws
      // ClassCastException here instead of being reported as missing.
      FrameLayout victoryOverlay = ViewBindings.findChildViewById(rootView, id);
      if (victoryOverlay == null) {
        break missingId;
      }

      // The root is cast again for the private rootView field, so getRoot and coopRoot return the
      // same view.
      return new ActivityPlaydateCoopBinding((FrameLayout) rootView, btnClose, btnFinishAndSave,
          coopRoot, gameContainer, ivVictoryPolaroid, tvGameTitle, tvPartnerStatus, tvScore,
          tvVictoryMessage, victoryOverlay);
    }
    // id holds the ID that failed, since each step assigns it before its lookup; the resource name
    // is looked up only on this failing path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
