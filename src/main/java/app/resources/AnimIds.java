/*
 * Holds one int id; 0x7f100000, read from the field name, equals 2131755008.
 */
package app.resources;

public abstract class AnimIds {
    public static int anim_7f100000 = 2131755008;
}
