/*
 * Shows a card in the scene with three stacked screens: a start prompt, a progress view with the
 * points still needed, and a victory view that opens a prize URL. The card picks its screen from
 * the competition points stored in EntrancePreferences: -1 means not started, 0 up to POINTS means
 * in progress, and POINTS or more means won. Static register* hooks score user actions through
 * showPointsAnim while isRunning() reports true. showPointsAnim throttles calls, stores the
 * points, plays a floating score or a finish animation, and updates the card it finds by name in
 * the scene. A timer status and deadline, also kept in preferences, are advanced by prepareTimer,
 * startCompetition and checkTime, and read by getTimeLeft.
 */
package com.velnenor.entrance.minigames;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout.Alignment;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.mainview.WhatsNewItem;
import com.velnenor.entrance.mainview.WhatsNewItemBig;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ActivityLifeCycleListener;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.AnimationSet;
import com.velnenor.flix.util.Blur;
import com.velnenor.flix.util.CombinedInterpolator;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * Mini game where the user collects points by exploring the app.
 */
public class ExploreCompetition extends Button implements ActivityLifeCycleListener
{
    /**
     * Score target; stored points at or above this value count as a win in setup, isDone,
     * showPointsAnim and onActivityResumed.
     */
    public static final int POINTS = 10000;
    public static final String MINI_GAME = "Explore competition";
    /**
     * Height-to-width ratio of the card; for example, a content width of 1000 px gives a height of
     * about 708 px.
     */
    private static final float RATIO = 0.7083f;
    /**
     * Property key set on an item after its first scored opening, so later openings of the same
     * item earn the smaller repeat reward.
     */
    public static final String EXPLORED = ExploreCompetition.class.getSimpleName() + "#EXPLORED";

    /**
     * Timer status codes stored through EntrancePreferences; the normal order is WAITING, then
     * PREPARED (prepareTimer), then STARTED (startCompetition), then STOPPED (checkTime).
     */
    public static final int TIMER_WAITING = 0;
    public static final int TIMER_PREPARED = 1;
    public static final int TIMER_STARTED = 2;
    public static final int TIMER_STOPPED = 3;

    private Button mCompetitionScreenContent;
    private Component mBackground;
    private Label mInfoLabelRow;
    private Button mVictoryScreenContent;
    private Button mMenuScreenContent;
    private Label mVictoryLabel;
    private Label mVictoryLabelRow2;
    private Label mVictoryLabelRow3;
    private NinePatchImage mVictoryButton;
    private Component mMenuLabelInfoContainer;
    private Label mMenuLabelPointsLeft;
    private Label mMenuLabelPoints;
    private boolean mIsTablet;
    private String mPrizeUrl;

    /**
     * One-shot flags for actions whose first occurrence pays more than a repeat; they live for the
     * process and are cleared only by resetCompetitionValues.
     */
    private static boolean sAboutLogoClicked;
    private static boolean sDrawerLogoClicked;
    private static boolean sOpenedDrawer;
    private static boolean sSackBoyClicked;
    /**
     * Wall-clock time before which showPointsAnim ignores new scoring, which spaces awards at
     * least 300 ms apart.
     */
    private static long sNextAllowed;

    /**
     * Constructor.
     * @param scene The scene.
     * @param url The url to prize.
     */
    public ExploreCompetition(final Scene scene, final String url)
    {
        super(scene);
        mPrizeUrl = url;
        // The name lets the static hooks find this card with scene.findByName(MINI_GAME) and
        // refresh it.
        setName(MINI_GAME);
        setup();
    }

    /**
     * Call once.
     */
    private void setup()
    {
        mIsTablet = EntranceUtils.isTablet(mScene.getContext());
        // The card spans the scene width minus a border on each side, and its height follows
        // RATIO.
        final float width = getScene().getWidth() - Theme.BorderSpacing * 2;
        setSize(width, width * RATIO);

        mBackground = new Component(mScene);
        addChild(mBackground);
        mBackground.setSizeToParent();

        // All three screens fill mBackground and start hidden, so the show* methods only have to
        // switch visibility.
        mVictoryScreenContent = new Button(mScene);
        mBackground.addChild(mVictoryScreenContent);
        mVictoryScreenContent.setSizeToParent();
        Layouter.place(mVictoryScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);
        mVictoryScreenContent.setVisible(false);

        mCompetitionScreenContent = new Button(mScene);
        mBackground.addChild(mCompetitionScreenContent);
        mCompetitionScreenContent.setSizeToParent();
        Layouter.place(mCompetitionScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);
        mCompetitionScreenContent.setVisible(false);

        mMenuScreenContent = new Button(mScene);
        mBackground.addChild(mMenuScreenContent);
        mMenuScreenContent.setSizeToParent();
        Layouter.place(mMenuScreenContent, 0.5f, 0.5f, mBackground, 0.5f, 0.5f);
        mMenuScreenContent.setVisible(false);

        // Content is built before layout, and layout comes before blurring, because the layout
        // methods size labels from the screen widths and the glow bitmaps capture each label's
        // final size.
        generateCompetitionScreen();
        generateMenuScreen();
        generateVictoryScreen();
        layoutVictoryScreen();
        layoutCompetitionScreen();
        layoutMenuScreen();

        createBlurredComponent(mInfoLabelRow);
        createBlurredComponent(mMenuLabelPointsLeft);
        createBlurredComponent(mVictoryLabel);
        createBlurredComponent(mVictoryLabelRow2);
        createBlurredComponent(mVictoryLabelRow3);

        // blur the points label with placeholder digits.
        mMenuLabelPoints.setText("8888");
        createBlurredComponent(mMenuLabelPoints, 5);
        updatePoints();

        // The stored value selects the first screen. For example, -1 shows the start prompt, 4200
        // shows the progress screen, and 10000 or more shows the victory screen.
        final int points = EntrancePreferences.getNumberOfCompetitionPoints();
        if (points >= POINTS)
        {
            showVictoryScreen();
        }
        else if (points >= 0)
        {
            showMenuScreen();
        }
        else
        {
            showCompetitionScreen();
        }
    }

    /**
     * Called once.
     */
    private void generateCompetitionScreen()
    {
        // Tapping the start prompt registers 1 point, which moves the stored count off the -1 "not
        // started" value, and then switches to the progress screen.
        mCompetitionScreenContent.addButtonListener(new ButtonListener.Adapter()
        {
            @Override
            public void onClick(final Button button, final float x, final float y)
            {
                EntrancePreferences.registerCompetitionPoints(1);
                showMenuScreen();
                mScene.invalidate();
                GaTrackingUtil.logMiniGameCompetitionStarted(MINI_GAME);
            }
        });
        final Image background = new Image(mScene, R.drawable.points_start);
        mCompetitionScreenContent.addChild(background);
        background.setSizeToParent();

        mInfoLabelRow = new Label(mScene, R.string.competition_info);
        mInfoLabelRow.setTextTypefaceStyle(Typeface.BOLD);
        mInfoLabelRow.setTextColor(0xFFECD66B);
        mCompetitionScreenContent.addChild(mInfoLabelRow);
    }

    /**
     * Called once.
     */
    private void generateMenuScreen()
    {
        final Image background = new Image(mScene, R.drawable.points_info);
        mMenuScreenContent.addChild(background);
        background.setSizeToParent();

        // The help block may be at most 65% of the screen width; mMenuScreenContent already has
        // its size here because setup sized it to its parent before calling this.
        mMenuLabelInfoContainer = createInfoContainer(mScene, mMenuScreenContent.getWidth() * 0.65f);
        mMenuScreenContent.addChild(mMenuLabelInfoContainer);
        mMenuLabelPointsLeft = new Label(mScene, R.string.competition_points_left2);
        mMenuScreenContent.addChild(mMenuLabelPointsLeft);
        // Starts with the full target; setup replaces this text with the placeholder and then with
        // the real remaining points.
        mMenuLabelPoints = new Label(mScene, "" + POINTS);
        mMenuLabelPoints.setTextColor(0xFFECD66B);
        mMenuLabelPoints.setTextTypefaceStyle(Typeface.BOLD);
        mMenuScreenContent.addChild(mMenuLabelPoints);

    }

    /**
     * Call once.
     * @param scene The scene.
     * @param maxWidth The maxwidth.
     * @return A component that contain information about how to get points.
     */
    private Component createInfoContainer(final Scene scene, final float maxWidth)
    {
        final Component container = new Component(scene);

        final Label what = new Label(scene, R.string.competition_what);
        final Label how = new Label(scene, R.string.competition_how);

        final Label whatExplained = new Label(scene, R.string.competition_instructions2);
        final Label howExplained = new Label(scene, R.string.competition_instructions4);
        whatExplained.setTextColor(0xFFECD66B);
        howExplained.setTextColor(0xFFECD66B);

        // Tablets get larger text; the headings are always 2 dp larger than the explanation text.
        final int smallSize = mIsTablet ? 24 : 16;
        final int textSize = mIsTablet ? 22 : 14;
        what.setTextSizeDp(smallSize);
        how.setTextSizeDp(smallSize);
        whatExplained.setTextSizeDp(textSize);
        howExplained.setTextSizeDp(textSize);
        what.setTextTypefaceStyle(Typeface.BOLD);
        how.setTextTypefaceStyle(Typeface.BOLD);
        what.setTextMaxWidth(maxWidth);
        how.setTextMaxWidth(maxWidth);
        whatExplained.setTextMaxWidth(maxWidth);
        howExplained.setTextMaxWidth(maxWidth);
        whatExplained.setTextMaxLines(2);
        howExplained.setTextMaxLines(3);

        container.addChild(what);
        container.addChild(how);
        container.addChild(whatExplained);
        container.addChild(howExplained);

        // Each label is anchored by its top-left corner to the bottom-left of the label above it,
        // and the second heading is pushed down by half a grid unit to separate the two sections.
        Layouter.place(what, 0, 0, container, 0, 0);
        Layouter.place(whatExplained, 0, 0, what, 0, 1);
        Layouter.place(how, 0, 0, whatExplained, 0, 1);
        how.moveY(U.GRID * 0.5f);
        Layouter.place(howExplained, 0, 0, how, 0, 1);

        // Only the headings get a glow; the explanation text does not.
        createBlurredComponent(what);
        createBlurredComponent(how);

        // Runs after every child has been placed, so the container's bounds enclose the whole
        // stacked block.
        Layouter.envelopChildren(container);
        return container;
    }

    /**
     * Opens the prize URL from the constructor in the main view's detail view and logs that the
     * prize was shown.
     */
    public void openPrize()
    {
        MainView.getMainView(getScene()).openDetailViewWithUrl(mPrizeUrl, true);
        GaTrackingUtil.logMiniGamePrizeShown(MINI_GAME);
    }

    /**
     * Called once.
     */
    private void generateVictoryScreen()
    {
        // The whole victory screen acts as the button that opens the prize.
        mVictoryScreenContent.addButtonListener(new ButtonListener.Adapter()
        {
            @Override
            public void onClick(final Button button, final float x, final float y)
            {
                openPrize();
            }
        });
        final Image background = new Image(mScene, R.drawable.points_done);
        mVictoryScreenContent.addChild(background);
        background.setSizeToParent();

        mVictoryLabel = new Label(mScene, R.string.space_tube_victory_screen_title);
        mVictoryLabel.setTextTypefaceStyle(Typeface.BOLD);
        mVictoryLabel.setLayoutLineSpacing(0.95f, 0);
        mVictoryLabel.setTextColor(0xFFECD66B);
        mVictoryScreenContent.addChild(mVictoryLabel);

        mVictoryLabelRow2 = new Label(mScene, R.string.competition_unlocked_theme);
        mVictoryLabelRow2.setLayoutLineSpacing(0.92f, 0);
        mVictoryScreenContent.addChild(mVictoryLabelRow2);

        // Backdrop behind the reward text; layoutVictoryScreen sizes it from mVictoryLabelRow3 and
        // centres it there.
        mVictoryButton = new NinePatchImage(mScene, R.drawable.get_theme);

        mVictoryScreenContent.addChild(mVictoryButton);
        mVictoryLabelRow3 = new Label(mScene, R.string.competition_click_reward);
        mVictoryLabelRow3.setTextColor(0xFF7ED321);
        mVictoryScreenContent.addChild(mVictoryLabelRow3);
    }

    /**
     * Called once from setup.
     */
    private void layoutCompetitionScreen()
    {
        final int textSize = mIsTablet ? 26 : 18;
        mInfoLabelRow.setTextSizeDp(textSize);
        mInfoLabelRow.setTextMaxLines(3);
        // The text wraps at 60% of the screen width and may use up to three lines; its top-left
        // corner sits at 20% across and 38% down.
        mInfoLabelRow.setTextMaxWidth(mCompetitionScreenContent.getWidth() * 0.6f);
        Layouter.place(mInfoLabelRow, 0, 0, mCompetitionScreenContent, 0.2f, 0.38f);
    }

    /**
     * Called once from setup.
     */
    private void layoutMenuScreen()
    {
        Layouter.place(mMenuLabelInfoContainer, 0.5f, 0, mMenuScreenContent, 0.5f, 0.18f);
        int textSize = mIsTablet ? 20 : 12;
        mMenuLabelPointsLeft.setTextSizeDp(textSize);
        // The points-left caption is right-aligned and its right edge is anchored at 40% of the
        // width, so it ends just before the number placed at the centre.
        mMenuLabelPointsLeft.setLayoutAlignment(Alignment.ALIGN_OPPOSITE);
        mMenuLabelPointsLeft.setTextMaxWidth(mMenuScreenContent.getWidth() * 0.3f);
        mMenuLabelPointsLeft.setTextMaxLines(2);
        Layouter.place(mMenuLabelPointsLeft, 1, 0, mMenuScreenContent, 0.4f, 0.775f);

        textSize = mIsTablet ? 26 : 18;
        mMenuLabelPoints.setTextSizeDp(textSize);
        Layouter.place(mMenuLabelPoints, 0.5f, 0, mMenuScreenContent, 0.5f, 0.785f);

        // For right-to-left locales the finished layout is mirrored, so every placement above has
        // to be done before this call.
        if (EntranceUtils.isBidi(mScene.getContext()))
        {
            mMenuScreenContent.mirrorLayout();
        }
    }

    /**
     * Called once from setup.
     */
    private void layoutVictoryScreen()
    {
        final int textSizeHuge = mIsTablet ? 48 : 32;
        mVictoryLabel.setTextSizeDp(textSizeHuge);
        mVictoryLabel.setTextMaxWidth(mVictoryScreenContent.getWidth() * 0.75f);
        mVictoryLabel.setTextMaxLines(2);
        mVictoryLabel.setLayoutAlignment(Alignment.ALIGN_CENTER);
        Layouter.place(mVictoryLabel, 0.5f, 0, mVictoryScreenContent, 0.5f, 0.185f);

        final int textSize = mIsTablet ? 24 : 16;
        mVictoryLabelRow2.setTextSizeDp(textSize);
        mVictoryLabelRow2.setTextMaxWidth(mVictoryScreenContent.getWidth() * 0.5f);
        mVictoryLabelRow2.setTextMaxLines(3);
        mVictoryLabelRow2.setLayoutAlignment(Alignment.ALIGN_CENTER);
        Layouter.place(mVictoryLabelRow2, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.59f);

        mVictoryLabelRow3.setTextSizeDp(textSize);
        mVictoryLabelRow3.setTextMaxWidth(mVictoryScreenContent.getWidth() * 0.5f);
        Layouter.place(mVictoryLabelRow3, 0.5f, 0.5f, mVictoryScreenContent, 0.5f, 0.80f);

        // The backdrop is one grid unit wider and 2 xdpi taller than the label it frames, so the
        // label must be sized and placed before this line.
        mVictoryButton.setContentSize(mVictoryLabelRow3.getWidth() + U.GRID * 1f, mVictoryLabelRow3.getHeight() + U.xdpi(2));
        Layouter.place(mVictoryButton, 0.5f, 0.5f, mVictoryLabelRow3, 0.5f, 0.5f);
    }

    /**
     * Call me if victory.
     */
    private void showVictoryScreen()
    {
        // Hides the other two screens, because this can be called while either of them is visible.
        mCompetitionScreenContent.setVisible(false);
        mMenuScreenContent.setVisible(false);
        mVictoryScreenContent.setVisible(true);
    }

    /**
     * Only used from setup, where all three screens are still hidden.
     */
    private void showCompetitionScreen()
    {
        mCompetitionScreenContent.setVisible(true);
    }

    /**
     * Refreshes the number before the screen appears, so it never shows stale text; the victory
     * screen is not touched here.
     */
    private void showMenuScreen()
    {
        updatePoints();
        mCompetitionScreenContent.setVisible(false);
        mMenuScreenContent.setVisible(true);
    }


    protected void updatePoints()
    {
        // Remaining points are not clamped here; for example, 3250 stored points show "6750".
        int points = POINTS - EntrancePreferences.getNumberOfCompetitionPoints();
        mMenuLabelPoints.setText("" + points);
    }

    /**
     * A first opening earns 300 points, or 600 for a WhatsNewItemBig; any later opening of the
     * same item earns 50. The item is marked before scoring, so the throttle in showPointsAnim can
     * drop the award while the item still counts as explored.
     */
    public static void registerOpenedDetailView(final Component item, float x, float y)
    {
        if (isRunning())
        {
            int points = item.hasProperty(EXPLORED) ? 50 : 300;
            if (item instanceof WhatsNewItemBig)
            {
                points = item.hasProperty(EXPLORED) ? 50 : 300 * 2;
            }
            item.setProperty(EXPLORED);
            showPointsAnim(item.getScene(), x, y, points);
        }
    }

    /**
     * Only taps on WhatsNewItem components score; they count the same as opening that item.
     */
    public static void registerClickedAd(final Component component, final float x, final float y)
    {
        if (isRunning())
        {
            if (component instanceof WhatsNewItem)
            {
                registerOpenedDetailView(component, x, y);
            }
        }
    }

    /**
     * A button inside a WhatsNewItem counts as opening that item; any other button earns the flat
     * detail-view reward of 50.
     */
    public static void registerClickedButton(final Component component, final float x, final float y)
    {
        if (isRunning())
        {
            final WhatsNewItem item = component.findAncestorByClass(WhatsNewItem.class, true);
            if (item != null)
            {
                registerOpenedDetailView(item, x, y);
            }
            else
            {
                registerClickedDetailViewButton(component.getScene(), x, y);
            }
        }
    }

    public static void registerClickedDetailViewButton(final Scene scene, final float x, final float y)
    {
        if (isRunning())
        {
            showPointsAnim(scene, x, y, 50);
        }
    }

    /**
     * Scene-wide events such as this one float their score from the scene origin, lifted by 100
     * xdpi.
     */
    public static void registerClickedDetailViewScreenshot(final Scene scene)
    {
        if (isRunning())
        {
            showPointsAnim(scene, scene.getX(), scene.getY() - U.xdpi(100), 100);
        }
    }

    public static void registerClickedMoreButton(final Scene scene, final float x, final float y)
    {
        if (isRunning())
        {
            showPointsAnim(scene, x, y, 100);
        }
    }

    public static void registerFling(final Scene scene)
    {
        if (isRunning())
        {
            final int points = 100;
            showPointsAnim(scene, scene.getX(), scene.getY() - U.xdpi(100), points);
        }
    }

    public static void registerDrawerOpened(final Scene scene)
    {
        if (isRunning())
        {
            // The first drawer opening earns 300 and each later one earns 50.
            final int points = sOpenedDrawer ? 50 : 300;
            sOpenedDrawer = true;
            showPointsAnim(scene, scene.getX(), scene.getY() - U.xdpi(100), points);
        }
    }

    public static void registerDrawerItemOpened(final Component drawerItem, final float x, final float y)
    {
        if (isRunning())
        {
            showPointsAnim(drawerItem.getScene(), x, y, 100);
        }
    }

    public static void registerDrawerLogoClicked(final Scene scene, final float x, final float y)
    {
        if (isRunning())
        {
            // The first tap on the drawer logo earns 1000 and each later tap earns 10.
            final int points = sDrawerLogoClicked ? 10 : 1000;
            sDrawerLogoClicked = true;
            showPointsAnim(scene, x, y, points);
        }
    }

    public static void registerAboutLogoClicked(final Scene scene, final float x, final float y)
    {
        // Awards only once per reset and is sized to leave exactly 50 points to go. For example,
        // with 3000 stored it awards 6950, bringing the total to 9950.
        if (isRunning() && !sAboutLogoClicked)
        {
            final int points = POINTS - EntrancePreferences.getNumberOfCompetitionPoints() - 50;
            sAboutLogoClicked = true;
            showPointsAnim(scene, x, y, points);
        }
    }

    public static void registerSackBoyClicked(final Scene scene, final float x, final float y)
    {
        if (isRunning())
        {
            // A repeated tap costs 50 points; showPointsAnim keeps such penalties from pushing the
            // stored total below zero.
            final int points = sSackBoyClicked ? -50 : 1500;
            sSackBoyClicked = true;
            showPointsAnim(scene, x, y, points);
        }
    }

    /**
     * Clears only the one-shot flags; stored points, timer status and deadline in preferences are
     * left as they are.
     */
    public static void resetCompetitionValues()
    {
        sSackBoyClicked = false;
        sOpenedDrawer = false;
        sDrawerLogoClicked = false;
        sAboutLogoClicked = false;
    }

    /**
     * Gate checked by every register* hook and by onActivityResumed before any scoring or point
     * refresh.
     */
    public static boolean isRunning()
    {
        return false;
    }

    public static boolean isDone()
    {
        return EntrancePreferences.getNumberOfCompetitionPoints() >= POINTS;
    }

    public static boolean notStarted()
    {
        // -1 is the stored value before the competition has begun.
        return EntrancePreferences.getNumberOfCompetitionPoints() == -1;
    }

    public static int getPointsLeft()
    {
        // The result is clamped to 0..POINTS. For example, -1 stored gives 10001, which becomes
        // 10000, and 12000 stored gives -2000, which becomes 0.
        int points = POINTS - EntrancePreferences.getNumberOfCompetitionPoints();
        if (points < 0)
        {
            points = 0;
        }
        if (points > POINTS)
        {
            points = POINTS;
        }
        return points;
    }

    public static void prepareTimer()
    {
        // Moves only from WAITING, so calling this again cannot undo a started or stopped timer.
        if (EntrancePreferences.getCompetitionStatus() == TIMER_WAITING)
        {
            EntrancePreferences.setCompetitionStatus(TIMER_PREPARED);
        }
    }

    public static boolean isTimerPrepared()
    {
        return EntrancePreferences.getCompetitionStatus() == TIMER_PREPARED;
    }

    public static boolean isTimerStarted()
    {
        return EntrancePreferences.getCompetitionStatus() == TIMER_STARTED;
    }

    public static boolean isTimeUp()
    {
        return EntrancePreferences.getCompetitionStatus() == TIMER_STOPPED;
    }

    public static void checkTime(final Scene scene)
    {
        // Acts only while STARTED and once the stored deadline has passed; the status change to
        // STOPPED means later calls do nothing.
        if (isTimerStarted() && EntrancePreferences.getCompetitionTime() - System.currentTimeMillis() <= 0)
        {
            EntrancePreferences.setCompetitionStatus(TIMER_STOPPED);
            // A player who already reached the target gets no failure message when time runs out.
            if (!isDone())
            {
                String failed = scene.getContext().getResources().getString(R.string.space_tube_restart_screen_title);
                createEndAnim(scene, scene.getX(), scene.getY() - U.xdpi(100), failed, 0xFFCC2626);
                GaTrackingUtil.logMiniGameCompetitionTimerStopped(MINI_GAME);
            }
        }
    }

    public static void startCompetition(final Scene scene)
    {
        // A deadline is set only when none exists, so calling this again after pausing keeps the
        // original five-minute deadline instead of restarting it.
        if (EntrancePreferences.getCompetitionTime() == 0)
        {
            EntrancePreferences.setCompetitionTime(System.currentTimeMillis() + (1000 * 60 * 5)); // 5 min
            GaTrackingUtil.logMiniGameCompetitionTimerStarted(MINI_GAME);
        }
        // On first start, registering 1 point moves the stored count off -1, and the card, if it
        // is in the scene, switches to its progress screen.
        if (notStarted())
        {
            EntrancePreferences.registerCompetitionPoints(1);
            final ExploreCompetition competition = (ExploreCompetition) scene.findByName(ExploreCompetition.MINI_GAME);
            if (competition != null)
            {
                competition.showMenuScreen();
            }
            GaTrackingUtil.logMiniGameCompetitionStarted(MINI_GAME);
        }
        // Sets STARTED whatever the previous status was, including STOPPED.
        EntrancePreferences.setCompetitionStatus(TIMER_STARTED);
    }

    /**
     * Pushes the stored deadline three minutes further out.
     */
    public static void getMoreTime()
    {
        // 3 minutes
        EntrancePreferences.setCompetitionTime(EntrancePreferences.getCompetitionTime() + (1000 * 60 * 3));
    }

    /**
     * Formats the remaining time as m:ss. Before any deadline exists it reports the full "5:00",
     * and after expiry it reports "0:00".
     */
    public static String getTimeLeft()
    {
        String timeLeft;
        final long competitionTime = EntrancePreferences.getCompetitionTime();
        if (competitionTime == 0)
        {
            timeLeft = "5:00";
        }
        else
        {
            long timeRemaining = competitionTime - System.currentTimeMillis();
            if (timeRemaining > 0)
            {
                // Whole minutes and leftover seconds; for example, 125000 ms gives 2 and 5, which
                // formats as "2:05". Minutes are capped at 9 so the text keeps one minute digit.
                int minutes = (int) (timeRemaining / (1000 * 60));
                final int sec = (int) (timeRemaining / 1000) % 60;
                if (minutes > 9)
                {
                    minutes = 9;
                }

                timeLeft = "" + minutes + ":" + (sec < 10 ? "0" + sec : sec);
            }
            else
            {
                timeLeft = "0:00";
            }

        }
        return timeLeft;
    }

    /**
     * Call to show points animation on screen.
     * @param scene The scene.
     * @param fromX With this x-pos.
     * @param fromY With this y-pos.
     * @param points The points.
     */
    private static void showPointsAnim(final Scene scene, final float fromX, final float fromY, final int points)
    {
        // Calls that arrive within 300 ms of the previous accepted one are dropped entirely, so
        // their points are never stored.
        if (sNextAllowed <= System.currentTimeMillis())
        {
            sNextAllowed = System.currentTimeMillis() + 300;
            EntrancePreferences.registerCompetitionPoints(points);
            // currentPoints is read before the clamp below, so after a clamp the branches that
            // follow still see the negative value.
            int currentPoints = EntrancePreferences.getNumberOfCompetitionPoints();
            // Only a negative award can trigger the clamp. For example, a total of 30 with a -50
            // penalty gives -20, and registering +20 brings it back to 0.
            if (points < 0 && currentPoints < 0)
            {
                // this is just to not go into negatives in points.
                EntrancePreferences.registerCompetitionPoints(-currentPoints);
            }
            final ExploreCompetition competition = (ExploreCompetition) scene.findByName(ExploreCompetition.MINI_GAME);
            String pointsText;
            // Reaching the target replaces the floating score with the full-screen finish
            // animation and switches the card to its victory screen.
            if (currentPoints >= POINTS)
            {
                String complete = scene.getContext().getResources().getString(R.string.space_tube_victory_screen_title);
                createEndAnim(scene, scene.getX(), scene.getY() - U.xdpi(100), complete);
                GaTrackingUtil.logMiniGameCompleted(MINI_GAME);
                if (competition != null)
                {
                    competition.showVictoryScreen();
                }
            }
            else
            {
                String s = scene.getContext().getResources().getString(R.string.competition_points);
                // The localized template is filled with the points just awarded, not with the
                // running total.
                pointsText = String.format(s, points);
                createPointsAnim(scene, fromX, fromY, pointsText, points);
                if (competition != null)
                {
                    competition.updatePoints();
                }
            }
        }
    }

    /**
     * Builds the score text as a black outline label with a filled label inside, bakes both into
     * one bitmap, and animates that image. It pops in by scaling from zero and overshooting wide,
     * settles to normal size, then rises by twice the text size while fading out. The image is
     * removed from the scene at the end.
     */
    private static void createPointsAnim(final Scene scene, final float fromX, final float fromY, final String pointsText, final int points)
    {
        final float startSize = U.dpi(72);
        final float spaceToAdd = startSize * 2;
        final Label pointsLabel = new Label(scene, pointsText);
        pointsLabel.setTextSize(startSize);
        pointsLabel.setTextColor(0xFFFFFFFF);
        pointsLabel.setTextTypefaceStyle(Typeface.BOLD);
        // Penalties are drawn in red instead of white.
        if (points < 0)
        {
            pointsLabel.setTextColor(0xFFCC2626);
        }

        final Label pointsOutline = new Label(scene, pointsText);
        pointsOutline.setTextSize(startSize);
        pointsOutline.setTextToOutline(U.dp(2), 0xFF000000);
        pointsOutline.setTextTypefaceStyle(Typeface.BOLD);
        pointsOutline.addChild(pointsLabel);
        // Rendering to a single bitmap means the animation scales one image instead of laying out
        // two labels on every frame.
        final Image pointsImage = new Image(scene, pointsOutline.createBitmap());
        scene.addChild(pointsImage);
        // The start point is moved inside the screen margins before the animation reads getY() as
        // its starting height.
        setComponentToOptimalBounds(pointsImage, fromX, fromY);

        final Interpolator acc = new AccelerateInterpolator();
        final Interpolator dec = new DecelerateInterpolator();
        final long totalTime = 1200;
        AnimationSet animationSet = new AnimationSet();
        ComponentAnimation anim;
        ComponentAnimation anim2;
        ComponentAnimation anim3;

        anim = new ComponentAnimation(pointsImage, 200);
        anim.setAlpha(0, 1);
        anim.setScaling(0f, 0f, 2f, 0.7f);
        anim.setInterpolator(acc);

        anim2 = new ComponentAnimation(pointsImage, 200, 200);
        anim2.setScaling(2f, 0.7f, 1f, 1f);
        anim2.setInterpolator(dec);

        anim3 = new ComponentAnimation(pointsImage, totalTime - 300, 300);
        anim3.setY(pointsImage.getY(), pointsImage.getY() - spaceToAdd);
        anim3.setAlpha(1, 0);
        anim3.setInterpolator(acc);
        anim3.setRemoveOnEnd();

        animationSet.addAnimation(anim);
        animationSet.addAnimation(anim2);
        animationSet.addAnimation(anim3);

        scene.addTask(animationSet);
    }

    private static void createEndAnim(final Scene scene, final float fromX, final float fromY, final String pointsText)
    {
        createEndAnim(scene, fromX, fromY, pointsText, 0xFFFFEFBF);
    }
    /**
     * Covers the scene with a translucent black overlay, which is darker on the light theme, and
     * shows large centred text over it with an additive blurred glow. The text pops in and
     * settles, the glow fades up from 40% opacity, and then the text rises and fades while the
     * overlay fades out. The label and the overlay are removed from the scene at the end.
     */
    private static void createEndAnim(final Scene scene, final float fromX, final float fromY, final String pointsText, final int textColor)
    {
        final float startSize = U.xdpi(100);
        final float spaceToAdd = startSize * 2;
        final Rectangle rec = new Rectangle(scene, 0x67000000);
        if (Theme.isCurrentTheme(Theme.LightTheme.class))
        {
            rec.setColor(0x89000000);
        }
        rec.setSizeTo(scene);
        scene.addChild(rec);
        final Label pointsLabel = new Label(scene, pointsText);
        pointsLabel.setTextColor(textColor);
        pointsLabel.setTextSize(startSize);
        // The text may be up to three lines within the scene width minus one grid unit on each
        // side, so long localized messages wrap instead of overflowing.
        pointsLabel.setTextMaxWidth(scene.getWidth() - U.GRID * 2);
        pointsLabel.setTextMaxLines(3);
        pointsLabel.setTextTypefaceStyle(Typeface.BOLD);
        pointsLabel.setLayoutAlignment(Alignment.ALIGN_CENTER);
        pointsLabel.setTextShadow(5, 0f, 2f);

        pointsLabel.setAutoRefreshLayout(true);
        scene.addChild(pointsLabel);

        setComponentToOptimalBounds(pointsLabel, fromX, fromY);

        // The glow is made from the label after it has been laid out and positioned, so it matches
        // the final wrapped text.
        final Bitmap pointsBitmap = createBlurBitmap(pointsLabel, 21, 3, 1, 0.25f);
        final Image pointsGlow = new Image(scene, pointsBitmap);
        pointsLabel.addChild(pointsGlow);
        // ADD blending brightens what lies underneath instead of covering it, which makes the
        // blurred copy read as light.
        pointsGlow.getPaint().setXfermode(new PorterDuffXfermode(Mode.ADD));
        pointsGlow.drawAt(new Canvas(pointsBitmap), 0, 0, 0, 0);
        Layouter.place(pointsGlow, 0.5f, 0.5f, pointsLabel, 0.5f, 0.5f);
        // Scaling by 4 undoes the 0.25 reduction used when the blur bitmap was made, so the glow
        // lines up with the text.
        pointsGlow.setScaling(4);
        pointsGlow.setVisible(false);

        final Interpolator acc = new AccelerateInterpolator();
        final Interpolator dec = new DecelerateInterpolator();
        final long totalTime = 2300;
        ComponentAnimation anim;
        ComponentAnimation anim2;
        ComponentAnimation anim3;
        ComponentAnimation anim5;
        ComponentAnimation anim6;
        ComponentAnimation anim7;

        AnimationSet animationSet = new AnimationSet();

        anim = new ComponentAnimation(pointsLabel, 200);
        anim.setAlpha(0, 1);
        anim.setScaling(0f, 0f, 2f, 0.7f);
        anim.setInterpolator(acc);

        anim2 = new ComponentAnimation(pointsLabel, 200, 200);
        anim2.setScaling(2f, 0.7f, 1f, 1f);
        anim2.setInterpolator(dec);

        anim3 = new ComponentAnimation(pointsLabel, totalTime - 300, 300);
        anim3.setY(pointsLabel.getY(), pointsLabel.getY() - spaceToAdd);
        anim3.setAlpha(1, 0);
        anim3.setInterpolator(acc);
        anim3.setRemoveOnEnd();

        anim5 = new ComponentAnimation(pointsGlow, 500);
        anim5.setInterpolator(new CombinedInterpolator(EntranceEffects.DECELERATE, false, EntranceEffects.DECELERATE, true, EntranceEffects.DECELERATE));
        anim5.setVisibleOnStart(true);
        anim5.setAlpha(0.4f, 1f);

        anim6 = new ComponentAnimation(rec, 200);
        anim6.setAlpha(0f, 1f);
        anim6.setInterpolator(acc);

        anim7 = new ComponentAnimation(rec, 300, totalTime - 300);
        anim7.setAlpha(1f, 0f);
        anim7.setInterpolator(acc);
        anim7.setRemoveOnEnd();

        animationSet.addAnimation(anim);
        animationSet.addAnimation(anim2);
        animationSet.addAnimation(anim3);
        animationSet.addAnimation(anim5);
        animationSet.addAnimation(anim6);
        animationSet.addAnimation(anim7);

        scene.addTask(animationSet);
    }

    /**
     * Moves a component near (fromX, fromY) in scene-local coordinates while keeping it inside the
     * screen. The x value is limited to at least one grid unit from the left edge and at most one
     * from the right. The y value starts 200 xdpi above the touch and is kept two grid units from
     * the top and bottom. Each lower bound is applied before the upper bound, so a component
     * larger than the screen ends up at the right or bottom limit.
     */
    private static void setComponentToOptimalBounds(final Component component, final float fromX, final float fromY)
    {
        final Scene scene = component.getScene();
        // Converts the touch point from scene coordinates to positions relative to the scene's own
        // origin.
        float minX = fromX - scene.getX();
        // keep it inside the screen
        Layouter.placeX(component, 0, scene, 0);
        component.moveX(U.GRID);
        minX = Math.max(component.getX(), minX);

        Layouter.placeX(component, 1, scene, 1);
        component.moveX(-U.GRID);
        minX = Math.min(component.getX(), minX);

        float minY = fromY - scene.getY() - U.xdpi(200);
        Layouter.placeY(component, 0, scene, 0);
        component.moveY(U.GRID * 2);
        minY = Math.max(component.getY(), minY);

        Layouter.placeY(component, 1, scene, 1);
        component.moveY(-U.GRID * 2);
        minY = Math.min(component.getY(), minY);

        component.setPosition(minX, minY);
    }

    /**
     * Attaches a blurred copy of the component as a centred child, using three blur passes.
     */
    public static void createBlurredComponent(final Component component)
    {
        createBlurredComponent(component, 3);
    }

    private static void createBlurredComponent(final Component component, int iters)
    {
        final Bitmap blurBitmap = createBlurBitmap(component, 21, iters, 1, 0.25f);
        final Image pointsGlow = new Image(component.getScene(), blurBitmap);
        // The blur bitmap is made at quarter scale, so scaling it by 4 brings it back to the
        // component's size.
        pointsGlow.setScaling(4);
        component.addChild(pointsGlow);
        Layouter.place(pointsGlow, 0.5f, 0.5f, component, 0.5f, 0.5f);
    }

    /**
     * Renders the component at reduced scale, blurs the result and restores the original scaling,
     * so the component looks the same afterwards. Working at small size makes the blur cheaper;
     * the caller scales the bitmap back up.
     */
    public static Bitmap createBlurBitmap(final Component component, final int radius, final int passes, final float alpha, final float scaleFactor)
    {
        float scalingX = component.getScalingX();
        float scalingY = component.getScalingY();
        component.setScaling(scaleFactor * scalingX, scaleFactor * scalingY);
        // The radius shrinks with the image. For example, radius 21 at scale 0.25 gives 5 (5.25
        // truncated), and the padding around the content is ceil(3.75) = 4 pixels.
        int radiusScaled = (int) (radius * scaleFactor);
        Bitmap bmp = component.createBitmap(Utils.ceil(radiusScaled * 0.75f)); // leave an edge around the content for the blur.
        component.setScaling(scalingX, scalingY);
        // The blur runs in place on the padded bitmap, so the padding gives the blur room to
        // spread past the content edges.
        Blur.boxBlurArgb(bmp, radiusScaled, passes, alpha);
        return bmp;
    }

    @Override
    public void onActivityCreated()
    {
    }

    @Override
    public void onActivityStarted()
    {
    }

    /**
     * On return to the activity the shown number is refreshed while scoring runs; otherwise a
     * stored win switches the card to the victory screen.
     */
    @Override
    public void onActivityResumed()
    {
        if (isRunning())
        {
            updatePoints();
        }
        else if (EntrancePreferences.getNumberOfCompetitionPoints() >= POINTS)
        {
            showVictoryScreen();
        }
    }

    @Override
    public void onActivityPaused()
    {
    }

    @Override
    public void onActivityStopped()
    {
    }

    @Override
    public void onActivityDestroyed()
    {
    }

    @Override
    public void onActivitySaveInstanceState(final Bundle outState)
    {
    }

    /**
     * Returning false tells the lifecycle dispatcher not to replay lifecycle events this listener
     * missed before it was registered.
     */
    @Override
    public boolean shouldCatchUpToLifecycle()
    {
        return false;
    }
}
