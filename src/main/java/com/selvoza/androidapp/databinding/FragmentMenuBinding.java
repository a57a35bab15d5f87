package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.selvoza.androidapp.R;

/**
 * Holds the views of the fragment_menu layout. The included event header and app version are
 * exposed as their own bindings rather than as plain views. Every field is non-null once bind
 * returns.
 */
public final class FragmentMenuBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ItemAppVersionBinding appVersion;

  @NonNull
  public final ProgressBar guestTimestampProgressbar;

  @NonNull
  public final GridView gvMenu;

  @NonNull
  public final ItemHeaderBinding header;

  @NonNull
  public final TextView tvSync;

  private FragmentMenuBinding(@NonNull ConstraintLayout rootView,
      @NonNull ItemAppVersionBinding appVersion, @NonNull ProgressBar guestTimestampProgressbar,
      @NonNull GridView gvMenu, @NonNull ItemHeaderBinding header, @NonNull TextView tvSync) {
    this.rootView = rootView;
    this.appVersion = appVersion;
    this.guestTimestampProgressbar = guestTimestampProgressbar;
    this.gvMenu = gvMenu;
    this.header = header;
    this.tvSync = tvSync;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False keeps the layout root as the return value. When attaching, parent must be non-null and
    // receives the view before bind runs.
    View root = inflater.inflate(R.layout.fragment_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each id in order and throws on the first missing one. The root must be a
   * ConstraintLayout, or the cast at construction fails with ClassCastException.
   */
  @NonNull
  public static FragmentMenuBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    missingId: {
      id = R.id.app_version;
      View appVersion = ViewBindings.findChildViewById(rootView, id);
      if (appVersion == null) {
        break missingId;
      }
      // The include is bound once its root is found; a view missing inside it is reported by
      // ItemAppVersionBinding, not by the missing-id error below.
      ItemAppVersionBinding binding_appVersion = ItemAppVersionBinding.bind(appVersion);

      id = R.id.guest_timestamp_progressbar;
      ProgressBar guestTimestampProgressbar = ViewBindings.findChildViewById(rootView, id);
      if (guestTimestampProgressbar == null) {
        break missingId;
      }

      id = R.id.gv_menu;
      GridView gvMenu = ViewBindings.findChildViewById(rootView, id);
      if (gvMenu == null) {
        break missingId;
      }

      id = R.id.header;
      View header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }
      // The include is bound once its root is found; a view missing inside it is reported by
      // ItemHeaderBinding, not by the missing-id error below.
      ItemHeaderBinding binding_header = ItemHeaderBinding.bind(header);

      id = R.id.tv_sync;
      TextView tvSync = ViewBindings.findChildViewById(rootView, id);
      if (tvSync == null) {
        break missingId;
      }

      // Only this cast checks the root type, after every lookup has passed.
      return new FragmentMenuBinding((ConstraintLayout) rootView, binding_appVersion,
          guestTimestampProgressbar, gvMenu, binding_header, tvSync);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
