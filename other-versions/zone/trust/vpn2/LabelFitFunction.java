package zone.trust.vpn2;

import kotlin.jvm.functions.Function2;

// Adapts one of LabelFitter's two static (LabelFitter, String, String) functions
// to a Function2; the mode tag selects which one is called.
public final class LabelFitFunction implements Function2 {

    // Which LabelFitter function to invoke:
    //  0 -> ellipsizeTail, any other value -> ellipsizeHead
    public final int mode;

    // LabelFitter instance passed to the selected function.
    public final ShortcutActions.LabelFitter labelFitter;

    public LabelFitFunction(ShortcutActions.LabelFitter labelFitter, int id) {
        this.mode = id;
        this.labelFitter = labelFitter;
    }

    @Override
    public final Object invoke(Object arg1, Object arg2) {
        // Both arguments must be String or null; anything else throws ClassCastException before
        // either function runs.
        String text = (String) arg1;
        String probe = (String) arg2;
        switch (this.mode) {
            case 0:
                return ShortcutActions.LabelFitter.ellipsizeTail(this.labelFitter, text, probe);
            default:
                return ShortcutActions.LabelFitter.ellipsizeHead(this.labelFitter, text, probe);
        }
    }
}
