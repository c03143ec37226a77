/*
 * Binds the view_pomodoro_card layout to typed fields: a progress bar and eight text views, three
 * of them used as buttons. Callers inflate through one of the inflate overloads, or pass an
 * already inflated tree to bind. Either way, bind looks up all nine children under the root before
 * any binding exists. A binding is therefore either complete, with every field non-null, or not
 * created at all. Each binding holds the references it received at construction and never looks
 * them up again.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

public final class ViewPomodoroCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnClose;

  @NonNull
  public final TextView btnPause;

  @NonNull
  public final TextView btnSkip;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView textCycleIndicator;

  @NonNull
  public final TextView textPhaseBadge;

  @NonNull
  public final TextView textTimer;

  @NonNull
  public final TextView textTopic;

  @NonNull
  public final TextView textWhisper;

  private ViewPomodoroCardBinding(@NonNull LinearLayout rootView, @NonNull TextView btnClose,
      @NonNull TextView btnPause, @NonNull TextView btnSkip, @NonNull ProgressBar progressBar,
      @NonNull TextView textCycleIndicator, @NonNull TextView textPhaseBadge,
      @NonNull TextView textTimer, @NonNull TextView textTopic, @NonNull TextView textWhisper) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.btnPause = btnPause;
    this.btnSkip = btnSkip;
    this.progressBar = progressBar;
    this.textCycleIndicator = textCycleIndicator;
    this.textPhaseBadge = textPhaseBadge;
    this.textTimer = textTimer;
    this.textTopic = textTopic;
    this.textWhisper = textWhisper;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewPomodoroCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and is left
    // detached for the caller to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewPomodoroCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for it; attaching is done
    // separately when attachToParent is true.
    View root = inflater.inflate(R.layout.view_pomodoro_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewPomodoroCardBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // Lookups run in field order from btnClose to textWhisper, and the block is left at the first
    // null. For example, if btnSkip and textTimer are both absent, id still holds btnSkip's id and
    // the message names btnSkip alone.
    missingId: {
      id = R.id.btnClose;
      TextView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.btnPause;
      TextView btnPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPause == null) {
        break missingId;
      }

      id = R.id.btnSkip;
      TextView btnSkip = ViewBindings.findChildViewById(rootView, id);
      if (btnSkip == null) {
        break missingId;
      }

      // The only child looked up as a ProgressBar; the other eight are looked up as TextView.
      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.textCycleIndicator;
      TextView textCycleIndicator = ViewBindings.findChildViewById(rootView, id);
      if (textCycleIndicator == null) {
        break missingId;
      }

      id = R.id.textPhaseBadge;
      TextView textPhaseBadge = ViewBindings.findChildViewById(rootView, id);
      if (textPhaseBadge == null) {
        break missingId;
      }

      id = R.id.textTimer;
      TextView textTimer = ViewBindings.findChildViewById(rootView, id);
      if (textTimer == null) {
        break missingId;
      }

      id = R.id.textTopic;
      TextView textTopic = ViewBindings.findChildViewById(rootView, id);
      if (textTopic == null) {
        break missingId;
      }

      id = R.id.textWhisper;
      TextView textWhisper = ViewBindings.findChildViewById(rootView, id);
      if (textWhisper == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException, even when all
      // nine children were found.
      return new ViewPomodoroCardBinding((LinearLayout) rootView, btnClose, btnPause, btnSkip,
          progressBar, textCycleIndicator, textPhaseBadge, textTimer, textTopic, textWhisper);
    }
    // getResourceName turns the numeric id into its full resource name, which makes the exception
    // message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
