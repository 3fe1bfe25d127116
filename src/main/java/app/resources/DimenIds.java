/*
 * Holds ten int ids as mutable public statics over the base 0x7f080000 (2131230720), so
 * dimen_7f080095 is 2131230720 + 149 = 2131230869.
 */
package app.resources;

public abstract class DimenIds {
    public static int dimen_7f080095 = 2131230869;
    public static int dimen_7f0800bf = 2131230911;
    public static int dimen_7f0800c1 = 2131230913;
    public static int dimen_7f0800c9 = 2131230921;
    public static int dimen_7f0800ca = 2131230922;
    public static int dimen_7f0800cb = 2131230923;
    public static int dimen_7f0800d4 = 2131230932;
    public static int dimen_7f0800d7 = 2131230935;
    public static int dimen_7f0800dd = 2131230941;
    public static int dimen_7f0800ed = 2131230957;
}
