/*
 * Holds six int ids; in hex each value equals its name's suffix, for example 0x7f060054 =
 * 2131099732.
 */
package app.resources;

public abstract class ColorIds {
    public static int color_7f060054 = 2131099732;
    public static int color_7f060369 = 2131100521;
    public static int color_7f060382 = 2131100546;
    public static int color_7f06039d = 2131100573;
    public static int color_7f06039e = 2131100574;
    public static int color_7f0603a1 = 2131100577;
}
