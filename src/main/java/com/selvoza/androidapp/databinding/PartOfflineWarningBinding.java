/*
 * Wraps the part_offline_warning layout, whose root is one LinearLayout and has no child lookups.
 * inflate loads it, optionally adds it to parent, and bind turns the root into the binding after a
 * null check.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvoza.androidapp.R;

public final class PartOfflineWarningBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout llOfflineWarning;

  private PartOfflineWarningBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llOfflineWarning) {
    this.rootView = rootView;
    this.llOfflineWarning = llOfflineWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartOfflineWarningBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartOfflineWarningBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true with a null parent throws from addView, since attaching is done
    // separately from inflation.
    View root = inflater.inflate(R.layout.part_offline_warning, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartOfflineWarningBinding bind(@NonNull View rootView) {
    // Runtime guard behind the @NonNull annotation: a null root throws here with the message
    // rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // No search happens; llOfflineWarning and rootView are the same LinearLayout, and a root of
    // another type fails on this cast with ClassCastException.
    LinearLayout llOfflineWarning = (LinearLayout) rootView;

    return new PartOfflineWarningBinding((LinearLayout) rootView, llOfflineWarning);
  }
}
