/*
 * Holds int ids as reassignable public statics, declared in rising order over the base 0x7f0d0000,
 * which is 2131558400.
 */
package app.resources;

public abstract class RawIds {
    /**
     * 0x21 is 33, so 2131558400 + 33 = 2131558433.
     */
    public static int raw_7f0d0021 = 2131558433;
    public static int raw_7f0d0022 = 2131558434;
    public static int raw_7f0d002d = 2131558445;
    public static int raw_7f0d002e = 2131558446;
    public static int raw_7f0d002f = 2131558447;
    public static int raw_7f0d0039 = 2131558457;
    public static int raw_7f0d003a = 2131558458;
    public static int raw_7f0d0041 = 2131558465;
    public static int raw_7f0d0042 = 2131558466;
    public static int raw_7f0d0043 = 2131558467;
    public static int raw_7f0d0045 = 2131558469;
    public static int raw_7f0d0046 = 2131558470;
    public static int raw_7f0d0047 = 2131558471;
    public static int raw_7f0d0050 = 2131558480;
    public static int raw_7f0d0051 = 2131558481;
    public static int raw_7f0d0052 = 2131558482;
    public static int raw_7f0d0054 = 2131558484;
    public static int raw_7f0d0056 = 2131558486;
    public static int raw_7f0d0059 = 2131558489;
    public static int raw_7f0d005a = 2131558490;
    public static int raw_7f0d005f = 2131558495;
    /**
     * This is the largest value: 0x60 is 96, which gives 2131558496.
     */
    public static int raw_7f0d0060 = 2131558496;
}
