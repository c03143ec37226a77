/*
 * Binds the two required children of the dialog_artifact_photo layout, a TextView and an
 * ImageView, under a ScrollView root. The inflate overloads read that layout and pass its root to
 * bind. bind checks photoBody and then photoImage, and builds an instance only when both exist;
 * otherwise it throws a NullPointerException naming the first missing ID.
 */
package app.raltavik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import app.raltavik.R;

public final class DialogArtifactPhotoBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView photoBody;

  @NonNull
  public final ImageView photoImage;

  private DialogArtifactPhotoBinding(@NonNull ScrollView rootView, @NonNull TextView photoBody,
      @NonNull ImageView photoImage) {
    this.rootView = rootView;
    this.photoBody = photoBody;
    this.photoImage = photoImage;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogArtifactPhotoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogArtifactPhotoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so that inflate returns the new root, which bind needs. The parent still
    // supplies LayoutParams, and a true attachToParent requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_artifact_photo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogArtifactPhotoBinding bind(@NonNull View rootView) {
    // On the first missing view, the block is left with its ID still in "id".
    int id;
    missingId: {
      id = R.id.photoBody;
      TextView photoBody = ViewBindings.findChildViewById(rootView, id);
      if (photoBody == null) {
        break missingId;
      }

      id = R.id.photoImage;
      ImageView photoImage = ViewBindings.findChildViewById(rootView, id);
      if (photoImage == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a ScrollView.
      return new DialogArtifactPhotoBinding((ScrollView) rootView, photoBody, photoImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
