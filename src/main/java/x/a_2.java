/*
 * Holds three public static int constants with fixed numeric values.
 */
package x;

public abstract class a_2 {
    public static int a = 2130968630;
    public static int b = 2130969211;
    public static int c = 2130969471;
}
