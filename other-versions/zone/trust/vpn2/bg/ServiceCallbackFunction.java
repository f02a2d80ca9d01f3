/*
 * Passes its argument, cast to IServiceCallback, to applyToCallback and returns that result; other
 * argument types throw ClassCastException.
 */
package zone.trust.vpn2.bg;

import kotlin.jvm.functions.Function1;

import zone.trust.vpn2.IServiceCallback;

public final class ServiceCallbackFunction implements Function1 {
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        return BoxService$startService$7.applyToCallback((IServiceCallback) obj);
    }
}
