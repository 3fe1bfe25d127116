/*
 * Holds int ids as public static, non-final fields. Each value is the base 0x7f120000 (2131886080)
 * plus the last hex digits of the field name.
 */
package app.resources;

public abstract class StringIds {
    public static int string_7f120128 = 2131886376;
    public static int string_7f120129 = 2131886377;
    public static int string_7f12012a = 2131886378;
    public static int string_7f12012b = 2131886379;
    public static int string_7f12013e = 2131886398;
    /**
     * 0x150 is 336, so 2131886080 + 336 = 2131886416, the largest value in the class.
     */
    public static int string_7f120150 = 2131886416;
    /**
     * This is the smallest value here: 0x24 is 36, so 2131886080 + 36 = 2131886116. From this
     * entry on, the suffixes rise steadily to 0x127.
     */
    public static int string_7f120024 = 2131886116;
    public static int string_7f120025 = 2131886117;
    public static int string_7f120026 = 2131886118;
    public static int string_7f120054 = 2131886164;
    public static int string_7f120055 = 2131886165;
    public static int string_7f120056 = 2131886166;
    public static int string_7f120057 = 2131886167;
    public static int string_7f120062 = 2131886178;
    public static int string_7f120065 = 2131886181;
    public static int string_7f120081 = 2131886209;
    public static int string_7f120083 = 2131886211;
    public static int string_7f1200f4 = 2131886324;
    public static int string_7f1200ff = 2131886335;
    public static int string_7f120100 = 2131886336;
    public static int string_7f120101 = 2131886337;
    public static int string_7f120102 = 2131886338;
    public static int string_7f120103 = 2131886339;
    public static int string_7f120104 = 2131886340;
    public static int string_7f12010f = 2131886351;
    public static int string_7f120110 = 2131886352;
    public static int string_7f120115 = 2131886357;
    public static int string_7f120116 = 2131886358;
    public static int string_7f12011e = 2131886366;
    public static int string_7f120125 = 2131886373;
    public static int string_7f120126 = 2131886374;
    public static int string_7f120127 = 2131886375;
}
