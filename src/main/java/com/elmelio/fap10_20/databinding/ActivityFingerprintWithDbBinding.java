/*
 * Wraps the view tree of the activity_fingerprint_with_db layout and holds its twelve required
 * child views as final fields typed to their widget classes. Callers either use inflate, which
 * builds the tree and passes its root to bind, or call bind on a root they already have. bind
 * finds every child before the private constructor runs, so an instance never holds a missing
 * view. A missing id makes bind throw rather than return a partial binding.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmelio.fap10_20.R;

public final class ActivityFingerprintWithDbBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final AppCompatButton hostBtnCapture;

  @NonNull
  public final AppCompatButton hostBtnVerify;

  @NonNull
  public final AppCompatEditText hostEtUserId;

  @NonNull
  public final AppCompatSpinner hostSpTemplate;

  @NonNull
  public final AppCompatTextView hostTvTitleTemplate;

  @NonNull
  public final AppCompatTextView hostTvTitleUserId;

  @NonNull
  public final AppCompatImageView ivFinger;

  @NonNull
  public final LinearLayoutCompat llFun;

  @NonNull
  public final NestedScrollView nsvLog;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final AppCompatTextView tvLog;

  @NonNull
  public final AppCompatTextView tvTitleLog;

  /**
   * Private, so instances come only from bind after all twelve views were found; the arguments are
   * stored as given, with no second check.
   */
  private ActivityFingerprintWithDbBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull AppCompatButton hostBtnCapture, @NonNull AppCompatButton hostBtnVerify,
      @NonNull AppCompatEditText hostEtUserId, @NonNull AppCompatSpinner hostSpTemplate,
      @NonNull AppCompatTextView hostTvTitleTemplate, @NonNull AppCompatTextView hostTvTitleUserId,
      @NonNull AppCompatImageView ivFinger, @NonNull LinearLayoutCompat llFun,
      @NonNull NestedScrollView nsvLog, @NonNull Toolbar toolbar, @NonNull AppCompatTextView tvLog,
      @NonNull AppCompatTextView tvTitleLog) {
    this.rootView = rootView;
    this.hostBtnCapture = hostBtnCapture;
    this.hostBtnVerify = hostBtnVerify;
    this.hostEtUserId = hostEtUserId;
    this.hostSpTemplate = hostSpTemplate;
    this.hostTvTitleTemplate = hostTvTitleTemplate;
    this.hostTvTitleUserId = hostTvTitleUserId;
    this.ivFinger = ivFinger;
    this.llFun = llFun;
    this.nsvLog = nsvLog;
    this.toolbar = toolbar;
    this.tvLog = tvLog;
    this.tvTitleLog = tvTitleLog;
  }

  /**
   * Returns the root with its concrete LinearLayoutCompat type, narrowing the ViewBinding return
   * type so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is attached nowhere and gets no layout params from a
   * container.
   */
  @NonNull
  public static ActivityFingerprintWithDbBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFingerprintWithDbBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed so the inflater never attaches; a given parent only supplies layout params
    // here, and addView below does the attaching.
    View root = inflater.inflate(R.layout.activity_fingerprint_with_db, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFingerprintWithDbBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // id is set before each search, so on break it names exactly the view not found; the searches
    // run in this fixed order and only the first missing view is reported. For example, if
    // host_btn_capture and host_btn_verify are found but host_et_user_id is not, the block exits
    // with id equal to R.id.host_et_user_id and the later views are never searched.
    missingId: {
      id = R.id.host_btn_capture;
      AppCompatButton hostBtnCapture = ViewBindings.findChildViewById(rootView, id);
      if (hostBtnCapture == null) {
        break missingId;
      }

      id = R.id.host_btn_verify;
      AppCompatButton hostBtnVerify = ViewBindings.findChildViewById(rootView, id);
      if (hostBtnVerify == null) {
        break missingId;
      }

      id = R.id.host_et_user_id;
      AppCompatEditText hostEtUserId = ViewBindings.findChildViewById(rootView, id);
      if (hostEtUserId == null) {
        break missingId;
      }

      id = R.id.host_sp_template;
      AppCompatSpinner hostSpTemplate = ViewBindings.findChildViewById(rootView, id);
      if (hostSpTemplate == null) {
        break missingId;
      }

      id = R.id.host_tv_title_template;
      AppCompatTextView hostTvTitleTemplate = ViewBindings.findChildViewById(rootView, id);
      if (hostTvTitleTemplate == null) {
        break missingId;
      }

      id = R.id.host_tv_title_userId;
      AppCompatTextView hostTvTitleUserId = ViewBindings.findChildViewById(rootView, id);
      if (hostTvTitleUserId == null) {
        break missingId;
      }

      id = R.id.iv_finger;
      AppCompatImageView ivFinger = ViewBindings.findChildViewById(rootView, id);
      if (ivFinger == null) {
        break missingId;
      }

      id = R.id.ll_fun;
      LinearLayoutCompat llFun = ViewBindings.findChildViewById(rootView, id);
      if (llFun == null) {
        break missingId;
      }

      id = R.id.nsv_log;
      NestedScrollView nsvLog = ViewBindings.findChildViewById(rootView, id);
      if (nsvLog == null) {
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

      id = R.id.tv_title_log;
      AppCompatTextView tvTitleLog = ViewBindings.findChildViewById(rootView, id);
      if (tvTitleLog == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the cast throws ClassCastException if the
      // root is not a LinearLayoutCompat.
      return new ActivityFingerprintWithDbBinding((LinearLayoutCompat) rootView, hostBtnCapture,
          hostBtnVerify, hostEtUserId, hostSpTemplate, hostTvTitleTemplate, hostTvTitleUserId,
          ivFinger, llFun, nsvLog, toolbar, tvLog, tvTitleLog);
    }
    // Converts the numeric id to its full name in package:type/entry form, so in the example above
    // the message ends with id/host_et_user_id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
