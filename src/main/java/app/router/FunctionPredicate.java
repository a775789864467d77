package app.router;

import app.functions.l_2;

import java.util.function.Predicate;

/**
 * Wrapper that adapts a one-argument function to a {@link java.util.function.Predicate}.
 */
public final class FunctionPredicate implements java.util.function.Predicate {
    public final int kind;
    public final l_2 delegate;

    public FunctionPredicate(l_2 delegate, int kind) {
        // kind selects the delegate type: 0 = PeerSelector, 1 = ExpiryFilter,
        // anything else = PeerStaleCheck.
        this.kind = kind;
        this.delegate = delegate;
    }

    @Override
    public final boolean test(Object obj) {
        // The delegate is cast to the type that kind names, so a mismatched pair throws
        // ClassCastException on the first test, and the delegate must return a Boolean.
        switch (this.kind) {
            case 0:
                return ((Boolean) ((PeerSelector) this.delegate).e(obj)).booleanValue();
            case 1:
                return ((Boolean) ((ExpiryFilter) this.delegate).e(obj)).booleanValue();
            default:
                return ((Boolean) ((PeerStaleCheck) this.delegate).e(obj)).booleanValue();
        }
    }
}
