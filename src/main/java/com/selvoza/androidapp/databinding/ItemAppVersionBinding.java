/*
 * Binds the two text views of the item_app_version layout, tvAppVersion and tvUpdate, which sit
 * under a LinearLayout root. inflate builds the tree and passes its root to bind. bind finds both
 * views by id and throws, naming the first one that is absent.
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

import com.selvoza.androidapp.R;

public final class ItemAppVersionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvUpdate;

  /**
   * Private, so every instance comes from bind with both text views already found.
   */
  private ItemAppVersionBinding(@NonNull LinearLayout rootView, @NonNull TextView tvAppVersion,
      @NonNull TextView tvUpdate) {
    this.rootView = rootView;
    this.tvAppVersion = tvAppVersion;
    this.tvUpdate = tvUpdate;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAppVersionBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, no layout params are built for the root until a container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAppVersionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the new root rather than parent. Passing parent
    // still shapes the root's layout params, and a true attachToParent needs parent to be
    // non-null.
    View root = inflater.inflate(R.layout.item_app_version, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAppVersionBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    // tv_app_version is checked first, so if both views were missing the message would name
    // tv_app_version.
    missingId: {
      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_update;
      TextView tvUpdate = ViewBindings.findChildViewById(rootView, id);
      if (tvUpdate == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root, or it throws ClassCastException.
      return new ItemAppVersionBinding((LinearLayout) rootView, tvAppVersion, tvUpdate);
    }
    // id is the id of the lookup that failed, because only a break leads here.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
