/*
 * Wraps the activity_sync layout: a ConstraintLayout root, four Button and four ProgressBar fields
 * whose names share the suffixes all, empreintes, gps and pointages, a toolbar, and three count
 * TextViews for empreintes, gps and pointages. inflate builds the tree and passes its root to
 * bind. bind must find all twelve children before the private constructor stores them, so each
 * field of a built instance refers to a real view. The first missing id ends the call with a
 * NullPointerException naming that resource.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmelio.fap10_20.R;

public final class ActivitySyncBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnSyncAll;

  @NonNull
  public final Button btnSyncEmpreintes;

  @NonNull
  public final Button btnSyncGps;

  @NonNull
  public final Button btnSyncPointages;

  @NonNull
  public final ProgressBar progressAll;

  @NonNull
  public final ProgressBar progressEmpreintes;

  @NonNull
  public final ProgressBar progressGps;

  @NonNull
  public final ProgressBar progressPointages;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvEmpreintesCount;

  @NonNull
  public final TextView tvGpsCount;

  @NonNull
  public final TextView tvPointagesCount;

  /**
   * Private: the twelve views arrive only from bind, already checked, and are stored without
   * further checks.
   */
  private ActivitySyncBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnSyncAll,
      @NonNull Button btnSyncEmpreintes, @NonNull Button btnSyncGps, @NonNull Button btnSyncPointages,
      @NonNull ProgressBar progressAll, @NonNull ProgressBar progressEmpreintes,
      @NonNull ProgressBar progressGps, @NonNull ProgressBar progressPointages,
      @NonNull Toolbar toolbar, @NonNull TextView tvEmpreintesCount, @NonNull TextView tvGpsCount,
      @NonNull TextView tvPointagesCount) {
    this.rootView = rootView;
    this.btnSyncAll = btnSyncAll;
    this.btnSyncEmpreintes = btnSyncEmpreintes;
    this.btnSyncGps = btnSyncGps;
    this.btnSyncPointages = btnSyncPointages;
    this.progressAll = progressAll;
    this.progressEmpreintes = progressEmpreintes;
    this.progressGps = progressGps;
    this.progressPointages = progressPointages;
    this.toolbar = toolbar;
    this.tvEmpreintesCount = tvEmpreintesCount;
    this.tvGpsCount = tvGpsCount;
    this.tvPointagesCount = tvPointagesCount;
  }

  /**
   * Narrows getRoot to ConstraintLayout so callers get the layout type without casting.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySyncBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only lends layout params here; attaching waits for the addView
    // below, which needs parent to be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_sync, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySyncBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // Lookups go from btn_sync_all through tv_pointages_count and stop at the first miss, leaving
    // id at that view. If only progress_gps is absent, the four buttons, progress_all and
    // progress_empreintes are found, id stays R.id.progress_gps, and progress_pointages, toolbar
    // and the three count views are never searched.
    missingId: {
      id = R.id.btn_sync_all;
      Button btnSyncAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncAll == null) {
        break missingId;
      }

      id = R.id.btn_sync_empreintes;
      Button btnSyncEmpreintes = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncEmpreintes == null) {
        break missingId;
      }

      id = R.id.btn_sync_gps;
      Button btnSyncGps = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncGps == null) {
        break missingId;
      }

      id = R.id.btn_sync_pointages;
      Button btnSyncPointages = ViewBindings.findChildViewById(rootView, id);
      if (btnSyncPointages == null) {
        break missingId;
      }

      id = R.id.progress_all;
      ProgressBar progressAll = ViewBindings.findChildViewById(rootView, id);
      if (progressAll == null) {
        break missingId;
      }

      id = R.id.progress_empreintes;
      ProgressBar progressEmpreintes = ViewBindings.findChildViewById(rootView, id);
      if (progressEmpreintes == null) {
        break missingId;
      }

      id = R.id.progress_gps;
      ProgressBar progressGps = ViewBindings.findChildViewById(rootView, id);
      if (progressGps == null) {
        break missingId;
      }

      id = R.id.progress_pointages;
      ProgressBar progressPointages = ViewBindings.findChildViewById(rootView, id);
      if (progressPointages == null) {
        break missingId;
      }

      // R.id.toolbar is the same id the fingerprint and home layouts use; the search is confined
      // to this root, so a toolbar found elsewhere does not satisfy it.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_empreintes_count;
      TextView tvEmpreintesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpreintesCount == null) {
        break missingId;
      }

      id = R.id.tv_gps_count;
      TextView tvGpsCount = ViewBindings.findChildViewById(rootView, id);
      if (tvGpsCount == null) {
        break missingId;
      }

      id = R.id.tv_pointages_count;
      TextView tvPointagesCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPointagesCount == null) {
        break missingId;
      }

      // Reached only after all twelve lookups succeed; the cast throws ClassCastException if the
      // root is not a ConstraintLayout.
      return new ActivitySyncBinding((ConstraintLayout) rootView, btnSyncAll, btnSyncEmpreintes,
          btnSyncGps, btnSyncPointages, progressAll, progressEmpreintes, progressGps,
          progressPointages, toolbar, tvEmpreintesCount, tvGpsCount, tvPointagesCount);
    }
    // Turns the saved id into its package:type/entry name, so the example above ends the message
    // with id/progress_gps.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
