/*
 * Binds the activity_album layout: a LinearLayout root holding a RecyclerView list and an
 * empty-state group with an image and a text. inflate builds the tree and passes it to bind, which
 * resolves each child in field order and throws on the first one it cannot find, so a constructed
 * instance has every field filled.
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

public final class ActivityAlbumBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView albumList;

  @NonNull
  public final ImageView emptyPortrait;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptyText;

  /**
   * Holds the same object as rootView, cast to LinearLayout; bind does not look it up by id.
   */
  @NonNull
  public final LinearLayout root;

  private ActivityAlbumBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView albumList,
      @NonNull ImageView emptyPortrait, @NonNull LinearLayout emptyState,
      @NonNull TextView emptyText, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.albumList = albumList;
    this.emptyPortrait = emptyPortrait;
    this.emptyState = emptyState;
    this.emptyText = emptyText;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlbumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlbumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root, not the parent; attaching,
    // if asked, is done by hand and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_album, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlbumBinding bind(@NonNull View rootView) {
    int id;
    // Each id is assigned just before its lookup, so when a break leaves the block, id still names
    // the view that was not found; a layout lacking emptyText ends with id equal to R.id.emptyText
    // and the message below names it.
    missingId: {
      id = R.id.albumList;
      RecyclerView albumList = ViewBindings.findChildViewById(rootView, id);
      if (albumList == null) {
        break missingId;
      }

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

      LinearLayout root = (LinearLayout) rootView;
      return new ActivityAlbumBinding((LinearLayout) rootView, albumList, emptyPortrait,
          emptyState, emptyText, root);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
