/*
 * Gives typed, final references to the eleven views of the activity_clocking layout, so callers
 * use fields instead of looking views up. Both inflate overloads end in bind. bind searches under
 * the root for each view by id in a fixed order and passes all of them, with the root, to the
 * private constructor. If any lookup returns null, bind throws instead of constructing, so a
 * returned binding never has a null field.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmelio.fap10_20.R;

public final class ActivityClockingBinding implements ViewBinding {
  /**
   * Exposed only through getRoot. It is the view handed to bind and cast there to
   * LinearLayoutCompat, so the layout's top element must be of that type.
   */
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView dateDayCord;

  @NonNull
  public final TextView fpDataCapture;

  @NonNull
  public final ImageView iconNet;

  @NonNull
  public final ImageView ivFinger;

  @NonNull
  public final NestedScrollView nsvLog;

  @NonNull
  public final TextView statusScan;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView tvLog;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final AppCompatTextView tvTitleLog;

  @NonNull
  public final TextView userCheck;

  /**
   * Private, so bind is the only way to create an instance. The arguments are stored as given; the
   * null checks the annotations promise are done in bind before this is reached.
   */
  private ActivityClockingBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView dateDayCord, @NonNull TextView fpDataCapture, @NonNull ImageView iconNet,
      @NonNull ImageView ivFinger, @NonNull NestedScrollView nsvLog, @NonNull TextView statusScan,
      @NonNull Toolbar toolbar, @NonNull AppCompatTextView tvLog, @NonNull TextView tvTitle,
      @NonNull AppCompatTextView tvTitleLog, @NonNull TextView userCheck) {
    this.rootView = rootView;
    this.dateDayCord = dateDayCord;
    this.fpDataCapture = fpDataCapture;
    this.iconNet = iconNet;
    this.ivFinger = ivFinger;
    this.nsvLog = nsvLog;
    this.statusScan = statusScan;
    this.toolbar = toolbar;
    this.tvLog = tvLog;
    this.tvTitle = tvTitle;
    this.tvTitleLog = tvTitleLog;
    this.userCheck = userCheck;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityClockingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the root gets no layout params from a
    // container and the caller must place the returned root itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityClockingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater. A given parent only supplies layout params for the
    // root, and attaching is left to the next step. When attachToParent is true, parent must be
    // non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_clocking, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so when it throws for a missing view, the root is
    // already attached to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityClockingBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id and throws below.
    int id;
    missingId: {
      // Lookups run in alphabetical order of field name, and that order decides which id the error
      // reports. With both tv_log and tv_title absent, the break happens at tv_log and tv_title is
      // never searched for.
      id = R.id.dateDayCord;
      TextView dateDayCord = ViewBindings.findChildViewById(rootView, id);
      if (dateDayCord == null) {
        break missingId;
      }

      id = R.id.fpData_capture;
      TextView fpDataCapture = ViewBindings.findChildViewById(rootView, id);
      if (fpDataCapture == null) {
        break missingId;
      }

      id = R.id.iconNet;
      ImageView iconNet = ViewBindings.findChildViewById(rootView, id);
      if (iconNet == null) {
        break missingId;
      }

      id = R.id.iv_finger;
      ImageView ivFinger = ViewBindings.findChildViewById(rootView, id);
      if (ivFinger == null) {
        break missingId;
      }

      id = R.id.nsv_log;
      NestedScrollView nsvLog = ViewBindings.findChildViewById(rootView, id);
      if (nsvLog == null) {
        break missingId;
      }

      id = R.id.status_scan;
      TextView statusScan = ViewBindings.findChildViewById(rootView, id);
      if (statusScan == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_log;
      AppCompatTextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.tv_title_log;
      AppCompatTextView tvTitleLog = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleLog == null) {
        break missingId;
      }

      id = R.id.userCheck;
      TextView userCheck = ViewBindings.findChildViewById(rootView, id);
      if (userCheck == null) {
        break missingId;
      }

      // Reached only when all eleven lookups succeeded. If the layout's root is not a
      // LinearLayoutCompat, this cast fails with ClassCastException rather than the exception
      // below.
      return new ActivityClockingBinding((LinearLayoutCompat) rootView, dateDayCord, fpDataCapture,
          iconNet, ivFinger, nsvLog, statusScan, toolbar, tvLog, tvTitle, tvTitleLog, userCheck);
    }
    // id still holds the lookup that failed, so the message carries a name such as
    // com.elmelio.fap10_20:id/tv_log.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
