/*
 * Coroutine body that reports the end of a gateway internet test: it shows the result message as a
 * long toast, re-enables the button that started the test and restores that button's label. direct
 * picks the plain test button, otherwise the proxy test button, and proxyAddress only affects the
 * label.
 */
package app.mesh.ui;

import android.widget.Button;
import android.widget.Toast;

import net.almelix.mesh.databinding.ActivityGatewayBinding;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

import net.almelix.mesh.ui.GatewayActivity;

public final class InternetTestCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final GatewayActivity activity;
    public final String message;
    public final boolean direct;
    public final String proxyAddress;

    public InternetTestCoroutine(GatewayActivity gatewayActivity, String message, boolean direct, String proxyAddress, Continuation continuation) {
        super(2, continuation);
        this.activity = gatewayActivity;
        this.message = message;
        this.direct = direct;
        this.proxyAddress = proxyAddress;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        return new InternetTestCoroutine(this.activity, this.message, this.direct, this.proxyAddress, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // Runs the body straight through on the new instance and returns Unit; the body itself
        // never suspends.
        InternetTestCoroutine coroutine = (InternetTestCoroutine) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Any failure passed in is rethrown before the UI is touched. Views are changed below, so
        // the launching scope must run this on the main thread.
        ResultKt.throwOnFailure(result);
        Toast.makeText(this.activity, this.message, Toast.LENGTH_LONG).show();
        ActivityGatewayBinding binding = this.activity.binding;
        if (binding == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        (this.direct ? binding.buttonTestInternet : binding.buttonTestProxy).setEnabled(true);
        // Example: direct false with a non-empty proxyAddress labels the proxy button Test
        // Internet via Proxy; direct false with an empty one labels it Test Internet; direct true
        // always gives Test Internet on the plain button.
        ActivityGatewayBinding binding2 = this.activity.binding;
        if (binding2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("binding");
            throw null;
        }
        (this.direct ? binding2.buttonTestInternet : binding2.buttonTestProxy).setText((this.direct || this.proxyAddress.length() <= 0) ? "Test Internet" : "Test Internet via Proxy");
        return Unit.INSTANCE;
    }
}
