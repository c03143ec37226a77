/*
 * Binds the views of one item_artifact entry, whose root is a LinearLayout, into six typed final
 * fields. The inflate overloads read the layout and pass its root to bind. bind finds each child
 * by ID and builds an instance only when all six exist; otherwise it throws a NullPointerException
 * naming the first missing ID. Passing a parent with attachToParent false gives the root its
 * parent's LayoutParams without adding it to that parent.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

public final class ItemArtifactBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView body;

  /**
   * Held as a plain View, so any view type with this ID binds without a cast failure.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView kindEmoji;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageView photoThumbnail;

  @NonNull
  public final TextView title;

  private ItemArtifactBinding(@NonNull LinearLayout rootView, @NonNull TextView body,
      @NonNull View divider, @NonNull TextView kindEmoji, @NonNull TextView meta,
      @NonNull ImageView photoThumbnail, @NonNull TextView title) {
    this.rootView = rootView;
    this.body = body;
    this.divider = divider;
    this.kindEmoji = kindEmoji;
    this.meta = meta;
    this.photoThumbnail = photoThumbnail;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemArtifactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemArtifactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns this root for bind. A true attachToParent
    // requires a non-null parent and adds the root only after inflation.
    View root = inflater.inflate(R.layout.item_artifact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemArtifactBinding bind(@NonNull View rootView) {
    // On the first missing view, the block is left with its ID still in "id".
    int id;
    missingId: {
      // Lookups run in alphabetical order of ID name. If both body and title are absent, the
      // message names body.
      id = R.id.body;
      TextView body = ViewBindings.findChildViewById(rootView, id);
      if (body == null) {
        break missingId;
      }

      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.kindEmoji;
      TextView kindEmoji = ViewBindings.findChildViewById(rootView, id);
      if (kindEmoji == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.photoThumbnail;
      ImageView photoThumbnail = ViewBindings.findChildViewById(rootView, id);
      if (photoThumbnail == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout.
      return new ItemArtifactBinding((LinearLayout) rootView, body, divider, kindEmoji, meta,
          photoThumbnail, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
