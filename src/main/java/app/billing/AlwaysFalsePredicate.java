/*
 * Rejects every value: test passes it to b_2.a, then returns false.
 */
package app.billing;

import java.util.function.Predicate;

public final class AlwaysFalsePredicate implements Predicate {
    @Override
    public final boolean test(Object obj) {
        android.support.v4.media.session.b_2.a(obj);
        return false;
    }
}
