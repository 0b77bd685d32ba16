/*
 * Runs a tile-rotation puzzle inside a Button. A square grid of PipeTile components is built from
 * a seeded random walk. The player turns tiles until a path runs from the start tile at the
 * bottom-left to a finish tile. A ShipAnimationTask then flies the ship image tile by tile along
 * that path until it reaches the finish or crashes. Menu, play, restart and victory content share
 * the background image and are switched by visibility. A menu click starts a countdown, and the
 * ship launches when the countdown ends, when the start tile is clicked, or when a rotation solves
 * the board. The number of completed levels stored in EntrancePreferences sets the grid size and
 * the countdown. mLevelSeed lets restart rebuild the same board after a crash.
 */
package com.velnenor.entrance.minigames;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.WiggleModifier;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.Scheduler;

import java.util.Random;

/**
 * A mini game where the player has to rotate tubes into place. Let the star ship
 * leave the base and fly out in orbit.
 */
public class PipeMiniGame extends Button implements PipeTileListener {

    /**
     * Passed to GaTrackingUtil when a game is played and when a level is completed.
     */
    public static final String MINI_GAME = "Space Tube";

    /**
     * Indexed [row][col]. Row 0 is laid out at the top, and the path always starts at [mTileCount
     * - 1][0]. showNextLevelScreen sets this to null so that restart rebuilds the grid at the new
     * size.
     */
    private PipeTile[][] mTiles;
    private Image mStarShip;
    /**
     * Sits to the left of the bottom-left grid tile and holds the ship before launch. Its size and
     * placement are set in layoutPlayScreen.
     */
    private PipeTile mStartLine;

    /**
     * Side length of the square grid, 3 to 6, taken from generateLevel.
     */
    private int mTileCount;
    private Image mBackground;
    private Label mTimer;
    /**
     * Full countdown for the current level. restart copies it back into mCountDownCurrentTime.
     */
    private int mCountDownTime;
    /**
     * Remaining countdown shown in mTimer. The countdown task decrements it and startSignal zeroes
     * it.
     */
    private int mCountDownCurrentTime;
    /**
     * Placed to the left of the top-left grid tile. addExit shows it only when the exit is reached
     * while moving left.
     */
    private PipeTile mEscape;
    /**
     * Shared easing for crash progress, so the crash speeds up as it runs.
     */
    private final AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator();
    /**
     * Kept so that startSignal and startCountDown can remove a still-running countdown from the
     * scene.
     */
    private Scheduler.Task mCountDownTask;
    /**
     * Seeded from the clock, but restart reseeds it with mLevelSeed before generating. The board
     * walk, the random fill, the tiles built with it and the scrambling therefore repeat for the
     * same seed.
     */
    private Random mRandom = new Random(System.currentTimeMillis());
    private PipeTile mTimerBackground;
    /**
     * True from startSignal until the next restart. It stops the start tile and a solving rotation
     * from launching the ship a second time.
     */
    private boolean mStarted;
    private Image mMenuPlayButton;
    /**
     * A Button rather than a plain Component, so that a click anywhere on the menu content starts
     * play.
     */
    private Button mMenuScreenContent;
    private Image mMenuLogo;
    private Image mMenuGradient;
    private Label mMenuLabelRow;
    private Label mMenuLabelRow2;
    private Component mPlayScreenContent;
    private Component mRestartScreenContent;
    private Component mVictoryScreenContent;
    private Label mVictoryLabelRow2;
    private Label mVictoryLabel;
    private Image mVictoryLogo;
    private Label mVictoryLabelRow3;
    private Image mRestartGradient;
    private Label mRestartLabel;
    private Label mRestartLabelRow2;
    private Image mRestartLogo;
    private Image mVictoryGradient;
    /**
     * Counts levels finished in this instance after the first ever completion. levelCompleted
     * shows the victory screen when it equals 3.
     */
    private int mLevelsCompleted;
    /**
     * Seed given to mRandom on each restart. restart treats 0 as not yet chosen, and
     * showNextLevelScreen draws a new one for each new level.
     */
    private long mLevelSeed;
    /**
     * When false, the GaTrackingUtil calls for played and completed games are skipped.
     */
    private final boolean mLogEvents;
    /**
     * Incremented on every tile rotation and zeroed with each new level.
     */
    private int mMoveCount;
    /**
     * Told when play starts, and 3000 after the victory screen appears.
     */
    private final TwoClickAdListener mTwoClickAdListener;

    public PipeMiniGame(Scene scene, TwoClickAdListener twoClickAdListener) {
        // Event logging is on by default.
        this(scene, twoClickAdListener, true);
    }

    public PipeMiniGame(Scene scene,
            TwoClickAdListener twoClickAdListener, boolean logEvents) {
        super(scene);
        mTwoClickAdListener = twoClickAdListener;
        mLogEvents = logEvents;
        // Must run before setup. generatePlayScreen builds the timer label from
        // mCountDownCurrentTime, and restart, reached through showMenuScreen, needs mTileCount.
        resetTimeAndLevel();
        setup();
    }

    /**
     * Picks the grid size and the countdown from the stored number of completed levels, and zeroes
     * the move count.
     */
    private void resetTimeAndLevel() {
        mTileCount = generateLevel();
        // Reset the count down time based on the number of completed levels.
        int count = EntrancePreferences.getNumberOfSpaceTubeCompleted();
        int time;
        if (count <= 9) {
            // For 0 to 9 completed levels the countdown drops by 5 per level, from 75 down to 30
            // at 9.
            time = 75 - count * 5;
        } else {
            // From 10 completed levels on, it drops by 2 per level: 10 gives 28 and 14 gives 20.
            time = 30 - (count - 9) * 2;
        }
        // Floor of 20. For example, 20 completed levels gives 30 - 22 = 8, which is raised to 20.
        time = Math.max(20, time);
        mCountDownCurrentTime = time;
        mCountDownTime = time;
        mMoveCount = 0;
    }

    /**
     * Returns the grid side length. The stored completion count indexes a preset table, and random
     * sizes are used once the table runs out.
     */
    private int generateLevel() {
        int levelsCompleted = EntrancePreferences.getNumberOfSpaceTubeCompleted();
        // The grid size is preset for the first levels.
        int[] levels = {3, 4, 3, 4, 4, 4, 5, 4, 4, 4, 5, 4, 6};
        int level;
        // The table has 13 entries, so levels 0 to 12 are fixed. For example, 6 completed levels
        // gives a 5 by 5 grid.
        if (levelsCompleted < levels.length) {
            level = levels[levelsCompleted];
        } else {
            // Generate the grid size with random numbers.
            float ran = mRandom.nextFloat();
            // Beyond the table the odds are 10% for size 3, 40% for 4, 30% for 5 and 20% for 6.
            // For example, a draw of 0.6 gives 4.
            if (ran > 0.9f) {
                level = 3;
            } else if (ran > 0.5f) {
                level = 4;
            } else if (ran > 0.2f) {
                level = 5;
            } else {
                level = 6;
            }
        }
        return level;
    }

    private void setup() {
        // Called just before the background Image is created, so that this bitmap load is exempt
        // from the warning about loading one bitmap more than once.
        FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
        mBackground = new Image(mScene, R.drawable.pipespace_bg);
        addChild(mBackground);

        // The play, restart and victory layers start hidden. Only the menu is visible after
        // showMenuScreen.
        mPlayScreenContent = new Component(mScene);
        mBackground.addChild(mPlayScreenContent);
        mPlayScreenContent.setVisible(false);

        mRestartScreenContent = new Component(mScene);
        mBackground.addChild(mRestartScreenContent);
        mRestartScreenContent.setVisible(false);

        mVictoryScreenContent = new Component(mScene);
        mBackground.addChild(mVictoryScreenContent);
        mVictoryScreenContent.setVisible(false);

        mMenuScreenContent = new Button(mScene);
        mBackground.addChild(mMenuScreenContent);

        // All four screens are built before showMenuScreen. Its call to restart needs mStartLine,
        // mEscape and mTimer from generatePlayScreen.
        generateMenuScreen();
        generatePlayScreen();
        generateRestartScreen();
        generateVictoryScreen();
        showMenuScreen();
    }

    private void generateMenuScreen() {
        // A click on the menu hides it, shows the board, starts the countdown and logs the play.
        mMenuScreenContent.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float sceneX, float sceneY) {
                showPlayScreen();
                if (mLogEvents) {
                    GaTrackingUtil.logMiniGamePlayed(MINI_GAME);
                }
            }
        });
        mMenuGradient = new Image(mScene, R.drawable.pipespace_gradient);
        mMenuScreenContent.addChild(mMenuGradient);

        mMenuLogo = new Image(mScene, R.drawable.pipespace_logo);
        mMenuScreenContent.addChild(mMenuLogo);

        mMenuLabelRow = new Label(mScene, R.string.space_tube_menu_instructions_row1);
        mMenuScreenContent.addChild(mMenuLabelRow);

        mMenuLabelRow2 = new Label(mScene, R.string.space_tube_menu_instructions_row2);
        mMenuScreenContent.addChild(mMenuLabelRow2);

        mMenuPlayButton = new Image(mScene, R.drawable.pipespace_play);
        mMenuScreenContent.addChild(mMenuPlayButton);
        // The callback always returns true, so the play image keeps wiggling for as long as it
        // exists.
        mMenuPlayButton.addModifier(new WiggleModifier(new WiggleModifier.Callback() {
            @Override
            public boolean shouldContinueWiggling() {
                return true;
            }
        }));
    }

    /**
     * Row 3 is hidden while this layer serves as the between-levels screen in showNextLevelScreen.
     */
    private void generateVictoryScreen() {
        mVictoryGradient = new Image(mScene, R.drawable.pipespace_gradient);
        mVictoryScreenContent.addChild(mVictoryGradient);

        mVictoryLabel = new Label(mScene, R.string.space_tube_victory_screen_title);
        mVictoryLabel.setTextTypefaceStyle(Typeface.BOLD);
        mVictoryScreenContent.addChild(mVictoryLabel);

        mVictoryLabelRow2 = new Label(mScene, R.string.space_tube_victory_screen_subtitle);
        mVictoryScreenContent.addChild(mVictoryLabelRow2);

        mVictoryLogo = new Image(mScene, R.drawable.pipespace_stars);
        mVictoryScreenContent.addChild(mVictoryLogo);

        mVictoryLabelRow3 = new Label(mScene, R.string.space_tube_victory_screen_play_again);
        mVictoryScreenContent.addChild(mVictoryLabelRow3);
    }

    private void generateRestartScreen() {
        mRestartGradient = new Image(mScene, R.drawable.pipespace_gradient);
        mRestartScreenContent.addChild(mRestartGradient);

        mRestartLabel = new Label(mScene, R.string.space_tube_restart_screen_title);
        mRestartLabel.setTextTypefaceStyle(Typeface.BOLD);
        mRestartScreenContent.addChild(mRestartLabel);

        mRestartLabelRow2 = new Label(mScene, R.string.space_tube_restart_screen_subtitle);
        mRestartScreenContent.addChild(mRestartLabelRow2);

        mRestartLogo = new Image(mScene, R.drawable.pipespace_failed);
        mRestartScreenContent.addChild(mRestartLogo);
    }

    /**
     * Creates the fixed side tiles and the timer label. The grid and the ship come later from
     * restart. This runs again after showNextLevelScreen clears the play layer.
     */
    private void generatePlayScreen() {
        mStartLine = new PipeTile(mScene, PipeTile.TYPE_START, mRandom, this);
        mPlayScreenContent.addChild(mStartLine);

        mEscape = new PipeTile(mScene, PipeTile.TYPE_ESCAPE, mRandom, this);
        mPlayScreenContent.addChild(mEscape);

        mTimerBackground = new PipeTile(mScene, PipeTile.TYPE_TIMER, mRandom, this);
        mPlayScreenContent.addChild(mTimerBackground);

        mTimer = new Label(mScene, "" + mCountDownCurrentTime);
        mTimerBackground.addChild(mTimer);
    }

    /**
     * Returns a board of tile types, with 0 for empty, 1 straight, 2 curved, 3 crossroad and 5 to
     * 8 for the finish. It walks a random path from the bottom-left cell, stepping in the
     * direction of each tile's exit. Cells off the path stay 0 for fillWithRandom. The walk ends
     * at a corner once it is long enough; otherwise it falls back to a saved snapshot or starts
     * over.
     */
    private int[][] generateBoard() {
        // Make sure the level is large enough before considering adding exit point.
        int minLevelLength = mTileCount + (mTileCount > 2 ? 3 : 1);
        int currentLevelLength = 0;
        int[][] board = new int[mTileCount][mTileCount];
        int[][] boardSaved = null;
        int currentRow = mTileCount - 1;
        int currentCol = 0;
        // The walk enters the first cell moving right (8), away from the start tile on its left.
        int fromExit = 8;
        // From the bottom-left corner the first tile heads either up (1) or right (8), with equal
        // odds.
        int toExit = (mRandom.nextBoolean() ? 1 : 8);
        // Only interior cells may become crossroads, so the center flag is false on the edges.
        board[currentRow][currentCol] = getTileMatching(
                fromExit, toExit, !isEdgeTile(currentRow, currentCol));
        currentLevelLength++;

        boolean hasExit = false;
        boolean failedToGenerate = false;
        while (!hasExit && !failedToGenerate) {
            // Moves one cell in the direction of the previous tile's exit.
            currentRow = getNextRow(currentRow, toExit);
            currentCol = getNextCol(currentCol, toExit);

            // If the cell already holds a straight or crossroad, the path crosses it. A straight
            // becomes a crossroad and toExit is kept, so the walk goes on through the crossing.
            // isValidExit never lets the walk step onto a curve, so only these two types are met
            // again here.
            if (!upgradeToCrossroadIfNeeded(board, currentRow, currentCol)) {
                fromExit = toExit;
                // The reverse direction is excluded. A return value of 0 means no neighbour is
                // usable.
                toExit = getRandomExit(board, currentRow, currentCol, fromExit);
                if (toExit == 0) {
                    // If the level length and current tile are ok we can add the exit tile.
                    if (currentLevelLength >= minLevelLength && isCornerTile(currentRow, currentCol)) {
                        addExit(board, currentRow, currentCol, fromExit);
                        hasExit = true;
                    // Otherwise, if we have a saved board take it, ignore the
                    // current tiles. The saved board already has an exit.
                    } else if (boardSaved != null) {
                        // The snapshot already ends in an exit and is the most recent one taken.
                        // The tiles walked since then are dropped.
                        board = boardSaved;
                        hasExit = true;
                    } else {
                        failedToGenerate = true;
                    }

                } else {
                    // A corner reached after enough tiles is a possible finish. It is saved with
                    // an exit while the walk continues past it.
                    if (currentLevelLength >= minLevelLength && isCornerTile(currentRow, currentCol)) {
                        /*
                         * Save the current board with an exit. If we end up in
                         * a situation where there are no possible exit points,
                         * take the saved board.
                         */
                        boardSaved = getBoardCopy(board);
                        // addExit also sets mEscape visibility. The last addExit call always
                        // belongs to the board this method returns, so that visibility matches the
                        // board.
                        addExit(boardSaved, currentRow, currentCol, fromExit);
                    }
                    // The tile shape follows from the side the path entered and the side it leaves
                    // by.
                    board[currentRow][currentCol] =
                            getTileMatching(fromExit, toExit, !isEdgeTile(currentRow, currentCol));

                    currentLevelLength++;
                }
            }
        }

        if (failedToGenerate) {
            // Retries with a new walk. mRandom has moved on, so the walk differs, yet the result
            // is still fixed for a given seed.
            board = generateBoard();
        }
        return board;
    }

    /**
     * Fills every empty cell with a random type. Edge cells get 1 or 2 and interior cells 1 to 3,
     * so crossroads appear only inside, as on the path.
     */
    private void fillWithRandom(int[][] board) {
        for (int row = 0; row < mTileCount; row++) {
            for (int col = 0; col < mTileCount; col++) {
                if (board[row][col] == 0) {
                    board[row][col] = mRandom.nextInt(isEdgeTile(row, col) ? 2 : 3) + 1;
                }
            }
        }
    }

    /**
     * Follows the tiles from the bottom-left cell, entering from the start side. It returns true
     * only when a finish tile accepts the path. A tile without the needed entry, a step off the
     * board or an exit of 16 ends the trace as unsolved.
     */
    private boolean isSolved() {
        boolean solved = false;
        int nextRow = mTileCount - 1;
        int nextCol = 0;
        PipeTile nextTile = mTiles[nextRow][nextCol];
        int currentExitPoint = 8;
        while (nextTile != null) {
            int currentEntryPoint = PipeTile.getOpposite(currentExitPoint);
            if (nextTile.hasEntryPoint(currentEntryPoint)) {
                currentExitPoint = nextTile.getExitPoint(currentEntryPoint);
                // The finish check comes after getExitPoint and before moving on, so whatever the
                // finish tile's exit is does not matter.
                if (nextTile.isFinishLine()) {
                    solved = true;
                    break;
                }
                switch (currentExitPoint) {
                    case 1:
                        nextRow--;
                        break;

                    case 4:
                        nextRow++;
                        break;

                    case 2:
                        nextCol--;
                        break;

                    case 8:
                        nextCol++;
                        break;

                    case 16:
                        // An exit of 16 stops the trace at once, and it returns false.
                        return solved;
                }
                if (!isOnBoard(nextRow, nextCol)) {
                    break;
                }
                nextTile = mTiles[nextRow][nextCol];
            } else {
                break;
            }
        }
        return solved;
    }

    /**
     * Turns every tile once and then, on a coin flip, a second time. restart calls it only when
     * the board as built is already solved.
     */
    private void rotateAllTilesRandomly() {
        for (int row = 0; row < mTileCount; row++) {
            for (int col = 0; col < mTileCount; col++) {
                mTiles[row][col].rotateTile(false);
                if (mRandom.nextBoolean()) {
                    mTiles[row][col].rotateTile(false);
                }
            }
        }
    }

    /**
     * True for any cell in the outer ring.
     */
    private boolean isEdgeTile(int row, int col) {
        return row == 0 || row == mTileCount - 1 || col == 0 || col == mTileCount - 1;
    }

    /**
     * True for the four corner cells only. These are the only places where generateBoard puts an
     * exit.
     */
    private boolean isCornerTile(int row, int col) {
        return (row == 0 || row == mTileCount - 1) && (col == 0 || col == mTileCount - 1);
    }

    private boolean isOnBoard(int row, int col) {
        return row >= 0 && row < mTileCount && col >= 0 && col < mTileCount;
    }

    /**
     * Returns true when the cell is already on the path as a straight (1) or crossroad (3). A
     * straight is turned into a crossroad in place. Empty and curved cells return false and are
     * left as they are.
     */
    private boolean upgradeToCrossroadIfNeeded(int[][] board, int row, int col) {
        boolean upgraded = true;
        switch (board[row][col]) {
            case 1:
                board[row][col] = 3;
                break;

            case 3:
                // Do nothing.
                break;

            default:
                upgraded = false;
                break;
        }
        return upgraded;
    }

    /**
     * Copies each row so that later writes to the walked board do not reach the saved snapshot.
     */
    private int[][] getBoardCopy(int[][] board) {
        int[][] copy = new int[mTileCount][mTileCount];
        for (int row = 0; row < mTileCount; row++) {
            System.arraycopy(
                    board[row], 0,
                    copy[row], 0,
                    mTileCount);
        }
        return copy;
    }

    /**
     * Writes the finish type that matches the direction the path arrived from: 7 for up, 8 for
     * left, 5 for down and 6 for right. Only an arrival moving left (2) shows mEscape; the other
     * three hide it. Any other value writes nothing.
     */
    private void addExit(int[][] board, int row, int col, int fromExit) {
        switch (fromExit) {
            case 1:
                board[row][col] = 7;
                mEscape.setVisible(false);
                break;

            case 2:
                board[row][col] = 8;
                mEscape.setVisible(true);
                break;

            case 4:
                board[row][col] = 5;
                mEscape.setVisible(false);
                break;

            case 8:
                board[row][col] = 6;
                mEscape.setVisible(false);
                break;

            default:
                break;
        }
    }

    // Exit points: 1 is up, 2 is left, 4 is down and 8 is right.
    private int getNextRow(int fromRow, int exit) {
        // Row 0 is the top, so up (1) subtracts one and down (4) adds one. Left and right leave
        // the row as it is.
        if (exit == 1) {
            fromRow = fromRow - 1;
        } else if (exit == 4) {
            fromRow = fromRow + 1;
        }
        return fromRow;
    }

    /**
     * Left (2) subtracts one column and right (8) adds one. Up and down leave the column as it is.
     */
    private int getNextCol(int fromCol, int exit) {
        if (exit == 2) {
            fromCol = fromCol - 1;
        } else if (exit == 8) {
            fromCol = fromCol + 1;
        }
        return fromCol;
    }

    /**
     * Collects up to four candidate directions in the fixed order up, down, left, right, and picks
     * one uniformly. The fixed order keeps a seeded walk repeatable. The direction that leads
     * straight back is skipped. Each candidate must stay inside the board and pass isValidExit.
     * Returns 0 when no candidate is left.
     */
    private int getRandomExit(int[][] board, int currentRow, int currentCol, int fromExit) {
        int invalidExit = PipeTile.getOpposite(fromExit);
        int[] validExits = new int[4];
        int validExitCount = 0;
        if (invalidExit != 1 && currentRow > 0 &&
                isValidExit(board, currentRow - 1, currentCol, currentRow, currentCol)) {
            validExits[validExitCount++] = 1;
        }
        if (invalidExit != 4 && currentRow < board.length - 1 &&
                isValidExit(board, currentRow + 1, currentCol, currentRow, currentCol)) {
            validExits[validExitCount++] = 4;
        }
        if (invalidExit != 2 && currentCol > 0 &&
                isValidExit(board, currentRow, currentCol - 1, currentRow, currentCol)) {
            validExits[validExitCount++] = 2;
        }
        if (invalidExit != 8 && currentCol < board.length - 1 &&
                isValidExit(board, currentRow, currentCol + 1, currentRow, currentCol)) {
            validExits[validExitCount++] = 8;
        }
        return validExitCount == 0 ? 0 :
            validExits[mRandom.nextInt(validExitCount)];
    }

    /**
     * An empty target cell is allowed. A straight or crossroad target is allowed only if the cell
     * one further in the same direction is allowed too, checked recursively, so the path can cross
     * an existing line. For example, moving right from (2,0) onto a straight at (2,1) also checks
     * (2,2). A curve or a cell off the board refuses the step.
     */
    private boolean isValidExit(int[][] board,
            int toRow, int toCol, int fromRow, int fromCol) {
        if (isOnBoard(toRow, toCol)) {
            switch (board[toRow][toCol]) {
                case 1:
                case 3:
                    /*
                     * Avoid parallel pipes.
                     * Find the index of the cells that must be empty.
                     */
                    int deltaRow = toRow - fromRow;
                    int deltaCol = toCol - fromCol;
                    return isValidExit(board, toRow + deltaRow, toCol + deltaCol, toRow, toCol);

                case 0:
                    return true;
            }
        }
        return false;
    }

    // Tile types: 1 is straight, 2 is curved and 3 is crossroad.
    private int getTileMatching(int fromExit, int toExit, boolean center) {
        int tileType = 1;
        // Combines the entry and exit sides into one mask. 3, 6, 9 and 12 join two adjacent sides
        // (for example 1|8 = 9, up and right) and give a curve. 5 and 10 join opposite sides and
        // give a straight. Any other mask throws.
        int exits = toExit | PipeTile.getOpposite(fromExit);
        switch (exits) {
            case 3:
            case 6:
            case 9:
            case 12:
                tileType = 2;
                break;

            case 5:
            case 10:
                // Because of short-circuiting, the random draw happens only for interior cells.
                // Each such straight becomes a crossroad half of the time, and edge cells use up
                // no random value here, which keeps a seeded walk repeatable.
                if (center && !mRandom.nextBoolean()) {
                    tileType = 3;
                }
                break;

            default:
                throw new IllegalArgumentException();
        }
        return tileType;
    }

    /**
     * Fits the background bitmap's aspect ratio inside the given area, sizes itself to match and
     * lays out all four screens.
     */
    @Override
    protected void onLayout(float width, float height) {
        // Use the width and height all the children need.
        float bgHeight = mBackground.getBitmapHeight();
        float bgFactor = bgHeight / mBackground.getBitmapWidth();
        float actualWidth;
        float actualHeight;
        // A bitmap relatively taller than the area is height-bound. For example, a 1000x1500
        // bitmap (factor 1.5) in 600x800 gives 533.3x800. A zero height skips this branch and
        // falls back to sizing by width.
        if (bgFactor > height / width && height != 0) {
            actualWidth = height / bgFactor;
            actualHeight = height;
        } else {
            actualWidth = width;
            actualHeight = width * bgFactor;
        }
        mBackground.setSize(actualWidth, actualHeight);
        setSize(actualWidth, actualHeight);
        layoutPlayScreen();
        layoutVictoryScreen();
        layoutMenuScreen();
        layoutRestartScreen();
    }

    private void layoutPlayScreen() {
        mPlayScreenContent.setSizeToParent();
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mPlayScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        // The grid fills the background's full height, with the tile size truncated to an int. For
        // example, a height of 900 with 4 tiles gives tiles of 225.
        int tileSize = (int) (mBackground.getHeight() / mTileCount);

        // Size of the star ship depending on the tile size.
        float shipHeightFactor = 0.3529412f;
        // Scales the ship so that its height becomes shipHeightFactor times the tile size, keeping
        // its aspect ratio.
        float shipSizeFactor = (shipHeightFactor * tileSize) / mStarShip.getHeight();
        mStarShip.setSize(
                mStarShip.getWidth() * shipSizeFactor,
                mStarShip.getHeight() * shipSizeFactor);

        for (int row = 0; row < mTileCount; row++) {
            // Columns run right to left, so each tile's right neighbour is already placed when it
            // is anchored to it. The rightmost column hangs down from the top-right corner of the
            // play layer.
            for (int col = mTileCount - 1; col >= 0; col--) {
                // Place the tiles starting at the top right corner.
                if (col == mTileCount - 1) {
                    if (row == 0) {
                        mTiles[row][col].layout(tileSize, tileSize);
                        Layouter.place(mTiles[row][col], 1, 0, mPlayScreenContent, 1, 0);
                    } else {
                        mTiles[row][col].layout(tileSize, tileSize);
                        Layouter.place(mTiles[row][col], 1, 0, mTiles[row - 1][col], 1, 1);
                    }
                } else {
                    mTiles[row][col].layout(tileSize, tileSize);
                    Layouter.place(
                            mTiles[row][col], 1, 0,
                            mTiles[row][col + 1], 0, 0);
                }
            }
        }
        // The width left of the grid becomes one column holding the start, escape and timer tiles.
        // For example, 1100 - 4 * 225 = 200.
        float widthLargeTile = mBackground.getWidth() - (mTileCount * tileSize);
        mStartLine.layout(widthLargeTile, tileSize);
        Layouter.place(mStartLine, 1, 0, mTiles[mTileCount - 1][0], 0, 0);
        Layouter.place(mStarShip, 0.5f, 0.5f, mStartLine, 0.5f, 0.5f);

        mEscape.layout(widthLargeTile, tileSize);
        Layouter.place(mEscape, 1, 0, mTiles[0][0], 0, 0);

        mTimerBackground.layout(widthLargeTile, tileSize);
        // The timer tile goes left of row mTileCount - 2, directly above the start tile.
        Layouter.place(mTimerBackground, 1, 0, mTiles[mTileCount - 2][0], 0, 0);

        mTimer.setTextSize(mTimerBackground.getHeight() * 0.3f);
        mTimer.setTextTypefaceStyle(Typeface.BOLD);
        Layouter.place(mTimer, 0.5f, 0.5f, mTimerBackground, 0.4f, 0.7f);
    }

    private void layoutMenuScreen() {
        mMenuScreenContent.setSizeToParent();
        Layouter.place(mMenuScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mMenuGradient.setSize(mMenuScreenContent.getWidth(), mMenuScreenContent.getHeight() * 0.45f);
        Layouter.place(mMenuGradient, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.40f);
        // Text size, also used as the gradient's inner margin, is 12% of the gradient height.
        float textSize = mMenuGradient.getHeight() * 0.12f;
        mMenuGradient.setInnerMargin(textSize);

        float logoFactor = mMenuLogo.getWidth() / mMenuLogo.getHeight();
        float logoHeight = mMenuGradient.getHeight() * 0.48f;
        // Keeps the logo's aspect ratio at 48% of the gradient height.
        mMenuLogo.setSize(logoHeight * logoFactor, logoHeight);
        Layouter.place(mMenuLogo, 0.5f, 0.5f, mMenuGradient, 0.5f, 0.25f, 2);

        mMenuLabelRow2.setTextSize(textSize);
        Layouter.place(mMenuLabelRow2, 0.5f, 0.5f, mMenuGradient, 0.5f, 0.78f);
        mMenuLabelRow2.setTextMaxWidth(mMenuScreenContent.getWidth() * 0.98f);

        mMenuLabelRow.setTextSize(textSize);
        // Row 1's bottom is pinned to row 2's top, so the two lines stack with row 1 above.
        Layouter.place(mMenuLabelRow, 0.5f, 1.0f, mMenuLabelRow2, 0.5f, 0.00f);
        mMenuLabelRow.setTextMaxWidth(mMenuScreenContent.getWidth() * 0.98f);

        // Scales the play image uniformly to 15% of the menu height.
        float playButtonScale = (mMenuScreenContent.getHeight() * 0.15f) / mMenuPlayButton.getHeight();
        mMenuPlayButton.setSize(mMenuPlayButton.getWidth() * playButtonScale,
                mMenuPlayButton.getHeight() * playButtonScale);
        Layouter.place(mMenuPlayButton, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.8125f);
    }

    private void layoutVictoryScreen() {
        mVictoryScreenContent.setSizeToParent();
        Layouter.place(mVictoryScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mVictoryGradient.setSize(mVictoryScreenContent.getWidth(), mVictoryScreenContent.getHeight() * 0.45f);
        Layouter.place(mVictoryGradient, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.40f);

        mVictoryLabel.setTextSize(mVictoryGradient.getHeight() * 0.2f);
        Layouter.place(mVictoryLabel, 0.5f, 0f, mVictoryGradient, 0.5f, 0.45f);

        mVictoryLabelRow2.setTextSize(mVictoryGradient.getHeight() * 0.12f);
        Layouter.place(mVictoryLabelRow2, 0.5f, 0.5f, mVictoryGradient, 0.5f, 0.78f);

        // Scales the stars image uniformly to 30% of the gradient height.
        float victoryLogoFactor = mVictoryGradient.getHeight() * 0.3f / mVictoryLogo.getHeight();
        mVictoryLogo.setSize(mVictoryLogo.getWidth() * victoryLogoFactor, mVictoryLogo.getHeight() * victoryLogoFactor);
        Layouter.place(mVictoryLogo, 0.5f, 0.5f, mVictoryGradient, 0.5f, 0.23f);

        mVictoryLabelRow3.setTextSize(mVictoryGradient.getHeight() * 0.12f);
        mVictoryLabelRow3.setTextMaxWidth(mVictoryScreenContent.getWidth() * 0.8f);
        mVictoryLabelRow3.setTextMaxLinesUnlimited();
        Layouter.place(mVictoryLabelRow3, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.75f);
    }

    private void layoutRestartScreen() {
        mRestartScreenContent.setSizeToParent();
        Layouter.place(mRestartScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mRestartGradient.setSize(mRestartScreenContent.getWidth(), mRestartScreenContent.getHeight() * 0.45f);
        Layouter.place(mRestartGradient, 0.5f, 0.5f, mRestartScreenContent, 0.5f, 0.40f);

        mRestartLabel.setTextSize(mRestartGradient.getHeight() * 0.2f);
        Layouter.place(mRestartLabel, 0.5f, 0f, mRestartGradient, 0.5f, 0.45f);

        mRestartLabelRow2.setTextSize(mRestartGradient.getHeight() * 0.12f);
        Layouter.place(mRestartLabelRow2, 0.5f, 0.5f, mRestartGradient, 0.5f, 0.78f);

        // Scales the failure image uniformly to 30% of the gradient height.
        float restartLogoFactor = mRestartGradient.getHeight() * 0.3f / mRestartLogo.getHeight();
        mRestartLogo.setSize(mRestartLogo.getWidth() * restartLogoFactor, mRestartLogo.getHeight() * restartLogoFactor);
        Layouter.place(mRestartLogo, 0.5f, 0.5f, mRestartGradient, 0.5f, 0.25f);
    }

    // Stop the count down timer and start the animation to show the ship fly out in orbit.
    private void startSignal() {
        // Reached from the countdown's end, the start tile or a solving rotation. The callers
        // check mStarted first, or, in the countdown's case, the task is removed here.
        mCountDownCurrentTime = 0;
        if (mCountDownTask != null) {
            mScene.removeTask(mCountDownTask);
            mCountDownTask = null;
        }
        mTimer.setText("0");
        mStarted = true;
        runStartAnimation();
    }

    private void runBlinkAnimation() {
        // A white overlay over the play layer fades in from 0 to 0.25 alpha over 250 and is
        // removed when the animation ends.
        Rectangle blinkRectangle = new Rectangle(mScene, Color.WHITE);
        blinkRectangle.setAlpha(0f);
        mPlayScreenContent.addChild(blinkRectangle);
        blinkRectangle.setSizeToParent();
        ComponentAnimation animation =
                new ComponentAnimation(blinkRectangle, 250);
        animation.setAlpha(0f, 0.25f);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        animation.setRemoveOnEnd();
        getScene().addTask(animation);
    }

    private void runStartAnimation() {
        mScene.addTask(new ShipAnimationTask());
    }

    /**
     * Moves the ship one tile per segment. Each segment goes in a straight line from its start to
     * a centre point during the first half and on to its end during the second half, while
     * rotation goes linearly from mEntryAngle by mAngleDelta. Each segment's end time becomes the
     * next segment's start time, so no time is lost between tiles. Angles give the heading: 0
     * right, 90 up, 180 left, 270 down.
     */
    private class ShipAnimationTask implements Scheduler.Task {

        /**
         * The segment kinds. Only a crash or a finish ends the task.
         */
        private static final int ANIMATION_MOVE = 0;
        private static final int ANIMATION_CRASH = 1;
        private static final int ANIMATION_FINISH_LINE = 2;

        /**
         * Segments start at 500 and lose 20 per tile down to 300, reached after 10 tiles. A crash
         * always lasts 700.
         */
        private static final long DURATION_START = 500;
        private static final long DURATION_MIN = 300;
        private static final long DURATION_CRASH = 700;
        private static final long DURATION_DECREASE = 20;

        private final float mFullWidth;
        private final float mFullHeight;
        private final float mHalfWidth;
        private final float mHalfHeight;
        /**
         * Shifts each segment's midpoint 5% of a tile toward both the entry and the exit side. For
         * a straight run the two shifts cancel, and for a curve they pull the midpoint toward the
         * inner corner.
         */
        private final float mCornerCenterOffset;

        private long mCurrentDuration = DURATION_START;
        private long mStartTime;
        private long mEndTime;

        /**
         * Which kind of segment runs now. onUpdate chooses the interpolation by it.
         */
        private int mCurrentAnimation;

        /**
         * Grid cell the ship enters next. It becomes null when the path leaves the board.
         */
        private int mNextRow;
        private int mNextCol;
        private PipeTile mNextTile;

        /**
         * Side of mNextTile the ship came in by, and side it will leave by, using the same 1, 2,
         * 4, 8 coding as the board.
         */
        private int mCurrentEntryPoint;
        private int mCurrentExitPoint;

        /**
         * Where the current segment starts and ends in the ship's coordinates.
         */
        private float mStartX;
        private float mStartY;
        private float mEndX;
        private float mEndY;
        /**
         * mEntryAngle is the starting heading; mExitAngle is the heading the segment ends on.
         */
        private float mEntryAngle;
        private float mExitAngle;
        /**
         * The midpoint through which the segment passes at interpolation 0.5.
         */
        private float mCenterX;
        private float mCenterY;
        /**
         * Offset from the midpoint to the segment's end, covered in the second half.
         */
        private float mDeltaX;
        private float mDeltaY;
        /**
         * Total rotation over the segment, added to mEntryAngle in proportion to the
         * interpolation.
         */
        private float mAngleDelta;
        /**
         * Offset from the segment's start to the midpoint, covered in the first half.
         */
        private float mCenterDeltaX;
        private float mCenterDeltaY;

        public ShipAnimationTask() {
            mNextRow = mTileCount - 1;
            mNextCol = 0;
            mNextTile = mTiles[mNextRow][mNextCol];
            // The first segment brings the ship from the start tile into the bottom-left tile
            // moving right. getNextAnimation derives that tile's entry side from
            // mCurrentExitPoint.
            mCurrentEntryPoint = 2;
            mCurrentExitPoint = 8;
            mCurrentAnimation = ANIMATION_MOVE;

            mFullWidth = mNextTile.getWidth();
            mFullHeight = mNextTile.getHeight();
            mHalfWidth = mFullWidth / 2f;
            mHalfHeight = mFullHeight / 2f;
            mCornerCenterOffset = mFullWidth * 0.05f;

            mStartX = mStarShip.getX();
            mStartY = mStarShip.getY();
            // The code uses a tile's getX and getY as its centre, so subtracting half a width
            // gives the midpoint of its left edge. The first segment ends there.
            mEndX = mNextTile.getX() - mHalfWidth;
            mEndY = mNextTile.getY();
            mCenterX = mStartX + (mEndX - mStartX) / 2f;
            mCenterY = mEndY;
            mCenterDeltaX = mCenterX - mStartX;
            mCenterDeltaY = mCenterY - mStartY;
            mDeltaX = mEndX - mCenterX;
            mDeltaY = mEndY - mCenterY;
            mAngleDelta = 0f;
            mStartTime = mScene.getScheduler().getTime();
            mEndTime = mStartTime + mCurrentDuration;
        }

        // Initiate the crash animation.
        private void prepareCrashAnimation() {
            // A crash continues from the last end point toward a midpoint half a tile further in
            // the heading of mCurrentExitPoint. Both deltas are zero, so the ship stays at that
            // point for the second half.
            mStartTime = mEndTime;
            mEndTime = mStartTime + DURATION_CRASH;
            mStartX = mEndX;
            mStartY = mEndY;
            mCenterX = mStartX;
            mCenterY = mStartY;
            switch (mCurrentExitPoint) {
                case 1:
                    mEntryAngle = 90;
                    mCenterY -= mHalfHeight;
                    break;
                case 4:
                    mEntryAngle = 270;
                    mCenterY += mHalfHeight;
                    break;
                case 2:
                    mEntryAngle = 180;
                    mCenterX -= mHalfWidth;
                    break;
                case 8:
                    mEntryAngle = 0;
                    mCenterX += mHalfWidth;
                    break;
                default:
                    break;
            }

            // mAngleDelta is the entry angle plus 8 full turns, and getCurrentSize grows the ship
            // from 1 to 4 times its size as it spins.
            mAngleDelta = mEntryAngle + 2880; // 2880 = 8 turns.
            mCenterDeltaX = mCenterX - mStartX;
            mCenterDeltaY = mCenterY - mStartY;
            mDeltaX = 0;
            mDeltaY = 0;
        }

        // Initiate the finish animation
        private void prepareFinishAnimation() {
            // The finish segment starts at the entry edge, passes the tile centre, and ends 1.5
            // half-sizes from the entry edge, a quarter tile past the centre.
            mStartTime = mEndTime;
            mEndTime = mStartTime + mCurrentDuration;
            mStartX = mEndX;
            mStartY = mEndY;
            mCenterX = mStartX;
            mCenterY = mStartY;
            mEndX = mStartX;
            mEndY = mStartY;
            switch (mCurrentEntryPoint) {
                case 1:
                    mEntryAngle = 270;
                    mCenterY += mHalfHeight;
                    mEndY += mHalfHeight * 1.5f;
                    break;
                case 4:
                    mEntryAngle = 90;
                    mCenterY -= mHalfHeight;
                    mEndY -= mHalfHeight * 1.5f;
                    break;
                case 2:
                    mEntryAngle = 0;
                    mCenterX += mHalfWidth;
                    mEndX += mHalfWidth * 1.5f;
                    break;
                case 8:
                    mEntryAngle = 180;
                    mCenterX -= mHalfWidth;
                    mEndX -= mHalfWidth * 1.5f;
                    break;
                default:
                    break;
            }
            mExitAngle = mEntryAngle + 180;
            // The ship turns half a circle while it crosses the finish tile.
            mAngleDelta = 180;
            mCenterDeltaX = mCenterX - mStartX;
            mCenterDeltaY = mCenterY - mStartY;
            mDeltaX = mEndX - mCenterX;
            mDeltaY = mEndY - mCenterY;
        }

        // Get the data needed to go to the next tile, if there is one.
        private int getNextAnimation() {
            int animation = ANIMATION_MOVE;
            if (mNextTile == null) {
                prepareCrashAnimation();
                animation = ANIMATION_CRASH;
            } else {
                // Make it faster to complete long paths.
                // Stop speeding up once it is fast enough.
                if (mCurrentDuration > DURATION_MIN) {
                    mCurrentDuration -= DURATION_DECREASE;
                }
                mCurrentEntryPoint = PipeTile.getOpposite(mCurrentExitPoint);
                if (mNextTile.hasEntryPoint(mCurrentEntryPoint)) {
                    mNextTile.setCanRotate(false);
                    mCurrentExitPoint = mNextTile.getExitPoint(mCurrentEntryPoint);
                    if (mNextTile.isFinishLine()) {
                        prepareFinishAnimation();
                        animation = ANIMATION_FINISH_LINE;
                    } else {
                        mStartTime = mEndTime;
                        mEndTime = mStartTime + mCurrentDuration;
                        mStartX = mEndX;
                        mStartY = mEndY;
                        float centerXOffset = 0;
                        float centerYOffset = 0;
                        switch (mCurrentEntryPoint) {
                            case 1:
                                mEntryAngle = 270;
                                centerYOffset -= mCornerCenterOffset;
                                break;
                            case 4:
                                mEntryAngle = 90;
                                centerYOffset += mCornerCenterOffset;
                                break;
                            case 2:
                                mEntryAngle = 0;
                                centerXOffset -= mCornerCenterOffset;
                                break;
                            case 8:
                                mEntryAngle = 180;
                                centerXOffset += mCornerCenterOffset;
                                break;
                            default:
                                break;
                        }
                        // The end point is the midpoint of the exit edge: the tile centre moved
                        // half a tile toward the exit. The next cell is stepped in the same
                        // direction.
                        mEndX = mNextTile.getX();
                        mEndY = mNextTile.getY();
                        switch (mCurrentExitPoint) {
                            case 1:
                                mNextRow--;
                                mEndY -= mHalfHeight;
                                mExitAngle = 90;
                                centerYOffset -= mCornerCenterOffset;
                                break;
                            case 4:
                                mNextRow++;
                                mEndY += mHalfHeight;
                                mExitAngle = 270;
                                centerYOffset += mCornerCenterOffset;
                                break;
                            case 2:
                                mNextCol--;
                                mEndX -= mHalfWidth;
                                mExitAngle = 180;
                                centerXOffset -= mCornerCenterOffset;
                                break;
                            case 8:
                                mNextCol++;
                                mEndX += mHalfWidth;
                                mExitAngle = 0;
                                centerXOffset += mCornerCenterOffset;
                                break;
                            case 16:
                                // An exit of 16 keeps the row and column and ends at the tile's
                                // centre, with no turn and no midpoint shift.
                                mExitAngle = mEntryAngle;
                                centerXOffset = 0;
                                centerYOffset = 0;
                                break;
                            default:
                                break;
                        }
                        mCenterX = mNextTile.getX() + centerXOffset;
                        mCenterY = mNextTile.getY() + centerYOffset;
                        mAngleDelta = (mExitAngle - mEntryAngle);
                        // Wraps a three-quarter turn to a quarter turn the other way. For example,
                        // entering from the top (270) and leaving right (0) gives -270, which
                        // becomes 90.
                        if (mAngleDelta == 270) {
                            mAngleDelta = -90;
                        } else if (mAngleDelta == -270) {
                            mAngleDelta = 90;
                        }
                        mCenterDeltaX = mCenterX - mStartX;
                        mCenterDeltaY = mCenterY - mStartY;
                        mDeltaX = mEndX - mCenterX;
                        mDeltaY = mEndY - mCenterY;
                        // Leaving the board makes mNextTile null, and the next call then prepares
                        // a crash.
                        if (isOnBoard(mNextRow, mNextCol)) {
                            mNextTile = mTiles[mNextRow][mNextCol];
                        } else {
                            mNextTile = null;
                        }
                    }
                } else {
                    prepareCrashAnimation();
                    animation = ANIMATION_CRASH;
                }
            }
            return animation;
        }

        private float getCurrentRotation(float interpolation) {
            return mEntryAngle + (mAngleDelta * interpolation);
        }

        /**
         * Piecewise linear over the two halves. For example, interpolation 0.25 is halfway from
         * the start to the midpoint, and 0.75 is halfway from the midpoint to the end.
         */
        private float getCurrentX(float interpolation) {
            return interpolation < 0.5f
                    ? mStartX + (interpolation * (mCenterDeltaX * 2))
                    : mCenterX + ((interpolation - 0.5f) * (mDeltaX * 2));
        }

        private float getCurrentY(float interpolation) {
            return interpolation < 0.5f
                    ? mStartY + (interpolation * (mCenterDeltaY * 2))
                    : mCenterY + ((interpolation - 0.5f) * (mDeltaY * 2));
        }

        private float getCurrentSize(float interpolation) {
            // Only a crash grows the ship, from scale 1 at the start to 4 at the end. Other
            // segments keep scale 1.
            return mCurrentAnimation == ANIMATION_CRASH ? 1f + (interpolation * 3) : 1;
        }

        private void runCrashAnimation(float interpolation) {
            mStarShip.setX(getCurrentX(interpolation));
            mStarShip.setY(getCurrentY(interpolation));
            mStarShip.setRotation(getCurrentRotation(interpolation));
            mStarShip.setScaling(getCurrentSize(interpolation));
        }

        private void runMoveAnimation(float interpolation) {
            mStarShip.setX(getCurrentX(interpolation));
            mStarShip.setY(getCurrentY(interpolation));
            mStarShip.setRotation(getCurrentRotation(interpolation));
        }

        @Override
        public boolean onUpdate(long currentTime) {
            boolean keepRunning = true;
            if (currentTime < mEndTime) {
                switch (mCurrentAnimation) {
                    case ANIMATION_MOVE:
                    case ANIMATION_FINISH_LINE:
                        // Move and finish segments advance linearly over mCurrentDuration. A crash
                        // is eased through mAccelerateInterpolator over DURATION_CRASH.
                        runMoveAnimation((currentTime - mStartTime) / (float) mCurrentDuration);
                        break;

                    case ANIMATION_CRASH:
                        runCrashAnimation(mAccelerateInterpolator.getInterpolation(
                                (currentTime - mStartTime) / (float) DURATION_CRASH));
                        break;
                }
                mScene.invalidateComponent(mBackground);
            } else {
                // After the last frame, a crash shows the restart screen and a finish calls
                // levelCompleted after a delay of 300. Both end the task.
                if (mCurrentAnimation == ANIMATION_CRASH) {
                    runCrashAnimation(1f);
                    showRestartScreen();
                    keepRunning = false;
                } else if (mCurrentAnimation == ANIMATION_FINISH_LINE) {
                    runMoveAnimation(1f);
                    mScene.postDelayedTask(new Runnable() {
                        @Override
                        public void run() {
                            levelCompleted();
                        }
                    }, 300);
                    keepRunning = false;
                } else {
                    // Starts the next segment and re-checks it with the same time. A late update
                    // can therefore pass over several short segments in one call.
                    mCurrentAnimation = getNextAnimation();
                    keepRunning = onUpdate(currentTime);
                }
            }
            return keepRunning;
        }
    }

    // The first completed game ever, or every third level in a row, shows the victory screen.
    private void levelCompleted() {
        // The stored count is still the old one here, because the show methods register the
        // completion only afterwards.
        if (EntrancePreferences.getNumberOfSpaceTubeCompleted() == 0) {
            showVictoryScreen();
        } else {
            mLevelsCompleted++;
            if (mLevelsCompleted == 3) {
                showVictoryScreen();
            } else {
                showNextLevelScreen();
            }
        }
        if (mLogEvents) {
            GaTrackingUtil.logMiniGameCompleted(MINI_GAME);
        }
    }

    /**
     * Registers the completion and shows the victory layer. The listener is notified after 3000.
     */
    private void showVictoryScreen() {
        calculateHighScore();
        EntrancePreferences.registerSpaceTubeCompleted();
        mPlayScreenContent.setVisible(false);
        mVictoryScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);
        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                mTwoClickAdListener.onMiniGameCompleted();
            }
        }, 3000);
    }

    private void calculateHighScore() {
    }

    /**
     * Registering first makes resetTimeAndLevel read the new count, which gives the next grid size
     * and countdown. A new seed makes a new board. The play layer is cleared and mTiles and
     * mStarShip are nulled, so generatePlayScreen and then restart rebuild everything at the new
     * size. Only then can layoutPlayScreen run, since it reads the tiles and the ship.
     */
    private void showNextLevelScreen() {
        calculateHighScore();
        EntrancePreferences.registerSpaceTubeCompleted();
        mPlayScreenContent.setVisible(false);
        mVictoryScreenContent.setVisible(true);
        mVictoryLabelRow3.setVisible(false);
        mScene.invalidateComponent(mBackground);
        resetTimeAndLevel();
        mLevelSeed = mRandom.nextLong();
        mPlayScreenContent.clearAllDescendants();
        mTiles = null;
        mStarShip = null;
        generatePlayScreen();
        restart();
        layoutPlayScreen();
        // After 2000 the between-levels screen gives way to the menu, and row 3 is restored for
        // the real victory screen.
        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                mVictoryScreenContent.setVisible(false);
                mMenuScreenContent.setVisible(true);
                mVictoryLabelRow3.setVisible(true);
                mScene.invalidateComponent(mBackground);
            }
        }, 2000);
    }

    /**
     * After a crash, the restart layer shows for 2000 and then the menu returns with the same
     * level.
     */
    private void showRestartScreen() {
        mPlayScreenContent.setVisible(false);
        mRestartScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);
        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                showMenuScreen();
            }
        }, 2000);
    }

    private void showMenuScreen() {
        mRestartScreenContent.setVisible(false);
        // restart keeps mLevelSeed, so the board rebuilt here after a crash is the same one.
        restart();
        mMenuScreenContent.setVisible(true);
    }

    /**
     * Leaves the menu, notifies the listener and starts the countdown for the board that restart
     * already built.
     */
    private void showPlayScreen() {
        mMenuScreenContent.setVisible(false);
        mTwoClickAdListener.onGameStarted();
        mPlayScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);
        startCountDown();
    }

    private void restart() {
        // Hidden first, because generateBoard shows mEscape again only when its exit calls for it.
        mEscape.setVisible(false);
        // Generate the level. Use the mLevelSeed so the same level can be generated over again when restarting.
        if (mLevelSeed == 0) {
            mLevelSeed = mRandom.nextLong();
        }
        // Reseeding before each generation makes the board depend only on mLevelSeed.
        mRandom.setSeed(mLevelSeed);

        int[][] board = generateBoard();
        fillWithRandom(board);

        // The first call, and the first after a level change, creates the tiles. Later calls
        // retype the same tiles in place.
        if (mTiles == null) {
            mTiles = new PipeTile[mTileCount][mTileCount];
            for (int row = 0; row < mTileCount; row++) {
                for (int col = 0; col < mTileCount; col++) {
                    mTiles[row][col] = new PipeTile(mScene, board[row][col], mRandom, this);
                    mPlayScreenContent.addChild(mTiles[row][col]);
                }
            }
        } else {
            for (int row = 0; row < mTileCount; row++) {
                for (int col = 0; col < mTileCount; col++) {
                    mTiles[row][col].setType(board[row][col]);
                }
            }
        }

        // A board that is solved as built is scrambled before play.
        if (isSolved()) {
            rotateAllTilesRandomly();
        }

        // A new ship is placed later by layoutPlayScreen. An existing ship is put back on the
        // start tile with its alpha, rotation and scale reset.
        if (mStarShip == null) {
            mStarShip = new Image(mScene, R.drawable.pipespace_ship);
            mPlayScreenContent.addChild(mStarShip);
        } else {
            Layouter.place(mStarShip, 0.5f, 0.5f, mStartLine, 0.5f, 0.5f);
            mStarShip.setAlpha(1f);
            mStarShip.setRotation(0f);
            mStarShip.setScaling(1f);
        }

        mStarted = false;
        mCountDownCurrentTime = mCountDownTime;
        mTimer.setText("" + mCountDownCurrentTime);
    }

    /**
     * Replaces any running countdown with one that first updates after a delay of 1000. Each
     * update lowers the count by one until it reaches 0.
     */
    private void startCountDown() {
        if (mCountDownTask != null) {
            mScene.removeTask(mCountDownTask);
        }
        mCountDownTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long currentTime) {
                if (mCountDownCurrentTime > 0) {
                    mCountDownCurrentTime--;
                }
                mTimer.setText("" + mCountDownCurrentTime);
                mScene.invalidateComponent(mTimer);
                boolean keepRunning = true;
                if (mCountDownCurrentTime <= 0) {
                    // startSignal removes mCountDownTask, so it is posted to run later instead of
                    // being called from inside this task's own update. Returning false ends the
                    // task either way.
                    mScene.postTask(new Runnable() {
                        @Override
                        public void run() {
                            startSignal();
                        }
                    });
                    keepRunning = false;
                }
                return keepRunning;
            }
        };
        mScene.addDelayedTask(mCountDownTask, 1000);
    }

    @Override
    public void onStartClicked() {
        if (!mStarted) {
            startSignal();
        }
    }

    @Override
    public void onTileRotated() {
        mMoveCount++;
        if (!mStarted && isSolved()) {
            startSignal();
            runBlinkAnimation();
        }
    }
}
