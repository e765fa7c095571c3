/*
 * A Set whose storage and queries all go to the field n of type d_2. add returns true when n.i
 * returns a non-negative value, and the bulk add, remove and retain methods call n.l before
 * deferring to the superclass.
 */
package app.pelralor.countrycodes;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public final class h_2 extends v3.e_2 implements Set, Serializable {
    /**
     * Shared instance built in the static block from d_2.A.e().
     */
    private static final h_2 p;
    private static final a_2 o;
    private final d_2 n;

    private static final class a_2 {
        private a_2() {}
    }

    static {
        o = new a_2();
        p = new h_2(d_2.A.e());
    }

    public h_2() {
        super();
        n = new d_2();
    }

    public h_2(d_2 backing) {
        super();
        n = backing;
    }

    public boolean add(Object element) {
        boolean added;
        if (n.i(element) >= 0) {
            added = true;
        } else {
            added = false;
        }
        return added;
    }

    public boolean addAll(Collection elements) {
        n.l();
        return super.addAll(elements);
    }

    public void clear() {
        n.clear();
    }

    public boolean contains(Object element) {
        return n.containsKey(element);
    }

    public int e() {
        return n.size();
    }

    /**
     * Calls n.k, then returns this set when it has elements, or the shared instance p when it is
     * empty.
     */
    public final Set f() {
        n.k();
        return size() > 0 ? this : h_2.p;
    }

    public boolean isEmpty() {
        return n.isEmpty();
    }

    public Iterator iterator() {
        return n.C();
    }

    public boolean remove(Object element) {
        return n.L(element);
    }

    public boolean removeAll(Collection elements) {
        n.l();
        return super.removeAll(elements);
    }

    public boolean retainAll(Collection elements) {
        n.l();
        return super.retainAll(elements);
    }
}
