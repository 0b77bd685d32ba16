/*
 * Runs a timed three-level puzzle in which a random pipe path is generated on a square grid of
 * tiles, the tiles are scrambled, and the player rotates them until the path links the start line
 * at the bottom left to a finish tile in a grid corner. The intro, menu, play, failure and victory
 * screens are containers under one background image; the show methods switch between them and
 * onLayout lays out all five. restart builds a board from a fresh seed and must run before any
 * layout, since it creates the tile grid and the ship. The ship is launched by the countdown
 * running out, a start click or a solved board, and ShipAnimationTask then flies it tile by tile.
 * The flight ends in a crash or in a completed level, which is counted in EntrancePreferences.
 */
package com.velnenor.entrance.minigames;

import android.graphics.Typeface;
import android.text.Layout;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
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
import com.velnenor.flix.util.U;

import java.lang.reflect.Array;
import java.util.Random;

/**
 * Space tube mini game competition, where the player rotates tiles to build a path for a space
 * ship to the finish line, over three levels.
 */
public class PipeMiniGameCompetition extends Button implements PipeTileListener {

    /**
     * Serves both as the name passed to GaTrackingUtil and as the tag of the menu text tasks,
     * which toggleMenuText cancels by this tag.
     */
    public static final String MINI_GAME = "Space Tube Competition";

    /**
     * Eases the crash leg of ShipAnimationTask, so the spin, drift and growth speed up toward its
     * end.
     */
    private final AccelerateInterpolator mAccelerateInterpolator = new AccelerateInterpolator();
    /**
     * Seeded from the clock once, then reseeded by restart for every board; the same instance is
     * handed to each PipeTile, so tiles and board generation draw from one sequence.
     */
    private Random mRandom;
    /**
     * Side length of the square grid, 3 to 6 as chosen by generateLevel; the board and mTiles are
     * mTileCount by mTileCount.
     */
    private int mTileCount;
    /**
     * Each screen container is added under mBackground and hidden in setup; the show methods
     * toggle their visibility.
     */
    private Component mPlayScreenContent;
    private Button mVictoryScreenContent;
    private Button mMenuScreenContent;
    private Component mRestartScreenContent;
    private Button mCompetitionScreenContent;

    private Image mBackground;
    private Label mTimer;
    /**
     * Indexed [row][col], with row 0 at the top and column 0 at the left as layoutPlayScreen
     * places them; null until restart creates it, and set back to null by showVictoryScreen before
     * the next level is built.
     */
    private PipeTile[][] mTiles;
    private Image mTimerBackground;
    private Image mStarShip;
    /**
     * Sits left of the bottom-left tile; the ship starts on it and every path enters the grid from
     * here.
     */
    private PipeTile mStartLine;
    /**
     * Sits left of the top-left tile and is shown only when the generated path ends in that tile,
     * as addExit decides.
     */
    private PipeTile mEscape;

    /**
     * The running countdown, kept so that startCountDown and startSignal can remove it.
     */
    private Scheduler.Task mCountDownTask;
    /**
     * Value shown in mTimer and lowered by the countdown task; restart resets it to
     * mCountDownTime.
     */
    private int mCountDownCurrentTime;
    private int mCountDownTime;
    private Image mVictoryLogo;
    private Label mVictoryLabel;
    private Image mVictoryGradient;
    private Image mMenuGradient;
    private Image mMenuLogo;
    private Image mMenuPlayButton;
    private Label mMenuLabelRow;
    private Label mMenuLabelRow2;
    /**
     * Incremented on every tile rotation and cleared by resetTimeAndLevel.
     */
    private int mMoveCount;
    /**
     * Opened in the main view's detail view when the victory screen is clicked after all three
     * levels.
     */
    private String mPrizeUrl;
    private Image mRestartGradient;
    private Label mRestartLabel;
    private Label mRestartLabelRow2;
    private Image mRestartLogo;
    private Label mVictoryLabelRow2;
    private Label mVictoryLabelRow3;
    private Rectangle mInfoFade;
    private Image mInfoLogo;
    private Label mInfoLabelRow;
    private Image mInfoGoButton;
    /**
     * Set when the ship is launched and cleared by restart; while set, start clicks and rotations
     * do not launch it again.
     */
    private boolean mStarted;
    /**
     * Seed of the current board; restart draws it from mRandom and feeds it back in, so the board
     * follows from this value.
     */
    private long mLevelSeed;
    private int mLevelsCompleted;

    /**
     * Creates a new space tube competition mini game.
     *
     * @param scene The scene to which the mini game will be added.
     * @param prizeUrl An url to open in the detail view when the mini game is completed.
     */
    public PipeMiniGameCompetition(Scene scene, String prizeUrl) {
        super(scene);
        mPrizeUrl = prizeUrl;
        mRandom = new Random(System.currentTimeMillis());
        // Must run before setup: setup ends in restart, which sizes the board from mTileCount, and
        // generatePlayScreen writes the countdown value into the timer label.
        resetTimeAndLevel();
        setup();
    }

    /**
     * Chooses the grid size for the next board and puts the countdown and move count back to their
     * start values.
     */
    private void resetTimeAndLevel() {
        mTileCount = generateLevel();
        mCountDownCurrentTime = 99;
        mCountDownTime = 99;
        mMoveCount = 0;
    }

    /**
     * The first three levels use the fixed sizes 3, 4 and 4, indexed by the completed count stored
     * in preferences. Beyond that a random draw gives 3 with a 10% chance, 4 with 40%, 5 with 30%
     * and 6 with 20%.
     */
    private int generateLevel() {
        int levelsCompleted = EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted();
        int[] levels = {3, 4, 4};
        int level;
        if (levelsCompleted < levels.length) {
            level = levels[levelsCompleted];
        } else {
            // Example: a draw of 0.35 passes neither 0.9 nor 0.5 but is above 0.2, so the grid is
            // 5 by 5.
            float ran = mRandom.nextFloat();
            if (ran > 0.9f) {
                level = 3;
            } else if (ran > 0.5f) {
                level = 4;
            } else if (ran > 0.2f) {
                level = 5;
            } else  {
                level = 6;
            }
        }
        return level;
    }

    /**
     * Builds the background and the five hidden screen containers and fills each one. It then
     * opens either the victory screen or the competition intro.
     */
    private void setup() {

        // The background bitmap may be loaded more than once.
        FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
        // Every other component created in this class ends up under the background.
        mBackground = new Image(mScene, R.drawable.pipespace_bg);
        addChild(mBackground);

        mPlayScreenContent = new Component(mScene);
        mBackground.addChild(mPlayScreenContent);
        mPlayScreenContent.setVisible(false);

        mRestartScreenContent = new Component(mScene);
        mBackground.addChild(mRestartScreenContent);
        mRestartScreenContent.setVisible(false);

        mVictoryScreenContent = new Button(mScene);
        mBackground.addChild(mVictoryScreenContent);
        mVictoryScreenContent.setVisible(false);

        mCompetitionScreenContent = new Button(mScene);
        mBackground.addChild(mCompetitionScreenContent);
        mCompetitionScreenContent.setVisible(false);

        mMenuScreenContent = new Button(mScene);
        mBackground.addChild(mMenuScreenContent);
        mMenuScreenContent.setVisible(false);

        // The play screen must exist before restart runs, because restart adds the tiles to
        // mPlayScreenContent, hides mEscape and writes to mTimer.
        generateCompetitionScreen();
        generateMenuScreen();
        generatePlayScreen();
        generateRestartScreen();
        generateVictoryScreen();

        // When all three levels have already been completed, go straight to the victory screen.
        if (EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted() == 3) {
            // restart still runs here because it creates the tiles and the ship, which onLayout
            // lays out, even though the player only sees the victory screen.
            restart();
            mMenuScreenContent.setVisible(false);
            showVictoryScreen();
        } else {
            showCompetitionScreen();
        }
    }

    private void generateCompetitionScreen() {

        // The whole intro container is the button, so a tap anywhere on it moves on to the menu.
        mCompetitionScreenContent.addButtonListener(new ButtonListener.Adapter() {
             @Override
             public void onClick(Button button, float x, float y) {
                 showMenuScreen();
                 GaTrackingUtil.logMiniGameCompetitionStarted(MINI_GAME);
             }
        });

        // A semi-transparent black layer that dims the background behind the intro text.
        mInfoFade = new Rectangle(mScene, 0x5f000000);
        mCompetitionScreenContent.addChild(mInfoFade);

        mInfoLogo = new Image(mScene, R.drawable.gameon_title);
        mCompetitionScreenContent.addChild(mInfoLogo);

        mInfoLabelRow = new Label(mScene, R.string.space_tube_reward_info);
        mInfoLabelRow.setTextColor(0xffecd66b);
        mCompetitionScreenContent.addChild(mInfoLabelRow);

        mInfoGoButton = new Image(mScene, R.drawable.go_btn);
        mCompetitionScreenContent.addChild(mInfoGoButton);

        // The callback always returns true, so the go button never stops wiggling.
        mInfoGoButton.addModifier(new WiggleModifier(new WiggleModifier.Callback() {
            @Override
            public boolean shouldContinueWiggling() {
                return true;
            }
        }));
    }

    private void generateMenuScreen() {

        // A tap anywhere on the menu shows the play screen and starts the countdown.
        mMenuScreenContent.addButtonListener(new ButtonListener.Adapter() {
             @Override
             public void onClick(Button button, float x, float y) {
                 showPlayScreen();
             }
         });

        mMenuGradient = new Image(mScene, R.drawable.pipespace_gradient);
        mMenuScreenContent.addChild(mMenuGradient);

        mMenuLogo = new Image(mScene, R.drawable.pipespace_logo);
        mMenuScreenContent.addChild(mMenuLogo);

        mMenuLabelRow = new Label(mScene, R.string.space_tube_reward_info_extra1);
        mMenuScreenContent.addChild(mMenuLabelRow);

        mMenuLabelRow2 = new Label(mScene,R.string.space_tube_reward_info_extra2);
        mMenuScreenContent.addChild(mMenuLabelRow2);

        mMenuPlayButton = new Image(mScene, R.drawable.pipespace_play);
        mMenuScreenContent.addChild(mMenuPlayButton);

        mMenuPlayButton.addModifier(new WiggleModifier(new WiggleModifier.Callback() {
            @Override
            public boolean shouldContinueWiggling() {
                return true;
            }
        }));
    }

    private void generateVictoryScreen() {
        mVictoryScreenContent.addButtonListener(new ButtonListener.Adapter() {
             @Override
             public void onClick(Button button, float x, float y) {

                 // When all three levels have been completed the prize is opened in the
                 // detail view.
                 if (EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted() == 3) {
                     // After the final level, each tap reopens the prize, and the victory screen
                     // stays visible.
                     MainView.getMainView(getScene())
                             .openDetailViewWithUrl(mPrizeUrl, true);
                    GaTrackingUtil.logMiniGamePrizeShown(MINI_GAME);
                 // Otherwise continue with the next level.
                 } else {
                    // Otherwise restart generates a fresh board and play begins with a full
                    // countdown.
                    mVictoryScreenContent.setVisible(false);
                    restart();
                    showPlayScreen();
                 }
             }
        });

        mVictoryGradient = new Image(mScene, R.drawable.pipespace_gradient);
        mVictoryScreenContent.addChild(mVictoryGradient);

        String complete = getScene().getContext()
                                               .getResources()
                                               .getString(R.string.space_tube_level_complete);
        // Holds the text for the first completed level; showVictoryScreen replaces it after the
        // second and third.
        String info = String.format(complete, 1);
        mVictoryLabel = new Label(mScene, info);
        mVictoryLabel.setTextTypefaceStyle(Typeface.BOLD);
        mVictoryScreenContent.addChild(mVictoryLabel);

        mVictoryLabelRow2 = new Label(mScene, R.string.space_tube_2_more_levels);
        mVictoryScreenContent.addChild(mVictoryLabelRow2);

        mVictoryLogo = new Image(mScene, R.drawable.pipespace_stars);
        mVictoryScreenContent.addChild(mVictoryLogo);

        mVictoryLabelRow3 = new Label(mScene, R.string.space_tube_next_level);
        mVictoryLabelRow3.setTextColor(0xffecd66b);
        mVictoryScreenContent.addChild(mVictoryLabelRow3);
    }

    private void generateRestartScreen() {

        mRestartGradient = new Image(mScene, R.drawable.pipespace_gradient);
        mRestartScreenContent.addChild(mRestartGradient);

        mRestartLabel = new Label(mScene, R.string.space_tube_restart_screen_title);
        mRestartLabel.setTextTypefaceStyle(Typeface.BOLD);
        mRestartScreenContent.addChild(mRestartLabel);

        mRestartLabelRow2 = new Label(mScene, R.string.space_tube_restart_screen_subtitle);
        mRestartLabelRow2.setTextColor(0xffecd66b);
        mRestartScreenContent.addChild(mRestartLabelRow2);

        mRestartLogo = new Image(mScene, R.drawable.pipespace_failed);
        mRestartScreenContent.addChild(mRestartLogo);
    }

    /**
     * Adds the start line, escape and timer to the play container; restart adds the grid and ship
     * afterwards. showVictoryScreen runs this again after clearing the container.
     */
    private void generatePlayScreen() {

        mStartLine = new PipeTile(mScene, PipeTile.TYPE_START, mRandom, this);
        mPlayScreenContent.addChild(mStartLine);
        mEscape = new PipeTile(mScene, PipeTile.TYPE_ESCAPE, mRandom, this);
        mPlayScreenContent.addChild(mEscape);

        mTimerBackground = new Image(mScene, R.drawable.timeboard_level1);
        mTimerBackground.setAutoSizeToBitmap(false);
        mPlayScreenContent.addChild(mTimerBackground);

        // Shows the starting count before any countdown runs.
        mTimer = new Label(mScene, "" + mCountDownCurrentTime);
        mTimerBackground.addChild(mTimer);

        int nextLevel = EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted() + 1;
    }


    /**********************************************************************************************
     *
     * Board generation algorithm
     *
     *********************************************************************************************/
    private int[][] generateBoard() {
        // Minimum path length before an exit may be placed
        int minLevelLength = mTileCount + (mTileCount > 2 ? 3 : 1);

        // The current number of tiles used
        int currentLevelLength = 0;

        // The board being generated
        int[] dimensions = { mTileCount, mTileCount };
        // Cells hold tile types: 0 empty, 1 a straight, 2 a turn, 3 a straight that can be
        // crossed, and 5 to 8 the finish written by addExit. The path starts in the bottom-left
        // cell and takes one random valid step at a time until it can stop in a corner after at
        // least minLevelLength tiles.
        int[][] board = (int[][]) Array.newInstance(int.class, dimensions);
        // Holds a copy of the board. Updated if a good exit point has been met
        int[][] boardSaved = null;

        // With a 4 by 4 grid the minimum length above is 4 + 3 = 7 placed tiles.
        int currentRow = mTileCount - 1;
        int currentCol = 0;

        // The path enters the bottom left tile from the start line on its left (exit 8)
        int entryPoint = 8;

        // The first tile leads either up (1) or to the right (8)
        int exitPoint = mRandom.nextBoolean() ? 1 : 8;
        // The corner start cell counts as an edge, so central is false and the first tile is type
        // 1 or 2, never 3.
        board[currentRow][currentCol] = getTileMatching(entryPoint, exitPoint, !isEdgeTile(
                currentRow, currentCol));
        currentLevelLength++;

        boolean hasExit = false;
        boolean failedToGenerate = false;
        // Each pass moves one cell in the current exit direction. The loop ends with a finished
        // board or with a failure, which triggers a full retry below.
        while (!hasExit && !failedToGenerate) {

            currentRow = getNextRow(currentRow, exitPoint);
            currentCol = getNextCol(currentCol, exitPoint);
            // A cell that already holds type 1 or 3 is crossed in a straight line. Type 1 becomes
            // 3, exitPoint is kept so the next pass moves on in the same direction, and no length
            // is added. getRandomExit only allows such a step when the cell beyond it can be
            // entered.
            if (upgradeToCrossroadIfNeeded(board, currentRow, currentCol)) {

                // Moved through a tile that has already been traversed
                continue;
            }

            // Prepare the next move
            entryPoint = exitPoint;
            // The cell is empty here, because isValidExit only admits empty, type 1 and type 3
            // cells, and the last two were handled above.
            exitPoint = getRandomExit(board, currentRow, currentCol, entryPoint);

            // Zero means no neighbour can be entered, so the walk stops in this cell.
            if (exitPoint == 0) {

                // Jackpot, set the exit and leave the loop
                if (currentLevelLength >= minLevelLength && isCornerTile(currentRow, currentCol)) {
                    hasExit = true;
                    addExit(board, currentRow, currentCol, entryPoint);

                } else if (boardSaved != null) {

                    // Go with the last saved board instead
                    hasExit = true;
                    // The saved board already carries its finish tile. The escape visibility set
                    // at that save still holds, because addExit has not run since.
                    board = boardSaved;

                } else {

                    // The path is a dead end, generate a new one
                    failedToGenerate = true;
                }
                // continue returns to the loop test, which now ends the loop.
                continue;
            }

            // Check if a copy of the board should be saved for future exit matching purposes
            if (currentLevelLength >= minLevelLength && isCornerTile(currentRow, currentCol)) {
                // The snapshot is taken before this cell gets its normal tile, with the finish
                // written into the cell instead. The walk can then go on while a finished board is
                // kept to fall back on. Example: on a 3 by 3 grid, reaching a corner after six
                // placed tiles saves a board that ends there.
                boardSaved = getBoardCopy(board);
                addExit(boardSaved, currentRow, currentCol, entryPoint);
            }

            // Set the current tile depending on direction
            board[currentRow][currentCol] = getTileMatching(entryPoint, exitPoint,
                    !isEdgeTile(currentRow, currentCol));
            // Only newly placed tiles count toward the length; crossings do not.
            currentLevelLength++;
        }

        // Each retry draws further values from mRandom and so walks a different path. Retries
        // repeat until one attempt returns a board.
        if (failedToGenerate) {
            // Do it all over again
            board = generateBoard();
        }
        return board;
    }

    /**
     * Gives every cell the path left empty a random type. nextInt(2) + 1 yields 1 or 2 on the
     * edge, and nextInt(3) + 1 yields 1 to 3 inside, so type 3 stays off the edge here too.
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
     * Follows the tiles as currently rotated, starting at the bottom-left tile as entered from the
     * start line's exit 8, and reports whether the finish tile is reached. The walk stops at the
     * first tile with no opening toward the arriving path, or when the path leaves the grid.
     */
    private boolean isSolved() {
        int direction;
        boolean won = false;
        int nextRow = mTileCount - 1;
        int nextCol = 0;
        PipeTile nextTile = mTiles[nextRow][nextCol];
        // Follow the path from the start line, entering the bottom left tile from its left
        int exit = 8;
        while (nextTile != null) {
            // Leaving a tile by one side means entering the neighbour by the side getOpposite
            // gives.
            direction = PipeTile.getOpposite(exit);
            if (nextTile.hasEntryPoint(direction)) {
                exit = nextTile.getExitPoint(direction);
            } else {
                break;
            }
            // The finish is tested only after the tile has accepted the entry, so a finish tile
            // turned away from the path does not count.
            if (nextTile.isFinishLine()) {
                won = true;
                break;
            }
            switch (exit) {

                case 1:
                    nextRow--;
                    break;

                case 2:
                    nextCol--;
                    break;

                case 4:
                    nextRow++;
                    break;

                case 8:
                    nextCol++;
                    break;

                // Exit 16 ends the walk with won still false, because reaching a finish would
                // already have broken out of the loop.
                case 16:
                    return won;
            }
            // Leaving the grid ends the walk without a win.
            if (!isOnBoard(nextRow, nextCol)) {
                break;
            }
            nextTile = mTiles[nextRow][nextCol];
        }
        return won;
    }

    /**
     * Applies rotateTile to every tile once, and a second time on a coin flip. restart calls this
     * once when a fresh board is already solved and does not test the board again.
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
     * True for cells on any border of the grid; generation puts type 3 only on cells where this is
     * false.
     */
    private boolean isEdgeTile(int row, int col) {
        return row == 0 || row == mTileCount - 1 || col == 0 || col == mTileCount - 1;
    }

    /**
     * True for the four grid corners, the only cells where generateBoard places a finish.
     */
    private boolean isCornerTile(int row, int col) {
        return (row == 0 || row == mTileCount - 1) && (col == 0 || col == mTileCount - 1);
    }

    private boolean isOnBoard(int row, int col) {
        return row >= 0 && row < mTileCount && col >= 0 && col < mTileCount;
    }

    /**
     * Returns true when the cell holds a crossable piece: type 1 becomes type 3, and type 3 stays
     * as it is. Any other type returns false and is left unchanged.
     */
    private boolean upgradeToCrossroadIfNeeded(int[][] board, int row, int col) {
        boolean upgraded = true;
        switch (board[row][col]) {
            case 1:
                board[row][col] = 3;
                break;

            case 3:
                break;

            default:
                upgraded = false;
        }
        return upgraded;
    }

    /**
     * Copies row by row, so a later change to one board, such as the finish that addExit writes
     * into the copy, does not reach the other.
     */
    private int[][] getBoardCopy(int[][] board) {
        int[] dimensions = { mTileCount, mTileCount };
        int[][] copy = (int[][]) Array.newInstance(int.class, dimensions);
        for (int row = 0; row < mTileCount; row++) {
            System.arraycopy(board[row], 0, copy[row], 0, mTileCount);
        }
        return copy;
    }

    /**
     * entryPoint is the direction of travel into the corner, and it picks the finish type. mEscape
     * is shown only for leftward travel, which can only end in the top-left corner. The
     * bottom-left cell can never be entered again: its type 2 is refused outright, and a type 1
     * there leads off the grid.
     */
    private void addExit(int[][] board, int currentRow, int currentCol, int entryPoint) {
        switch (entryPoint) {
            case 1:
                board[currentRow][currentCol] = 7;
                mEscape.setVisible(false);
                break;

            case 2:
                board[currentRow][currentCol] = 8;
                mEscape.setVisible(true);
                break;

            case 4:
                board[currentRow][currentCol] = 5;
                mEscape.setVisible(false);
                break;

            case 8:
                board[currentRow][currentCol] = 6;
                mEscape.setVisible(false);
                break;
        }
    }

    private int getNextRow(int currentRow, int exitPoint) {
        int nextRow = currentRow;
        // Exit 1 leads up, exit 4 leads down
        if (exitPoint == 1) {
            nextRow--;
        } else if (exitPoint == 4) {
            nextRow++;
        }
        return nextRow;
    }

    private int getNextCol(int currentCol, int exitPoint) {
        int nextCol = currentCol;
        // Exit 2 leads left, exit 8 leads right
        if (exitPoint == 2) {
            nextCol--;
        } else if (exitPoint == 8) {
            nextCol++;
        }
        return nextCol;
    }

    /**
     * Collects every direction out of the current cell that is not the way back given by
     * getOpposite, stays on the grid and passes isValidExit. It then picks one of them uniformly,
     * or returns 0 when none qualifies. Example: in the top-left cell, up and left fail the bounds
     * checks, leaving at most down and right.
     */
    private int getRandomExit(int[][] board, int currentRow, int currentCol, int entryPoint) {
        int[] validExits = new int[4];
        int validIndex = 0;
        int invalidDirection = PipeTile.getOpposite(entryPoint);
        if (invalidDirection != 1
                && currentRow > 0 && isValidExit(board, currentRow - 1, currentCol, currentRow,
                currentCol)) {
            validExits[validIndex++] = 1;
        }
        if (invalidDirection != 4
                && currentRow < board.length - 1 && isValidExit(board, currentRow + 1, currentCol,
                currentRow, currentCol)) {
            validExits[validIndex++] = 4;
        }
        if (invalidDirection != 2
                && currentCol > 0 && isValidExit(board, currentRow, currentCol - 1,
                currentRow, currentCol)) {
            validExits[validIndex++] = 2;
        }
        if (invalidDirection != 8
                && currentCol < board.length - 1 && isValidExit(board, currentRow, currentCol + 1,
                currentRow, currentCol)) {
            validExits[validIndex++] = 8;
        }
        // nextInt(validIndex) picks only among the filled slots of the four-slot array.
        return validIndex == 0 ? 0 : validExits[mRandom.nextInt(validIndex)];
    }

    /**
     * A neighbour can be entered when it is empty, or when it holds type 1 or 3 and the next cell
     * in the same direction can in turn be entered. Turns, other types and cells off the grid
     * cannot. The recursion follows a line of crossable pieces until it meets an empty cell or a
     * blocker.
     */
    private boolean isValidExit(int[][] board, int row, int col, int fromRow, int fromCol) {
        boolean valid = false;
        if (isOnBoard(row, col)) {
            switch (board[row][col]) {

                case 0:
                    valid = true;
                    break;

                case 1:
                case 3:
                    // Repeating the step taken from the previous cell checks that the path can
                    // pass straight through.
                    int deltaRow = row - fromRow;
                    int deltaCol = col - fromCol;
                    valid = isValidExit(board, row + deltaRow, col + deltaCol, row,
                            col);
                    break;
            }
        }
        return valid;
    }

    /**
     * ORs the side the path arrives on with the side it leaves by, using 1 up, 2 left, 4 down and
     * 8 right. Facing sides give 5 or 10, a straight; neighbouring sides give 3, 6, 9 or 12, a
     * turn. Example: sides 2 and 1 give 3, a turn, so the type is 2.
     */
    private int getTileMatching(int entryPoint, int exitPoint, boolean central) {

        // Combine the side the path enters from with the side it leaves through
        int exits = PipeTile.getOpposite(entryPoint) | exitPoint;
        int tiletype = 1;
        switch (exits) {
            case 3:
            case 6:
            case 9:
            case 12:
                tiletype = 2;
                break;

            case 5:
            case 10:
                // An interior straight becomes a crossing piece on a coin flip; a straight on the
                // edge always stays type 1.
                if (central && !mRandom.nextBoolean()) {
                    tiletype = 3;
                }
                break;

            default:
                // Any other value, such as the same side given twice, is not a pair of distinct
                // sides and throws.
                throw new IllegalArgumentException();
        }
        return tiletype;
    }


    /**********************************************************************************************
     *
     * Game layouting
     *
     *********************************************************************************************/
    @Override
    protected void onLayout(float width, float height) {

        // The background is scaled to the given width, and the game takes its size, so every
        // screen is laid out against the background. All five layouts run on every pass, hidden
        // screens included.
        mBackground.setSizeToFitWidth(width);
        setSizeTo(mBackground);

        // layoutPlayScreen reads mTiles and mStarShip, which exist only after restart; setup
        // always calls restart before any layout can happen.
        layoutPlayScreen();
        layoutVictoryScreen();
        layoutCompetitionScreen();
        layoutMenuScreen();
        layoutRestartScreen();
    }

    /**
     * Scales the ship, lays the square of tiles against the right edge, and gives the start line
     * and escape the strip left of the grid.
     */
    private void layoutPlayScreen() {
        mPlayScreenContent.setSizeToParent();
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);
        Layouter.place(mPlayScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        // The grid fills the background's height: a 600 high background with 4 tiles gives tiles
        // of 150, cast down to a whole number.
        int tileSize = (int) (mBackground.getHeight() / mTileCount);
        // Scales the ship so that its height is about 0.353 of a tile, 52.9 for a 150 tile, and
        // scales its width by the same factor.
        float shipSizeFactor = 0.3529412f * tileSize / mStarShip.getHeight();
        mStarShip.setSize(mStarShip.getWidth() * shipSizeFactor,
                mStarShip.getHeight() * shipSizeFactor);

        // Layout tiles from the top right corner
        for (int row = 0; row < mTileCount; row++) {
            // Each row is laid from right to left. Its rightmost tile hangs below the rightmost
            // tile of the row above, or at the top-right corner of the play area for row 0, and
            // every other tile hangs left of its right neighbour. This order places each tile only
            // against one that has already been placed.
            for (int col = mTileCount - 1; col >= 0; col--) {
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
                    Layouter.place(mTiles[row][col], 1, 0, mTiles[row][col + 1], 0, 0);
                }
            }
        }
        // Width left over beside the square grid: a 1080 wide background with four 150 tiles
        // leaves 1080 - 600 = 480.
        float widthLargeTile = mBackground.getWidth() - mTileCount * tileSize;
        mStartLine.layout(widthLargeTile, tileSize);
        mEscape.layout(widthLargeTile, tileSize);
        // The start line sits beside the bottom-left tile, where generateBoard and isSolved enter
        // the grid, and the escape sits beside the top-left tile.
        Layouter.place(mStartLine, 1, 0, mTiles[mTileCount - 1][0], 0, 0);
        Layouter.place(mStarShip, 0.5f, 0.5f, mStartLine, 0.5f, 0.5f);
        Layouter.place(mEscape, 1, 0, mTiles[0][0], 0, 0);

        mTimerBackground.setSizeToFitHeight(mBackground.getHeight() * 0.57f);
        Layouter.place(mTimerBackground, 0f, 0f, mBackground, 0, 0);

        mTimerBackground.moveY(U.dpi(32));

        mTimer.setTextSizeDp(24f);
        mTimer.setTextTypefaceStyle(Typeface.BOLD);
        Layouter.place(mTimer, 0.5f, 0.5f, mTimerBackground, 0.5f, 0.33f);
    }

    /**
     * The intro overlay has a dim layer, the logo centred 35% down, the reward text just below the
     * logo at up to 80% of the width, and the go button near the bottom.
     */
    private void layoutCompetitionScreen() {
        mCompetitionScreenContent.setSizeToParent();
        Layouter.place(mCompetitionScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mInfoFade.setSizeToParent();
        mInfoLogo.setSizeToFitHeight(mBackground.getHeight() * 0.27f);
        Layouter.place(mInfoLogo, 0.5f, 0.5f, mCompetitionScreenContent, 0.5f, 0.35f);

        mInfoLabelRow.setTextSizeDp(16f);
        mInfoLabelRow.setTextMaxLines(2);
        mInfoLabelRow.setTextMaxWidth(mCompetitionScreenContent.getWidth() * 0.80f);
        mInfoLabelRow.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        // Refreshed after the width, line limit and alignment change, and before the label is
        // placed below the logo.
        mInfoLabelRow.refreshLayout();
        Layouter.place(mInfoLabelRow, 0.5f, 0, mInfoLogo, 0.5f, 1);
        mInfoLabelRow.moveY(U.dpi(10));

        mInfoGoButton.setSizeToFitHeight(mBackground.getHeight() * 0.15f);
        Layouter.place(mInfoGoButton, 0.5f, 0.5f, mCompetitionScreenContent, 0.5f, 0.8125f);
    }

    /**
     * The menu has a band 45% of the height centred 40% down, the logo in its upper quarter, and
     * two text rows built upward from 78% of the band.
     */
    private void layoutMenuScreen() {
        mMenuScreenContent.setSizeToParent();
        Layouter.place(mMenuScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mMenuGradient.setSize(mMenuScreenContent.getWidth(), mMenuScreenContent.getHeight() * 0.45f);
        Layouter.place(mMenuGradient, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.4f);
        mMenuGradient.setInnerMargin(U.dpi(16));

        mMenuLogo.setSizeToFitHeight(mBackground.getHeight() * 0.22f);
        Layouter.place(mMenuLogo, 0.5f, 0.5f, mMenuGradient, 0.5f, 0.25f, 2);

        mMenuLabelRow2.setTextSizeDp(14f);
        Layouter.place(mMenuLabelRow2, 0.5f, 0.5f, mMenuGradient, 0.5f, 0.78f);
        mMenuLabelRow2.setTextMaxWidth(mMenuScreenContent.getWidth() * 0.98f);

        mMenuLabelRow.setTextSizeDp(14f);
        // The first row is placed after the second, directly above it.
        Layouter.place(mMenuLabelRow, 0.5f, 1, mMenuLabelRow2, 0.5f, 0);
        mMenuLabelRow.setTextMaxWidth(mMenuScreenContent.getWidth() * 0.98f);

        mMenuPlayButton.setSizeToFitHeight(mBackground.getHeight() * 0.15f);
        Layouter.place(mMenuPlayButton, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.8125f);
    }

    /**
     * The victory screen has a band 70% of the height starting 15% down, the stars near the band's
     * top, the title at 37% with the second row beneath it, and the next-level text at 77%.
     */
    private void layoutVictoryScreen() {
        mVictoryScreenContent.setSizeToParent();
        Layouter.place(mVictoryScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mVictoryGradient.setSize(mVictoryScreenContent.getWidth(),
                mVictoryScreenContent.getHeight() * 0.70f);
        Layouter.place(mVictoryGradient, 0.5f, 0f, mVictoryScreenContent, 0.5f, 0.15f);

        mVictoryLabel.setTextSizeDp(24f);
        Layouter.place(mVictoryLabel, 0.5f, 0f, mVictoryGradient, 0.5f, 0.37f);

        mVictoryLabelRow2.setTextSizeDp(16f);
        Layouter.place(mVictoryLabelRow2, 0.5f, 0f, mVictoryLabel, 0.5f, 1);

        mVictoryLogo.setSizeToFitHeight(mVictoryGradient.getHeight() * 0.2f);
        Layouter.place(mVictoryLogo, 0.5f, 0.5f, mVictoryGradient, 0.5f, 0.2f);

        mVictoryLabelRow3.setTextSizeDp(16f);
        mVictoryLabelRow3.setTextMaxWidth(mVictoryScreenContent.getWidth() * 0.80f);
        mVictoryLabelRow3.setTextMaxLinesUnlimited();
        Layouter.place(mVictoryLabelRow3, 0.5f, 0.5f, mVictoryGradient, 0.5f, 0.77f);
    }

    /**
     * The failure screen has a band like the menu's, the title at 45%, the subtitle at 78%, and
     * the failure logo in the upper quarter.
     */
    private void layoutRestartScreen() {
        mRestartScreenContent.setSizeToParent();
        Layouter.place(mRestartScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        mRestartGradient.setSize(mRestartScreenContent.getWidth(),
                mRestartScreenContent.getHeight() * 0.45f);
        Layouter.place(mRestartGradient, 0.5f, 0.5f, mRestartScreenContent, 0.5f, 0.4f);

        mRestartLabel.setTextSizeDp(24f);
        mRestartLabel.setTextSize(mRestartGradient.getHeight() * 0.2f);
        Layouter.place(mRestartLabel, 0.5f, 0f, mRestartGradient, 0.5f, 0.45f);

        mRestartLabelRow2.setTextSizeDp(16f);
        Layouter.place(mRestartLabelRow2, 0.5f, 0.5f, mRestartGradient, 0.5f, 0.78f);

        // Factor that makes the logo 30% of the band's height; both sides are multiplied by it, so
        // the aspect ratio holds.
        float restartLogoFactor =
                mRestartGradient.getHeight() * 0.3f / mRestartLogo.getHeight() ;
        mRestartLogo.setSize(mRestartLogo.getWidth() * restartLogoFactor,
                mRestartLogo.getHeight() * restartLogoFactor);
        Layouter.place(mRestartLogo, 0.5f, 0.5f, mRestartGradient, 0.5f, 0.25f);
    }


    /**********************************************************************************************
     *
     * Game running
     *
     *********************************************************************************************/
    private void startSignal() {
        // Launches the ship: the countdown is zeroed and its task removed so it cannot fire again.
        // Called when the countdown runs out, from onStartClicked and when a rotation solves the
        // board.
        mCountDownCurrentTime = 0;
        if (mCountDownTask != null) {
            mScene.removeTask(mCountDownTask);
            mCountDownTask = null;
        }
        mTimer.setText("" + 0);

        // Set before the flight begins, so rotations and start clicks during the flight do not
        // launch the ship again.
        mStarted = true;
        runStartAnimation();
    }

    /**
     * Flashes the play area: a white layer goes from transparent to a quarter opacity over 250 and
     * is removed at the end.
     */
    private void runBlinkAnimation() {
        Rectangle rec = new Rectangle(mScene, 0xffffffff);
        rec.setAlpha(0);
        mPlayScreenContent.addChild(rec);
        rec.setSizeToParent();
        ComponentAnimation anim = new ComponentAnimation(rec, 250);
        anim.setAlpha(0, 0.25f);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setRemoveOnEnd();
        getScene().addTask(anim);
    }

    /**
     * The task's fields read the current ship and tile positions when it is created, so it has to
     * start after the play screen has been laid out.
     */
    private void runStartAnimation() {
        mScene.addTask(new ShipAnimationTask());
    }

    private void levelCompleted() {
        // The count is raised before showVictoryScreen reads it to pick the texts and to decide
        // whether another level follows.
        EntrancePreferences.registerSpaceTubeCompetitionCompleted();
        showVictoryScreen();
        mScene.invalidateComponent(mBackground);
        GaTrackingUtil.logMiniGameCompleted(MINI_GAME);
    }

    /**
     * Sets the texts for the new count; a count of 1 keeps the texts from generateVictoryScreen.
     * It then swaps the play screen for the victory screen, and below three levels builds the next
     * level behind it.
     */
    private void showVictoryScreen() {
        int levelsCompleted = EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted();
        if (levelsCompleted == 2) {
            String complete = getScene().getContext()
                                        .getResources()
                                        .getString(R.string.space_tube_level_complete);
            String info = String.format(complete, 2);
            mVictoryLabel.setText(info);
            mVictoryLabelRow2.setText(R.string.space_tube_1_more_level);
        } else if (levelsCompleted == 3) {
            mVictoryLabel.setText(R.string.space_tube_victory_screen_title);
            mVictoryLabelRow2.setText(R.string.space_tube_unlocked_theme);
            mVictoryLabelRow3.setText(R.string.space_tube_click_reward);
        }

        mPlayScreenContent.setVisible(false);
        mVictoryScreenContent.setVisible(true);
        // The grid is rebuilt, not reused, because generateLevel now sizes it from the new count:
        // after the first level the count is 1, and the grid grows from 3 to 4 tiles a side. The
        // order matters: size first, then the cleared container is refilled, then restart creates
        // tiles of the new size, then they are laid out.
        if (levelsCompleted < 3) {
            // Prepare the next level
            resetTimeAndLevel();
            mLevelSeed = mRandom.nextLong();
            mPlayScreenContent.clearAllDescendants();
            mTiles = null;
            mStarShip = null;
            generatePlayScreen();
            restart();
            layoutPlayScreen();
        }
    }

    /**
     * Titles the failure screen with the failed level's number, count + 1, so a crash with nothing
     * completed reads level 1, and returns to the menu after 2000.
     */
    private void showRestartScreen() {
        int levelsCompleted = EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted();
        String complete = getScene().getContext()
                                    .getResources()
                                    .getString(R.string.space_tube_level_failed);
        String info = String.format(complete, levelsCompleted + 1);
        mRestartLabel.setText(info);

        mPlayScreenContent.setVisible(false);
        mRestartScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);
        // The menu's restart then gives the player a fresh board.
        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                showMenuScreen();
            }
        }, 2000);
    }

    /**
     * Picks timeboard_level1, 2 or 3 for 0, 1 or 2 completed levels; any other count keeps the
     * current bitmap. It then swaps menu for play and starts the countdown.
     */
    private void showPlayScreen() {
        GaTrackingUtil.logMiniGamePlayed(MINI_GAME);
        int levels = EntrancePreferences.getNumberOfSpaceTubeCompetitionCompleted();
        if (levels == 0) {
            mTimerBackground.setBitmap(R.drawable.timeboard_level1);
        } else if (levels == 1) {
            mTimerBackground.setBitmap(R.drawable.timeboard_level2);
        } else if (levels == 2) {
            mTimerBackground.setBitmap(R.drawable.timeboard_level3);
        }
        mMenuScreenContent.setVisible(false);
        mPlayScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);
        startCountDown();
    }

    /**
     * restart prepares a board behind the intro, so one is ready when play begins.
     */
    private void showCompetitionScreen() {
        mCompetitionScreenContent.setVisible(true);
        restart();
    }

    /**
     * Reached from the intro tap and from the failure screen after its delay; each time, restart
     * draws a new board and the text cycle starts over.
     */
    private void showMenuScreen() {
        mCompetitionScreenContent.setVisible(false);
        mRestartScreenContent.setVisible(false);
        restart();
        mMenuScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);

        toggleMenuText();
    }

    /**
     * Puts the reward texts back at full opacity and cancels any pending cycle tagged MINI_GAME,
     * so only one chain runs. It then starts the cycle with a wait of 4000.
     */
    private void toggleMenuText() {
        // Show the reward info, then keep alternating it with the instructions.
        mMenuLabelRow.setText(R.string.space_tube_reward_info_extra1);
        mMenuLabelRow.setVisible(true);
        mMenuLabelRow.setAlpha(1);
        mMenuLabelRow2.setText(R.string.space_tube_reward_info_extra2);
        mMenuLabelRow2.setVisible(true);
        mMenuLabelRow2.setAlpha(1);

        mScene.removeTasks(MINI_GAME);
        toggleToInstructions(4000);
    }

    /**
     * After the delay, both rows fade out over 300. After another 500 the instruction texts are
     * set and faded in, and toggleToCompetitionInfo is scheduled with the same delay. The two
     * methods schedule each other, so with 4000 the text changes every 4500 until toggleMenuText
     * removes the MINI_GAME tasks.
     */
    private void toggleToInstructions(final long delay){
        mScene.postDelayedTask(MINI_GAME, new Runnable() {
            @Override
            public void run() {

                EntranceEffects.fadeOut(MINI_GAME, mMenuLabelRow, 300);
                EntranceEffects.fadeOut(MINI_GAME, mMenuLabelRow2, 300);

                mScene.postDelayedTask(MINI_GAME, new Runnable() {
                    @Override
                    public void run() {

                        mMenuLabelRow.setText(R.string.space_tube_menu_instructions_row1);
                        mMenuLabelRow2.setText(R.string.space_tube_menu_instructions_row2);

                        EntranceEffects.fadeIn(MINI_GAME, mMenuLabelRow, 300);
                        EntranceEffects.fadeIn(MINI_GAME, mMenuLabelRow2, 300);

                        // Every task and fade in the cycle carries the MINI_GAME tag, which lets
                        // removeTasks in toggleMenuText stop the whole chain.
                        toggleToCompetitionInfo(delay);
                    }

                }, 500);
            }
        }, delay);
    }

    /**
     * Mirror of toggleToInstructions: it brings back the reward texts and hands control back.
     */
    private void toggleToCompetitionInfo(final long delay) {
        mScene.postDelayedTask(MINI_GAME, new Runnable() {
            @Override
            public void run() {

                EntranceEffects.fadeOut(MINI_GAME, mMenuLabelRow, 300);
                EntranceEffects.fadeOut(MINI_GAME, mMenuLabelRow2, 300);

                mScene.postDelayedTask(MINI_GAME, new Runnable() {
                    @Override
                    public void run() {

                        mMenuLabelRow.setText(R.string.space_tube_reward_info_extra1);
                        mMenuLabelRow2.setText(R.string.space_tube_reward_info_extra2);

                        EntranceEffects.fadeIn(MINI_GAME, mMenuLabelRow, 300);
                        EntranceEffects.fadeIn(MINI_GAME, mMenuLabelRow2, 300);

                        toggleToInstructions(delay);
                    }

                }, 500);
            }
        }, delay);
    }

    /**
     * Prepares a fresh, unsolved board for the current mTileCount. It generates and fills the
     * board from a new seed, writes it into the tile grid, and scrambles it if it is already
     * solved. It then puts the ship back on the start line and resets the countdown.
     */
    private void restart() {
        // Hidden first, because generateBoard only ever shows the escape, when the path ends
        // beside it.
        mEscape.setVisible(false);
        mLevelSeed = mRandom.nextLong();
        // Reseeding with a value drawn from mRandom itself keeps boards varied, while each board
        // follows from mLevelSeed.
        mRandom.setSeed(mLevelSeed);
        int[][] board = generateBoard();
        fillWithRandom(board);
        // The PipeTile components are created once per grid size; later calls only change their
        // types.
        if (mTiles == null) {
            int[] dimensions = new int[] { mTileCount, mTileCount };
            mTiles = (PipeTile[][]) Array.newInstance(PipeTile.class, dimensions);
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
        // The fill and the tiles' own setup can leave the path already connected; scrambling keeps
        // a level from starting solved.
        if (isSolved()) {
            rotateAllTilesRandomly();
        }
        if (mStarShip == null) {
            mStarShip = new Image(mScene, R.drawable.pipespace_ship);
            mPlayScreenContent.addChild(mStarShip);
        } else {
            // A previous flight moved and rotated the ship, and a crash also enlarged it, so
            // position, alpha, rotation and scale are reset.
            Layouter.place(mStarShip, 0.5f, 0.5f, mStartLine, 0.5f, 0.5f);
            mStarShip.setAlpha(1);
            mStarShip.setRotation(0);
            mStarShip.setScaling(1);
        }
        // Clearing the flag lets the countdown, start clicks and rotations launch the ship again.
        mStarted = false;
        mCountDownCurrentTime = mCountDownTime;
        mTimer.setText("" + mCountDownCurrentTime);
    }

    /**
     * Replaces any running countdown with a new one whose first tick comes after a delay of 1000.
     * Each tick lowers the counter by one, but never below zero.
     */
    private void startCountDown() {
        if(mCountDownTask != null) {
            mScene.removeTask(mCountDownTask);
        }
        mCountDownTask = new Scheduler.Task() {
            @Override
            public boolean onUpdate(long time) {
                if(mCountDownCurrentTime > 0) {
                    mCountDownCurrentTime--;
                }
                mTimer.setText("" + mCountDownCurrentTime);
                mScene.invalidateComponent(mTimer);
                if(mCountDownCurrentTime > 0) {
                    return true;
                } else {
                    // At zero, startSignal is posted rather than called, so it runs after this
                    // update returns; it removes mCountDownTask, which is this very task.
                    // Returning false also ends the task.
                    mScene.postTask(new Runnable() {
                        @Override
                        public void run() {
                            startSignal();
                        }
                    });
                    return false;
                }
            }
        };
        // The task is stored before it is scheduled, so startSignal can still find it and remove
        // it.
        mScene.addDelayedTask(mCountDownTask, 1000);
    }

    /**
     * A start click launches the ship early; once it is launched, further clicks do nothing.
     */
    @Override
    public void onStartClicked() {
        if (!mStarted) {
            startSignal();
        }
    }
    /**
     * Checks the board after every rotation. The rotation that completes the path launches the
     * ship at once and flashes the screen.
     */
    @Override
    public void onTileRotated() {
        mMoveCount++;
        if (!mStarted && isSolved()) {
            startSignal();
            runBlinkAnimation();
        }
    }

    /**
     * Flies the ship along the path one tile per leg, each leg split into two straight halves
     * through a centre point while the heading turns linearly. Tiles are judged as they stand when
     * reached and are then locked. Legs shorten from 500 toward 300, and the flight ends with a
     * crash leg or a finish leg.
     */
    private class ShipAnimationTask implements Scheduler.Task {

        /**
         * Loses 20 per tile while it is above 300, so 500 reaches the floor after ten tiles.
         */
        private long mCurrentDuration = ShipAnimationTask.DURATION_START;
        private float mEntryAngle;
        private float mExitAngle;
        /**
         * The flight heads for the bottom-left tile, and exit 8 stands for the start line's
         * rightward departure, so the first tile is entered by the side getOpposite gives for 8.
         */
        private int mNextRow = mTileCount - 1;
        private int mNextCol = 0;
        private PipeTile mNextTile = mTiles[mTileCount - 1][0];
        private int mCurrentEntryPoint = 2;
        private int mCurrentExitPoint = 8;

        /**
         * All tiles were laid out at the same size, so the bottom-left tile's size serves for
         * every leg.
         */
        private final float mFullWidth = mNextTile.getWidth();
        private final float mFullHeight = mNextTile.getHeight();
        private final float mHalfWidth = mFullWidth / 2f;
        private final float mHalfHeight = mFullHeight / 2f;
        /**
         * How far the centre of a leg is pulled toward each side the ship uses: 5% of the tile
         * width, 7.5 for a 150 tile.
         */
        private final float mCornerCenterOffset = mFullWidth * 0.05f;

        /**
         * The first leg runs from the ship on the start line to half a tile left of the
         * bottom-left tile's position, at that tile's y. The centre point has the end's y and lies
         * halfway in x, so the first half does all the vertical movement and the second half moves
         * only horizontally.
         */
        private float mStartX = mStarShip.getX();
        private float mStartY = mStarShip.getY();
        private float mEndX = mNextTile.getX() - mHalfWidth;
        private float mEndY = mNextTile.getY();
        private float mCenterX = mStartX + (mEndX - mStartX) / 2f;
        private float mCenterY = mEndY;
        private float mCenterDeltaX = mCenterX - mStartX;
        private float mCenterDeltaY = mCenterY - mStartY;
        private float mDeltaX = mEndX - mCenterX;
        private float mDeltaY = mEndY - mCenterY;
        /**
         * The heading stays at 0 during the first leg, since the entry angle starts at 0 and the
         * change is 0.
         */
        private float mAngleDelta = 0;
        private int mCurrentAnimation = ANIMATION_MOVE;
        /**
         * The first leg starts at the scheduler's current time.
         */
        private long mStartTime = mScene.getScheduler().getTime();
        private long mEndTime = mStartTime + mCurrentDuration;

        /**
         * ANIMATION_MOVE chains into further legs; the crash and finish legs end the flight.
         */
        private static final int ANIMATION_MOVE = 0;
        private static final int ANIMATION_CRASH = 1;
        private static final int ANIMATION_FINISH_LINE = 2;

        private static final long DURATION_START = 500;
        private static final long DURATION_CRASH = 700;
        private static final long DURATION_MIN = 300;
        private static final long DURATION_DECREASE = 20;

        /**
         * Crash leg: the ship travels half a tile further in the direction it was leaving,
         * covering that in the first half of the eased time, and holds its position in the second
         * half. Meanwhile it turns through 2880 degrees, eight full turns, plus the entry angle
         * again.
         */
        private void prepareCrashAnimation() {
            mStartTime = mEndTime;
            mEndTime = mStartTime + DURATION_CRASH;
            mStartX = mEndX;
            mStartY = mEndY;
            mCenterX = mStartX;
            mCenterY = mStartY;
            // mCurrentExitPoint is still the direction of travel before the crash, because it is
            // only updated once a tile accepts the ship.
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
            }
            mAngleDelta = mEntryAngle + 2880;
            mCenterDeltaX = mCenterX - mStartX;
            mCenterDeltaY = mCenterY - mStartY;
            mDeltaX = 0;
            mDeltaY = 0;
        }

        /**
         * Finish leg: the ship enters the finish tile, reaches the tile's position halfway through
         * the leg, and then moves a further quarter tile in the same direction while turning 180
         * degrees.
         */
        private void prepareFinishAnimation() {
            mStartTime = mEndTime;
            mEndTime = mStartTime + mCurrentDuration;

            mStartX = mEndX;
            mStartY = mEndY;
            mCenterX = mStartX;
            mCenterY = mStartY;
            mEndX = mStartX;
            mEndY = mStartY;
            // Movement goes away from the entry side: entering by side 2 moves right, by side 8
            // moves left, and so on.
            switch (mCurrentEntryPoint) {
                case 1:
                    mEntryAngle = 270;
                    mCenterY += mHalfHeight;
                    mEndY += 1.5f * mHalfHeight;
                    break;
                case 4:
                    mEntryAngle = 90;
                    mCenterY -= mHalfHeight;
                    mEndY -= 1.5f * mHalfHeight;
                    break;
                case 2:
                    mEntryAngle = 0;
                    mCenterX += mHalfWidth;
                    mEndX += 1.5f * mHalfWidth;
                    break;
                case 8:
                    mEntryAngle = 180;
                    mCenterX -= mHalfWidth;
                    mEndX -= 1.5f * mHalfWidth;
                    break;
            }
            mExitAngle = mEntryAngle + 180;
            mAngleDelta = 180;
            mCenterDeltaX = mCenterX - mStartX;
            mCenterDeltaY = mCenterY - mStartY;
            mDeltaX = mEndX - mCenterX;
            mDeltaY = mEndY - mCenterY;
        }

        /**
         * Prepares the leg that follows the one just ended. It is a crash when the ship has left
         * the grid or the next tile has no opening toward it, the finish leg when that tile is the
         * finish, and otherwise a move leg through the tile that also advances mNextRow and
         * mNextCol.
         */
        private int getNextAnimation() {
            int animation = ANIMATION_MOVE;
            if (mNextTile == null) {
                prepareCrashAnimation();
                animation = ANIMATION_CRASH;

            } else {

                if (mCurrentDuration > DURATION_MIN) {
                    mCurrentDuration -= DURATION_DECREASE;
                }

                // The ship arrives on the side of the next tile that faces the side it left by.
                mCurrentEntryPoint = PipeTile.getOpposite(mCurrentExitPoint);
                if (mNextTile.hasEntryPoint(mCurrentEntryPoint)) {
                    // The tile is locked as soon as the ship reaches it, so the path under the
                    // ship cannot be turned any more.
                    mNextTile.setCanRotate(false);
                    mCurrentExitPoint = mNextTile.getExitPoint(mCurrentEntryPoint);

                    if (mNextTile.isFinishLine()) {
                        prepareFinishAnimation();
                        animation = ANIMATION_FINISH_LINE;

                    } else {

                        // The new leg starts where and when the last one ended, so the legs join
                        // without gaps.
                        mStartTime = mEndTime;
                        mEndTime = mStartTime + mCurrentDuration;

                        mStartX = mEndX;
                        mStartY = mEndY;

                        // Figure out the start of this dual animation derived from next tiles entry
                        float centerXOffset = 0;
                        float centerYOffset = 0;
                        // The heading on arrival comes from the entry side: through the top (1)
                        // the ship moves down, 270; through the bottom (4) up, 90; through the
                        // left (2) right, 0; through the right (8) left, 180. The centre is also
                        // nudged toward the entry side.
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
                        }

                        mEndX = mNextTile.getX();
                        mEndY = mNextTile.getY();

                        // Figure out the end of this dual animation derived from this tiles exit
                        switch (mCurrentExitPoint) {
                            // The exit side sets the next cell, the leg's end half a tile from the
                            // tile position, the heading on leaving, and a second nudge of the
                            // centre. On a straight the two nudges cancel out; on a turn they pull
                            // the centre toward the inner corner, by 7.5 on each axis for a 150
                            // tile.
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
                            // With exit 16 the ship keeps its heading and ends at the tile
                            // position with no nudge, and the row and column stay as they are.
                            case 16:
                                mExitAngle = mEntryAngle;
                                centerXOffset = 0;
                                centerYOffset = 0;
                                break;
                        }

                        mCenterX = mNextTile.getX() + centerXOffset;
                        mCenterY = mNextTile.getY() + centerYOffset;
                        // Example: entering at heading 0 and leaving at heading 270 gives 270,
                        // which becomes -90, a quarter turn the short way instead of three
                        // quarters.
                        mAngleDelta = mExitAngle - mEntryAngle;
                        // Take the shortest turn possible
                        if (mAngleDelta == 270) {
                            mAngleDelta = -90;
                        } else if (mAngleDelta == -270) {
                            mAngleDelta = 90;
                        }
                        mCenterDeltaX = mCenterX - mStartX;
                        mCenterDeltaY = mCenterY - mStartY;
                        mDeltaX = mEndX - mCenterX;
                        mDeltaY = mEndY - mCenterY;

                        // Leaving the grid sets mNextTile to null, so the next call prepares a
                        // crash.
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

        /**
         * elapsedTime runs from 0 to 1 across the leg, turning the heading linearly from
         * mEntryAngle by mAngleDelta.
         */
        private float getCurrentRotation(float elapsedTime) {
            return mEntryAngle + mAngleDelta * elapsedTime;
        }

        /**
         * The first half of the time covers start to centre and the second half centre to end,
         * each at double rate. Example: at 0.25 the ship is halfway from the start to the centre.
         */
        private float getCurrentX(float elapsedTime) {
            return elapsedTime < 0.5f ? mStartX + mCenterDeltaX * elapsedTime * 2
                    : mCenterX + mDeltaX * (elapsedTime - 0.5f) * 2;
        }

        private float getCurrentY(float elapsedTime) {
            return elapsedTime < 0.5f ? mStartY + mCenterDeltaY * elapsedTime * 2
                    : mCenterY + mDeltaY * (elapsedTime - 0.5f) * 2;
        }

        /**
         * Only a crash grows the ship, from scale 1 to 4 as elapsedTime goes from 0 to 1.
         */
        private float getCurrentSize(float elapsedTime) {
            float size = 1;
            if (mCurrentAnimation == ANIMATION_CRASH) {
                size += 3 * elapsedTime;
            }
            return size;
        }

        private void runCrashAnimation(float elapsedTime) {
            mStarShip.setX(getCurrentX(elapsedTime));
            mStarShip.setY(getCurrentY(elapsedTime));
            mStarShip.setRotation(getCurrentRotation(elapsedTime));
            mStarShip.setScaling(getCurrentSize(elapsedTime));
        }

        private void runMoveAnimation(float elapsedTime) {
            mStarShip.setX(getCurrentX(elapsedTime));
            mStarShip.setY(getCurrentY(elapsedTime));
            mStarShip.setRotation(getCurrentRotation(elapsedTime));
        }

        /**
         * Advances the current leg to the given time. When the leg is over, it either ends the
         * flight or switches to the next leg within the same call.
         */
        @Override
        public boolean onUpdate(long time) {
            boolean update = true;
            if (time < mEndTime) {
                switch (mCurrentAnimation) {
                    case ANIMATION_MOVE:
                    case ANIMATION_FINISH_LINE:
                        // Move and finish legs divide by mCurrentDuration, the same span
                        // getNextAnimation and prepareFinishAnimation used to set mEndTime.
                        float elapsedTimeNormal = ((float) (time - mStartTime) / mCurrentDuration);
                        runMoveAnimation(elapsedTimeNormal);
                        break;
                    case ANIMATION_CRASH:
                        // The crash leg uses its own span of 700, eased by the accelerate
                        // interpolator.
                        float elapsedTimeCrash = ((float) (time - mStartTime) / DURATION_CRASH);
                        runCrashAnimation(mAccelerateInterpolator.getInterpolation(
                                elapsedTimeCrash));
                        break;
                }
                mScene.invalidateComponent(mBackground);
            } else {
                // The end pose is applied at fraction 1, because the frame's time may already be
                // past the end.
                if (mCurrentAnimation == ANIMATION_CRASH) {
                    runCrashAnimation(1);
                    showRestartScreen();
                    update = false;
                } else if (mCurrentAnimation == ANIMATION_FINISH_LINE) {
                    runMoveAnimation(1);
                    // The level counts as completed 300 after the ship comes to rest; returning
                    // false ends this task.
                    mScene.postDelayedTask(new Runnable() {
                        @Override
                        public void run() {
                            levelCompleted();
                        }
                    }, 300);
                    update = false;
                } else {
                    mCurrentAnimation = getNextAnimation();
                    // The next leg starts at the old end time, so calling onUpdate again with the
                    // same time places the ship within that leg at once. If the time is past that
                    // leg too, the recursion moves on leg by leg in this one call.
                    update = onUpdate(time);
                }
            }
            return update;
        }
    };
}
