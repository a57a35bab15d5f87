/*
 * Gives typed access to the views of the fragment_scanner layout. inflate builds the view tree and
 * hands its root to bind, which looks up each required child by resource ID, null-checks it and
 * passes them all to the private constructor. The result keeps final references to those views,
 * plus a nested PartOfflineWarningBinding for the i_offline_warning include. getRoot returns the
 * ConstraintLayout root for the caller to display. If a required child is absent, bind stops at
 * the first gap and throws a NullPointerException naming that ID, so the failure comes when the
 * binding is created rather than when the view is first used.
 */
package com.selvoza.androidapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.selvoza.androidapp.R;

public final class FragmentScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialCardView bFlashlight;

  @NonNull
  public final MaterialCardView bPausePlay;

  @NonNull
  public final FrameLayout cameraScannerFrame;

  @NonNull
  public final MaterialCardView cvEventHeader;

  @NonNull
  public final MaterialCardView cvOfflineSync;

  @NonNull
  public final MaterialCardView cvQuickScan;

  @NonNull
  public final MaterialCardView cvScanOut;

  /**
   * A binding object rather than a view. bind finds the include's root and wraps it with
   * PartOfflineWarningBinding.bind, so the included views are reached through this field.
   */
  @NonNull
  public final PartOfflineWarningBinding iOfflineWarning;

  @NonNull
  public final ImageView ivFlashlight;

  @NonNull
  public final ImageView ivPausePlay;

  @NonNull
  public final ImageView ivScanResultIconQuick;

  @NonNull
  public final LinearLayout llIssued;

  @NonNull
  public final LinearLayout llQuickScan;

  @NonNull
  public final LinearLayout llScanned;

  @NonNull
  public final TextView tvEventName;

  @NonNull
  public final TextView tvIssued;

  @NonNull
  public final TextView tvOffline;

  @NonNull
  public final TextView tvOfflineSync;

  @NonNull
  public final TextView tvScanned;

  @NonNull
  public final TextView tvTimestamp;

  private FragmentScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialCardView bFlashlight, @NonNull MaterialCardView bPausePlay,
      @NonNull FrameLayout cameraScannerFrame, @NonNull MaterialCardView cvEventHeader,
      @NonNull MaterialCardView cvOfflineSync, @NonNull MaterialCardView cvQuickScan,
      @NonNull MaterialCardView cvScanOut, @NonNull PartOfflineWarningBinding iOfflineWarning,
      @NonNull ImageView ivFlashlight, @NonNull ImageView ivPausePlay,
      @NonNull ImageView ivScanResultIconQuick, @NonNull LinearLayout llIssued,
      @NonNull LinearLayout llQuickScan, @NonNull LinearLayout llScanned,
      @NonNull TextView tvEventName, @NonNull TextView tvIssued, @NonNull TextView tvOffline,
      @NonNull TextView tvOfflineSync, @NonNull TextView tvScanned, @NonNull TextView tvTimestamp) {
    this.rootView = rootView;
    this.bFlashlight = bFlashlight;
    this.bPausePlay = bPausePlay;
    this.cameraScannerFrame = cameraScannerFrame;
    this.cvEventHeader = cvEventHeader;
    this.cvOfflineSync = cvOfflineSync;
    this.cvQuickScan = cvQuickScan;
    this.cvScanOut = cvScanOut;
    this.iOfflineWarning = iOfflineWarning;
    this.ivFlashlight = ivFlashlight;
    this.ivPausePlay = ivPausePlay;
    this.ivScanResultIconQuick = ivScanResultIconQuick;
    this.llIssued = llIssued;
    this.llQuickScan = llQuickScan;
    this.llScanned = llScanned;
    this.tvEventName = tvEventName;
    this.tvIssued = tvIssued;
    this.tvOffline = tvOffline;
    this.tvOfflineSync = tvOfflineSync;
    this.tvScanned = tvScanned;
    this.tvTimestamp = tvTimestamp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand with no parent. The root gets no layout params from a container and is not
    // attached, so the caller must add getRoot to a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach always false makes the call return the new root instead of parent,
    // which is what bind needs. Passing parent still lets the inflater build layout params that
    // suit it.
    View root = inflater.inflate(R.layout.fragment_scanner, parent, false);
    if (attachToParent) {
      // Attachment is done by hand so that root can still be bound. A caller passing true must
      // also pass a non-null parent, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentScannerBinding bind(@NonNull View rootView) {
    // Each lookup records its ID first, so a missing view can be named in the exception.
    int id;
    // Each break leaves this labeled block at the first null lookup and skips all later ones; the
    // return at its end is the only normal exit. For example, if cv_offlineSync is absent, the
    // lookups after it never run and id still holds R.id.cv_offlineSync.
    missingId: {
      id = R.id.b_flashlight;
      // ViewBindings.findChildViewById searches the subtrees under rootView, not rootView itself,
      // and yields null when no view has the ID.
      MaterialCardView bFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (bFlashlight == null) {
        break missingId;
      }

      id = R.id.b_pause_play;
      MaterialCardView bPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (bPausePlay == null) {
        break missingId;
      }

      id = R.id.camera_scanner_frame;
      FrameLayout cameraScannerFrame = ViewBindings.findChildViewById(rootView, id);
      if (cameraScannerFrame == null) {
        break missingId;
      }

      id = R.id.cv_event_header;
      MaterialCardView cvEventHeader = ViewBindings.findChildViewById(rootView, id);
      if (cvEventHeader == null) {
        break missingId;
      }

      id = R.id.cv_offlineSync;
      MaterialCardView cvOfflineSync = ViewBindings.findChildViewById(rootView, id);
      if (cvOfflineSync == null) {
        break missingId;
      }

      id = R.id.cv_quickScan;
      MaterialCardView cvQuickScan = ViewBindings.findChildViewById(rootView, id);
      if (cvQuickScan == null) {
        break missingId;
      }

      id = R.id.cv_scanOut;
      MaterialCardView cvScanOut = ViewBindings.findChildViewById(rootView, id);
      if (cvScanOut == null) {
        break missingId;
      }

      id = R.id.i_offline_warning;
      // Fetched as a plain View because the included layout decides its own root type. The null
      // check comes before the nested bind, so a missing include is reported under
      // i_offline_warning.
      View iOfflineWarning = ViewBindings.findChildViewById(rootView, id);
      if (iOfflineWarning == null) {
        break missingId;
      }
      PartOfflineWarningBinding binding_iOfflineWarning = PartOfflineWarningBinding.bind(iOfflineWarning);

      id = R.id.iv_flashlight;
      ImageView ivFlashlight = ViewBindings.findChildViewById(rootView, id);
      if (ivFlashlight == null) {
        break missingId;
      }

      id = R.id.iv_pause_play;
      ImageView ivPausePlay = ViewBindings.findChildViewById(rootView, id);
      if (ivPausePlay == null) {
        break missingId;
      }

      id = R.id.ivScanResultIconQuick;
      ImageView ivScanResultIconQuick = ViewBindings.findChildViewById(rootView, id);
      if (ivScanResultIconQuick == null) {
        break missingId;
      }

      id = R.id.ll_issued;
      LinearLayout llIssued = ViewBindings.findChildViewById(rootView, id);
      if (llIssued == null) {
        break missingId;
      }

      id = R.id.ll_quick_scan;
      LinearLayout llQuickScan = ViewBindings.findChildViewById(rootView, id);
      if (llQuickScan == null) {
        break missingId;
      }

      id = R.id.ll_scanned;
      LinearLayout llScanned = ViewBindings.findChildViewById(rootView, id);
      if (llScanned == null) {
        break missingId;
      }

      id = R.id.tv_event_name;
      TextView tvEventName = ViewBindings.findChildViewById(rootView, id);
      if (tvEventName == null) {
        break missingId;
      }

      id = R.id.tv_issued;
      TextView tvIssued = ViewBindings.findChildViewById(rootView, id);
      if (tvIssued == null) {
        break missingId;
      }

      id = R.id.tv_offline;
      TextView tvOffline = ViewBindings.findChildViewById(rootView, id);
      if (tvOffline == null) {
        break missingId;
      }

      id = R.id.tv_offlineSync;
      TextView tvOfflineSync = ViewBindings.findChildViewById(rootView, id);
      if (tvOfflineSync == null) {
        break missingId;
      }

      id = R.id.tv_scanned;
      TextView tvScanned = ViewBindings.findChildViewById(rootView, id);
      if (tvScanned == null) {
        break missingId;
      }

      id = R.id.tv_timestamp;
      TextView tvTimestamp = ViewBindings.findChildViewById(rootView, id);
      if (tvTimestamp == null) {
        break missingId;
      }

      // The cast comes after every lookup. A root that holds all the IDs but is not a
      // ConstraintLayout fails here with ClassCastException instead of the NullPointerException
      // below.
      return new FragmentScannerBinding((ConstraintLayout) rootView, bFlashlight, bPausePlay,
          cameraScannerFrame, cvEventHeader, cvOfflineSync, cvQuickScan, cvScanOut,
          binding_iOfflineWarning, ivFlashlight, ivPausePlay, ivScanResultIconQuick, llIssued,
          llQuickScan, llScanned, tvEventName, tvIssued, tvOffline, tvOfflineSync, tvScanned,
          tvTimestamp);
    }
    // The name has the form package:type/entry. For example, a missing tv_timestamp yields
    // "com.selvoza.androidapp:id/tv_timestamp".
    String missingId = rootView.getResources().getResourceName(id);
    // Reached only through a break, so id always holds the ID whose lookup returned null. The
    // message is the fixed prefix followed by the full resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
