/*
 * Binds the widget_pet layout to a text view, an image view and the root layout itself. inflate
 * builds the tree and passes it to bind. bind finds the two children by id and then builds the
 * binding. A missing child throws an exception that names that child's resource.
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

public final class WidgetPetBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView widgetLine;

  @NonNull
  public final ImageView widgetPet;

  @NonNull
  public final LinearLayout widgetRoot;

  private WidgetPetBinding(@NonNull LinearLayout rootView, @NonNull TextView widgetLine,
      @NonNull ImageView widgetPet, @NonNull LinearLayout widgetRoot) {
    this.rootView = rootView;
    this.widgetLine = widgetLine;
    this.widgetPet = widgetPet;
    this.widgetRoot = widgetRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetPetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetPetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below and only when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.widget_pet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetPetBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id so the error can name it.
    int id;
    // widgetLine is checked before widgetPet, so when both are absent, the error names widgetLine.
    missingId: {
      id = R.id.widgetLine;
      TextView widgetLine = ViewBindings.findChildViewById(rootView, id);
      if (widgetLine == null) {
        break missingId;
      }

      id = R.id.widgetPet;
      ImageView widgetPet = ViewBindings.findChildViewById(rootView, id);
      if (widgetPet == null) {
        break missingId;
      }

      // No lookup is done for widgetRoot; it is the root view itself, so widgetRoot and getRoot()
      // return the same object.
      LinearLayout widgetRoot = (LinearLayout) rootView;

      // The root must be a LinearLayout for both casts, or this throws ClassCastException.
      return new WidgetPetBinding((LinearLayout) rootView, widgetLine, widgetPet, widgetRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
