/*
 * Gives typed, final references to the twenty-eight views of the activity_clone_fingerprints
 * layout, which mix platform widgets, a RecyclerView and Material components. Both inflate
 * overloads end in bind. bind finds each view under the root by id in a fixed order and passes
 * them, with the root, to the private constructor. The first lookup that returns null makes bind
 * throw a NullPointerException naming that id. So a returned binding never holds a null field, and
 * no partly filled binding is ever produced.
 */
package com.elmelio.fap10_20.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.elmelio.fap10_20.R;

public final class ActivityCloneFingerprintsBinding implements ViewBinding {
  /**
   * Returned by getRoot. bind casts the view it receives to LinearLayout, so the layout's top
   * element must be a LinearLayout or a subclass of it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnClear;

  @NonNull
  public final MaterialButton btnClone;

  @NonNull
  public final MaterialButton btnModeEquipment;

  @NonNull
  public final MaterialButton btnModeMatricule;

  @NonNull
  public final MaterialButton btnSearch;

  @NonNull
  public final MaterialButton btnSelectAll;

  @NonNull
  public final MaterialButton btnViewLocal;

  @NonNull
  public final MaterialCardView cardProgress;

  @NonNull
  public final MaterialCardView cardResults;

  @NonNull
  public final MaterialCardView cardSummary;

  @NonNull
  public final LinearLayout containerEquipment;

  @NonNull
  public final LinearLayout containerMatricule;

  /**
   * Both text inputs are AutoCompleteTextView, so callers can attach a suggestion adapter to them.
   * This class only stores the references and supplies no adapter.
   */
  @NonNull
  public final AutoCompleteTextView etEquipmentName;

  @NonNull
  public final AutoCompleteTextView etMatricule;

  @NonNull
  public final LinearProgressIndicator progressBar;

  /**
   * Only the RecyclerView reference is kept here. No adapter or layout manager is set by this
   * class, so the list shows nothing until a caller provides them.
   */
  @NonNull
  public final RecyclerView rvFingerprints;

  @NonNull
  public final FrameLayout snackbarContainer;

  @NonNull
  public final MaterialButtonToggleGroup toggleCloneMode;

  /**
   * Typed as MaterialToolbar. The same R.id.toolbar constant is read as a plain Toolbar in the
   * clocking binding, and each binding's lookup casts to its own declared type.
   */
  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvProgressDetails;

  @NonNull
  public final TextView tvProgressPercent;

  @NonNull
  public final TextView tvProgressStatus;

  @NonNull
  public final TextView tvResultCount;

  @NonNull
  public final TextView tvResultTitle;

  @NonNull
  public final TextView tvSelectedCount;

  @NonNull
  public final TextView tvSummary;

  @NonNull
  public final TextView tvTotalSize;

  /**
   * Private and reached only from bind, after each of the twenty-eight lookups has returned
   * non-null. The references are stored without further checks.
   */
  private ActivityCloneFingerprintsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCancel, @NonNull MaterialButton btnClear,
      @NonNull MaterialButton btnClone, @NonNull MaterialButton btnModeEquipment,
      @NonNull MaterialButton btnModeMatricule, @NonNull MaterialButton btnSearch,
      @NonNull MaterialButton btnSelectAll, @NonNull MaterialButton btnViewLocal,
      @NonNull MaterialCardView cardProgress, @NonNull MaterialCardView cardResults,
      @NonNull MaterialCardView cardSummary, @NonNull LinearLayout containerEquipment,
      @NonNull LinearLayout containerMatricule, @NonNull AutoCompleteTextView etEquipmentName,
      @NonNull AutoCompleteTextView etMatricule, @NonNull LinearProgressIndicator progressBar,
      @NonNull RecyclerView rvFingerprints, @NonNull FrameLayout snackbarContainer,
      @NonNull MaterialButtonToggleGroup toggleCloneMode, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvProgressDetails, @NonNull TextView tvProgressPercent,
      @NonNull TextView tvProgressStatus, @NonNull TextView tvResultCount,
      @NonNull TextView tvResultTitle, @NonNull TextView tvSelectedCount, @NonNull TextView tvSummary,
      @NonNull TextView tvTotalSize) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnClear = btnClear;
    this.btnClone = btnClone;
    this.btnModeEquipment = btnModeEquipment;
    this.btnModeMatricule = btnModeMatricule;
    this.btnSearch = btnSearch;
    this.btnSelectAll = btnSelectAll;
    this.btnViewLocal = btnViewLocal;
    this.cardProgress = cardProgress;
    this.cardResults = cardResults;
    this.cardSummary = cardSummary;
    this.containerEquipment = containerEquipment;
    this.containerMatricule = containerMatricule;
    this.etEquipmentName = etEquipmentName;
    this.etMatricule = etMatricule;
    this.progressBar = progressBar;
    this.rvFingerprints = rvFingerprints;
    this.snackbarContainer = snackbarContainer;
    this.toggleCloneMode = toggleCloneMode;
    this.toolbar = toolbar;
    this.tvProgressDetails = tvProgressDetails;
    this.tvProgressPercent = tvProgressPercent;
    this.tvProgressStatus = tvProgressStatus;
    this.tvResultCount = tvResultCount;
    this.tvResultTitle = tvResultTitle;
    this.tvSelectedCount = tvSelectedCount;
    this.tvSummary = tvSummary;
    this.tvTotalSize = tvTotalSize;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same LinearLayout on every call. It is the view the binding was built from,
    // whether that came from inflate or from a direct caller of bind.
    return rootView;
  }

  @NonNull
  public static ActivityCloneFingerprintsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attaches nothing, so the root has no container-specific layout
    // params and the caller must place it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCloneFingerprintsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false on purpose: parent, when given, only shapes the root's layout params, and
    // attaching happens in the next step. parent must be non-null when attachToParent is true,
    // since addView is called on it.
    View root = inflater.inflate(R.layout.activity_clone_fingerprints, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the optional addView, so if it throws for a missing view, the root is
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static ActivityCloneFingerprintsBinding bind(@NonNull View rootView) {
    // On the first missing view, breaks out with its id and throws below.
    int id;
    missingId: {
      // Lookups go in alphabetical order of field name, so the error names the earliest missing
      // one. If btn_cancel and tv_summary are both absent, the break comes at btn_cancel and
      // tv_summary is never looked up.
      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_clear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_clone;
      MaterialButton btnClone = ViewBindings.findChildViewById(rootView, id);
      if (btnClone == null) {
        break missingId;
      }

      id = R.id.btn_mode_equipment;
      MaterialButton btnModeEquipment = ViewBindings.findChildViewById(rootView, id);
      if (btnModeEquipment == null) {
        break missingId;
      }

      id = R.id.btn_mode_matricule;
      MaterialButton btnModeMatricule = ViewBindings.findChildViewById(rootView, id);
      if (btnModeMatricule == null) {
        break missingId;
      }

      id = R.id.btn_search;
      MaterialButton btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      MaterialButton btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.btn_view_local;
      MaterialButton btnViewLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnViewLocal == null) {
        break missingId;
      }

      id = R.id.card_progress;
      MaterialCardView cardProgress = ViewBindings.findChildViewById(rootView, id);
      if (cardProgress == null) {
        break missingId;
      }

      id = R.id.card_results;
      MaterialCardView cardResults = ViewBindings.findChildViewById(rootView, id);
      if (cardResults == null) {
        break missingId;
      }

      id = R.id.card_summary;
      MaterialCardView cardSummary = ViewBindings.findChildViewById(rootView, id);
      if (cardSummary == null) {
        break missingId;
      }

      id = R.id.container_equipment;
      LinearLayout containerEquipment = ViewBindings.findChildViewById(rootView, id);
      if (containerEquipment == null) {
        break missingId;
      }

      id = R.id.container_matricule;
      LinearLayout containerMatricule = ViewBindings.findChildViewById(rootView, id);
      if (containerMatricule == null) {
        break missingId;
      }

      id = R.id.et_equipment_name;
      // The lookup's generic result is cast to the declared type on assignment. A view with this
      // id but of another class therefore fails here with ClassCastException instead of being
      // reported as missing.
      AutoCompleteTextView etEquipmentName = ViewBindings.findChildViewById(rootView, id);
      if (etEquipmentName == null) {
        break missingId;
      }

      id = R.id.et_matricule;
      AutoCompleteTextView etMatricule = ViewBindings.findChildViewById(rootView, id);
      if (etMatricule == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rv_fingerprints;
      RecyclerView rvFingerprints = ViewBindings.findChildViewById(rootView, id);
      if (rvFingerprints == null) {
        break missingId;
      }

      id = R.id.snackbar_container;
      FrameLayout snackbarContainer = ViewBindings.findChildViewById(rootView, id);
      if (snackbarContainer == null) {
        break missingId;
      }

      id = R.id.toggle_clone_mode;
      // The group and the two mode buttons are looked up as separate views. This class stores all
      // three and wires no checked state or listener between them.
      MaterialButtonToggleGroup toggleCloneMode = ViewBindings.findChildViewById(rootView, id);
      if (toggleCloneMode == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_progress_details;
      TextView tvProgressDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressDetails == null) {
        break missingId;
      }

      id = R.id.tv_progress_percent;
      TextView tvProgressPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressPercent == null) {
        break missingId;
      }

      id = R.id.tv_progress_status;
      TextView tvProgressStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvProgressStatus == null) {
        break missingId;
      }

      id = R.id.tv_result_count;
      TextView tvResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCount == null) {
        break missingId;
      }

      id = R.id.tv_result_title;
      TextView tvResultTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvResultTitle == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      id = R.id.tv_summary;
      TextView tvSummary = ViewBindings.findChildViewById(rootView, id);
      if (tvSummary == null) {
        break missingId;
      }

      id = R.id.tv_total_size;
      // Last of the twenty-eight lookups. When only tv_total_size is missing, all twenty-seven
      // earlier searches still run before the break.
      TextView tvTotalSize = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalSize == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The argument order must match the constructor's
      // parameter list exactly, because many neighbouring parameters share a type (eight
      // MaterialButton, eight TextView) and a swap would still compile.
      return new ActivityCloneFingerprintsBinding((LinearLayout) rootView, btnCancel, btnClear,
          btnClone, btnModeEquipment, btnModeMatricule, btnSearch, btnSelectAll, btnViewLocal,
          cardProgress, cardResults, cardSummary, containerEquipment, containerMatricule,
          etEquipmentName, etMatricule, progressBar, rvFingerprints, snackbarContainer,
          toggleCloneMode, toolbar, tvProgressDetails, tvProgressPercent, tvProgressStatus,
          tvResultCount, tvResultTitle, tvSelectedCount, tvSummary, tvTotalSize);
    }
    // id still holds the lookup that failed, so the message carries a name such as
    // com.elmelio.fap10_20:id/btn_cancel.
    String missingId = rootView.getResources().getResourceName(id);
    // For a missing tv_total_size, the thrown message reads Missing required view with ID:
    // com.elmelio.fap10_20:id/tv_total_size.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
