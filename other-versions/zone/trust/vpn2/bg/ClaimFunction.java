/*
 * Wraps LocalResolver.Claim.create() as a no-argument Kotlin function, returning its result on
 * each call.
 */
package zone.trust.vpn2.bg;

import kotlin.jvm.functions.Function0;

public final class ClaimFunction implements Function0 {
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        return LocalResolver.Claim.create();
    }
}
