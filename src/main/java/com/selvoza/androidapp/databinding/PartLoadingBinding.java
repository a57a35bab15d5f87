/*
 * Wraps the part_loading layout, whose root is a single FrameLayout with no child lookups. inflate
 * loads the layout and bind only checks the root for null and casts it.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.selvoza.androidapp.R;

public final class PartLoadingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout partLoading;

  private PartLoadingBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout partLoading) {
    this.rootView = rootView;
    this.partLoading = partLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PartLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PartLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.part_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PartLoadingBinding bind(@NonNull View rootView) {
    // Annotations are not enforced at runtime, so this check makes a null root fail with the
    // message rootView instead of producing a binding whose fields are null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // partLoading is the root itself, so both fields hold the same FrameLayout; a root of another
    // type throws ClassCastException here.
    FrameLayout partLoading = (FrameLayout) rootView;

    return new PartLoadingBinding((FrameLayout) rootView, partLoading);
  }
}
