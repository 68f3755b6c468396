/*
 * Binds the change-mode dialog layout: inflate builds the view tree from dialog_change_mode and
 * hands its root to bind. bind looks up the alg and finger switches and the done button, then
 * returns an object holding them together with the root LinearLayout. If any of the three views is
 * missing, bind throws instead of returning a partial binding.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmelio.fap10_20.R;

public final class DialogChangeModeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Switch alg;

  @NonNull
  public final Button done;

  @NonNull
  public final Switch finger;

  private DialogChangeModeBinding(@NonNull LinearLayout rootView, @NonNull Switch alg,
      @NonNull Button done, @NonNull Switch finger) {
    this.rootView = rootView;
    this.alg = alg;
    this.done = done;
    this.finger = finger;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChangeModeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChangeModeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so bind receives the layout's own root, then added to the parent only
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_change_mode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChangeModeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so after a break it holds the first missing ID, checked in the
    // order alg, done, finger.
    missingId: {
      id = R.id.alg;
      Switch alg = ViewBindings.findChildViewById(rootView, id);
      if (alg == null) {
        break missingId;
      }

      id = R.id.done;
      Button done = ViewBindings.findChildViewById(rootView, id);
      if (done == null) {
        break missingId;
      }

      id = R.id.finger;
      Switch finger = ViewBindings.findChildViewById(rootView, id);
      if (finger == null) {
        break missingId;
      }

      // The root is cast to LinearLayout; a root of another type fails here with a
      // ClassCastException.
      return new DialogChangeModeBinding((LinearLayout) rootView, alg, done, finger);
    }
    // The message carries the resource name of the missing ID rather than its raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
