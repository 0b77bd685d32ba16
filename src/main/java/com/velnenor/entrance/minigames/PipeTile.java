/*
 * Holds one pipe puzzle tile as an image button whose open sides are a bitmask of EXIT_* bits. The
 * type decides whether the tile can rotate, which exits it starts with (random for straight and
 * corner pieces) and which image it shows. Clicking the start tile reports onStartClicked;
 * clicking any other tile rotates it clockwise and reports onTileRotated if it is rotatable.
 * hasEntryPoint and getExitPoint let a path trace test whether flow can enter a tile and where it
 * leaves.
 */
package com.velnenor.entrance.minigames;

import com.velnenor.entrance.R;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.ImageButton;
import com.velnenor.flix.components.Scene;

import java.security.InvalidParameterException;
import java.util.Random;

public class PipeTile extends ImageButton {
    /**
     * Single-side bits, so a tile's exits are their OR; e.g. EXITS_CORNER_LEFT_TOP is 2 | 1 = 3.
     */
    public static final int EXIT_INVALID = 0x00;
    public static final int EXIT_TOP = 0x01;
    public static final int EXIT_LEFT = 0x02;
    public static final int EXIT_BOTTOM = 0x04;
    public static final int EXIT_RIGHT = 0x08;
    public static final int EXIT_CENTER = 0x10;

    public static final int EXITS_CORNER_LEFT_TOP = EXIT_LEFT | EXIT_TOP;
    public static final int EXITS_CORNER_RIGHT_TOP = EXIT_TOP | EXIT_RIGHT;
    public static final int EXITS_CORNER_LEFT_BOTTOM = EXIT_BOTTOM | EXIT_LEFT;
    public static final int EXITS_CORNER_RIGHT_BOTTOM = EXIT_BOTTOM | EXIT_RIGHT;
    public static final int EXITS_VERTICAL = EXIT_TOP | EXIT_BOTTOM;
    public static final int EXITS_HORIZONTAL = EXIT_LEFT | EXIT_RIGHT;
    public static final int EXITS_CROSS = EXIT_BOTTOM | EXIT_LEFT | EXIT_RIGHT | EXIT_TOP;

    public static final int TYPE_STRAIGHT = 1;
    public static final int TYPE_CORNER = 2;
    public static final int TYPE_CROSS = 3;
    public static final int TYPE_START = 4;
    public static final int TYPE_FINISH_TOP_TO_BOT = 5;
    public static final int TYPE_FINISH_LEFT_TO_RIGHT = 6;
    public static final int TYPE_FINISH_BOT_TO_TOP = 7;
    public static final int TYPE_FINISH_RIGHT_TO_LEFT = 8;
    public static final int TYPE_ESCAPE = 9;
    public static final int TYPE_TIMER = 10;

    private int mExits;
    private boolean mCanRotate;
    private int mPipeType;
    private PipeTileListener mPipeTileListener;
    private Random mRandom;

    public PipeTile(Scene scene, int type, Random random, PipeTileListener pipeTileListener) {
        super(scene);
        // The tile's size comes from onLayout, not from its bitmaps.
        setAutoSizeToBitmaps(false);
        mPipeTileListener = pipeTileListener;
        mRandom = random;

        setType(type);
        addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button component, float localX, float localY) {
                if (mPipeType == TYPE_START) {
                    mPipeTileListener.onStartClicked();
                } else {
                    rotateTile(false);
                    // rotateTile has already returned without change for fixed tiles, and these
                    // report no rotation either.
                    if (mCanRotate) {
                        mPipeTileListener.onTileRotated();
                    }
                }
            }
        });
    }

    /**
     * Fixed types (finish, cross, start, escape, timer) cannot rotate, while straight and corner
     * can. Calling this again regenerates exits, which are random for straight and corner tiles.
     */
    public void setType(int type) {
        mPipeType = type;
        switch (mPipeType) {
        case TYPE_FINISH_TOP_TO_BOT:
        case TYPE_FINISH_LEFT_TO_RIGHT:
        case TYPE_FINISH_RIGHT_TO_LEFT:
        case TYPE_FINISH_BOT_TO_TOP:
        case TYPE_CROSS:
        case TYPE_START:
        case TYPE_ESCAPE:
        case TYPE_TIMER:
            mCanRotate = false;
            break;
        default:
            mCanRotate = true;
        }
        generateExits();
        setImage();
    }

    public void rotateTile(boolean forceRotate) {
        // forceRotate lets code turn a fixed tile too. The bitmap is only reset when the exits
        // actually change, which a cross never does, and the redraw is requested only while the
        // tile is on screen.
        if (mCanRotate || forceRotate) {
            int newExit = getRotatedExit();
            if (newExit != mExits) {
                mExits = newExit;
                setBitmap(getImageResId());
                if (isVisibleOnScreen()) {
                    mScene.invalidateComponent(this);
                }
            }
        }
    }

    public void setCanRotate(boolean canRotate) {
        mCanRotate = canRotate;
    }

    /**
     * True only when every bit of mask is open; with exits 3 (left-top), mask 2 gives true and
     * mask 6 (left and bottom) gives false.
     */
    public boolean hasEntryPoint(int mask) {
        return (mExits & mask) == mask;
    }

    /**
     * For straight and corner tiles, the entry bit is cleared from the exits, so a left-top corner
     * (3) entered from the top (1) exits left (2). This gives one exit only when entry is one of
     * the tile's exits: entry 2 into a vertical pipe (5) returns 5. A cross passes flow straight
     * through, and other types return EXIT_INVALID.
     */
    public int getExitPoint(int entry) {
        int exit = EXIT_INVALID;
        switch (mPipeType) {
        case TYPE_STRAIGHT:
        case TYPE_CORNER:
            exit = mExits & ~entry;
            break;
        case TYPE_CROSS:
            exit = getOpposite(entry);
            break;
        }
        return exit;
    }

    /**
     * Accepts only a single side or EXIT_CENTER; any other value, including 0 or a combined mask,
     * throws InvalidParameterException.
     */
    public static int getOpposite(int exit) {
        switch (exit) {
        case EXIT_BOTTOM:
            return EXIT_TOP;
        case EXIT_TOP:
            return EXIT_BOTTOM;
        case EXIT_LEFT:
            return EXIT_RIGHT;
        case EXIT_RIGHT:
            return EXIT_LEFT;
        case EXIT_CENTER:
            return EXIT_CENTER;
        }
        throw new InvalidParameterException();
    }

    private void setImage() {
        int resId = getImageResId();
        // A zero id, from an exits value with no image, leaves the current bitmap in place.
        if (resId != 0) {
            setBitmap(resId);
        }
    }

    /**
     * Turns a tile clockwise: left-top to top-right to right-bottom to left-bottom and back to
     * left-top, horizontal and vertical swap, a cross stays the same, and any other value is
     * returned unchanged.
     */
    private int getRotatedExit() {
        int exits = mExits;
        switch (exits) {
        case EXITS_CORNER_LEFT_TOP:
            exits = EXITS_CORNER_RIGHT_TOP;
            break;
        case EXITS_CORNER_RIGHT_TOP:
            exits = EXITS_CORNER_RIGHT_BOTTOM;
            break;
        case EXITS_CORNER_LEFT_BOTTOM:
            exits = EXITS_CORNER_LEFT_TOP;
            break;
        case EXITS_CORNER_RIGHT_BOTTOM:
            exits = EXITS_CORNER_LEFT_BOTTOM;
            break;
        case EXITS_HORIZONTAL:
            exits = EXITS_VERTICAL;
            break;
        case EXITS_CROSS:
            exits = EXITS_CROSS;
            break;
        case EXITS_VERTICAL:
            exits = EXITS_HORIZONTAL;
            break;
        }
        return exits;
    }

    private int getImageResId() {
        int resId = 0;

        // Fixed types pick their image by type alone, and the others by their current exits.
        switch (mPipeType) {
        case TYPE_START:
            resId = R.drawable.pipespace_start;
            break;
        case TYPE_FINISH_TOP_TO_BOT:
            resId = R.drawable.pipespace_exit_bot;
            break;
        case TYPE_FINISH_LEFT_TO_RIGHT:
            resId = R.drawable.pipespace_exit_right;
            break;
        case TYPE_FINISH_BOT_TO_TOP:
            resId = R.drawable.pipespace_exit_top;
            break;
        case TYPE_FINISH_RIGHT_TO_LEFT:
            resId = R.drawable.pipespace_exit_left;
            break;
        case TYPE_ESCAPE:
            resId = R.drawable.pipespace_escape;
            break;
        case TYPE_TIMER:
            resId = R.drawable.pipespace_time;
            break;
        default:
            switch (mExits) {
            case EXITS_CORNER_LEFT_TOP:
                resId = R.drawable.pipespace_left_top;
                break;
            case EXITS_CORNER_RIGHT_TOP:
                resId = R.drawable.pipespace_top_right;
                break;
            case EXITS_CORNER_LEFT_BOTTOM:
                resId = R.drawable.pipespace_left_bot;
                break;
            case EXITS_CORNER_RIGHT_BOTTOM:
                resId = R.drawable.pipespace_bot_right;
                break;
            case EXITS_HORIZONTAL:
                resId = R.drawable.pipespace_horizontal;
                break;
            case EXITS_CROSS:
                resId = R.drawable.pipespace_cross;
                break;
            case EXITS_VERTICAL:
                resId = R.drawable.pipespace_vertical;
                break;
            }
        }
        return resId;
    }

    private void generateExits() {
        switch (mPipeType) {
        case TYPE_CORNER:
            // The bits run top (0), left (1), bottom (2), right (3) going round, so a start bit
            // and the next bit, wrapping from 3 to 0, always form a corner: start 1 gives 2 | 4 =
            // left-bottom, and start 3 gives 8 | 1 = top-right.
            int start = mRandom.nextInt(4);
            int end = start == 3 ? 0 : start + 1;
            mExits = (1 << start) | (1 << end);
            break;
        case TYPE_STRAIGHT:
            if (mRandom.nextBoolean()) {
                mExits = EXITS_VERTICAL;
            } else {
                mExits = EXITS_HORIZONTAL;
            }
            break;
        case TYPE_START:
            mExits = EXIT_RIGHT;
            break;
        case TYPE_FINISH_BOT_TO_TOP:
            mExits = EXITS_VERTICAL;
            break;
        case TYPE_FINISH_LEFT_TO_RIGHT:
            mExits = EXITS_HORIZONTAL;
            break;
        case TYPE_FINISH_RIGHT_TO_LEFT:
            mExits = EXITS_HORIZONTAL;
            break;
        case TYPE_FINISH_TOP_TO_BOT:
            mExits = EXITS_VERTICAL;
            break;
        // Timer and escape tiles keep whatever exits they already have, which is 0 on a new tile.
        case TYPE_TIMER:
            break;
        case TYPE_ESCAPE:
            break;
        case TYPE_CROSS:
            mExits = EXITS_CROSS;
            break;
        }
    }

    /**
     * True for any of the four finish types, whatever their direction.
     */
    public boolean isFinishLine() {
        return mPipeType == PipeTile.TYPE_FINISH_LEFT_TO_RIGHT
                || mPipeType == TYPE_FINISH_TOP_TO_BOT
                || mPipeType == TYPE_FINISH_RIGHT_TO_LEFT
                || mPipeType == TYPE_FINISH_BOT_TO_TOP;
    }

    @Override
    protected void onLayout(float width, float height) {
        // The tile fills the size it is given.
        setSize(width, height);
    }
}
