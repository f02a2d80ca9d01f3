/*
 * Adapts an ExchangeContext into a two-argument Kotlin function that dispatches on kind to the
 * message exchange or the lookup-result handler, each receiving the stored context first.
 */
package zone.trust.vpn2.bg;

import io.nekohasekai.libbox.ExchangeContext;

import java.util.Collection;

import kotlin.jvm.functions.Function2;

// kind 0 handles a raw message exchange, any other value a lookup result
public final class ExchangeLookupFunction implements Function2 {
    public final int kind;
    public final ExchangeContext context;

    public ExchangeLookupFunction(ExchangeContext exchangeContext, int i) {
        this.kind = i;
        this.context = exchangeContext;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        int i = this.kind;
        ExchangeContext exchangeContext = this.context;
        switch (i) {
            case 0:
                // The first argument must be a byte array and the second an Integer, or the casts
                // throw ClassCastException; a null Integer throws NullPointerException on
                // unboxing.
                byte[] bArr = (byte[]) obj;
                int intValue = (Integer) obj2;
                return LocalResolver$exchange$1.exchangeMessage(exchangeContext, bArr, intValue);
            default:
                // In this branch the first argument must be a Collection instead.
                Collection collection = (Collection) obj;
                int intValue2 = (Integer) obj2;
                return LocalResolver$lookup$1.handleResults(exchangeContext, collection, intValue2);
        }
    }
}
