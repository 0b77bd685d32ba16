/*
 * Defines variant bit flags and constant int tables that pair index values with those flags;
 * nothing here is computed at runtime.
 */
package com.velnenor.entrance.mainview;

public class WhatsNewLayoutDefinitions {

    /**
     * BOT and PLAY are separate bits, and BOT_ACT includes BOT's bit, so PLAY | BOT_ACT is 0x13
     * and still has BOT set.
     */
    protected static final int NON = 0x00;
    protected static final int BOT = 0x01;
    protected static final int PLAY = 0x10;
    protected static final int BOT_ACT = 0x03;

    public static final int VARIANT_NONE = NON;
    public static final int VARIANT_BOTTOM_INFO = BOT;
    public static final int VARIANT_SHOW_PLAY_ACTION = PLAY;
    public static final int VARIANT_EXTENDED_BOTTOM_INFO_WITH_ACTION = BOT_ACT;

    // @formatter:OFF

    public static final int[][][] LAYOUT_1_COL = {
        {
            { 0,   0,      BOT },
        }
    };
    /**
     * Each table is an array of groups of entries, and each entry ends with its variant flags. Two
     * index values precede the flags, except four in LAYOUT_3_COL_V2's first entry.
     */
    public static final int[][][] LAYOUT_2_COL = {
        {
            { 0,   0,  PLAY | BOT_ACT },
            { 1,   0,  PLAY | BOT_ACT },
        }
    };
    public static final int[][][] LAYOUT_3_COL = {
        {
            { 0,   0,      BOT },
            { 1,   0,      BOT },
            { 2,   0,      BOT },
        }
    };
    /**
     * The only table with several groups, and the only one with a five-value entry.
     */
    public static final int[][][] LAYOUT_3_COL_V2 = {
        {
            { 0,   0,  2,  2,   PLAY | BOT_ACT },
            { 2,   0,          BOT },
        },
        {
            { 2,   1,          BOT },
        },
        {
            { 0,   2,          BOT },
            { 1,   2,          BOT },
            { 2,   2,          BOT },
        }
    };
    public static final int[][][] LAYOUT_4_COL = {
        {
            { 0,   0,      BOT },
            { 1,   0,      BOT },
            { 2,   0,      BOT },
            { 3,   0,      BOT },
        }
    };
    public static final int[][][] LAYOUT_5_COL = {
        {
            { 0,   0,      BOT },
            { 1,   0,      BOT },
            { 2,   0,      BOT },
            { 3,   0,      BOT },
            { 4,   0,      BOT },
        }
    };

    // @formatter:ON

}
