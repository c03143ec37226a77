/*
 * Binds the views of one item_memory entry, whose root is a LinearLayout, into six typed final
 * fields: a plain View and five TextViews. The inflate overloads read the layout and hand its root
 * to bind. bind checks each ID in turn and calls the private constructor only when all are found;
 * otherwise it throws a NullPointerException naming the first missing ID. The binding only holds
 * references and writes no text into the TextViews.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

public final class ItemMemoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as plain View, so the layout may use any view class for this ID without a cast failure
   * in bind.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView facts;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView reflection;

  @NonNull
  public final TextView sourceEmoji;

  @NonNull
  public final TextView topic;

  private ItemMemoryBinding(@NonNull LinearLayout rootView, @NonNull View divider,
      @NonNull TextView facts, @NonNull TextView meta, @NonNull TextView reflection,
      @NonNull TextView sourceEmoji, @NonNull TextView topic) {
    this.rootView = rootView;
    this.divider = divider;
    this.facts = facts;
    this.meta = meta;
    this.reflection = reflection;
    this.sourceEmoji = sourceEmoji;
    this.topic = topic;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMemoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMemoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns this root rather than parent. parent only lends
    // LayoutParams, and a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.item_memory, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMemoryBinding bind(@NonNull View rootView) {
    // On the first missing view, the block is left with its ID still in "id".
    int id;
    missingId: {
      // IDs are checked in alphabetical order of name. If facts and topic are both absent, the
      // message names facts.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.facts;
      TextView facts = ViewBindings.findChildViewById(rootView, id);
      if (facts == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.reflection;
      TextView reflection = ViewBindings.findChildViewById(rootView, id);
      if (reflection == null) {
        break missingId;
      }

      id = R.id.sourceEmoji;
      TextView sourceEmoji = ViewBindings.findChildViewById(rootView, id);
      if (sourceEmoji == null) {
        break missingId;
      }

      id = R.id.topic;
      TextView topic = ViewBindings.findChildViewById(rootView, id);
      if (topic == null) {
        break missingId;
      }

      // Reached only when all six lookups found a view. The cast requires the layout's root to be
      // a LinearLayout.
      return new ItemMemoryBinding((LinearLayout) rootView, divider, facts, meta, reflection,
          sourceEmoji, topic);
    }
    // For a missing topic view, the message would end in id/topic, as getResourceName returns
    // package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
