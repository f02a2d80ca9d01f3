/*
 * Adapts an ExchangeContext into a no-argument Kotlin function, so the bounded or lookup routine
 * can be passed where a Function0 is expected; both fields are fixed at construction.
 */
package zone.trust.vpn2.bg;

import io.nekohasekai.libbox.ExchangeContext;

import kotlin.jvm.functions.Function0;

// kind 0 runs the bounded action, any other value the lookup action
public final class ExchangeLookupAction implements Function0 {
    public final int kind;
    public final ExchangeContext context;

    public ExchangeLookupAction(ExchangeContext exchangeContext, int i) {
        this.kind = i;
        this.context = exchangeContext;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.kind;
        ExchangeContext exchangeContext = this.context;
        // Only 0 is matched exactly, so any unknown kind falls through to the lookup routine.
        switch (i) {
            case 0:
                return LocalResolver$bounded$1.runBounded(exchangeContext);
            default:
                return LocalResolver$lookup$1.runLookup(exchangeContext);
        }
    }
}
