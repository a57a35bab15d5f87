/*
 * Binds the fragment_events layout to typed fields. inflate builds the view tree and hands its
 * root to bind, which looks up each child by id, checks that it is present and passes them all to
 * the private constructor. Callers reach the root through getRoot and the children through the
 * public final fields. Nothing is shared between instances, so each inflate or bind call gives a
 * separate binding over that tree.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.tabs.TabLayout;
import com.selvoza.androidapp.R;

/**
 * Holds the views of the fragment_events layout: the sync banner, the search box, the three filter
 * tabs and the event list. Every field is non-null once bind returns.
 */
public final class FragmentEventsBinding implements ViewBinding {
  /**
   * Exposed only through getRoot, which returns it with its LinearLayout type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cvSearch;

  @NonNull
  public final EditText edtSearch;

  @NonNull
  public final LinearLayout llSync;

  @NonNull
  public final ProgressBar pbLoading;

  @NonNull
  public final RecyclerView rvProfile;

  @NonNull
  public final TabLayout tlFilter;

  @NonNull
  public final TextView tvNoEvents;

  @NonNull
  public final TextView tvPastInfo;

  /**
   * Private, so a binding only comes from inflate or bind, which have checked every view first;
   * that is what makes the NonNull fields hold.
   */
  private FragmentEventsBinding(@NonNull LinearLayout rootView, @NonNull MaterialCardView cvSearch,
      @NonNull EditText edtSearch, @NonNull LinearLayout llSync, @NonNull ProgressBar pbLoading,
      @NonNull RecyclerView rvProfile, @NonNull TabLayout tlFilter, @NonNull TextView tvNoEvents,
      @NonNull TextView tvPastInfo) {
    this.rootView = rootView;
    this.cvSearch = cvSearch;
    this.edtSearch = edtSearch;
    this.llSync = llSync;
    this.pbLoading = pbLoading;
    this.rvProfile = rvProfile;
    this.tlFilter = tlFilter;
    this.tvNoEvents = tvNoEvents;
    this.tvPastInfo = tvPastInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached.
   */
  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEventsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so its layout params are used, but attaching is left to the explicit
    // addView below, so bind gets the inflated root in either case. With attachToParent true,
    // parent must be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.fragment_events, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Resolves each id in declaration order and throws on the first missing one.
   */
  @NonNull
  public static FragmentEventsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    // Labelled block: each lookup either falls through to the next or breaks to the throw, so the
    // return is reached only when all eight views were found.
    missingId: {
      id = R.id.cv_search;
      MaterialCardView cvSearch = ViewBindings.findChildViewById(rootView, id);
      if (cvSearch == null) {
        break missingId;
      }

      id = R.id.edt_search;
      EditText edtSearch = ViewBindings.findChildViewById(rootView, id);
      if (edtSearch == null) {
        break missingId;
      }

      id = R.id.ll_sync;
      LinearLayout llSync = ViewBindings.findChildViewById(rootView, id);
      if (llSync == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      id = R.id.rv_profile;
      RecyclerView rvProfile = ViewBindings.findChildViewById(rootView, id);
      if (rvProfile == null) {
        break missingId;
      }

      id = R.id.tl_filter;
      TabLayout tlFilter = ViewBindings.findChildViewById(rootView, id);
      if (tlFilter == null) {
        break missingId;
      }

      id = R.id.tv_no_events;
      TextView tvNoEvents = ViewBindings.findChildViewById(rootView, id);
      if (tvNoEvents == null) {
        break missingId;
      }

      id = R.id.tv_past_info;
      TextView tvPastInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvPastInfo == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other root fails here with ClassCastException, after all
      // lookups succeed.
      return new FragmentEventsBinding((LinearLayout) rootView, cvSearch, edtSearch, llSync,
          pbLoading, rvProfile, tlFilter, tvNoEvents, tvPastInfo);
    }
    // getResourceName gives the full name, of the form package:id/tv_no_events, so the message
    // names the exact layout id that was absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
