/*
 * Gives typed, final references to the eleven views of the activity_enrol_finger_print layout,
 * among them two AppCompatSpinner fields, an EditText and a CardView. Both inflate overloads end
 * in bind. bind finds each view under the root by id in alphabetical order of field name and
 * passes them to the private constructor. A missing view makes bind throw a NullPointerException
 * naming its id, so no partly filled binding is ever returned.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elmelio.fap10_20.R;

public final class ActivityEnrolFingerPrintBinding implements ViewBinding {
  /**
   * Exposed through getRoot. bind casts the received view to LinearLayout, so the layout's top
   * element must be a LinearLayout or a subclass.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnEnrol;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final CardView cardViewEnrol;

  @NonNull
  public final TextView devStatu;

  /**
   * Held as AppCompatSpinner. The binding sets no adapter or selection listener on it; those are
   * left to the caller.
   */
  @NonNull
  public final AppCompatSpinner employeeIDSp;

  @NonNull
  public final EditText employeeName;

  @NonNull
  public final AppCompatSpinner fingerNameSp;

  @NonNull
  public final TextView fpData;

  @NonNull
  public final ImageView ivFinger;

  @NonNull
  public final TextView statusEnrol;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Private, so instances come only from bind, which has already rejected every null argument. The
   * references are stored as given.
   */
  private ActivityEnrolFingerPrintBinding(@NonNull LinearLayout rootView, @NonNull Button btnEnrol,
      @NonNull Button btnSave, @NonNull CardView cardViewEnrol, @NonNull TextView devStatu,
      @NonNull AppCompatSpinner employeeIDSp, @NonNull EditText employeeName,
      @NonNull AppCompatSpinner fingerNameSp, @NonNull TextView fpData, @NonNull ImageView ivFinger,
      @NonNull TextView statusEnrol, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.btnEnrol = btnEnrol;
    this.btnSave = btnSave;
    this.cardViewEnrol = cardViewEnrol;
    this.devStatu = devStatu;
    this.employeeIDSp = employeeIDSp;
    this.employeeName = employeeName;
    this.fingerNameSp = fingerNameSp;
    this.fpData = fpData;
    this.ivFinger = ivFinger;
    this.statusEnrol = statusEnrol;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEnrolFingerPrintBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, leaving placement of the returned root to the
    // caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEnrolFingerPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false: a given parent only supplies layout params, and attaching happens next.
    // parent must be non-null when attachToParent is true, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_enrol_finger_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so a missing view throws only after the root has been
    // added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityEnrolFingerPrintBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id and throws below.
    int id;
    missingId: {
      // The lookup order decides which id is reported. If both employeeName and toolbar are
      // missing, the break comes at employeeName and toolbar is never searched for.
      id = R.id.btn_enrol;
      Button btnEnrol = ViewBindings.findChildViewById(rootView, id);
      if (btnEnrol == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.card_viewEnrol;
      CardView cardViewEnrol = ViewBindings.findChildViewById(rootView, id);
      if (cardViewEnrol == null) {
        break missingId;
      }

      id = R.id.devStatu;
      TextView devStatu = ViewBindings.findChildViewById(rootView, id);
      if (devStatu == null) {
        break missingId;
      }

      id = R.id.employeeIDSp;
      AppCompatSpinner employeeIDSp = ViewBindings.findChildViewById(rootView, id);
      if (employeeIDSp == null) {
        break missingId;
      }

      id = R.id.employeeName;
      // The generic lookup result is cast to EditText on assignment. A view with this id of an
      // unrelated class fails with ClassCastException here rather than being reported as missing.
      EditText employeeName = ViewBindings.findChildViewById(rootView, id);
      if (employeeName == null) {
        break missingId;
      }

      id = R.id.fingerNameSp;
      AppCompatSpinner fingerNameSp = ViewBindings.findChildViewById(rootView, id);
      if (fingerNameSp == null) {
        break missingId;
      }

      id = R.id.fpData;
      TextView fpData = ViewBindings.findChildViewById(rootView, id);
      if (fpData == null) {
        break missingId;
      }

      id = R.id.iv_finger;
      ImageView ivFinger = ViewBindings.findChildViewById(rootView, id);
      if (ivFinger == null) {
        break missingId;
      }

      id = R.id.status_enrol;
      TextView statusEnrol = ViewBindings.findChildViewById(rootView, id);
      if (statusEnrol == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all eleven lookups succeeded. The argument order must follow the
      // constructor, since the two Button and the several TextView parameters could be swapped
      // without a compile error.
      return new ActivityEnrolFingerPrintBinding((LinearLayout) rootView, btnEnrol, btnSave,
          cardViewEnrol, devStatu, employeeIDSp, employeeName, fingerNameSp, fpData, ivFinger,
          statusEnrol, toolbar);
    }
    // id still holds the lookup that failed, so the message carries a name such as
    // com.elmelio.fap10_20:id/btn_enrol.
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing toolbar, the message reads Missing required view with ID:
    // com.elmelio.fap10_20:id/toolbar.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
