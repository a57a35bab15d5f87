/*
 * Holds typed references to the views of the dialog_input layout: two text inputs (et and et2),
 * their wrapping layouts (til and til2), and a text view (tv). inflate creates the tree and calls
 * bind, which requires all five views below the root and returns a binding holding them with the
 * root. If any view is missing, bind throws instead. Callers read the public fields directly and
 * get the root from getRoot.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.selvoza.androidapp.R;

public final class DialogInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText et;

  @NonNull
  public final TextInputEditText et2;

  @NonNull
  public final TextInputLayout til;

  @NonNull
  public final TextInputLayout til2;

  @NonNull
  public final TextView tv;

  /**
   * Stores the already-checked views as given; it is private so that no binding can hold a null
   * required view.
   */
  private DialogInputBinding(@NonNull LinearLayout rootView, @NonNull TextInputEditText et,
      @NonNull TextInputEditText et2, @NonNull TextInputLayout til, @NonNull TextInputLayout til2,
      @NonNull TextView tv) {
    this.rootView = rootView;
    this.et = et;
    this.et2 = et2;
    this.til = til;
    this.til2 = til2;
    this.tv = tv;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInputBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent, so the result is detached and its root carries no
    // container layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false lets the parent supply layout parameters while adding
    // the root only when requested; a true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.dialog_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInputBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      // Views are checked in the order et, et2, til, til2, tv; if several are missing, the error
      // names only the first, e.g. et when both et and tv are absent.
      id = R.id.et;
      TextInputEditText et = ViewBindings.findChildViewById(rootView, id);
      if (et == null) {
        break missingId;
      }

      id = R.id.et2;
      TextInputEditText et2 = ViewBindings.findChildViewById(rootView, id);
      if (et2 == null) {
        break missingId;
      }

      id = R.id.til;
      TextInputLayout til = ViewBindings.findChildViewById(rootView, id);
      if (til == null) {
        break missingId;
      }

      id = R.id.til2;
      TextInputLayout til2 = ViewBindings.findChildViewById(rootView, id);
      if (til2 == null) {
        break missingId;
      }

      id = R.id.tv;
      TextView tv = ViewBindings.findChildViewById(rootView, id);
      if (tv == null) {
        break missingId;
      }

      // The cast requires the dialog layout's root to be a LinearLayout; otherwise
      // ClassCastException is thrown here.
      return new DialogInputBinding((LinearLayout) rootView, et, et2, til, til2, tv);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
