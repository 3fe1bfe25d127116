/*
 * Publishes int ids as public static fields that code reads by name, such as
 * AttrIds.attr_7f040127. The class is abstract and has no instance members, so it only holds these
 * fields and cannot be instantiated directly. Reading a field name's hex suffix as a number gives
 * that field's value, as the examples below trace. The fields are not final, so any code may
 * reassign them, and later reads see the new value.
 */
package app.resources;

/**
 * These fields are not constant variables, so they cannot be used as case labels in a switch;
 * compare them with if/else or a map lookup.
 */
public abstract class AttrIds {
    /**
     * Worked value: 0x7f040127 is 0x7f000000 (2130706432) plus 0x040127 (262439), which gives
     * 2130968871.
     */
    public static int attr_7f040127 = 2130968871;
    /**
     * The declarations alternate between ids near 0x7f0401xx and higher ones instead of running in
     * numeric order. Each initializer stands alone, so the order has no effect on the values.
     */
    public static int attr_7f04039d = 2130969501;
    public static int attr_7f040128 = 2130968872;
    public static int attr_7f04039f = 2130969503;
    public static int attr_7f040129 = 2130968873;
    public static int attr_7f0403a0 = 2130969504;
    public static int attr_7f04012a = 2130968874;
    public static int attr_7f0403a3 = 2130969507;
    public static int attr_7f04012b = 2130968875;
    public static int attr_7f0403b3 = 2130969523;
    public static int attr_7f04012c = 2130968876;
    public static int attr_7f0403c4 = 2130969540;
    public static int attr_7f04012e = 2130968878;
    public static int attr_7f040441 = 2130969665;
    public static int attr_7f040130 = 2130968880;
    public static int attr_7f04044c = 2130969676;
    public static int attr_7f040131 = 2130968881;
    public static int attr_7f04046f = 2130969711;
    public static int attr_7f040132 = 2130968882;
    public static int attr_7f040492 = 2130969746;
    public static int attr_7f040134 = 2130968884;
    public static int attr_7f040493 = 2130969747;
    public static int attr_7f040135 = 2130968885;
    public static int attr_7f040495 = 2130969749;
    public static int attr_7f040136 = 2130968886;
    public static int attr_7f040496 = 2130969750;
    public static int attr_7f040137 = 2130968887;
    public static int attr_7f040497 = 2130969751;
    public static int attr_7f040138 = 2130968888;
    public static int attr_7f040498 = 2130969752;
    public static int attr_7f04013a = 2130968890;
    public static int attr_7f0404fe = 2130969854;
    public static int attr_7f04013b = 2130968891;
    public static int attr_7f040520 = 2130969888;
    public static int attr_7f04013c = 2130968892;
    /**
     * 0x7f0405a3 = 2130970019 is the largest value in this class. It is still below
     * Integer.MAX_VALUE (2147483647), so it remains a positive int.
     */
    public static int attr_7f0405a3 = 2130970019;
    public static int attr_7f04013d = 2130968893;
    public static int attr_7f04013e = 2130968894;
    public static int attr_7f04013f = 2130968895;
    public static int attr_7f040140 = 2130968896;
    public static int attr_7f040141 = 2130968897;
    public static int attr_7f040142 = 2130968898;
    public static int attr_7f040143 = 2130968899;
    public static int attr_7f040145 = 2130968901;
    /**
     * This is the smallest value: 0x7f040000 (2130968576) plus 0x3e (62) gives 2130968638.
     */
    public static int attr_7f04003e = 2130968638;
    public static int attr_7f040146 = 2130968902;
    public static int attr_7f040066 = 2130968678;
    public static int attr_7f040147 = 2130968903;
    public static int attr_7f04008a = 2130968714;
    public static int attr_7f040148 = 2130968904;
    public static int attr_7f04008b = 2130968715;
    public static int attr_7f04017d = 2130968957;
    public static int attr_7f04008c = 2130968716;
    public static int attr_7f0401ce = 2130969038;
    public static int attr_7f04008d = 2130968717;
    public static int attr_7f0401cf = 2130969039;
    public static int attr_7f0400e2 = 2130968802;
    public static int attr_7f0401d0 = 2130969040;
    public static int attr_7f040104 = 2130968836;
    public static int attr_7f0401d5 = 2130969045;
    public static int attr_7f040105 = 2130968837;
    public static int attr_7f04029c = 2130969244;
    public static int attr_7f040106 = 2130968838;
    public static int attr_7f04029d = 2130969245;
    public static int attr_7f040107 = 2130968839;
    public static int attr_7f0402ad = 2130969261;
    public static int attr_7f040114 = 2130968852;
    public static int attr_7f04033d = 2130969405;
    public static int attr_7f040115 = 2130968853;
    public static int attr_7f04033e = 2130969406;
    public static int attr_7f040119 = 2130968857;
    /**
     * Here 0x34c is 844, and 2130968576 + 844 = 2130969420.
     */
    public static int attr_7f04034c = 2130969420;
    public static int attr_7f04011a = 2130968858;
    public static int attr_7f040354 = 2130969428;
    public static int attr_7f04011b = 2130968859;
    public static int attr_7f040357 = 2130969431;
    public static int attr_7f04011c = 2130968860;
    public static int attr_7f040361 = 2130969441;
    public static int attr_7f04011d = 2130968861;
    public static int attr_7f040368 = 2130969448;
    public static int attr_7f04011e = 2130968862;
    public static int attr_7f04037f = 2130969471;
    public static int attr_7f040120 = 2130968864;
    public static int attr_7f04038d = 2130969485;
    public static int attr_7f040121 = 2130968865;
    public static int attr_7f040391 = 2130969489;
    public static int attr_7f040122 = 2130968866;
    public static int attr_7f040393 = 2130969491;
    public static int attr_7f040123 = 2130968867;
    public static int attr_7f040395 = 2130969493;
    public static int attr_7f040124 = 2130968868;
    public static int attr_7f040396 = 2130969494;
    public static int attr_7f040125 = 2130968869;
    public static int attr_7f040397 = 2130969495;
    public static int attr_7f040126 = 2130968870;
    /**
     * The last entry: 0x39c is 924, so 2130968576 + 924 = 2130969500. That is one below
     * attr_7f04039d, which is declared near the top of the list.
     */
    public static int attr_7f04039c = 2130969500;
}
