/*
 * Bundles one deferred action into a Runnable: the constructor stores an integer kind and a target
 * object, and run() switches on kind, casts target to the type that branch expects and makes one
 * call or small state update on it. Kinds 0 to 28 each have their own branch, and every other
 * value, including negatives, falls to the default branch, which drives a SessionHolder's host.
 * Apart from the two final fields nothing is kept between runs. A target whose type does not match
 * its kind fails with ClassCastException only when run() is reached, not at construction.
 */
package app.ui.dispatch;

import android.app.Activity;
import android.app.Application;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ScrollView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import pending.PendingRunnable;

import tasks.Refreshable;
import tasks.RenderTask;
import tasks.ServiceCallback;
import tasks.Updatable;

import recreate.ActivityLifecycleCallbacks;
import recreate.ActivityRecreateHelper;

import dropdown.DropdownController;
import dropdown.PopupHelper;

import content.ColorResolver;

import app.mesh.LocationCallback;

import com.google.android.material.carousel.CarouselLayoutManager;
import com.google.android.material.textfield.TextInputLayout;

import diag.MetricsSession;

import futures.CancelableTask;
import futures.UnregisterTask;

import screens.ActivityHost;
import screens.ClickDispatcher;

import checks.NullChecks;

import errors.UnmatchedBranchException;

import media.CacheEntry;
import media.Closeable;
import media.Controller;
import media.SearchState;

import cache.CacheOwner;
import maps.EntryMap;

import java.lang.reflect.Method;
import java.util.Collection;

import net.almelix.mesh.service.ChazMeshService;
import net.almelix.mesh.ui.TransportTestActivity;
import net.almelix.mesh.ui.VideoCallActivity;

import org.jivesoftware.smack.ScheduledAction;
import org.jivesoftware.smackx.commands.AdHocCommandManager;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.ping.PingManager;

import support.Coordinator;
import support.Presenter;
import support.SessionHolder;

import util.SessionUtils;
import util.ThreadChecks;

import lambdas.DispatchTask;

public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(); any value outside 0..28 goes to the default branch, so an
     * unexpected number treats target as a SessionHolder.
     */
    public final int kind;
    /**
     * Receiver of the action; its runtime type must match the cast used by the branch for kind.
     */
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        // Shared flag used only by case 8 (whether to invoke the reflective relaunch) and by the
        // default branch (whether the host state is 7); it starts true and each of those branches
        // clears it when its condition fails.
        boolean z = true;
        switch (this.kind) {
            case 0:
                ((DeferredAction) this.target).execute();
                return;
            case 1:
                // The lifecycle owner's counters and flags are read directly, and the two checks
                // below are independent, so one run can send nothing, pause only, stop only (when
                // pause was sent earlier) or pause then stop.
                ProcessLifecycleOwner processLifecycleOwner = (ProcessLifecycleOwner) this.target;
                LifecycleRegistry lifecycleRegistry = processLifecycleOwner.registry;
                // ON_PAUSE is sent only when no activity is resumed at the moment this runs:
                // resumedCounter 0 sends it, while 1 skips it.
                if (processLifecycleOwner.resumedCounter == 0) {
                    processLifecycleOwner.pauseSent = true;
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                // ON_STOP needs both a zero started count and a pause already sent, so stop is
                // never dispatched ahead of pause; stopSent is set after the event is handled.
                if (processLifecycleOwner.startedCounter == 0 && processLifecycleOwner.pauseSent) {
                    lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    processLifecycleOwner.stopSent = true;
                    return;
                }
                return;
            case 2:
                ((ActivityHost) this.target).invalidateOptionsMenu();
                return;
            case 3:
                PendingRunnable pendingRunnable = (PendingRunnable) this.target;
                Runnable runnable = pendingRunnable.pendingAction;
                // The action is cleared only after it returns, so it runs at most once per
                // successful run; if it throws, pendingAction stays set and a later run retries
                // it.
                if (runnable != null) {
                    runnable.run();
                    pendingRunnable.pendingAction = null;
                    return;
                }
                return;
            case 4:
                ClickDispatcher.dispatch((ClickDispatcher) this.target);
                return;
            case 5:
                Coordinator coordinator = (Coordinator) this.target;
                // Collapses only when the host is in state 2; in any other state this branch does
                // nothing.
                if (coordinator.host.state == 2) {
                    coordinator.host.collapse(false);
                    return;
                }
                return;
            case 6:
                Presenter presenter = (Presenter) this.target;
                // Settles only when the host is in state 4; any other state is left as is.
                if (presenter.host.state == 4) {
                    presenter.host.settle();
                    return;
                }
                return;
            case 7:
                CancelableTask cancelableTask = (CancelableTask) this.target;
                cancelableTask.cancel(true);
                return;
            case 8:
                // The steps below prefer the platform recreate() and use ActivityRecreateHelper's
                // reflective relaunch only on pre-28 levels where its methods were found.
                Activity activity = (Activity) this.target;
                // A finishing activity is left alone, so it is not relaunched while being torn
                // down.
                if (activity.isFinishing()) {
                    return;
                }
                Handler handler = ActivityRecreateHelper.mainHandler;
                Method method = ActivityRecreateHelper.requestRelaunchMethod;
                // On API 28 and above recreate() is used directly, with no reflection.
                if (Build.VERSION.SDK_INT >= 28) {
                    activity.recreate();
                    return;
                } else if ((Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27) && method == null) {
                    activity.recreate();
                    return;
                } else if (ActivityRecreateHelper.performStopMethod == null && ActivityRecreateHelper.performStopLegacyMethod == null) {
                    activity.recreate();
                    return;
                } else {
                    // Becomes true only once the relaunch step has been reached; a null field
                    // value or any thrown Throwable leaves it false, so recreate() runs at the
                    // end.
                    boolean relaunched = false;
                    try {
                        // The activity's token and main-thread object are read through fields held
                        // by ActivityRecreateHelper; a null for either ends this path before any
                        // callbacks are registered.
                        Object obj = ActivityRecreateHelper.tokenField.get(activity);
                        if (obj != null) {
                            Object obj2 = ActivityRecreateHelper.mainThreadField.get(activity);
                            if (obj2 != null) {
                                Application application = activity.getApplication();
                                // Callbacks for this activity are registered before the relaunch
                                // starts, and a DispatchTask of kind 3 holding the token is queued
                                // on the main handler, so it runs only after this method returns.
                                ActivityLifecycleCallbacks callbacks = new ActivityLifecycleCallbacks(activity);
                                application.registerActivityLifecycleCallbacks(callbacks);
                                handler.post(new DispatchTask(callbacks, 3, obj));
                                // z stays true only on API 26 and 27, where the checks above
                                // guarantee requestRelaunchMethod is non-null; other pre-28 levels
                                // use plain recreate() inside the same register and unregister
                                // bracket.
                                if (Build.VERSION.SDK_INT != 26 && Build.VERSION.SDK_INT != 27) {
                                    z = false;
                                }
                                try {
                                    if (z) {
                                        // Invoked on the main-thread object with the token first
                                        // and nine arguments in all; nulls, zero and false fill
                                        // the remaining slots.
                                        method.invoke(obj2, obj, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                } finally {
                                    // Unregistering is posted from a finally block, so it is
                                    // queued even when the invoke or recreate throws; being posted
                                    // after the kind-3 task on the same handler, it runs after
                                    // that task.
                                    handler.post(new UnregisterTask(application, 4, callbacks));
                                }
                                relaunched = true;
                            }
                        }
                    } catch (Throwable th) {
                        // any failure falls back to a plain recreate below
                    }
                    // Reached with relaunched false when a field was null or anything threw, so
                    // the activity is still recreated.
                    if (!relaunched) {
                        activity.recreate();
                    }
                    return;
                }
            case 9:
                ((PopupHelper) this.target).setChecked(true);
                return;
            case 10:
                DropdownController dropdownController = (DropdownController) this.target;
                // The end icon's checked state and the dirty flag are both taken from whether the
                // popup is showing at the moment this runs, so the two agree after each run.
                boolean isPopupShowing = dropdownController.autoCompleteTextView.isPopupShowing();
                dropdownController.setEndIconChecked(isPopupShowing);
                dropdownController.dropdownPopupDirty = isPopupShowing;
                return;
            case 11:
                ((TextInputLayout) this.target).B.requestLayout();
                return;
            case 12:
                ((com.google.android.material.timepicker.e_2) this.target).m();
                return;
            case 13:
                // Removing the location updates stands in ChazMeshService.stopLocationUpdates()
                ((ChazMeshService) this.target).stopLocationUpdates();
                return;
            case 14:
                ((CarouselLayoutManager) this.target).j0();
                return;
            case 15:
                TransportTestActivity transportTestActivity = (TransportTestActivity) this.target;
                int i4 = TransportTestActivity.clinitMarker;
                // The target must be non-null, and the binding must be initialized.
                NullChecks.checkNotNullParameter(transportTestActivity, "this$0");
                MetricsSession metricsSession = transportTestActivity.binding;
                // Scrolls the view with 130, which is View.FOCUS_DOWN, so it moves to its bottom;
                // a null binding ends in an exception, since throw null raises
                // NullPointerException if the helper returns.
                if (metricsSession != null) {
                    ((ScrollView) metricsSession.scrollView).fullScroll(130);
                    return;
                } else {
                    NullChecks.throwUninitializedProperty("binding");
                    throw null;
                }
            case 16:
                VideoCallActivity videoCallActivity = (VideoCallActivity) this.target;
                int i5 = VideoCallActivity.clinitMarker;
                NullChecks.checkNotNullParameter(videoCallActivity, "this$0");
                // Button enablement is chosen from the call state's ordinal: 0 enables only start
                // and resets the mute label to MUTE, 1 and 2 enable only end, and 3 enables end,
                // mute and camera with start disabled; any other ordinal throws
                // UnmatchedBranchException.
                int ordinal = videoCallActivity.callState.ordinal();
                if (ordinal == 0) {
                    // binding is read again before each button, and a read that finds null throws,
                    // so buttons already updated in this branch keep their new state.
                    MetricsSession metricsSession2 = videoCallActivity.binding;
                    if (metricsSession2 != null) {
                        ((Button) metricsSession2.startButton).setEnabled(true);
                        MetricsSession metricsSession3 = videoCallActivity.binding;
                        if (metricsSession3 != null) {
                            ((Button) metricsSession3.endButton).setEnabled(false);
                            MetricsSession metricsSession4 = videoCallActivity.binding;
                            if (metricsSession4 != null) {
                                ((Button) metricsSession4.muteButton).setEnabled(false);
                                MetricsSession metricsSession5 = videoCallActivity.binding;
                                if (metricsSession5 != null) {
                                    ((Button) metricsSession5.cameraButton).setEnabled(false);
                                    MetricsSession metricsSession6 = videoCallActivity.binding;
                                    if (metricsSession6 != null) {
                                        ((Button) metricsSession6.muteButton).setText("MUTE");
                                        return;
                                    } else {
                                        NullChecks.throwUninitializedProperty("binding");
                                        throw null;
                                    }
                                } else {
                                    NullChecks.throwUninitializedProperty("binding");
                                    throw null;
                                }
                            } else {
                                NullChecks.throwUninitializedProperty("binding");
                                throw null;
                            }
                        } else {
                            NullChecks.throwUninitializedProperty("binding");
                            throw null;
                        }
                    } else {
                        NullChecks.throwUninitializedProperty("binding");
                        throw null;
                    }
                } else if (ordinal == 1) {
                    MetricsSession metricsSession7 = videoCallActivity.binding;
                    if (metricsSession7 != null) {
                        ((Button) metricsSession7.startButton).setEnabled(false);
                        MetricsSession metricsSession8 = videoCallActivity.binding;
                        if (metricsSession8 != null) {
                            ((Button) metricsSession8.endButton).setEnabled(true);
                            MetricsSession metricsSession9 = videoCallActivity.binding;
                            if (metricsSession9 != null) {
                                ((Button) metricsSession9.muteButton).setEnabled(false);
                                MetricsSession metricsSession10 = videoCallActivity.binding;
                                if (metricsSession10 != null) {
                                    ((Button) metricsSession10.cameraButton).setEnabled(false);
                                    return;
                                } else {
                                    NullChecks.throwUninitializedProperty("binding");
                                    throw null;
                                }
                            } else {
                                NullChecks.throwUninitializedProperty("binding");
                                throw null;
                            }
                        } else {
                            NullChecks.throwUninitializedProperty("binding");
                            throw null;
                        }
                    } else {
                        NullChecks.throwUninitializedProperty("binding");
                        throw null;
                    }
                } else if (ordinal == 2) {
                    MetricsSession metricsSession11 = videoCallActivity.binding;
                    if (metricsSession11 != null) {
                        ((Button) metricsSession11.startButton).setEnabled(false);
                        MetricsSession metricsSession12 = videoCallActivity.binding;
                        if (metricsSession12 != null) {
                            ((Button) metricsSession12.endButton).setEnabled(true);
                            MetricsSession metricsSession13 = videoCallActivity.binding;
                            if (metricsSession13 != null) {
                                ((Button) metricsSession13.muteButton).setEnabled(false);
                                MetricsSession metricsSession14 = videoCallActivity.binding;
                                if (metricsSession14 != null) {
                                    ((Button) metricsSession14.cameraButton).setEnabled(false);
                                    return;
                                } else {
                                    NullChecks.throwUninitializedProperty("binding");
                                    throw null;
                                }
                            } else {
                                NullChecks.throwUninitializedProperty("binding");
                                throw null;
                            }
                        } else {
                            NullChecks.throwUninitializedProperty("binding");
                            throw null;
                        }
                    } else {
                        NullChecks.throwUninitializedProperty("binding");
                        throw null;
                    }
                } else if (ordinal != 3) {
                    throw new UnmatchedBranchException();
                } else {
                    MetricsSession metricsSession15 = videoCallActivity.binding;
                    if (metricsSession15 != null) {
                        ((Button) metricsSession15.startButton).setEnabled(false);
                        MetricsSession metricsSession16 = videoCallActivity.binding;
                        if (metricsSession16 != null) {
                            ((Button) metricsSession16.endButton).setEnabled(true);
                            MetricsSession metricsSession17 = videoCallActivity.binding;
                            if (metricsSession17 != null) {
                                ((Button) metricsSession17.muteButton).setEnabled(true);
                                MetricsSession metricsSession18 = videoCallActivity.binding;
                                if (metricsSession18 != null) {
                                    ((Button) metricsSession18.cameraButton).setEnabled(true);
                                    return;
                                } else {
                                    NullChecks.throwUninitializedProperty("binding");
                                    throw null;
                                }
                            } else {
                                NullChecks.throwUninitializedProperty("binding");
                                throw null;
                            }
                        } else {
                            NullChecks.throwUninitializedProperty("binding");
                            throw null;
                        }
                    } else {
                        NullChecks.throwUninitializedProperty("binding");
                        throw null;
                    }
                }
            case 17:
                ((Closeable) this.target).close();
                return;
            case 18:
                SearchState searchState = (SearchState) this.target;
                // dirty is set before refresh() is called, so it is already true while refresh
                // runs.
                searchState.dirty = true;
                searchState.refresh();
                return;
            case 19:
                ((Controller) this.target).stop();
                return;
            case 20:
                CacheOwner cacheOwner = (CacheOwner) this.target;
                EntryMap entryMap = (EntryMap) cacheOwner.entries;
                // A null entries map skips the branch entirely.
                if (entryMap != null) {
                    for (CacheEntry cacheEntry : (Collection<CacheEntry>) entryMap.values()) {
                        // The main-thread check runs for each entry before its release, and
                        // released is set only after release() returns, so an entry whose release
                        // throws stays unmarked and the loop stops there.
                        ThreadChecks.checkMainThread();
                        cacheEntry.release();
                        cacheEntry.released = true;
                    }
                    return;
                }
                return;
            case 21:
                ((Refreshable) this.target).refresh();
                return;
            case 22:
                ScheduledAction.a((ScheduledAction) this.target);
                return;
            case 23:
                AdHocCommandManager.a((AdHocCommandManager) this.target);
                return;
            case 24:
                ServiceDiscoveryManager.b((ServiceDiscoveryManager) this.target);
                return;
            case 25:
                ((PingManager) this.target).pingServerIfNecessary();
                return;
            case 26:
                View view = (View) this.target;
                // Flag 1 is InputMethodManager.SHOW_IMPLICIT; the input method service is looked
                // up from the view's own context.
                ColorResolver.getSystemService(view.getContext(), InputMethodManager.class).showSoftInput(view, 1);
                return;
            case 27:
                ((Updatable) this.target).update();
                return;
            case 28:
                ((RenderTask) this.target).render();
                return;
            default:
                SessionHolder sessionHolder = (SessionHolder) this.target;
                // A cancelled holder does nothing. Otherwise z becomes whether host.state equals 7
                // and is passed to SessionUtils.checkState, after which the host is expanded or
                // collapsed, both with true, according to isExpanding().
                if (!sessionHolder.cancelled) {
                    if (sessionHolder.session.host.state != 7) {
                        z = false;
                    }
                    SessionUtils.checkState(null, z);
                    if (sessionHolder.session.isExpanding()) {
                        sessionHolder.session.host.expand(true);
                        return;
                    } else {
                        sessionHolder.session.host.collapse(true);
                        return;
                    }
                }
                return;
        }
    }

    /**
     * Fixes kind to 28, so run() calls render() on the given task; only renderTask is stored.
     */
    public DispatchRunnable(RenderTask renderTask, ServiceCallback serviceCallback) {
        this.kind = 28;
        this.target = renderTask;
    }
}
