/*
 * Binds the activity_video_call layout to typed fields: five buttons, a CameraX PreviewView, a
 * SurfaceView and a status text, all beneath a LinearLayout root. inflate inflates the layout,
 * optionally adds it to a parent, and passes the root to bind. bind resolves each ID in
 * declaration order and returns the binding only when all eight views are present; it throws for
 * the first one it cannot find.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

public final class ActivityVideoCallBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button buttonBack;

  @NonNull
  public final Button buttonCall;

  @NonNull
  public final Button buttonFlipCamera;

  @NonNull
  public final Button buttonHangup;

  @NonNull
  public final Button buttonMute;

  /**
   * Typed as the CameraX PreviewView class, so the layout must declare that class or a subclass of
   * it for this ID.
   */
  @NonNull
  public final PreviewView previewLocalVideo;

  @NonNull
  public final SurfaceView surfaceRemoteVideo;

  @NonNull
  public final TextView textCallStatus;

  private ActivityVideoCallBinding(@NonNull LinearLayout rootView, @NonNull Button buttonBack,
      @NonNull Button buttonCall, @NonNull Button buttonFlipCamera, @NonNull Button buttonHangup,
      @NonNull Button buttonMute, @NonNull PreviewView previewLocalVideo,
      @NonNull SurfaceView surfaceRemoteVideo, @NonNull TextView textCallStatus) {
    this.rootView = rootView;
    this.buttonBack = buttonBack;
    this.buttonCall = buttonCall;
    this.buttonFlipCamera = buttonFlipCamera;
    this.buttonHangup = buttonHangup;
    this.buttonMute = buttonMute;
    this.previewLocalVideo = previewLocalVideo;
    this.surfaceRemoteVideo = surfaceRemoteVideo;
    this.textCallStatus = textCallStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the root carries no layout parameters from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_video_call, parent, false);
    // addView runs here, after inflating with attachToRoot false, so the method still returns this
    // binding's root. A null parent with attachToParent true throws NullPointerException at this
    // call.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCallBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonBack;
      Button buttonBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonBack == null) {
        break missingId;
      }

      id = R.id.buttonCall;
      Button buttonCall = ViewBindings.findChildViewById(rootView, id);
      if (buttonCall == null) {
        break missingId;
      }

      id = R.id.buttonFlipCamera;
      Button buttonFlipCamera = ViewBindings.findChildViewById(rootView, id);
      if (buttonFlipCamera == null) {
        break missingId;
      }

      id = R.id.buttonHangup;
      Button buttonHangup = ViewBindings.findChildViewById(rootView, id);
      if (buttonHangup == null) {
        break missingId;
      }

      id = R.id.buttonMute;
      Button buttonMute = ViewBindings.findChildViewById(rootView, id);
      if (buttonMute == null) {
        break missingId;
      }

      id = R.id.previewLocalVideo;
      // The generic lookup result is cast on assignment, so a view with this ID of another class
      // raises ClassCastException instead of counting as missing.
      PreviewView previewLocalVideo = ViewBindings.findChildViewById(rootView, id);
      if (previewLocalVideo == null) {
        break missingId;
      }

      id = R.id.surfaceRemoteVideo;
      SurfaceView surfaceRemoteVideo = ViewBindings.findChildViewById(rootView, id);
      if (surfaceRemoteVideo == null) {
        break missingId;
      }

      id = R.id.textCallStatus;
      TextView textCallStatus = ViewBindings.findChildViewById(rootView, id);
      if (textCallStatus == null) {
        break missingId;
      }

      // The root cast requires a LinearLayout; a root of another class throws ClassCastException
      // at this point.
      return new ActivityVideoCallBinding((LinearLayout) rootView, buttonBack, buttonCall,
          buttonFlipCamera, buttonHangup, buttonMute, previewLocalVideo, surfaceRemoteVideo,
          textCallStatus);
    }
    // Example: if the five buttons are found but previewLocalVideo is absent, id holds
    // R.id.previewLocalVideo at the break and that resource name ends the message. The two later
    // views are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
