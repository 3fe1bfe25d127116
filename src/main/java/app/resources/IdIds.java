/*
 * Publishes int ids as public static fields of an abstract holder. Each value is its name's hex
 * suffix over the base 0x7f0a0000 (2131361792), as the examples below trace. The fields are
 * non-final, so they can be reassigned and cannot appear as switch case labels.
 */
package app.resources;

public abstract class IdIds {
    /**
     * 0x156 is 342, so 2131361792 + 342 = 2131362134.
     */
    public static int id_7f0a0156 = 2131362134;
    public static int id_7f0a0157 = 2131362135;
    public static int id_7f0a0158 = 2131362136;
    public static int id_7f0a015b = 2131362139;
    public static int id_7f0a0162 = 2131362146;
    public static int id_7f0a0164 = 2131362148;
    public static int id_7f0a0168 = 2131362152;
    public static int id_7f0a016b = 2131362155;
    public static int id_7f0a016c = 2131362156;
    public static int id_7f0a016d = 2131362157;
    public static int id_7f0a016e = 2131362158;
    public static int id_7f0a016f = 2131362159;
    public static int id_7f0a0170 = 2131362160;
    public static int id_7f0a0171 = 2131362161;
    public static int id_7f0a0172 = 2131362162;
    public static int id_7f0a0174 = 2131362164;
    /**
     * The suffixes jump here from 0x174 to 0x1ef, so the value rises by 123, from 2131362164 to
     * 2131362287.
     */
    public static int id_7f0a01ef = 2131362287;
    public static int id_7f0a01fa = 2131362298;
    public static int id_7f0a01fb = 2131362299;
    public static int id_7f0a0230 = 2131362352;
    public static int id_7f0a0231 = 2131362353;
    public static int id_7f0a0233 = 2131362355;
    public static int id_7f0a0234 = 2131362356;
    public static int id_7f0a0235 = 2131362357;
    public static int id_7f0a0236 = 2131362358;
    public static int id_7f0a0237 = 2131362359;
    /**
     * 0x88 is 136, which gives 2131361928, the smallest id in this class. After it the list
     * alternates low and high ids until only low ones remain.
     */
    public static int id_7f0a0088 = 2131361928;
    public static int id_7f0a0238 = 2131362360;
    public static int id_7f0a0093 = 2131361939;
    public static int id_7f0a0242 = 2131362370;
    public static int id_7f0a0095 = 2131361941;
    public static int id_7f0a0250 = 2131362384;
    public static int id_7f0a009f = 2131361951;
    public static int id_7f0a0258 = 2131362392;
    public static int id_7f0a00a2 = 2131361954;
    public static int id_7f0a00a7 = 2131361959;
    public static int id_7f0a00b6 = 2131361974;
    public static int id_7f0a00b8 = 2131361976;
    public static int id_7f0a00b9 = 2131361977;
    public static int id_7f0a00f8 = 2131362040;
    public static int id_7f0a0115 = 2131362069;
    public static int id_7f0a0136 = 2131362102;
    public static int id_7f0a0137 = 2131362103;
    public static int id_7f0a0138 = 2131362104;
    public static int id_7f0a013b = 2131362107;
    public static int id_7f0a013d = 2131362109;
    public static int id_7f0a013e = 2131362110;
    public static int id_7f0a0140 = 2131362112;
    public static int id_7f0a0147 = 2131362119;
    public static int id_7f0a014d = 2131362125;
    public static int id_7f0a014f = 2131362127;
    public static int id_7f0a0150 = 2131362128;
    public static int id_7f0a0151 = 2131362129;
    public static int id_7f0a0152 = 2131362130;
    public static int id_7f0a0154 = 2131362132;
    /**
     * The last entry is 0x155 = 341, giving 2131362133, one below id_7f0a0156 at the top of the
     * list.
     */
    public static int id_7f0a0155 = 2131362133;
}
