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
        g6.j_2.f(h, "h");
    }

    @Override
    public final void surfaceCreated(SurfaceHolder h) {
        g6.j_2.f(h, "h");
        Surface surface = h.getSurface();
        g6.j_2.e(surface, "getSurface(...)");
        VideoCallActivity videoCallActivity = activity;
        videoCallActivity.attachSurface(surface);
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder h) {
        g6.j_2.f(h, "h");
        VideoCallActivity videoCallActivity = activity;
        videoCallActivity.detachSurface();
    }
}
