/*
 * Binds the layout_zm_phone_india_kyc layout to typed fields: inflate builds the tree, and bind
 * looks up the five child views by ID in field order before calling the private constructor. The
 * root must be a LinearLayout because bind casts it. Any missing view raises a
 * NullPointerException carrying that view's resource name, so a returned binding never has a field
 * left unset.
 */
package us.zoom.proguard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import us.zoom.videomeetings.R;

/**
 * View binding for layout_zm_phone_india_kyc.
 */
public final class PhoneIndiaKycBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView imgAlert;

  @NonNull
  public final ImageView imgAlertClose;

  @NonNull
  public final LinearLayout linAlert;

  @NonNull
  public final TextView txtAlert;

  @NonNull
  public final TextView txtTry;

  private PhoneIndiaKycBinding(@NonNull LinearLayout rootView, @NonNull ImageView imgAlert,
      @NonNull ImageView imgAlertClose, @NonNull LinearLayout linAlert, @NonNull TextView txtAlert,
      @NonNull TextView txtTry) {
    this.rootView = rootView;
    this.imgAlert = imgAlert;
    this.imgAlertClose = imgAlertClose;
    this.linAlert = linAlert;
    this.txtAlert = txtAlert;
    this.txtTry = txtTry;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Same LinearLayout that bind received as rootView.
    return rootView;
  }

  @NonNull
  public static PhoneIndiaKycBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PhoneIndiaKycBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so a parent only supplies layout params; attachToParent true
    // then adds the root via addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.layout_zm_phone_india_kyc, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneIndiaKycBinding bind(@NonNull View rootView) {
    int id;
    // id is set before every lookup, so the first null result breaks out with id naming that view,
    // and later lookups are not attempted.
    missingId: {
      id = R.id.imgAlert;
      ImageView imgAlert = ViewBindings.findChildViewById(rootView, id);
      if (imgAlert == null) {
        break missingId;
      }

      id = R.id.imgAlertClose;
      ImageView imgAlertClose = ViewBindings.findChildViewById(rootView, id);
      if (imgAlertClose == null) {
        break missingId;
      }

      id = R.id.linAlert;
      LinearLayout linAlert = ViewBindings.findChildViewById(rootView, id);
      if (linAlert == null) {
        break missingId;
      }

      id = R.id.txtAlert;
      TextView txtAlert = ViewBindings.findChildViewById(rootView, id);
      if (txtAlert == null) {
        break missingId;
      }

      id = R.id.txt_try;
      TextView txtTry = ViewBindings.findChildViewById(rootView, id);
      if (txtTry == null) {
        break missingId;
      }

      // All five views were found; a root that is not a LinearLayout fails here with
      // ClassCastException.
      return new PhoneIndiaKycBinding((LinearLayout) rootView, imgAlert, imgAlertClose, linAlert,
          txtAlert, txtTry);
    }
    // getResourceName turns the failing ID into package:type/name form for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
