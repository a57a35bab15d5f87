/*
 * Holds direct references to the views of the fragment_support_dialog layout so callers can fill
 * them without repeated lookups. Instances come only from inflate or bind. inflate builds the view
 * tree from the layout and hands its root to bind. bind finds each of the twenty-four required
 * child views by id and passes them to the private constructor. Every reference is final and set
 * once, so a binding stays tied to the one tree it was built from.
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

public final class FragmentSupportDialogBinding implements ViewBinding {
  /**
   * Root of the tree that bind was given, cast to LinearLayout; it is kept private and exposed
   * only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The six LinearLayout fields, from llClientId to llEventName, are looked up and required like
   * the text views. Nothing in this class changes them, so their visibility and contents are left
   * to the code holding the binding.
   */
  @NonNull
  public final LinearLayout llClientId;

  @NonNull
  public final LinearLayout llClientPermission;

  @NonNull
  public final LinearLayout llClientUser;

  @NonNull
  public final LinearLayout llEventCardPlatform;

  @NonNull
  public final LinearLayout llEventId;

  @NonNull
  public final LinearLayout llEventName;

  /**
   * The eighteen TextView fields are plain references. This class writes no text into them, so any
   * value shown comes from the layout or from the caller.
   */
  @NonNull
  public final TextView tvAppMode;

  @NonNull
  public final TextView tvAppVersion;

  @NonNull
  public final TextView tvClientId;

  @NonNull
  public final TextView tvClientPermission;

  @NonNull
  public final TextView tvClientUser;

  @NonNull
  public final TextView tvEventCardPlatform;

  @NonNull
  public final TextView tvEventId;

  @NonNull
  public final TextView tvEventName;

  @NonNull
  public final TextView tvHeaderApp;

  @NonNull
  public final TextView tvHeaderClient;

  @NonNull
  public final TextView tvHeaderEvent;

  @NonNull
  public final TextView tvHeaderSupport;

  @NonNull
  public final TextView tvHeaderSystem;

  @NonNull
  public final TextView tvSupportEmail;

  @NonNull
  public final TextView tvSupportFaq;

  @NonNull
  public final TextView tvSupportPhone;

  @NonNull
  public final TextView tvSystemDevice;

  @NonNull
  public final TextView tvSystemVersion;

  /**
   * Private, so every instance goes through bind, which has already confirmed that none of these
   * arguments is null; the body only stores them.
   */
  private FragmentSupportDialogBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout llClientId, @NonNull LinearLayout llClientPermission,
      @NonNull LinearLayout llClientUser, @NonNull LinearLayout llEventCardPlatform,
      @NonNull LinearLayout llEventId, @NonNull LinearLayout llEventName, @NonNull TextView tvAppMode,
      @NonNull TextView tvAppVersion, @NonNull TextView tvClientId,
      @NonNull TextView tvClientPermission, @NonNull TextView tvClientUser,
      @NonNull TextView tvEventCardPlatform, @NonNull TextView tvEventId,
      @NonNull TextView tvEventName, @NonNull TextView tvHeaderApp, @NonNull TextView tvHeaderClient,
      @NonNull TextView tvHeaderEvent, @NonNull TextView tvHeaderSupport,
      @NonNull TextView tvHeaderSystem, @NonNull TextView tvSupportEmail,
      @NonNull TextView tvSupportFaq, @NonNull TextView tvSupportPhone,
      @NonNull TextView tvSystemDevice, @NonNull TextView tvSystemVersion) {
    this.rootView = rootView;
    this.llClientId = llClientId;
    this.llClientPermission = llClientPermission;
    this.llClientUser = llClientUser;
    this.llEventCardPlatform = llEventCardPlatform;
    this.llEventId = llEventId;
    this.llEventName = llEventName;
    this.tvAppMode = tvAppMode;
    this.tvAppVersion = tvAppVersion;
    this.tvClientId = tvClientId;
    this.tvClientPermission = tvClientPermission;
    this.tvClientUser = tvClientUser;
    this.tvEventCardPlatform = tvEventCardPlatform;
    this.tvEventId = tvEventId;
    this.tvEventName = tvEventName;
    this.tvHeaderApp = tvHeaderApp;
    this.tvHeaderClient = tvHeaderClient;
    this.tvHeaderEvent = tvHeaderEvent;
    this.tvHeaderSupport = tvHeaderSupport;
    this.tvHeaderSystem = tvHeaderSystem;
    this.tvSupportEmail = tvSupportEmail;
    this.tvSupportFaq = tvSupportFaq;
    this.tvSupportPhone = tvSupportPhone;
    this.tvSystemDevice = tvSystemDevice;
    this.tvSystemVersion = tvSystemVersion;
  }

  /**
   * Returns the same root on every call, typed as LinearLayout rather than View to match the cast
   * made in bind.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSupportDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater cannot build layout params for the root, so layout_ attributes
    // on the root element take effect only once some container supplies params when the view is
    // added.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSupportDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching, because LayoutInflater.inflate returns the
    // parent instead of the new root when it attaches, and bind needs the new root. Passing parent
    // still lets the inflater build layout params for the root that suit the parent's type.
    View root = inflater.inflate(R.layout.fragment_support_dialog, parent, false);
    // attachToParent set to true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root has been attached, so if a required view is missing the exception
    // comes after the root is already inside parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSupportDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id set, so the error below can name it.
    int id;
    // Each lookup goes through ViewBindings.findChildViewById, which searches the views beneath
    // rootView, so the root's own id never counts as a match. Lookups run in the order written, so
    // the first absent id is the one reported. For example, if tv_app_mode and tv_system_version
    // were both missing, the message would name tv_app_mode.
    missingId: {
      id = R.id.ll_client_id;
      LinearLayout llClientId = ViewBindings.findChildViewById(rootView, id);
      if (llClientId == null) {
        break missingId;
      }

      id = R.id.ll_client_permission;
      LinearLayout llClientPermission = ViewBindings.findChildViewById(rootView, id);
      if (llClientPermission == null) {
        break missingId;
      }

      id = R.id.ll_client_user;
      LinearLayout llClientUser = ViewBindings.findChildViewById(rootView, id);
      if (llClientUser == null) {
        break missingId;
      }

      id = R.id.ll_event_card_platform;
      LinearLayout llEventCardPlatform = ViewBindings.findChildViewById(rootView, id);
      if (llEventCardPlatform == null) {
        break missingId;
      }

      id = R.id.ll_event_id;
      LinearLayout llEventId = ViewBindings.findChildViewById(rootView, id);
      if (llEventId == null) {
        break missingId;
      }

      id = R.id.ll_event_name;
      LinearLayout llEventName = ViewBindings.findChildViewById(rootView, id);
      if (llEventName == null) {
        break missingId;
      }

      // The text view checks follow the six layout checks, so a missing row layout is reported
      // ahead of any missing text view.
      id = R.id.tv_app_mode;
      TextView tvAppMode = ViewBindings.findChildViewById(rootView, id);
      if (tvAppMode == null) {
        break missingId;
      }

      id = R.id.tv_app_version;
      TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAppVersion == null) {
        break missingId;
      }

      id = R.id.tv_client_id;
      TextView tvClientId = ViewBindings.findChildViewById(rootView, id);
      if (tvClientId == null) {
        break missingId;
      }

      id = R.id.tv_client_permission;
      TextView tvClientPermission = ViewBindings.findChildViewById(rootView, id);
      if (tvClientPermission == null) {
        break missingId;
      }

      id = R.id.tv_client_user;
      TextView tvClientUser = ViewBindings.findChildViewById(rootView, id);
      if (tvClientUser == null) {
        break missingId;
      }

      id = R.id.tv_event_card_platform;
      TextView tvEventCardPlatform = ViewBindings.findChildViewById(rootView, id);
      if (tvEventCardPlatform == null) {
        break missingId;
      }

      id = R.id.tv_event_id;
      TextView tvEventId = ViewBindings.findChildViewById(rootView, id);
      if (tvEventId == null) {
        break missingId;
      }

      id = R.id.tv_event_name;
      TextView tvEventName = ViewBindings.findChildViewById(rootView, id);
      if (tvEventName == null) {
        break missingId;
      }

      id = R.id.tv_header_app;
      TextView tvHeaderApp = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderApp == null) {
        break missingId;
      }

      id = R.id.tv_header_client;
      TextView tvHeaderClient = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderClient == null) {
        break missingId;
      }

      id = R.id.tv_header_event;
      TextView tvHeaderEvent = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderEvent == null) {
        break missingId;
      }

      id = R.id.tv_header_support;
      TextView tvHeaderSupport = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSupport == null) {
        break missingId;
      }

      id = R.id.tv_header_system;
      TextView tvHeaderSystem = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderSystem == null) {
        break missingId;
      }

      id = R.id.tv_support_email;
      TextView tvSupportEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportEmail == null) {
        break missingId;
      }

      id = R.id.tv_support_faq;
      TextView tvSupportFaq = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportFaq == null) {
        break missingId;
      }

      id = R.id.tv_support_phone;
      TextView tvSupportPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvSupportPhone == null) {
        break missingId;
      }

      id = R.id.tv_system_device;
      TextView tvSystemDevice = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemDevice == null) {
        break missingId;
      }

      // Last check. Once it passes, every argument the constructor needs is non-null.
      id = R.id.tv_system_version;
      TextView tvSystemVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvSystemVersion == null) {
        break missingId;
      }

      // Reached only after all twenty-four lookups succeeded. rootView must itself be a
      // LinearLayout, or this cast throws ClassCastException even though every child was found.
      return new FragmentSupportDialogBinding((LinearLayout) rootView, llClientId,
          llClientPermission, llClientUser, llEventCardPlatform, llEventId, llEventName, tvAppMode,
          tvAppVersion, tvClientId, tvClientPermission, tvClientUser, tvEventCardPlatform,
          tvEventId, tvEventName, tvHeaderApp, tvHeaderClient, tvHeaderEvent, tvHeaderSupport,
          tvHeaderSystem, tvSupportEmail, tvSupportFaq, tvSupportPhone, tvSystemDevice,
          tvSystemVersion);
    }
    // Code here runs only after a break, so id still holds the id whose lookup failed.
    // getResourceName turns it into readable text of the form package:id/ll_client_id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here, rather than returning a binding with a null field, keeps the NonNull promise
    // on every public field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
