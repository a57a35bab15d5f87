/*
 * Binds the fragment_scan_result_dialog layout to typed fields. inflate creates the tree, bind
 * finds the seven children by id, and the private constructor stores them with the root. A failed
 * lookup ends in a NullPointerException naming the missing id, and a root that is not a
 * LinearLayout ends in a ClassCastException.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

/**
 * Holds the views of the fragment_scan_result_dialog layout: the status icon, title and message,
 * the OK button and the confirm/cancel pair. Every field is non-null once bind returns.
 */
public final class FragmentScanResultDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button bCancel;

  @NonNull
  public final Button bConfirm;

  @NonNull
  public final Button bOk;

  @NonNull
  public final ImageView ivStatus;

  @NonNull
  public final LinearLayout llConfirm;

  @NonNull
  public final TextView tvMsg;

  @NonNull
  public final TextView tvTitle;

  /**
   * Only reached from bind after every lookup has succeeded, which is what lets each field be
   * marked NonNull.
   */
  private FragmentScanResultDialogBinding(@NonNull LinearLayout rootView, @NonNull Button bCancel,
      @NonNull Button bConfirm, @NonNull Button bOk, @NonNull ImageView ivStatus,
      @NonNull LinearLayout llConfirm, @NonNull TextView tvMsg, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.bCancel = bCancel;
    this.bConfirm = bConfirm;
    this.bOk = bOk;
    this.ivStatus = ivStatus;
    this.llConfirm = llConfirm;
    this.tvMsg = tvMsg;
    this.tvTitle = tvTitle;
  }

  /**
   * Returns the same LinearLayout on each call; the covariant return type spares callers a cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScanResultDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the root has no container layout params and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScanResultDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not handed to the inflater; the root is added by hand so bind always
    // receives the inflated root itself. A true flag with a null parent throws at addView.
    View root = inflater.inflate(R.layout.fragment_scan_result_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws on the first id not found, in declaration order.
   */
  @NonNull
  public static FragmentScanResultDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    // Lookups run from b_cancel to tv_title; the return is reached only when all seven are found,
    // so a partial binding is never built.
    missingId: {
      id = R.id.b_cancel;
      Button bCancel = ViewBindings.findChildViewById(rootView, id);
      if (bCancel == null) {
        break missingId;
      }

      id = R.id.b_confirm;
      Button bConfirm = ViewBindings.findChildViewById(rootView, id);
      if (bConfirm == null) {
        break missingId;
      }

      id = R.id.b_ok;
      Button bOk = ViewBindings.findChildViewById(rootView, id);
      if (bOk == null) {
        break missingId;
      }

      id = R.id.iv_status;
      ImageView ivStatus = ViewBindings.findChildViewById(rootView, id);
      if (ivStatus == null) {
        break missingId;
      }

      id = R.id.ll_confirm;
      LinearLayout llConfirm = ViewBindings.findChildViewById(rootView, id);
      if (llConfirm == null) {
        break missingId;
      }

      id = R.id.tv_msg;
      TextView tvMsg = ViewBindings.findChildViewById(rootView, id);
      if (tvMsg == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast fails after every lookup succeeds.
      return new FragmentScanResultDialogBinding((LinearLayout) rootView, bCancel, bConfirm, bOk,
          ivStatus, llConfirm, tvMsg, tvTitle);
    }
    // Resolves the id to its full resource name for the message; the exception type is
    // NullPointerException even though no null is dereferenced here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
