/*
 * Exposes the fragment_mesh_map layout as a FrameLayout root holding an osmdroid MapView and two
 * buttons. inflate builds the view tree and passes its root to bind. bind finds the three children
 * by ID and throws, naming the first one it cannot find, so a returned binding always has all
 * three.
 */
package net.almelix.mesh.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.almelix.mesh.R;

import org.osmdroid.views.MapView;

public final class FragmentMeshMapBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button buttonMapType;

  @NonNull
  public final Button buttonRecenter;

  @NonNull
  public final MapView mapView;

  private FragmentMeshMapBinding(@NonNull FrameLayout rootView, @NonNull Button buttonMapType,
      @NonNull Button buttonRecenter, @NonNull MapView mapView) {
    this.rootView = rootView;
    this.buttonMapType = buttonMapType;
    this.buttonRecenter = buttonRecenter;
    this.mapView = mapView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMeshMapBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMeshMapBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the inflater returning this layout's root, which bind needs;
    // parent, when given, still shapes the root's layout parameters.
    View root = inflater.inflate(R.layout.fragment_mesh_map, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMeshMapBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing view.
    int id;
    missingId: {
      id = R.id.buttonMapType;
      Button buttonMapType = ViewBindings.findChildViewById(rootView, id);
      if (buttonMapType == null) {
        break missingId;
      }

      id = R.id.buttonRecenter;
      Button buttonRecenter = ViewBindings.findChildViewById(rootView, id);
      if (buttonRecenter == null) {
        break missingId;
      }

      id = R.id.mapView;
      // The result is cast to osmdroid's MapView on assignment, so a view with this ID of another
      // class throws ClassCastException.
      MapView mapView = ViewBindings.findChildViewById(rootView, id);
      if (mapView == null) {
        break missingId;
      }

      // This root is cast to FrameLayout, unlike the LinearLayout roots of the activity bindings;
      // a root of any other class throws here.
      return new FragmentMeshMapBinding((FrameLayout) rootView, buttonMapType, buttonRecenter,
          mapView);
    }
    // Example: with both buttons present and mapView absent, id equals R.id.mapView when the block
    // exits, so that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
