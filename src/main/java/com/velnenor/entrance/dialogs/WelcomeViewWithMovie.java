/*
 * Shows the first-run welcome page over a looping background video, then records the user's data
 * choice and can lead to a second China type approval step. setup builds the video, launcher icon
 * and title, then picks one of two screens: the welcome screen (intro text, linked disclaimer,
 * agree and not-now buttons) or the approval screen. Both buttons go to continueFromWelcomeScreen,
 * which saves preferences and either pops the page or cross-fades to the approval screen. When
 * another view is pushed on top, a dimmed snapshot of the video and content is faded in, and it is
 * faded out again when this page returns.
 */
package com.velnenor.entrance.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceScreenshotCreator;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.PageComponent;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.entrance.view.animatedbars.AnimatedLauncherIcon;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Fill;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.VideoComponent;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * The {@code PageComponent} showing the first welcome message to the user.
 * This version plays a looping movie in the background.
 */
public class WelcomeViewWithMovie extends PageComponent {

    private static final String ENTRANCE_PROTOCOL = "entrance://";
    private static final String ENTRANCE_PERSONAL_DATA_URI = "personaldata";
    /**
     * MARGIN is two grid units per side, so content width is the page width minus four grid units.
     */
    private static final int GRID = U.GRID;
    private static final int MARGIN = 2 * GRID;
    /**
     * Component names looked up later with findByName. The layout methods depend on them, so each
     * must stay unique within this page.
     */
    private static final String INTRO_TEXT = "IntroText";
    private static final String PERSONAL_DATA_DISCLAIMER = "PersonalDataDisclaimer";
    private static final String ACCEPT_BUTTON = "AcceptButton";
    private static final String REJECT_BUTTON = "RejectButton";
    private static final String WELCOME_IMAGE = "WelcomeImage";
    private static final String WELCOME_TITLE = "WelcomeTitle";

    private EntranceController mController;
    /**
     * Stays null until createChinaTypeApprovalScreen runs.
     */
    private Component mCTAContent;
    private Component mContent;
    /**
     * Holds only the welcome-screen parts, so they can be faded out as one group when the approval
     * screen replaces them.
     */
    private Component mWelcomeContent;
    /**
     * Black cover over the whole page that hides the video until playback starts.
     */
    private Fill mForegroundFill;

    private VideoComponent mVideo;
    /**
     * Counts onDraw calls so that the video is started only on the first one.
     */
    private int mDrawCounter;
    private CheckBox mCheckBoxCTAView;
    protected EntranceScreenshotCreator mScreenshotCreator;
    protected Image mBlurredScreenshot;

    /**
     * Creates a new instance with scene and controller.
     *
     * @param scene      the scene you're in.
     * @param controller the controller instance.
     */
    public WelcomeViewWithMovie(Scene scene, EntranceController controller) {
        super(scene);
        mController = controller;
        // Added first, so it lies beneath every later child; its infinite area makes it cover the
        // whole scene behind the content.
        Button outsideButton = new Button(scene);
        addChild(outsideButton);
        outsideButton.setInfiniteArea(true);
        mContent = new Component(scene);
        addChild(mContent);
        // Must run after mContent exists, because the screenshot creator is built around mContent.
        setupBlurredScreenshot();

        // Added last, so it draws above the video and content until onVideoStarted fades it out.
        mForegroundFill = new Fill(scene, Color.BLACK);
        addChild(mForegroundFill);

        prepareForDrawing();
    }

    private void setupBlurredScreenshot() {
        mScreenshotCreator = new EntranceScreenshotCreator(mContent);

        mBlurredScreenshot = new Image(getScene());
        mBlurredScreenshot.setVisible(false);
        // Multiplying by 0.8 grey dims the snapshot to 80% brightness.
        int darkenColor = Utils.ColorUtils.toRgb(0.8f, 0.8f, 0.8f);
        mBlurredScreenshot.addModifier(new LightingModifier().setMultiply(darkenColor));

        addChild(mBlurredScreenshot);

        // Any size change prepares the screenshot creator again so its buffer fits the new bounds.
        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component target, float newWidth, float newHeight) {
                mScreenshotCreator.prepareScreenshot();
            }
        });
    }

    /**
     * Copies the current video frame from its TextureView into the creator's bitmap. It then
     * renders mContent over it at half opacity and shows the result as a full-size image.
     * mContent's alpha is restored right away, so only the snapshot is dimmed.
     */
    private void createBlurredScreenshot() {

        TextureView view = mVideo.getView();
        view.getBitmap(mScreenshotCreator.getScreenshot());

        mContent.setAlpha(0.5f);
        Bitmap bitmap = mScreenshotCreator.createScreenshot();
        mContent.setAlpha(1.0f);

        mBlurredScreenshot.setBitmap(bitmap);
        mBlurredScreenshot.setSize(mScreenshotCreator.getScreenshotWidth(),
                mScreenshotCreator.getScreenshotHeight());
    }

    @Override
    public void onViewChange(ViewStack hostView, ViewStackView.ViewChange change,
            ViewStackView shown) {

    }

    @Override
    public void onShowView(ViewStack hostView, ViewStackView.ViewChange change, ViewStackView hidden,
            ViewStackView.ViewChangeCallback callback) {
        // On Push this page is first entering. It hides the system bars, locks the action bar
        // hidden and stops the preloader before laying out. Any other change means a view above
        // was removed, so the snapshot shown by onHideView is faded out.
        if (change == ViewStackView.ViewChange.Push) {
            Scene scene = getScene();
            MainView.getStatusBar(scene).setVisible(false);
            MainView.getNavigationBar(scene).setVisible(false);
            MainView.getActionBar(scene).hide();
            MainView.getActionBar(scene).lockToHiddenState();
            MainView.getPreloader(scene).stop(WelcomeViewWithMovie.class);
            // Width is fixed at 1080 density-scaled units; height follows the parent.
            setup(U.xdpi(1080.0F), getParent().getHeight());
        } else {
            EntranceEffects.fadeOut(mBlurredScreenshot, 350L);
        }
    }

    @Override
    public void onHideView(ViewStack hostView, ViewStackView.ViewChange change, ViewStackView shownNext,
            final ViewStackView.ViewChangeCallback callback) {
        // On Pop, callback.notReady() holds the stack transition until the 400 ms scale-up (1 to
        // 1.2) and fade-out finish, and ready() releases it. Meanwhile the status and navigation
        // bars fade back from 0 to their theme alphas.
        if (change == ViewStackView.ViewChange.Pop) {
            callback.notReady();
            Scene scene = getScene();
            ComponentAnimation anim = new ComponentAnimation(this, 400L);
            anim.setInterpolator(EntranceEffects.DECELERATE);
            anim.setScaling(1f, 1.2f);
            anim.setAlpha(1f, 0f);
            anim.setInvisibleOnEnd(true);
            anim.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    callback.ready();
                }
            });
            scene.addTask(anim);
            ComponentAnimation statusBarAnimation = new ComponentAnimation(MainView.getStatusBar(
                    scene), 250L);
            statusBarAnimation.setAlpha(0f, Theme.StatusBarAlpha);
            statusBarAnimation.setVisibleOnStart(true);
            scene.addTask(statusBarAnimation);
            ComponentAnimation navigationBarAnimation = new ComponentAnimation(
                    MainView.getNavigationBar(scene), 250L);
            navigationBarAnimation.setAlpha(0f, Theme.NavigationBarAlpha);
            navigationBarAnimation.setVisibleOnStart(true);
            scene.addTask(navigationBarAnimation);
            MainView.getPreloader(scene).ignore(WelcomeViewWithMovie.class);
        } else {
            // A view is being pushed over this page, such as PersonalDataInfoDialog. The frozen
            // snapshot shows behind it until onShowView fades it out.
            createBlurredScreenshot();
            EntranceEffects.fadeIn(mBlurredScreenshot, 350L);
        }
    }

    @Override
    public boolean onBack(ViewStack hostView) {
        // Back leaves the whole view stack instead of popping just this page, and returning true
        // marks the event as handled.
        hostView.exit();
        return true;
    }

    /**
     * Sets up the view.
     *
     * @param width  the width to set.
     * @param height the height to set.
     */
    public void setup(float width, float height) {
        // Must be called before the layout methods, because they all derive their widths and
        // centring from this size.
        setSize(width, height);

        Scene scene = getScene();

        mContent.setSizeToParent();

        mVideo = new VideoComponent(scene, "test");
        // Inserted before mContent so the video draws behind all text and buttons. It is sized to
        // fit the whole scene and centred on it.
        addChildBefore(mContent, mVideo);
        mVideo.setLooping(true);
        mVideo.setAutoSizeToFit(scene.getWidth(), scene.getHeight(), true);
        mVideo.addListener(new VideoComponent.Listener.Adapter() {
            @Override
            public void onVideoStarted(VideoComponent component) {
                EntranceEffects.fadeOut(mForegroundFill, 800L);
            }
        });
        Layouter.place(mVideo, 0.5f, 0.5f, scene, 0.5f, 0.5f);

        AnimatedLauncherIcon image = new AnimatedLauncherIcon(scene, U.xdpi(232F,
                0.1F), false);
        image.setName(WELCOME_IMAGE);
        mContent.addChild(image);
        image.animateBars(1000);

        Label title = new Label(scene, R.string.app_name);
        title.setName(WELCOME_TITLE);
        title.setTextTypeface(TextAppearance.TYPEFACE_REGULAR);
        title.setTextSizeSp(28F);
        title.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        title.setTextMaxLinesUnlimited();
        title.setTextMaxWidth(width - 2 * MARGIN);
        mContent.addChild(title);
        // The title's top edge goes at the icon's bottom edge and is then pushed down one grid
        // unit. Both screens later stack their text under this title.
        Layouter.place(title, 0.5f, 0.0f, image, 0.5f, 1.0f);
        title.moveY(GRID);

        // A user who accepted the data terms, with no legal text to show again, skips straight to
        // the approval screen and never sees the welcome content.
        if (EntrancePreferences.hasAcceptedGlobalData() &&
                !EntrancePreferences.shouldResurfaceLegalText()) {
            createChinaTypeApprovalScreen();
        } else {
            createWelcomeScreen();
        }

    }

    private void createWelcomeScreen() {

        Scene scene = getScene();

        final boolean shouldUseChinaTypeApproval = EntrancePreferences.
                shouldUseChinaTypeApproval();
        // The approval acceptance is cleared here, so the approval screen must be confirmed again
        // after this welcome screen.
        if (shouldUseChinaTypeApproval) {
            EntrancePreferences.setHasAcceptedChinaTypeApproval(false);
        }

        mWelcomeContent = new Component(scene);
        mContent.addChild(mWelcomeContent);

        Label introText = new Label(scene, R.string.welcome_screen_text, TextAppearance.SUBHEAD);
        introText.setName(INTRO_TEXT);
        introText.setTextColor(Theme.LightPrimaryColorArgb);
        introText.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        introText.setTextMaxLinesUnlimited();
        mWelcomeContent.addChild(introText);

        // The disclaimer is a plain Android TextView, not a Label. LinkMovementMethod is what
        // makes its spans respond to taps.
        final TextView view = new TextView(mController.getActivity());
        view.setTypeface(TextAppearance.CAPTION.getTypeface());
        view.setTextSize(TextAppearance.CAPTION.getSize());
        view.setTextColor(Theme.LightSecondaryColorArgb);
        view.setLinkTextColor(Theme.HyperLinkColorArgb);
        view.setSingleLine(false);
        view.setGravity(Gravity.CENTER);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(createClickableText(getScene().getContext().getResources().getText(
                R.string.startup_dialog_legal_info_personal_data_linked)));

        ViewWrapper disclaimer = new ViewWrapper(scene, view, 0, 0);
        disclaimer.setName(PERSONAL_DATA_DISCLAIMER);
        mWelcomeContent.addChild(disclaimer);

        int appStarts = EntrancePreferences.getNumberOfAppStarts();
        if (appStarts == 1) {
        }
        createGreenAgreeAndNotNowButtons(shouldUseChinaTypeApproval);

        // Lays out with the same margin as the title, four grid units narrower than the page.
        layoutWelcomeScreen(getWidth() - 2 * MARGIN);

    }

    /**
     * Creates the text to be used as the disclaimer, with its entrance:// links
     * replaced by clickable spans.
     */
    protected CharSequence createClickableText(CharSequence sourceText) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(sourceText);
        final URLSpan[] spans = spannable.getSpans(0, sourceText.length(), URLSpan.class);
        for (final URLSpan span : spans) {
            if (span.getURL().startsWith(ENTRANCE_PROTOCOL)) {
                ClickableSpan clickableSpan = new ClickableSpan() {

                    @Override
                    public void onClick(View widget) {
                        if (span.getURL().equals(ENTRANCE_PROTOCOL + ENTRANCE_PERSONAL_DATA_URI)) {
                            PersonalDataInfoDialog personalDataInfoDialog = new
                                    PersonalDataInfoDialog(getScene());
                            MainView.getViewStack(getScene()).push(personalDataInfoDialog);
                        }
                    }
                };
                int spanStart = spannable.getSpanStart(span);
                int spanEnd = spannable.getSpanEnd(span);
                int spanFlags = spannable.getSpanFlags(span);
                spannable.removeSpan(span);
                spannable.setSpan(clickableSpan, spanStart, spanEnd, spanFlags);
            }
        }
        return spannable;
    }

    private void createGreenAgreeAndNotNowButtons(
            final boolean shouldUseChinaTypeApproval) {
        Scene scene = getScene();

        // Agree and not-now both go through continueFromWelcomeScreen and differ only in the
        // accepted flag. Their names let layoutAgreeAndNotNowButtons find them.
        RippleButton agreeButton = EntranceUtils.createMaterialTextButton(scene,
                R.string.welcome_screen_agree_button_text,
                Theme.AccentColorOldAgreeButton, Theme.LightSecondaryColorArgb,
                new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        WelcomeViewWithMovie.this.continueFromWelcomeScreen(true,
                                shouldUseChinaTypeApproval);
                    }
                });
        agreeButton.setName(ACCEPT_BUTTON);
        mWelcomeContent.addChild(agreeButton);

        RippleButton notNowButton = EntranceUtils.createMaterialTextButton(scene,
                R.string.welcome_screen_not_now_button_text,
                Utils.ColorUtils.setAlpha(0xFF323333, 0.5F), Color.WHITE,
                new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        WelcomeViewWithMovie.this.continueFromWelcomeScreen(false,
                                shouldUseChinaTypeApproval);
                    }
                });
        notNowButton.setName(REJECT_BUTTON);
        mWelcomeContent.addChild(notNowButton);
    }

    /**
     * Builds the same two buttons with createMaterialButton, where the boolean chooses primary or
     * secondary style, instead of explicit colours.
     */
    private void createAgreeAndNotNowButtons(final boolean shouldUseChinaTypeApproval) {
        Scene scene = getScene();

        RippleButton agreeButton = EntranceUtils.createMaterialButton(scene,
                R.string.welcome_screen_agree_button_text, true,
                new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        WelcomeViewWithMovie.this.continueFromWelcomeScreen(true,
                                shouldUseChinaTypeApproval);
                    }
                });
        agreeButton.setName(ACCEPT_BUTTON);
        mWelcomeContent.addChild(agreeButton);

        RippleButton notNowButton = EntranceUtils.createMaterialButton(scene,
                R.string.welcome_screen_not_now_button_text, false,
                new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        WelcomeViewWithMovie.this.continueFromWelcomeScreen(false,
                                shouldUseChinaTypeApproval);

                    }
                });
        notNowButton.setName(REJECT_BUTTON);
        mWelcomeContent.addChild(notNowButton);
    }

    /**
     * Stacks title, intro text (one grid gap), disclaimer (two grid gaps) and buttons, then
     * centres the whole group. If the group is taller than the page, it retries with the width
     * 1.25 times larger while that stays below the scene width. Example with a 1600-wide scene:
     * 1000 goes to 1250 and then 1562.5, and 1953.125 is never tried. The last pass can still be
     * too tall.
     */
    private void layoutWelcomeScreen(float maxContentWidth) {
        Component title = findByName(WELCOME_TITLE);
        Label introText = findByName(INTRO_TEXT);
        ViewWrapper disclaimer = findByName(PERSONAL_DATA_DISCLAIMER);

        introText.setTextMaxWidth(maxContentWidth);
        Layouter.place(introText, Float.MIN_VALUE, 0.0f, title, Float.MIN_VALUE, 1.0f);
        introText.moveY(GRID);

        disclaimer.setSize(maxContentWidth, ViewWrapper.PREFERRED);
        Layouter.place(disclaimer, Float.MIN_VALUE, 0.0f, introText, Float.MIN_VALUE, 1.0f);
        disclaimer.moveY(2 * GRID);

        layoutAgreeAndNotNowButtons(maxContentWidth);
        layoutContent();
        // Widen the content if it does not fit vertically, as long as it stays within the scene
        if (mContent.getHeight() > getHeight()) {
            float newContentWidth = maxContentWidth * 1.25F;
            if (newContentWidth < getScene().getWidth()) {
                layoutWelcomeScreen(newContentWidth);
            }
        }
    }

    private void layoutAgreeAndNotNowButtons(float maxContentWidth) {
        ViewWrapper disclaimer = findByName(PERSONAL_DATA_DISCLAIMER);
        Component agreeButton = findByName(ACCEPT_BUTTON);
        Component notNowButton = findByName(REJECT_BUTTON);

        // Agree goes two grid units below the disclaimer, and not-now one grid unit below agree.
        Layouter.place(agreeButton, Float.MIN_VALUE, 0.0f, disclaimer, Float.MIN_VALUE, 1.0f);
        agreeButton.moveY(2 * GRID);
        Layouter.place(notNowButton, Float.MIN_VALUE, 0.0f, agreeButton, Float.MIN_VALUE, 1.0f);
        notNowButton.moveY(GRID);
    }

    /**
     * Both choices mark the legal text done and the data terms accepted; accepted controls only
     * personal-data use and the external service switches. After that, the page either cross-fades
     * to the approval screen or pops itself, which triggers the exit animation in onHideView.
     */
    private void continueFromWelcomeScreen(boolean accepted, boolean shouldUseChinaTypeApproval) {
        Context appContext = getScene().getContext().getApplicationContext();

        GaTrackingUtil.logAcceptedWelcomeScreenA(accepted);

        EntrancePreferences.setResurfaceLegalTextCompleted();
        EntrancePreferences.setHasAcceptedData(true);
        EntrancePreferences.setUsePersonalData(appContext, accepted);
        EntranceUtils.enableExternalUDLServices(appContext, accepted);
        EntranceUtils.notifyXperiaServices(appContext,accepted);

        if (shouldUseChinaTypeApproval) {
            createChinaTypeApprovalScreen();
            // Hidden first, so the fade-in starts from invisible while the welcome content fades
            // out over 250 ms.
            mCTAContent.setVisible(false);
            EntranceEffects.fadeOut(mWelcomeContent, 250L);
            EntranceEffects.fadeIn(mCTAContent, 250L, 250L);
        } else {
            MainView.getViewStack(getScene()).pop();
        }

    }

    /**
     * Needs the title from setup, since the disclaimer is placed below it. The checkbox is an
     * Android CheckBox wrapped as a component, so its state can be read when accept is tapped.
     */
    private void createChinaTypeApprovalScreen() {

        Scene scene = getScene();
        Context context = scene.getContext();
        float maxContentWidth = getWidth() - 2 * MARGIN;

        mCTAContent = new Component(scene);
        mContent.addChild(mCTAContent);

        Label dataDisclaimer = new Label(scene, R.string.china_type_approval_info,
                TextAppearance.SUBHEAD);
        dataDisclaimer.setTextColor(Theme.LightPrimaryColorArgb);
        dataDisclaimer.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        dataDisclaimer.setTextMaxLinesUnlimited();
        dataDisclaimer.setTextMaxWidth(maxContentWidth);
        mCTAContent.addChild(dataDisclaimer);

        mCheckBoxCTAView = new CheckBox(context);
        mCheckBoxCTAView.setText(R.string.china_type_approval_remember_checkbox);
        mCheckBoxCTAView.setTextSize(TextAppearance.BODY1.getSize());
        mCheckBoxCTAView.setTextColor(Theme.LightSecondaryColorArgb);
        mCheckBoxCTAView.setSingleLine(false);

        ViewWrapper checkBoxCTA = new ViewWrapper(scene, mCheckBoxCTAView);
        checkBoxCTA.setForceViewToSize(false);
        checkBoxCTA.setSize(maxContentWidth, ViewWrapper.PREFERRED);
        mCTAContent.addChild(checkBoxCTA);

        RippleButton acceptButton = EntranceUtils.createMaterialButton(scene,
                R.string.china_type_approval_accept_button_text,
                true, new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        // The checkbox state becomes the lasting acceptance, while the temporary
                        // flag is always set before the page pops.
                        EntrancePreferences.setHasAcceptedChinaTypeApproval(
                                mCheckBoxCTAView.isChecked());
                        EntrancePreferences.setHasTemporarilyAcceptedChinaTypeApproval(true);
                        MainView.getViewStack(getScene()).pop();
                    }
                });
        mCTAContent.addChild(acceptButton);

        RippleButton rejectButton = EntranceUtils.createMaterialButton(scene,
                R.string.china_type_approval_deny_button_text,
                false, new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        // Rejecting leaves the whole view stack rather than popping back.
                        MainView.getViewStack(getScene()).exit();
                    }
                });
        mCTAContent.addChild(rejectButton);

        Component title = findByName(WELCOME_TITLE);
        Layouter.place(dataDisclaimer, Float.MIN_VALUE, 0.0f, title, Float.MIN_VALUE, 1.0f);
        dataDisclaimer.moveY(GRID);

        Layouter.place(checkBoxCTA, Float.MIN_VALUE, 0.0f, dataDisclaimer, Float.MIN_VALUE, 1.0f);
        checkBoxCTA.moveY(2 * GRID);

        Layouter.place(acceptButton, Float.MIN_VALUE, 0.0f, checkBoxCTA, Float.MIN_VALUE, 1.0f);
        acceptButton.moveY(0.5f * GRID);
        Layouter.place(rejectButton, Float.MIN_VALUE, 0.0f, acceptButton, Float.MIN_VALUE, 1.0f);
        rejectButton.moveY(GRID);

        // Only the horizontal anchors are given here: the checkbox's left edge lines up with the
        // accept button's left edge.
        Layouter.place(checkBoxCTA, 0.0f, Float.MIN_VALUE, acceptButton, 0.0f, Float.MIN_VALUE);

        layoutContent();
    }

    /**
     * Shrinks mContent to fit its children, centres it vertically in this page, and snaps it and
     * all descendants to whole pixels so text stays crisp.
     */
    private void layoutContent() {
        Layouter.envelopChildren(mContent, true);
        Layouter.place(mContent, Float.MIN_VALUE, 0.5f, this, Float.MIN_VALUE, 0.5f);
        Layouter.snapToPixel(mContent);
        Layouter.snapDescendantsToPixel(mContent);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Playback starts on the first draw, when mVideo already exists because setup ran on Push.
        // Later draws only pass through to super.
        if (++mDrawCounter == 1) {
            mVideo.start();
        }
        super.onDraw(canvas);
    }

}
