/*
 * Wraps the view tree of the activity_memories layout, whose root must be a LinearLayout, and
 * exposes six required child views plus the root as final fields. Either inflate overload builds
 * the tree and hands it to bind. bind resolves every child by resource ID and either returns a
 * fully populated binding or throws before any instance exists, so callers never see a partly
 * filled one.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

/**
 * Binding local generado para activity_memories.xml.
 */
public final class ActivityMemoriesBinding implements ViewBinding {
  /**
   * Same object that getRoot returns; bind stores the cast root view here and again in the public
   * root field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView emptyPortrait;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView learnedTitle;

  @NonNull
  public final RecyclerView memoriesList;

  @NonNull
  public final LinearLayout relationalSection;

  @NonNull
  public final LinearLayout root;

  /**
   * Private so instances come only from bind, which has already checked every argument for null;
   * the constructor stores them without further checks.
   */
  private ActivityMemoriesBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView emptyPortrait, @NonNull LinearLayout emptyState,
      @NonNull TextView emptyText, @NonNull TextView learnedTitle,
      @NonNull RecyclerView memoriesList, @NonNull LinearLayout relationalSection,
      @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.emptyPortrait = emptyPortrait;
    this.emptyState = emptyState;
    this.emptyText = emptyText;
    this.learnedTitle = learnedTitle;
    this.memoriesList = memoriesList;
    this.relationalSection = relationalSection;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMemoriesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMemoriesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the inflater can build layout params for the root, but attaching is
    // always left to the next step; with attachToParent true and a null parent, addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_memories, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMemoriesBinding bind(@NonNull View rootView) {
    // Looks up each required child view; the first missing one is reported by its ID.
    int id;
    missingId: {
      id = R.id.emptyPortrait;
      ImageView emptyPortrait = ViewBindings.findChildViewById(rootView, id);
      if (emptyPortrait == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.learnedTitle;
      TextView learnedTitle = ViewBindings.findChildViewById(rootView, id);
      if (learnedTitle == null) {
        break missingId;
      }

      id = R.id.memoriesList;
      RecyclerView memoriesList = ViewBindings.findChildViewById(rootView, id);
      if (memoriesList == null) {
        break missingId;
      }

      id = R.id.relationalSection;
      LinearLayout relationalSection = ViewBindings.findChildViewById(rootView, id);
      if (relationalSection == null) {
        break missingId;
      }

      // The root itself is not looked up: it is the passed view cast to LinearLayout, so a root of
      // another class throws ClassCastException here, after all six children were found.
      LinearLayout root = (LinearLayout) rootView;

      return new ActivityMemoriesBinding((LinearLayout) rootView, emptyPortrait, emptyState,
          emptyText, learnedTitle, memoriesList, relationalSection, root);
    }
    // id still holds the last ID assigned before the break, so getResourceName yields the full
    // name of the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
