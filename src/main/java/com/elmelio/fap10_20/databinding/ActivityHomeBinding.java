/*
 * Wraps the view tree of the activity_home layout: a ConstraintLayout root with four buttons, four
 * card views and a toolbar, held as final fields. inflate builds the tree and passes it to bind,
 * which must find all nine children before the private constructor stores them, so the fields are
 * never null in a built instance.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmelio.fap10_20.R;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnClone;

  @NonNull
  public final Button btnEnrol;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final Button btnSync;

  @NonNull
  public final CardView cardClone;

  @NonNull
  public final CardView cardSet;

  @NonNull
  public final CardView cardSync;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this, once every one of the nine lookups has returned a view.
   */
  private ActivityHomeBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnClone,
      @NonNull Button btnEnrol, @NonNull Button btnSettings, @NonNull Button btnSync,
      @NonNull CardView cardClone, @NonNull CardView cardSet, @NonNull CardView cardSync,
      @NonNull CardView cardView, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnClone = btnClone;
    this.btnEnrol = btnEnrol;
    this.btnSettings = btnSettings;
    this.btnSync = btnSync;
    this.cardClone = cardClone;
    this.cardSet = cardSet;
    this.cardSync = cardSync;
    this.cardView = cardView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for a root that is neither given a parent's layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the attach step is done by addView below and only when asked;
    // a null parent with attachToParent true fails there with a NullPointerException.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Searches run from btn_clone to toolbar and stop at the first miss. If only card_set is
    // absent, the four buttons and card_clone are found, id is left at R.id.card_set, and
    // card_sync, card_view and toolbar are not searched.
    missingId: {
      id = R.id.btn_clone;
      Button btnClone = ViewBindings.findChildViewById(rootView, id);
      if (btnClone == null) {
        break missingId;
      }

      id = R.id.btn_enrol;
      Button btnEnrol = ViewBindings.findChildViewById(rootView, id);
      if (btnEnrol == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btn_sync;
      Button btnSync = ViewBindings.findChildViewById(rootView, id);
      if (btnSync == null) {
        break missingId;
      }

      id = R.id.card_clone;
      CardView cardClone = ViewBindings.findChildViewById(rootView, id);
      if (cardClone == null) {
        break missingId;
      }

      id = R.id.card_set;
      CardView cardSet = ViewBindings.findChildViewById(rootView, id);
      if (cardSet == null) {
        break missingId;
      }

      id = R.id.card_sync;
      CardView cardSync = ViewBindings.findChildViewById(rootView, id);
      if (cardSync == null) {
        break missingId;
      }

      id = R.id.card_view;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The root itself is cast rather than searched; a root of another type causes
      // ClassCastException here instead of the missing-view error.
      return new ActivityHomeBinding((ConstraintLayout) rootView, btnClone, btnEnrol, btnSettings,
          btnSync, cardClone, cardSet, cardSync, cardView, toolbar);
    }
    // Resolves the id left by the break, so the example above gives a message ending in
    // id/card_set.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
