/*
 * Holds three ids over the base 2131427328; for example, 0x2b adds 43.
 */
package app.resources;

public abstract class LayoutIds {
    public static int layout_7f0b0002 = 2131427330;
    public static int layout_7f0b002b = 2131427371;
    public static int layout_7f0b0037 = 2131427383;
}
