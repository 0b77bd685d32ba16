/*
 * Runs a sliding-block puzzle on a 4x4 grid inside a button component. Two walls sit on the edge
 * and crates start partly on the edge; each drag slides a crate until it meets a wall, another
 * tile or the board edge, and a level is solved once no draggable tile is left on the edge. setup
 * builds five overlaid screens (menu, info, play, restart, victory) under one background and
 * afterwards only toggles their visibility, while onLayout sizes all of them. The int matrix
 * mBoard holds the logical state and the BlockTile children show it, and updateTileLocation
 * changes both on every move. A scheduler countdown ends a round in the restart screen, a solve
 * ends it in the victory or next-level screen, and delayed tasks return to the menu or notify the
 * TwoClickAdListener.
 */
package com.velnenor.entrance.minigames;

import android.graphics.Typeface;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.WiggleModifier;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.ComponentTransform;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.TouchArea;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.debug.FlixUsageWarnings;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Scheduler;

import java.util.Random;

public class BlocksMiniGame extends Button {
    /**
     * Direction recorded when a drag starts a slide; updateTileLocation reads it in the
     * animation's onFinish to choose which bound becomes the destination. DRAG_NONE leaves the
     * tile in its cell.
     */
    private static final int DRAG_NONE = 0;
    private static final int DRAG_UP = 1;
    private static final int DRAG_DOWN = 2;
    private static final int DRAG_LEFT = 3;
    private static final int DRAG_RIGHT = 4;
    /**
     * Board value for an empty cell. Tiles are stored as their mTiles index plus one, which keeps
     * 0 free for this.
     */
    private static final int BOARD_EMPTY = 0;
    private final int mBoardSize = 4;
    /**
     * Number of movable crates, equal to the count of interior cells: 4 on a 4x4 board, matching
     * the 2x2 center the crates must fill.
     */
    private final int mTileCount = (mBoardSize - 2) * (mBoardSize - 2);
    // Indexes for walls on the board, must be higher than list of tiles:
    private final int mBoardWall1 = mTileCount + 1;
    /**
     * With crates numbered 1 to 4, the walls take values 5 and 6, so they land in mTiles slots 4
     * and 5.
     */
    private final int mBoardWall2 = mBoardWall1 + 1;
    /**
     * mTiles is sized mTileCount plus this, which gives each wall a slot.
     */
    private static final int OBSTACLE_COUNT = 2;
    private static final String TAG = BlocksMiniGame.class.getSimpleName();
    /**
     * ARGB colour for label text and title shadows.
     */
    protected static final int TEXT_COLOR = 0xFF096281;
    public static final String MINI_GAME = "Artic Rescue";

    private Image mBackground;
    private Button mMenuScreenContent;
    private Button mInfoScreenContent;
    private Label mVictoryLabel;
    private Component mRestartScreenContent;
    private Label mRestartLabel;
    private Component mVictoryScreenContent;
    private Label mVictoryLabelRow2;
    private Label mVictoryLabelRow3;
    private Label mRestartLabelRow2;
    private Component mPlayScreenContent;
    private Random mRandom;
    /**
     * Starting layout of the current level. Resets copy from it, so a restart replays the same
     * puzzle.
     */
    private int[][] mSavedBoard;
    /**
     * Live board indexed [row][col]: 0 for empty, 1..mTileCount for crates, and the two wall
     * values. At level start it is a copy of mSavedBoard.
     */
    private int[][] mBoard;
    private BlockTile[] mTiles;
    /**
     * Tile held between a press and either the end of its slide or a release; null when nothing is
     * held.
     */
    private BlockTile mCurrentTile;
    private BlockBoard mBoardComponent;
    /**
     * Pixel position of mCurrentTile at press time. It is the fixed coordinate of a slide and is
     * compared with the bounds to find directions with no room.
     */
    private float mTileStartY;
    private float mTileStartX;
    /**
     * Slide bounds of mCurrentTile in pixels, computed at press from the run of empty cells in
     * each direction.
     */
    private float mCurrentTileMaxY;
    private float mCurrentTileMinY;
    private float mCurrentTileMaxX;
    private float mCurrentTileMinX;
    /**
     * The same bounds as rows and columns; onFinish commits the move to mBoard with these.
     */
    private int mCurrentTileMaxCol;
    private int mCurrentTileMinCol;
    private int mCurrentTileMaxRow;
    private int mCurrentTileMinRow;
    private int mCurrentTileDragDirection;
    /**
     * Remaining count shown in mTimer. The countdown task lowers it and stops at zero.
     */
    private int mCountDownCurrentTime;
    private int mCountDownTime;
    private Label mTimer;
    private Image mPlayPreviewAfter;
    private Image mPlayPreviewBefore;
    private Image mBeforeToAfterArrow;
    /**
     * Solves counted in this instance when the stored completion count was already nonzero; the
     * third one leads to the victory screen.
     */
    private int mLevelsCompleted;
    private Image mMenuPlayButton;
    private Image mMenuLogo;
    private Label mPlayLabel;
    private Component m3DBoardWrapper;
    private BlockTouchArea mBlockTouchArea;
    private final MoveBlockAnimation mMoveBlockAnimation;
    private Scheduler.Task mCountDownTask;
    float mTileSize;
    /**
     * Tile edge divided by board edge, which is 1/mBoardSize. It converts a row or column into a
     * fractional anchor on mBoardComponent and back, and stays zero until the first layout.
     */
    private float mTileToBoardSizeFactor;
    private Image mTimeBoard;
    private Label mDescriptionLabel;
    private Label mButtonLabel;
    private final TwoClickAdListener mTwoClickAdListener;
    private final boolean mLogEvents;
    private int mMoveCount;

    /**
     * @param twoClickAdListener the listener of this component.
     */
    public BlocksMiniGame(Scene scene, TwoClickAdListener twoClickAdListener) {
        // Delegates with event logging turned on.
        this(scene, twoClickAdListener, true);
    }

    /**
     * @param twoClickAdListener the listener of this component.
     */
    public BlocksMiniGame(Scene scene, TwoClickAdListener twoClickAdListener, boolean logEvents) {
        super(scene);
        mTwoClickAdListener = twoClickAdListener;
        mLogEvents = logEvents;

        // Seeding from the clock gives each instance different boards.
        long seed = System.currentTimeMillis();
        mRandom = new Random(seed);
        // Built with the scene as its initial component; setBlockTile retargets it at a tile
        // before each run. The accelerating interpolator makes crates speed up as they slide.
        mMoveBlockAnimation = new MoveBlockAnimation(mScene);
        mMoveBlockAnimation.setInterpolator(new AccelerateInterpolator());

        // setup generates a board and tiles, so mRandom and mMoveBlockAnimation have to exist
        // first.
        setup();
    }

    /**
     * Reads the stored completion count before showVictoryScreen or showNextLevelScreen registers
     * this solve, so a first-ever completion goes straight to victory. After that, each solve
     * raises mLevelsCompleted: values 1 and 2 show the next-level screen with a fresh board, and 3
     * shows victory.
     */
    private void levelCompleted() {
        if (EntrancePreferences.getNumberArticRescueCompleted() == 0) {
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
     * Every screen hangs under mBackground, and all start hidden except the menu. The board and
     * tiles are created once here and later only repositioned; sizes and positions come from
     * onLayout.
     */
    private void setup() {
        mBackground = new Image(mScene, R.drawable.iceblocks_bg);
        addChild(mBackground);

        mPlayScreenContent = new Component(mScene);
        mBackground.addChild(mPlayScreenContent);
        mPlayScreenContent.setVisible(false);

        mRestartScreenContent = new Component(mScene);
        mBackground.addChild(mRestartScreenContent);
        mRestartScreenContent.setVisible(false);

        mVictoryScreenContent = new Component(mScene);
        mBackground.addChild(mVictoryScreenContent);
        mVictoryScreenContent.setVisible(false);

        mInfoScreenContent = new Button(mScene);
        mBackground.addChild(mInfoScreenContent);
        mInfoScreenContent.setVisible(false);

        mMenuScreenContent = new Button(mScene);
        mBackground.addChild(mMenuScreenContent);

        generateMenuScreen();
        generateInfoScreen();
        generatePlayScreen();

        generateRestartScreen();
        generateVictoryScreen();
        showMenuScreen();
    }

    private void generateMenuScreen() {
        // A tap anywhere on the menu starts a game. Players with more than two stored completions
        // skip the info screen and go straight to play.
        mMenuScreenContent.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                mTwoClickAdListener.onGameStarted();
                if (EntrancePreferences.getNumberArticRescueCompleted() > 2) {
                    showPlayScreen();
                } else {
                    showInfoScreen();
                }

                if (mLogEvents) {
                    GaTrackingUtil.logMiniGamePlayed(MINI_GAME);
                }
            }
        });

        mMenuLogo = new Image(mScene, R.drawable.iceblocks_logo);
        mMenuScreenContent.addChild(mMenuLogo);

        mPlayLabel = new Label(mScene, R.string.arctic_rescue_info_short_subtitle,
                TextAppearance.SUBHEAD);
        mPlayLabel.setTextColor(TEXT_COLOR);
        mPlayLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mPlayLabel.setTextMaxLines(2);
        mMenuScreenContent.addChild(mPlayLabel);

        mMenuPlayButton = new Image(mScene, R.drawable.iceblocks_play);
        mMenuScreenContent.addChild(mMenuPlayButton);
        // The callback returns true, so the play image keeps wiggling for as long as the modifier
        // runs.
        mMenuPlayButton.addModifier(new WiggleModifier(new WiggleModifier.Callback() {
            @Override
            public boolean shouldContinueWiggling() {
                return true;
            }
        }));
    }

    /**
     * Sizes are fractions of the menu height. The logo is 32% tall at its width-to-height ratio
     * and centred 28% down; the subtitle sits at 56% and wraps within 80% of the width; the play
     * image is scaled to 15% of the height at 78%. Example: a 500-pixel menu gives a 160-pixel
     * logo and a 75-pixel play image.
     */
    private void layoutMenuScreen() {
        mMenuScreenContent.setSizeToParent();
        Layouter.place(mMenuScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        float logoFactor = mMenuLogo.getWidth() / mMenuLogo.getHeight();
        float logoHeight = mMenuScreenContent.getHeight() * 0.32f;
        mMenuLogo.setSize(logoHeight * logoFactor, logoHeight);
        Layouter.place(mMenuLogo, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.28f);

        Layouter.place(mPlayLabel, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.56f);
        mPlayLabel.setTextMaxWidth(mMenuScreenContent.getWidth() * 0.8f);

        float playButtonScale = mMenuScreenContent.getHeight() * 0.15f / mMenuPlayButton.getHeight();
        mMenuPlayButton.setSize(mMenuPlayButton.getWidth() * playButtonScale,
                mMenuPlayButton.getHeight() * playButtonScale);
        Layouter.place(mMenuPlayButton, 0.5f, 0.5f, mMenuScreenContent, 0.5f, 0.78f);
    }

    /**
     * Hides the restart and victory content; callers have already hidden the play or info content.
     * Invalidation is skipped until the background has been drawn, which covers the first call
     * from setup.
     */
    private void showMenuScreen() {
        mRestartScreenContent.setVisible(false);
        mVictoryScreenContent.setVisible(false);
        mMenuScreenContent.setVisible(true);
        if (mBackground.hasBeenDrawn()) {
            mScene.invalidateComponent(mBackground);
        }
    }

    private void generateInfoScreen() {
        // Tapping the info content and waiting five seconds both lead to play.
        mInfoScreenContent.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                showPlayScreen();
            }
        });

        mDescriptionLabel = new Label(mScene, R.string.arctic_rescue_info_subtitle,
                TextAppearance.SUBHEAD);
        mDescriptionLabel.setTextMaxLines(3);
        mDescriptionLabel.setTextColor(TEXT_COLOR);
        mDescriptionLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mInfoScreenContent.addChild(mDescriptionLabel);

        mButtonLabel = new Label(mScene, R.string.dialog_ok_button, EntranceEffects.TITLE2);
        mButtonLabel.setTextColor(TEXT_COLOR);
        mInfoScreenContent.addChild(mButtonLabel);

        mPlayPreviewBefore = new Image(mScene, R.drawable.iceblocks_screen1);
        mInfoScreenContent.addChild(mPlayPreviewBefore);

        mPlayPreviewAfter = new Image(mScene, R.drawable.iceblocks_screen2);
        mInfoScreenContent.addChild(mPlayPreviewAfter);

        mBeforeToAfterArrow = new Image(mScene, R.drawable.iceblocks_arrow);
        mInfoScreenContent.addChild(mBeforeToAfterArrow);
    }

    /**
     * Both previews are 30% of the screen height, with the before image's proportions, centred at
     * 32% and 68% across and 32% down. The arrow between them is 30% of the preview width. The
     * description sits one grid unit below the previews, and the OK label one grid unit below the
     * description.
     */
    private void layoutInfoScreen() {
        mInfoScreenContent.setSizeToParent();

        float previewHeight = mInfoScreenContent.getHeight() * 0.3f;
        float previewWidth = mPlayPreviewBefore.getWidth() * previewHeight / mPlayPreviewBefore.getHeight();
        mPlayPreviewBefore.setSize(previewWidth, previewHeight);
        mPlayPreviewAfter.setSize(previewWidth, previewHeight);
        float posInfoY = 0.32f;
        Layouter.place(mPlayPreviewBefore, 0.5f, 0.5f, mInfoScreenContent, 0.32f, posInfoY);
        Layouter.place(mPlayPreviewAfter, 0.5f, 0.5f, mInfoScreenContent, 0.68f, posInfoY);
        float beforeToAfterArrowWidth = previewWidth * 0.3f;
        mBeforeToAfterArrow.setSize(beforeToAfterArrowWidth, beforeToAfterArrowWidth
                * mBeforeToAfterArrow.getHeight() / mBeforeToAfterArrow.getWidth());
        Layouter.place(mBeforeToAfterArrow, 0.5f, 0.5f, mInfoScreenContent, 0.5f, posInfoY);
        mDescriptionLabel.setTextMaxWidth(mInfoScreenContent.getWidth() * 0.8f);
        // Two place calls split the axes. The first centres the label horizontally, the second
        // puts its top at the bottom of the after preview, and Float.MIN_VALUE fills the anchor
        // slots each call leaves alone.
        Layouter.place(mDescriptionLabel, 0.5f, Float.MIN_VALUE, mInfoScreenContent,
                0.5f, Float.MIN_VALUE);
        Layouter.place(mDescriptionLabel, Float.MIN_VALUE, 0f, mPlayPreviewAfter,
                Float.MIN_VALUE, 1f);
        mDescriptionLabel.moveY(U.GRID);

        Layouter.place(mButtonLabel, 0.5f, 0f, mDescriptionLabel, 0.5f, 1f);
        mButtonLabel.moveY(U.GRID);
    }

    private void showInfoScreen() {
        mMenuScreenContent.setVisible(false);
        mInfoScreenContent.setVisible(true);
        mScene.invalidateComponent(mBackground);

        // The visibility check keeps this from entering play a second time when the player has
        // already tapped through.
        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                if (mInfoScreenContent.isVisible()) {
                    showPlayScreen();
                }
            }
        }, 5000);
    }

    private void generateVictoryScreen() {
        mVictoryLabel = new Label(mScene, R.string.arctic_rescue_victory_screen_title);
        mVictoryLabel.setTextTypefaceStyle(Typeface.BOLD);
        mVictoryLabel.setTextShadow(10, 0, 0, TEXT_COLOR);
        mVictoryScreenContent.addChild(mVictoryLabel);

        mVictoryLabelRow2 = new Label(mScene, R.string.arctic_rescue_victory_screen_subtitle);
        mVictoryLabelRow2.setTextColor(TEXT_COLOR);
        mVictoryScreenContent.addChild(mVictoryLabelRow2);

        mVictoryLabelRow3 = new Label(mScene, R.string.arctic_rescue_victory_screen_play_again);
        mVictoryLabelRow3.setTextColor(TEXT_COLOR);
        mVictoryScreenContent.addChild(mVictoryLabelRow3);
    }

    /**
     * The title starts at 18% of the height and shrinks until it fits 70% of the width. Row two is
     * 8% of the height, and row three is 6% and may wrap onto any number of lines.
     */
    private void layoutVictoryScreen() {
        mVictoryScreenContent.setSizeToParent();
        Layouter.place(mVictoryScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        setMaximumTextSize(mVictoryLabel, mVictoryScreenContent.getHeight() * 0.18f,
                mVictoryScreenContent.getWidth() * 0.7f);
        Layouter.place(mVictoryLabel, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.33f);

        mVictoryLabelRow2.setTextSize(mVictoryScreenContent.getHeight() * 0.08f);
        Layouter.place(mVictoryLabelRow2, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.5f);

        mVictoryLabelRow3.setTextSize(mVictoryScreenContent.getHeight() * 0.06f);
        mVictoryLabelRow3.setTextMaxWidth(mVictoryScreenContent.getWidth() * 0.7f);
        mVictoryLabelRow3.setTextMaxLinesUnlimited();
        Layouter.place(mVictoryLabelRow3, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.7f);
    }

    /**
     * Stops the timer, records the completion and swaps play for victory content; the listener
     * hears of completion three seconds later. Neither a board reset nor a return to the menu is
     * scheduled here.
     */
    private void showVictoryScreen() {
        stopCountdown();
        calculateHighScore();

        // levelCompleted has already read the stored count before this registers the new
        // completion.
        EntrancePreferences.registerArticRescueCompleted();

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

    /**
     * Nulling the field after removal makes repeated calls do nothing.
     */
    private void stopCountdown() {
        if (mCountDownTask != null) {
            mScene.removeTask(mCountDownTask);
            mCountDownTask = null;
        }
    }

    private void calculateHighScore() {
    }

    /**
     * Reuses the victory content with its third row hidden. A new random board is generated and
     * the tiles snap to it while play is hidden; after two seconds the menu returns and the row is
     * shown again for later victories.
     */
    private void showNextLevelScreen() {
        stopCountdown();
        calculateHighScore();

        EntrancePreferences.registerArticRescueCompleted();

        // Drops any held tile so a stale press cannot act on the new board.
        mBlockTouchArea.release();
        mPlayScreenContent.setVisible(false);
        mVictoryScreenContent.setVisible(true);
        mVictoryLabelRow3.setVisible(false);

        mScene.invalidateComponent(mBackground);

        resetToRandomBoard();

        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                showMenuScreen();
                mVictoryLabelRow3.setVisible(true);
            }
        }, 2000);
    }

    private void generateRestartScreen() {
        mRestartLabel = new Label(mScene, R.string.arctic_rescue_restart_screen_title);
        mRestartLabel.setTextTypefaceStyle(Typeface.BOLD);
        mRestartLabel.setTextShadow(10, 0, 0, TEXT_COLOR);
        mRestartScreenContent.addChild(mRestartLabel);

        mRestartLabelRow2 = new Label(mScene, R.string.arctic_rescue_restart_screen_subtitle);
        mRestartLabelRow2.setTextColor(TEXT_COLOR);
        mRestartScreenContent.addChild(mRestartLabelRow2);
    }

    /**
     * Same sizing rule as the victory screen: the title is fitted to 18% of the height within 70%
     * of the width.
     */
    private void layoutRestartScreen() {
        mRestartScreenContent.setSizeToParent();
        Layouter.place(mRestartScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        setMaximumTextSize(mRestartLabel, mRestartScreenContent.getHeight() * 0.18f,
                mRestartScreenContent.getWidth() * 0.7f);
        Layouter.place(mRestartLabel, 0.5f, 0.5f, mRestartScreenContent, 0.5f, 0.33f);

        mRestartLabelRow2.setTextSize(mRestartScreenContent.getHeight() * 0.08f);
        Layouter.place(mRestartLabelRow2, 0.5f, 0.5f, mRestartScreenContent, 0.5f, 0.5f);
    }

    /**
     * Reached when time runs out. Tiles go back to the saved start layout so the next attempt
     * replays the same puzzle, and the menu returns after two seconds.
     */
    private void showRestartScreen() {
        mBlockTouchArea.release();
        mPlayScreenContent.setVisible(false);
        resetTilesToSavedBoard();
        mRestartScreenContent.setVisible(true);

        mScene.invalidateComponent(mBackground);

        mScene.postDelayedTask(new Runnable() {
            @Override
            public void run() {
                showMenuScreen();
            }
        }, 2000);
    }

    /**
     * The touch area receives drags directly and presses through the tile listener; its
     * ScrollBlocker child is built with both flags set. The board sits inside a wrapper with 3D
     * camera projection, so the tilt applied in layout shows in perspective. The board is
     * generated and saved before the tiles because generateTiles reads mBoard.
     */
    private void generatePlayScreen() {
        mBlockTouchArea = new BlockTouchArea(mScene);
        mPlayScreenContent.addChild(mBlockTouchArea);
        ScrollContainer.ScrollBlocker scrollBlocker = new ScrollContainer.ScrollBlocker(mScene,
                true, true);
        mBlockTouchArea.addChild(scrollBlocker);

        m3DBoardWrapper = new Component(mScene);
        mPlayScreenContent.addChild(m3DBoardWrapper);
        m3DBoardWrapper.setCameraProjection(PROJECTION_3D);
        m3DBoardWrapper.setCameraPerspective(1.5f);
        mBoardComponent = new BlockBoard(mScene);
        // The pivot on the top edge keeps that edge fixed under the -15 degree X rotation set in
        // layoutPlayScreen.
        mBoardComponent.setPivotPoint(0.5f, 0.0f);
        m3DBoardWrapper.addChild(mBoardComponent);
        mBoardComponent.setOrderingEnabled(true);

        mBoard = generateBoard();
        mSavedBoard = getBoardCopy(mBoard);
        generateTiles();

        mTimeBoard = new Image(mScene, R.drawable.iceblocks_board);
        mPlayScreenContent.addChild(mTimeBoard);
        // mCountDownCurrentTime is still zero here; startCountDown sets the real value.
        mTimer = new Label(mScene, "" + mCountDownCurrentTime);
        mTimeBoard.addChild(mTimer);
    }

    /**
     * Creates one tile per non-empty cell at mTiles[value - 1]: stone images for the two wall
     * values and 3D crates for 1..mTileCount. generateBoard writes each value exactly once, so
     * every slot gets filled, and layoutPlayScreen and isSolved depend on that because they
     * iterate mTiles without null checks.
     */
    private void generateTiles() {
        mTiles = new BlockTile[mTileCount + OBSTACLE_COUNT];

        for (int row = 0; row < mBoardSize; row++) {
            for (int col = 0; col < mBoardSize; col++) {
                int currentTile = mBoard[row][col];
                int currentTileIndex = currentTile - 1; // Board numbers begin from 1,
                // while mTiles array begins from 0
                if (currentTile == mBoardWall1) {
                    // Add wall tile:
                    mTiles[currentTileIndex] = new BlockTile2D(mScene, R.drawable.iceblocks_stone1,
                            row, col, currentTileIndex, BlockTile.TYPE_WALL, mBlockTouchArea);
                    mBoardComponent.addChild(mTiles[currentTileIndex]);
                } else if (currentTile == mBoardWall2) {
                    // Add wall tile:
                    mTiles[currentTileIndex] = new BlockTile2D(mScene, R.drawable.iceblocks_stone2,
                            row, col, currentTileIndex, BlockTile.TYPE_WALL, mBlockTouchArea);
                    mBoardComponent.addChild(mTiles[currentTileIndex]);
                } else if (currentTile != BOARD_EMPTY) {
                    // Add movable tile:
                    mTiles[currentTileIndex] = new BlockTile3D(mScene,
                            R.drawable.iceblocks_crate_front, R.drawable.iceblocks_crate_side,
                            R.drawable.iceblocks_crate_bottom, row, col, currentTileIndex,
                            BlockTile.TYPE_BLOCK, mBlockTouchArea);
                    mBoardComponent.addChild(mTiles[currentTileIndex]);
                }
            }
        }
    }

    /**
     * The board is a square 90% of the play height with 5% margins, and each tile is a quarter of
     * it. Example: a 400-pixel play height gives a 360-pixel board, 90-pixel tiles and a factor of
     * 0.25, so the tile at row 2, column 1 is anchored at (0.25, 0.5) of the board. The time board
     * takes 80% of the gap between the left edge and the board and uses 15% of that gap as
     * padding.
     */
    private void layoutPlayScreen() {
        mPlayScreenContent.setSizeToParent();
        Layouter.place(mPlayScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);

        float gameBoardHeight = mPlayScreenContent.getHeight() * 0.9f;
        float margin = (mPlayScreenContent.getHeight() - gameBoardHeight) / 2;
        mPlayScreenContent.setInnerMargin(margin);

        m3DBoardWrapper.setSize(gameBoardHeight);
        Layouter.place(m3DBoardWrapper, 0.5f, 0.0f, mPlayScreenContent, 0.5f, 0.5f);

        mBoardComponent.setSize(gameBoardHeight);
        Layouter.place(mBoardComponent, 0.5f, 0.5f, mPlayScreenContent, 0.5f, 0.5f);
        mTileSize = gameBoardHeight / (float) mBoardSize;
        mTileToBoardSizeFactor = mTileSize / gameBoardHeight;
        for (BlockTile tile : mTiles) {
            tile.setSize(mTileSize);
            Layouter.place(tile, 0.0f, 0.0f, mBoardComponent, mTileToBoardSizeFactor * tile.getCol(),
                    mTileToBoardSizeFactor * tile.getRow());
            set3DOrder(tile);
        }
        // Tilts the board back 15 degrees about X; the wrapper's 3D projection draws this in
        // perspective.
        mBoardComponent.setRotation(-15, 0, 0);

        float timeBoardWidth = 0.8f * ((mPlayScreenContent.getWidth() / 2) - gameBoardHeight / 2);
        float timeBoardMargin = 0.15f * ((mPlayScreenContent.getWidth() / 2) - gameBoardHeight / 2);
        mTimeBoard.setSize(timeBoardWidth, 0.8f * timeBoardWidth);
        mTimeBoard.setPadding(timeBoardMargin);
        Layouter.place(mTimeBoard, 0.0f, 0.0f, mPlayScreenContent, 0.0f, 0.0f);

        mTimer.setTextSize(0.37f * mTimeBoard.getHeight());
        mTimer.setTextShadow(U.dpi(8), 0, U.dpi(4));

        // The area is bottom-aligned and a third of a tile taller than the play screen, so it
        // reaches above the top edge.
        mBlockTouchArea.setSize(mPlayScreenContent.getWidth(), mPlayScreenContent.getHeight()
                + mTileSize / 3.0f);
        Layouter.place(mBlockTouchArea, 0.5f, 1.0f, mPlayScreenContent, 0.5f, 1.0f);

    }

    /**
     * Each entry to play restarts the countdown, which also resets the move count.
     */
    private void showPlayScreen() {
        mMenuScreenContent.setVisible(false);
        mInfoScreenContent.setVisible(false);
        mPlayScreenContent.setVisible(true);

        mScene.invalidateComponent(mBackground);

        startCountDown();
    }

    /**
     * Both walls land on edge cells. Choosing a row for column 0 allows any row, and a column
     * chosen for an interior row is then forced to 0 or mBoardSize - 1; the other branch does the
     * same with the axes swapped. The second wall is redrawn until it neither shares the first
     * wall's cell nor touches it diagonally, and then crates 1..mTileCount go on free cells.
     */
    private int[][] generateBoard() {
        int[][] board = new int[mBoardSize][mBoardSize];

        int rowWall1, rowWall2;
        int colWall1, colWall2;

        // Find place for wall:
        if (mRandom.nextBoolean()) {
            rowWall1 = getRandomRow(0);
            colWall1 = getRandomCol(rowWall1);
        } else {
            colWall1 = getRandomCol(0);
            rowWall1 = getRandomRow(colWall1);
        }
        board[rowWall1][colWall1] = mBoardWall1;

        // Find place for other wall:
        do {
            if (mRandom.nextBoolean()) {
                rowWall2 = getRandomRow(0);
                colWall2 = getRandomCol(rowWall2);
            } else {
                colWall2 = getRandomCol(0);
                rowWall2 = getRandomRow(colWall2);
            }
        } while ((Math.abs(rowWall2 - rowWall1) == 1 && Math.abs(colWall2 - colWall1) == 1)
                || (rowWall1 == rowWall2 && colWall1 == colWall2));
        board[rowWall2][colWall2] = mBoardWall2;

        // Put moving tiles:
        for (int i = 1; i <= mTileCount; i++) {
            putAtRandomPosition(board, i);
        }

        return board;
    }

    /**
     * Replaces the saved layout, so a later restart replays this new board. All tiles, walls
     * included, move to their new cells.
     */
    private void resetToRandomBoard() {
        mSavedBoard = generateBoard();
        resetTilesToSavedBoard();
    }

    /**
     * mBoard becomes a fresh copy so moves never change mSavedBoard, and each tile object moves to
     * the cell holding its value. Placement uses mTileToBoardSizeFactor, so positions are right
     * only after layoutPlayScreen has run.
     */
    private void resetTilesToSavedBoard() {
        mBoard = getBoardCopy(mSavedBoard);

        for (int row = 0; row < mBoardSize; row++) {
            for (int col = 0; col < mBoardSize; col++) {
                int currentTile = mBoard[row][col];
                int currentTileIndex = currentTile - 1; // Board numbers begin from 1,
                // while mTiles array begins from 0
                if (currentTile != BOARD_EMPTY) {
                    BlockTile tile = mTiles[currentTileIndex];
                    tile.setCol(col);
                    tile.setRow(row);
                    Layouter.place(tile, 0.0f, 0.0f, mBoardComponent, mTileToBoardSizeFactor
                            * tile.getCol(), mTileToBoardSizeFactor * tile.getRow());
                    set3DOrder(tile);
                }
            }
        }
    }

    @Override
    protected void onLayout(float parentWidth, float parentHeight) {
        float bitmapWidth = mBackground.getBitmapWidth();
        float bitmapHeight = mBackground.getBitmapHeight();
        float bitmapFactor = bitmapHeight / bitmapWidth;

        float width, height;
        if (bitmapFactor <= parentHeight / parentWidth || parentHeight == 0) {
            width = parentWidth;
            height = parentWidth * bitmapFactor;
        } else {
            height = parentHeight;
            width = parentHeight / bitmapFactor;
        }

        mBackground.setSize(width, height);
        setSize(width, height);
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);

        layoutPlayScreen();
        layoutVictoryScreen();
        layoutMenuScreen();
        layoutInfoScreen();
        layoutRestartScreen();
    }

    /**
     * Order rises by 2000 per board row, with the row taken from the tile's current y, minus the
     * absolute x. While x stays under 2000 pixels, a tile on a lower row gets a higher order than
     * tiles above it, and within a row a tile further right gets a lower one. Example: row 2 at x
     * 90 gives 3910. Because the row comes from y, a crate sliding vertically changes order as it
     * crosses rows.
     */
    private void set3DOrder(BlockTile tile) {
        int row = getBoardRowFromY(tile.getY());
        tile.setOrder((row) * 2000 - Math.abs(tile.getX()));
    }

    /**
     * Counts occupied interior cells, rows and columns 1 to mBoardSize - 2. Walls are placed on
     * the edge, so during generation this counts only crates.
     */
    private int numTilesAtCenter(int[][] board) {
        int numTiles = 0;
        for (int row = 1; row < mBoardSize - 1; row++) {
            for (int col = 1; col < mBoardSize - 1; col++) {
                if (board[row][col] != BOARD_EMPTY) {
                    numTiles++;
                }
            }
        }
        return numTiles;
    }

    /**
     * Draws cells until one is empty and, if it is interior, the interior holds fewer than
     * mTileCount / 2 tiles. Because && binds tighter than ||, an empty edge cell is always
     * accepted. With 4 crates at most 2 start in the center, so at least two start on the edge.
     */
    private void putAtRandomPosition(int[][] board, int tileIndex) {
        int row, col;
        do {
            row = mRandom.nextInt(mBoardSize);
            col = mRandom.nextInt(mBoardSize);
        } while (board[row][col] != BOARD_EMPTY
                || !isEdgeTile(row, col)
                && numTilesAtCenter(board) == mTileCount / 2);
        board[row][col] = tileIndex;
    }

    /**
     * For an interior column only the top or bottom row is returned, which puts the cell on the
     * edge; an edge column allows any row.
     */
    private int getRandomRow(int col) {
        if (col > 0 && col < mBoardSize - 1) {
            return mRandom.nextBoolean() ? 0 : mBoardSize - 1;
        } else {
            return mRandom.nextInt(mBoardSize);
        }
    }

    /**
     * Mirror of getRandomRow: an interior row gets only the first or last column, and an edge row
     * allows any column.
     */
    private int getRandomCol(int row) {
        if (row > 0 && row < mBoardSize - 1) {
            return mRandom.nextBoolean() ? 0 : mBoardSize - 1;
        } else {
            return mRandom.nextInt(mBoardSize);
        }
    }

    // Solved when no movable tile is left on the edge of the board
    private boolean isSolved() {
        // Only tiles whose canDrag returns true are checked, and the loop stops at the first one
        // found on the edge.
        boolean isSolved = true;

        for (BlockTile tile : mTiles) {
            if (tile.canDrag()) {
                if (isEdgeTile(tile.getRow(), tile.getCol())) {
                    isSolved = false;
                    break;
                }
            }
        }
        return isSolved;
    }

    private boolean isEdgeTile(int row, int col) {
        return (row == 0 || row == mBoardSize - 1 || col == 0 || col == mBoardSize - 1);
    }

    @SuppressWarnings("unused")
    private boolean isCornerTile(int row, int col) {
        return (row == 0 || row == mBoardSize - 1) && (col == 0 || col == mBoardSize - 1);
    }

    private boolean isOnBoard(int row, int col) {
        return (row >= 0 && row < mBoardSize && col >= 0 && col < mBoardSize);
    }

    /**
     * Copies row by row, so later changes to the result leave the source board untouched.
     */
    private int[][] getBoardCopy(int[][] board) {
        int[][] copy = new int[mBoardSize][mBoardSize];
        for (int r = 0; r < mBoardSize; r++) {
            System.arraycopy(board[r], 0, copy[r], 0, mBoardSize);
        }
        return copy;
    }

    private int getBoardColFromX(final float x) {
        // Dividing by the board width and then by the factor is the same as dividing by the tile
        // size, and the cast truncates. Example: a 360-pixel board with x 200 gives 2.22, so
        // column 2.
        return (int) (x / mBoardComponent.getWidth() / mTileToBoardSizeFactor);
    }

    private int getBoardRowFromY(final float y) {
        // Same conversion on y. Example: a 360-pixel board with y 250 gives 2.78, so row 2.
        return (int) (y / mBoardComponent.getHeight() / mTileToBoardSizeFactor);
    }

    /**
     * Sets textHeight, then lowers it by one unit at a time until the label's measured width fits
     * maximumTextWidth; this depends on getWidth reflecting each new text size.
     */
    private void setMaximumTextSize(Label labelView, float textHeight, float maximumTextWidth) {
        labelView.setTextSize(textHeight);
        while (labelView.getWidth() > maximumTextWidth) {
            textHeight = textHeight - 1;
            labelView.setTextSize(textHeight);
        }
    }

    /**
     * Allowed time falls with stored completions: 60 minus 5 per completion up to 6 (6 gives 30),
     * then 30 minus 2 per completion past 6, never below 10. Examples: 3 completions give 45, 10
     * give 22, and 16 or more give 10. Any previous countdown task is removed first.
     */
    private void startCountDown() {
        if (mCountDownTask != null) {
            mScene.removeTask(mCountDownTask);
        }
        mMoveCount = 0;

        int startTime;
        int gamesPlayed = EntrancePreferences.getNumberArticRescueCompleted();
        if (gamesPlayed <= 6) {
            startTime = 60 - (5 * gamesPlayed);
        } else {
            startTime = 30 - ((gamesPlayed - 6) * 2);
        }
        startTime = Math.max(10, startTime);
        mCountDownCurrentTime = startTime;
        mCountDownTime = mCountDownCurrentTime;
        mTimer.setText("" + mCountDownCurrentTime);
        // Each update lowers the time by one and ignores dt; the first update is scheduled 1000 ms
        // after start. onUpdate returns whether time remains.
        mCountDownTask = new Scheduler.Task() {

            @Override
            public boolean onUpdate(long dt) {
                boolean timeLeft;
                if (mCountDownCurrentTime > 0) {
                    mCountDownCurrentTime--;
                }
                mTimer.setText("" + mCountDownCurrentTime);
                mScene.invalidateComponent(mTimer);

                if (mCountDownCurrentTime > 0) {
                    timeLeft = true;
                } else {
                    timeLeft = false;

                    // A slide cut off here never reaches onFinish, where touch is normally
                    // re-enabled, so touch is turned back on here. mBoard is not updated for that
                    // slide; showRestartScreen then resets every tile anyway.
                    if (mMoveBlockAnimation.isRunning()) {
                        mScene.removeTask(mMoveBlockAnimation);
                        mScene.enableTouch();
                    }

                    // Posted rather than called directly, so the screen change runs outside this
                    // update.
                    mScene.postTask(new Runnable() {
                        @Override
                        public void run() {
                            showRestartScreen();
                        }
                    });
                }
                return timeLeft;
            }
        };
        mScene.addDelayedTask(mCountDownTask, 1000);
    }

    /**
     * Accepts only unit steps along one axis and returns 0 for diagonal or larger deltas. It
     * starts from the next cell, so the tile's own cell is not counted, and counts empty cells
     * until it leaves the board or meets any non-zero value, crate or wall. Example: a row [crate,
     * 0, 0, wall] from column 0 with colDelta 1 gives 2.
     */
    private int numEmptyTilesInDirection(int row, int col, int rowDelta, int colDelta) {
        int numTiles = 0;
        if (((rowDelta == 0 || colDelta == 0)) && (Math.abs(rowDelta) <= 1 && Math.abs(colDelta) <= 1)) {
            do {
                col += colDelta;
                row += rowDelta;
                if (isOnBoard(row, col) && mBoard[row][col] == BOARD_EMPTY) {
                    numTiles++;
                } else {
                    return numTiles;
                }
            } while (true);
        }
        return numTiles;
    }

    /**
     * A tile slides the whole empty run, so each bound is one mTileSize per empty cell away from
     * the current position. Example: 90-pixel tiles at x 0 with two empty cells to the right give
     * a maximum x of 180.
     */
    private void calculatePossibleTileMovementXY(BlockTile tile) {
        int row = tile.getRow();
        int col = tile.getCol();
        mCurrentTileMinX = tile.getX() - numEmptyTilesInDirection(row, col, 0, -1) * mTileSize;
        mCurrentTileMaxX = tile.getX() + numEmptyTilesInDirection(row, col, 0, 1) * mTileSize;
        mCurrentTileMinY = tile.getY() - numEmptyTilesInDirection(row, col, -1, 0) * mTileSize;
        mCurrentTileMaxY = tile.getY() + numEmptyTilesInDirection(row, col, 1, 0) * mTileSize;
    }

    /**
     * Must be computed at the same press as the pixel bounds: the animation targets those, and
     * onFinish commits these, so they have to describe the same cells.
     */
    private void calculatePossibleTileMovementRowCol(BlockTile tile) {
        int row = tile.getRow();
        int col = tile.getCol();
        mCurrentTileMinCol = col - numEmptyTilesInDirection(row, col, 0, -1);
        mCurrentTileMaxCol = col + numEmptyTilesInDirection(row, col, 0, 1);
        mCurrentTileMinRow = row - numEmptyTilesInDirection(row, col, -1, 0);
        mCurrentTileMaxRow = row + numEmptyTilesInDirection(row, col, 1, 0);
    }

    /**
     * The old cell is cleared before the new one is written, so a move to the same cell under
     * DRAG_NONE still leaves the tile's value on the board. The value stored is index + 1,
     * matching the board's 1-based numbering, and the tile then snaps to its cell and gets its
     * draw order refreshed.
     */
    private void updateTileLocation(BlockTile tile, int newRow, int newCol) {
        int row = tile.getRow();
        int col = tile.getCol();

        mBoard[row][col] = BOARD_EMPTY;
        mBoard[newRow][newCol] = tile.getIndex() + 1;

        tile.setRow(newRow);
        tile.setCol(newCol);
        Layouter.place(tile, 0.0f, 0.0f, mBoardComponent, mTileToBoardSizeFactor * newCol,
                mTileToBoardSizeFactor * newRow);
        set3DOrder(tile);
    }

    /**
     * Chooses the destination from the drag direction and the bounds computed at press. mMoveCount
     * rises on every call, including DRAG_NONE.
     */
    private void updateTileLocation(BlockTile tile) {
        mMoveCount++;
        int row = tile.getRow();
        int col = tile.getCol();
        int newRow = row;
        int newCol = col;

        switch (mCurrentTileDragDirection) {
            case DRAG_LEFT:
                newCol = mCurrentTileMinCol;
                break;
            case DRAG_RIGHT:
                newCol = mCurrentTileMaxCol;
                break;
            case DRAG_UP:
                newRow = mCurrentTileMinRow;
                break;
            case DRAG_DOWN:
                newRow = mCurrentTileMaxRow;
                break;
            default:
                break;
        }
        updateTileLocation(tile, newRow, newCol);
    }

    /**
     * Does nothing when the target equals the current position. Otherwise it removes any running
     * slide, disables touch until onFinish, and sets the duration to 200 ms per board width of
     * travel along the longer axis. Example: a 180-pixel slide on a 360-pixel board lasts 100 ms.
     */
    private void runMoveBlockAnimation(BlockTile tile, float newX, float newY) {
        if (tile.getX() != newX || tile.getY() != newY) {
            mScene.removeTask(mMoveBlockAnimation);
            mScene.disableTouch();
            mMoveBlockAnimation.reset();
            mMoveBlockAnimation.setBlockTile(tile);
            mMoveBlockAnimation.setX(tile.getX(), newX);
            mMoveBlockAnimation.setY(tile.getY(), newY);
            float length = Math.max(Math.abs(tile.getX() - newX), Math.abs(tile.getY() - newY));
            mMoveBlockAnimation.setDuration((long) (length / mBoardComponent.getWidth() * 200));
            mScene.addTask(mMoveBlockAnimation);
        }
    }

    /**
     * Slides one tile, refreshing its draw order every frame so it overlaps correctly as it
     * crosses rows. When it finishes, it commits the move to mBoard and checks for a solve.
     */
    private class MoveBlockAnimation extends ComponentAnimation {

        private BlockTile mBlockTile;

        public MoveBlockAnimation(Component component) {
            super(component);
        }

        /**
         * Retargets the animation at this tile, and keeps it for the draw order and commit steps.
         */
        public void setBlockTile(BlockTile blockTile) {
            setComponent(blockTile);
            mBlockTile = blockTile;
        }

        @Override
        public void onUpdate(float value, float factor) {
            super.onUpdate(value, factor);
            if (mBlockTile != null) {
                set3DOrder(mBlockTile);
            }
        }

        @Override
        public void onFinish() {
            // The logical move follows the visual slide. Touch is re-enabled before the solve
            // check, so the next screen starts with input on.
            super.onFinish();
            if (mBlockTile != null) {
                updateTileLocation(mBlockTile);
                mCurrentTile = null;
                mScene.enableTouch();

                if (isSolved()) {
                    levelCompleted();
                }
            }
        }
    }

    /**
     * Presses come from tiles through BlockTileListener and are projected into this area's local
     * space. Drags arrive in the same local space through onTouch, so their difference is the drag
     * vector. The first drag event with room in its dominant direction starts a full slide and
     * aborts the gesture, so one drag moves a tile once.
     */
    private class BlockTouchArea extends TouchArea implements BlockTileListener {

        private float mTouchX, mTouchY;

        public BlockTouchArea(Scene scene) {
            super(scene);
            setTrackTouchDragging(true);
        }

        @Override
        public void onTilePressed(BlockTile tile, float touchX, float touchY) {
            float[] out = new float[2];
            // Converts the tile's screen coordinates into this area's space so they match the
            // localX and localY that onTouch later passes to dragTile.
            ComponentTransform.projectScreenPointOnComponent(this, touchX, touchY, out);
            pressTile(tile, out[0], out[1]);
        }

        private void pressTile(BlockTile tile, float touchX, float touchY) {
            if (tile != null) {
                mCurrentTile = tile;
                calculatePossibleTileMovementXY(mCurrentTile);
                calculatePossibleTileMovementRowCol(mCurrentTile);
                mTouchX = touchX;
                mTouchY = touchY;

                mTileStartX = mCurrentTile.getX();
                mTileStartY = mCurrentTile.getY();
            }
        }

        private void dragTile(float touchX, float touchY) {
            if (mCurrentTile != null) {
                // A tile that cannot be dragged is dropped and the gesture aborted, so later drag
                // events do nothing.
                if (mCurrentTile.canDrag()) {
                    startMoveAnimationBasedOnDrag(touchX - mTouchX, touchY - mTouchY);
                } else {
                    // Remove current tile from touch area:
                    mCurrentTile = null;
                    abortTouchGesture();
                }
            }
        }

        private void startMoveAnimationBasedOnDrag(float dragX, float dragY) {

            // The larger drag axis decides the direction, and a tie goes to the vertical branch. A
            // direction with no room, where the start already equals the bound, leaves DRAG_NONE
            // and keeps the gesture alive, so a later drag event can still choose another way.
            if (Math.abs(dragX) > Math.abs(dragY)) {
                if (dragX < 0 && mTileStartX != mCurrentTileMinX) {
                    mCurrentTileDragDirection = DRAG_LEFT;
                    runMoveBlockAnimation(mCurrentTile, mCurrentTileMinX, mTileStartY);
                    abortTouchGesture();
                } else if (dragX > 0 && mTileStartX != mCurrentTileMaxX) {
                    mCurrentTileDragDirection = DRAG_RIGHT;
                    runMoveBlockAnimation(mCurrentTile, mCurrentTileMaxX, mTileStartY);
                    abortTouchGesture();
                } else {
                    mCurrentTileDragDirection = DRAG_NONE;
                }
            } else {
                if (dragY < 0 && mTileStartY != mCurrentTileMinY) {
                    mCurrentTileDragDirection = DRAG_UP;
                    runMoveBlockAnimation(mCurrentTile, mTileStartX, mCurrentTileMinY);
                    abortTouchGesture();
                } else if (dragY > 0 && mTileStartY != mCurrentTileMaxY) {
                    mCurrentTileDragDirection = DRAG_DOWN;
                    runMoveBlockAnimation(mCurrentTile, mTileStartX, mCurrentTileMaxY);
                    abortTouchGesture();
                } else {
                    mCurrentTileDragDirection = DRAG_NONE;
                }
            }
        }

        @Override
        public boolean onTouch(int action, boolean inside, float localX, float localY,
                MotionEvent event) {
            // Presses are not handled here. Lifting, dragging out of the area and cancelling all
            // drop the held tile, and every event is consumed by returning true.
            switch (action) {
                case TOUCH_UP:
                    release();
                    break;
                case TOUCH_DRAG:
                    dragTile(localX, localY);
                    break;
                case TOUCH_DRAG_EXIT:
                    release();
                    break;
                case TOUCH_CANCEL:
                    release();
                    break;
                default:
                    break;
            }
            return true;
        }

        /**
         * Only forgets the held tile; a slide already running continues and finishes on its own.
         */
        public void release() {
            if (mCurrentTile != null) {
                mCurrentTile = null;
            }
        }
    }

    /**
     * Board surface: a play-area image at order -5000 lies below tiles whose order stays above
     * that, and a bounds listener resizes the image to the board whenever the board's size
     * changes.
     */
    private class BlockBoard extends Component {

        public BlockBoard(Scene scene) {
            super(scene);
            // Applies to the next bitmap load, which is the play-area image created on the
            // following line.
            FlixUsageWarnings.PerformanceWarnings.allowNextBitmapToLoadMultipleTimes();
            final Image background = new Image(mScene, R.drawable.iceblocks_playarea);
            background.setPivotPoint(0.5f, 0.0f);
            background.setOrder(-5000);
            addChild(background);
            ComponentListeners.BoundsChangeListener boundsChangeListener = new ComponentListeners.BoundsChangeListener() {
                @Override
                public void onSizeChanged(Component component, float parentWidth, float parentHeight) {
                    background.setSizeToParent();
                }
            };
            getListeners().addListener(boundsChangeListener);
        }
    }
}
