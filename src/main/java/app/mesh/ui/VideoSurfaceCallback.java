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
    public final void surfaceChanged(SurfaceHolder h, int format, int w, int hh) {
    }

    @Override
    public final void surfaceCreated(SurfaceHolder h) {
        Surface surface = h.getSurface();
        VideoCallActivity videoCallActivity = activity;
        videoCallActivity.attachSurface(surface);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder h) {
        VideoCallActivity videoCallActivity = activity;
        videoCallActivity.detachSurface();
    }
}
