/*
 * Hands the holder's Surface to attachSurface when it is created and calls detachSurface when it
 * is destroyed. Size and format changes are ignored.
 */
package app.mesh.ui;

import android.view.Surface;
import android.view.SurfaceHolder;

import net.almelix.mesh.ui.VideoCallActivity;

/**
 * Forwards surface creation and destruction to the video call activity.
 */
public final class VideoSurfaceCallback implements SurfaceHolder.Callback {

    public final VideoCallActivity activity;

    public VideoSurfaceCallback(VideoCallActivity videoCallActivity) {
        activity = videoCallActivity;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        Surface surface = holder.getSurface();
        activity.attachSurface(surface);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        // Android treats the surface as invalid once surfaceDestroyed returns, so any use of it
        // has to end within detachSurface.
        activity.detachSurface();
    }
}
