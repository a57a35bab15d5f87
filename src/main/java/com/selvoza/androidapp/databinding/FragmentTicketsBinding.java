/*
 * Binds the views of the fragment_tickets layout. inflate builds the tree and passes its root to
 * bind, which finds seven child views by id and stores them, with the root, in final fields.
 * Callers reach the search field, list, progress bar and refresh container through these fields
 * instead of looking views up themselves. If any of those views is absent, bind throws, so an
 * instance never holds a null reference.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.selvoza.androidapp.R;

public final class FragmentTicketsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialCardView cvSearch;

  @NonNull
  public final EditText edtSearch;

  @NonNull
  public final LinearLayout llTickets;

  @NonNull
  public final ProgressBar pbLoading;

  /**
   * refresh is only found and stored; no listener is attached here, so the refresh behaviour
   * belongs to whoever holds the binding.
   */
  @NonNull
  public final SwipeRefreshLayout refresh;

  @NonNull
  public final RecyclerView rvTickets;

  @NonNull
  public final TextView tvTs;

  /**
   * Private, so only bind creates instances, and it does so only after checking every argument.
   */
  private FragmentTicketsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialCardView cvSearch, @NonNull EditText edtSearch,
      @NonNull LinearLayout llTickets, @NonNull ProgressBar pbLoading,
      @NonNull SwipeRefreshLayout refresh, @NonNull RecyclerView rvTickets, @NonNull TextView tvTs) {
    this.rootView = rootView;
    this.cvSearch = cvSearch;
    this.edtSearch = edtSearch;
    this.llTickets = llTickets;
    this.pbLoading = pbLoading;
    this.refresh = refresh;
    this.rvTickets = rvTickets;
    this.tvTs = tvTs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTicketsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTicketsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the root gets layout params suited to it. Attaching is done
    // separately, because inflate would otherwise return parent instead of the new root that bind
    // needs.
    View root = inflater.inflate(R.layout.fragment_tickets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTicketsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    // Lookups search beneath rootView in the order written, so the first absent id is the one
    // reported. For example, if edt_search and tv_ts were both missing, the message would name
    // edt_search.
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

      id = R.id.ll_tickets;
      LinearLayout llTickets = ViewBindings.findChildViewById(rootView, id);
      if (llTickets == null) {
        break missingId;
      }

      id = R.id.pb_loading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      // The id here is refresh, with no prefix; the message on failure names it as given.
      id = R.id.refresh;
      SwipeRefreshLayout refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.rv_tickets;
      RecyclerView rvTickets = ViewBindings.findChildViewById(rootView, id);
      if (rvTickets == null) {
        break missingId;
      }

      id = R.id.tv_ts;
      TextView tvTs = ViewBindings.findChildViewById(rootView, id);
      if (tvTs == null) {
        break missingId;
      }

      // rootView must be a LinearLayout; any other root type makes this cast throw
      // ClassCastException after all seven children were found.
      return new FragmentTicketsBinding((LinearLayout) rootView, cvSearch, edtSearch, llTickets,
          pbLoading, refresh, rvTickets, tvTs);
    }
    // Every path that reaches here comes from a break, so id still holds the id of the lookup that
    // failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
