/*
 * Wraps the activity_login layout and holds five required children: the two TextInputEditText
 * fields Pwd and UserName, a login button, a card view and a LinearLayout. bind checks them all
 * before the private constructor runs, and a missing one ends in a NullPointerException naming its
 * resource.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.elmelio.fap10_20.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextInputEditText Pwd;

  @NonNull
  public final TextInputEditText UserName;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final CardView cardView;

  @NonNull
  public final LinearLayout logoContainer;

  /**
   * Stores the five views found by bind; the root is the ConstraintLayout cast there.
   */
  private ActivityLoginBinding(@NonNull ConstraintLayout rootView, @NonNull TextInputEditText Pwd,
      @NonNull TextInputEditText UserName, @NonNull Button btnLogin, @NonNull CardView cardView,
      @NonNull LinearLayout logoContainer) {
    this.rootView = rootView;
    this.Pwd = Pwd;
    this.UserName = UserName;
    this.btnLogin = btnLogin;
    this.cardView = cardView;
    this.logoContainer = logoContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if any, only supplies layout params during inflation; attaching happens after,
    // by addView, and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first view that is missing.
    int id;
    // The search order matters only for reporting: Pwd and UserName are checked first, so with
    // UserName absent, id is left at R.id.UserName and btn_login, cardView and logo_container are
    // not searched.
    missingId: {
      id = R.id.Pwd;
      TextInputEditText Pwd = ViewBindings.findChildViewById(rootView, id);
      if (Pwd == null) {
        break missingId;
      }

      id = R.id.UserName;
      TextInputEditText UserName = ViewBindings.findChildViewById(rootView, id);
      if (UserName == null) {
        break missingId;
      }

      id = R.id.btn_login;
      Button btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.cardView;
      CardView cardView = ViewBindings.findChildViewById(rootView, id);
      if (cardView == null) {
        break missingId;
      }

      id = R.id.logo_container;
      LinearLayout logoContainer = ViewBindings.findChildViewById(rootView, id);
      if (logoContainer == null) {
        break missingId;
      }

      // Runs only after all five lookups succeed; a root that is not a ConstraintLayout fails the
      // cast with ClassCastException.
      return new ActivityLoginBinding((ConstraintLayout) rootView, Pwd, UserName, btnLogin,
          cardView, logoContainer);
    }
    // The UserName example gives a message ending in id/UserName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
