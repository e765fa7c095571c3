/*
 * Holds two public static int constants, whose values are consecutive.
 */
package x;

public abstract class b_2 {
    public static int a = 2131165284;
    public static int b = 2131165285;
}
