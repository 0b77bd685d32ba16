/*
 * Builds the full-screen welcome page that must be accepted before the rest of the app is reached.
 * When the page is pushed, onShowView hides the system bars and calls setup. setup sizes the page
 * and builds one of two screens. The legal welcome screen is built unless the global data terms
 * are already accepted and the legal text need not resurface; in that case the China type approval
 * screen is built directly. The welcome buttons store the user's choice in EntrancePreferences,
 * then either pop the page or cross-fade to the approval content. While another view covers this
 * page, a darkened screenshot of it is faded in, and it is faded out again when the page returns.
 */
package com.velnenor.entrance.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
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
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Fill;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.RippleButton;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.modifiers.LightingModifier;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * A page used for displaying and accepting a welcome screen with legal information
 * before the user is able to enter Entrance.
 */
public class WelcomeView extends PageComponent {

    /**
     * Base spacing unit; elements are stacked one or more GRID steps apart, and MARGIN insets the
     * text width by two grid units on each side.
     */
    private static final int GRID = U.GRID;
    private static final int MARGIN = GRID * 2;

    /**
     * Component names given with setName and looked up again with findByName in the layout
     * methods, so each pair must stay identical.
     */
    private static final String WELCOME_TITLE = "WelcomeTitle";
    private static final String PERSONAL_DATA_DISCLAIMER = "PersonalDataDisclaimer";
    private static final String AGE_DISCLAIMER = "AgeDisclaimer";
    private static final String ACCEPT_BUTTON = "AcceptButton";
    private static final String REJECT_BUTTON = "RejectButton";

    /**
     * Only a link whose URL is exactly ENTRANCE_PROTOCOL followed by this path opens the personal
     * data dialog.
     */
    private static final String ENTRANCE_PERSONAL_DATA_URI = "personaldata";
    private static final String ENTRANCE_PROTOCOL = "entrance://";

    /**
     * Used only to get the Activity that the Android TextView for the personal data text is built
     * with.
     */
    private final EntranceController mController;
    private AnimatingWelcomeImage mAnimatingWelcomeImage;
    private Fill mBottomColor;
    /**
     * Parent of every visible element of the page; layoutContent wraps it around its children and
     * anchors it within the page.
     */
    private Component mContent;
    private Component mWelcomeContent;
    private Component mCTAContent;
    /**
     * Read when the approval accept button is pressed, to decide whether the acceptance is
     * remembered.
     */
    private CheckBox mCheckBoxCTAView;
    protected EntranceScreenshotCreator mScreenshotCreator;
    protected Image mBlurredScreenshot;

    /**
     * @param scene Reference to the current Scene.
     * @param controller Reference to the EntranceController.
     */
    public WelcomeView(Scene scene, EntranceController controller) {
        super(scene);

        mController = controller;

        // An empty button with an infinite hit area is added before the content, so it sits
        // beneath the content and taps that miss the content still land on this page.
        Button outsideButton = new Button(scene);
        addChild(outsideButton);
        outsideButton.setInfiniteArea(true);

        mContent = new Component(scene);
        addChild(mContent);

        // The screenshot image is added after mContent, so it follows the content in the child
        // order.
        setupBlurredScreenshot();

        prepareForDrawing();
    }

    /**
     * Creates the hidden screenshot image and darkens it through a multiply modifier. Every size
     * change of the page calls prepareScreenshot, so createScreenshot always has a setup that
     * matches the current size.
     */
    private void setupBlurredScreenshot() {
        mScreenshotCreator = new EntranceScreenshotCreator(this);

        mBlurredScreenshot = new Image(getScene());
        mBlurredScreenshot.setVisible(false);

        final float visibility = Theme.WelcomeScreenBackgroundVisibility;
        // All three channels get the same visibility, so the multiply scales brightness without
        // tinting; for example, a visibility of 0.5 yields mid grey and halves each channel.
        final int darkenColor = Utils.ColorUtils.toRgb(visibility, visibility, visibility);
        mBlurredScreenshot.addModifier(new LightingModifier().setMultiply(darkenColor));
        addChild(mBlurredScreenshot);

        getListeners().addListener(new ComponentListeners.BoundsChangeListener() {
            @Override
            public void onSizeChanged(Component component, float w, float h) {
                mScreenshotCreator.prepareScreenshot();
            }
        });
    }

    /**
     * Captures the page as it looks right now and sizes the image to the capture; it is called
     * from onHideView when another view is pushed over this one.
     */
    private void createBlurredScreenshot() {
        Bitmap bitmap = mScreenshotCreator.createScreenshot();
        mBlurredScreenshot.setBitmap(bitmap);
        mBlurredScreenshot.setSize(
                mScreenshotCreator.getScreenshotWidth(), mScreenshotCreator.getScreenshotHeight());
    }

    @Override
    public void onViewChange(ViewStack viewStack, ViewStackView.ViewChange viewChange, ViewStackView stackView) {
    }

    @Override
    public void onShowView(final ViewStack viewStack, final ViewStackView.ViewChange viewChange,
                           ViewStackView previousView, final ViewStackView.ViewChangeCallback viewChangeCallback) {
        // A Push means the page is being shown for the first time, so the system bars are hidden,
        // the action bar is locked hidden and the page is built. Any other change means a view
        // above was removed, so only the screenshot is faded away.
        if (viewChange == ViewStackView.ViewChange.Push) {
            Scene scene = getScene();
            MainView.getStatusBar(scene).setVisible(false);
            MainView.getNavigationBar(scene).setVisible(false);
            MainView.getActionBar(scene).hide();
            MainView.getActionBar(scene).lockToHiddenState();
            MainView.getPreloader(scene).stop(WelcomeView.class);
            // The content must be built here rather than in the constructor, because the parent
            // height is only known once the page is on the stack.
            setup(
                    U.xdpi(1080.0f),
                    getParent().getHeight());
        } else {
            EntranceEffects.fadeOut(mBlurredScreenshot, 350L);
        }
    }

    @Override
    public void onHideView(final ViewStack viewStack, final ViewStackView.ViewChange viewChange,
                           ViewStackView nextView, final ViewStackView.ViewChangeCallback viewChangeCallback) {
        // On Pop the page flies away. The transition is held with notReady until the
        // scale-and-fade animation finishes, and only then is ready reported, so the next view
        // does not appear early.
        if (viewChange == ViewStackView.ViewChange.Pop) {
            viewChangeCallback.notReady();

            final Scene scene = getScene();
            ComponentAnimation flyAway = new ComponentAnimation(this, 400L);
            flyAway.setInterpolator(EntranceEffects.DECELERATE);
            flyAway.setScaling(1.0f, 1.2f);
            flyAway.setAlpha(1.0f, 0.0f);
            flyAway.setInvisibleOnEnd(true);
            flyAway.addListener(new Animation.Listener.Adapter() {
                @Override
                public void onFinish(Animation animation) {
                    viewChangeCallback.ready();
                }
            });
            scene.addTask(flyAway);

            // The status and navigation bars were hidden on Push, so they are made visible and
            // faded from zero up to their theme alpha while the page leaves.
            ComponentAnimation showStatusBar = new ComponentAnimation(
                    MainView.getStatusBar(scene), 250L);
            showStatusBar.setAlpha(0.0f, Theme.StatusBarAlpha);
            showStatusBar.setVisibleOnStart(true);
            scene.addTask(showStatusBar);

            ComponentAnimation showNavigationBar = new ComponentAnimation(
                    MainView.getNavigationBar(scene), 250L);
            showNavigationBar.setAlpha(0.0f, Theme.NavigationBarAlpha);
            showNavigationBar.setVisibleOnStart(true);
            scene.addTask(showNavigationBar);

            MainView.getPreloader(scene).ignore(WelcomeView.class);
        } else {
            // Not a Pop, so a view such as the personal data dialog is being pushed on top; a
            // darkened capture of this page fades in behind it.
            createBlurredScreenshot();
            EntranceEffects.fadeIn(mBlurredScreenshot, 350L);
        }
    }

    @Override
    public boolean onBack(ViewStack viewStack) {
        // Back leaves the whole view stack instead of skipping the welcome page, and returning
        // true marks the event as handled.
        viewStack.exit();
        return true;
    }

    /**
     * @param width Desired width.
     * @param height Desired height.
     */
    public void setup(float width, float height) {
        // The page size must be set first, because the title width, the welcome layout and the
        // approval layout all derive their widths from getWidth.
        setSize(width, height);

        final Scene scene = getScene();

        mContent.setSizeToParent();

        // The ground color is inserted before mContent, and the welcome image right after it, so
        // both are drawn behind the text and the buttons.
        mBottomColor = new Fill(scene, Theme.WelcomeScreenGroundColor);
        addChildBefore(mContent, mBottomColor);
        Layouter.place(mBottomColor, 0.5f, 0.5f, scene, 0.5f, 0.5f);

        mAnimatingWelcomeImage = new AnimatingWelcomeImage(scene);
        addChildAfter(mBottomColor, mAnimatingWelcomeImage);
        Layouter.place(mAnimatingWelcomeImage, 0.5f, 0.0f, scene, 0.5f, 0.0f);

        Label title = new Label(scene, R.string.app_description_setup_wizard, TextAppearance.TITLE);
        title.setName(WELCOME_TITLE);
        title.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        title.setTextMaxLinesUnlimited();
        title.setTextMaxWidth(width - MARGIN * 2);
        mContent.addChild(title);

        // The approval screen is shown directly only when the global data terms were accepted and
        // the legal text does not have to be shown again; otherwise the full welcome screen is
        // built.
        boolean hasUserAcceptedGlobalTermsAndConditions =
                EntrancePreferences.hasAcceptedGlobalData()
                        && !EntrancePreferences.shouldResurfaceLegalText();
        if (hasUserAcceptedGlobalTermsAndConditions) {
            createChinaTypeApprovalScreen();
        } else {
            createWelcomeScreen();
        }
    }

    private void createWelcomeScreen() {
        final Scene scene = getScene();

        boolean useCTA = EntrancePreferences.shouldUseChinaTypeApproval();
        // Reset any earlier CTA acceptance so the CTA screen is shown again.
        if (useCTA) {
            EntrancePreferences.setHasAcceptedChinaTypeApproval(false);
        }

        mWelcomeContent = new Component(scene);
        mContent.addChild(mWelcomeContent);

        // A plain Android TextView is used because it can carry clickable spans.
        // LinkMovementMethod is what routes taps to those spans, and ViewWrapper then embeds the
        // view in the scene.
        TextView internationalContent = new TextView(mController.getActivity());
        internationalContent.setTypeface(TextAppearance.CAPTION.getTypeface());
        internationalContent.setTextSize(TextAppearance.CAPTION.getSize());
        internationalContent.setTextColor(Theme.LightPrimaryColorArgb);
        internationalContent.setLinkTextColor(Theme.HyperLinkColorArgb);
        internationalContent.setSingleLine(false);
        internationalContent.setGravity(Gravity.CENTER);
        internationalContent.setMovementMethod(LinkMovementMethod.getInstance());
        CharSequence contentText = scene.getContext().getResources().getText(
                R.string.startup_dialog_legal_info_personal_data_linked4);
        CharSequence clickableText = createClickableText(contentText,
                new Runnable() {
                    @Override
                    public void run() {
                        PersonalDataInfoDialog dialog = new PersonalDataInfoDialog(getScene());
                        MainView.getViewStack(getScene()).push(dialog);
                    }
                });
        internationalContent.setText(clickableText);

        ViewWrapper personalData = new ViewWrapper(scene, internationalContent, 0, 0);
        personalData.setName(PERSONAL_DATA_DISCLAIMER);
        mWelcomeContent.addChild(personalData);

        Label age = new Label(scene, R.string.startup_dialog_legal_info_age, TextAppearance.CAPTION);
        age.setName(AGE_DISCLAIMER);
        age.setTextColor(Theme.LightPrimaryColorArgb);
        age.setTextMaxLines(3);
        age.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mWelcomeContent.addChild(age);

        int numberOfAppStarts = EntrancePreferences.getNumberOfAppStarts();
        if (numberOfAppStarts == 1) {
        }

        createGreenAgreeAndNotNowButtons(useCTA);

        // The content is laid out at the page width minus the margins; layoutWelcomeScreen may
        // widen it if the result is too tall.
        layoutWelcomeScreen(getWidth() - MARGIN*2);

        animateWelcomeScreen();
    }

    private void animateWelcomeScreen() {
        mAnimatingWelcomeImage.runIntroAnimation(500L);
        // The content is hidden first, so the fade-in starts from invisible while the welcome
        // image plays its intro animation.
        mContent.setVisible(false);
        EntranceEffects.fadeIn(mContent, 800L,
                600L);
    }

    public static CharSequence createClickableText(CharSequence html, final Runnable runnable) {
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(html);
        URLSpan[] urlSpans = spannableStringBuilder.getSpans(0, html.length(), URLSpan.class);

        for (final URLSpan span : urlSpans) {
            // Only spans using the entrance:// protocol are replaced by clickable spans.
            final String spanString = span.getURL();
            if (spanString.startsWith(ENTRANCE_PROTOCOL)) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // If the url points to personal-data, open the personal details dialog
                        if (span.getURL().equals(ENTRANCE_PROTOCOL + ENTRANCE_PERSONAL_DATA_URI)) {
                            runnable.run();
                        }
                    }
                };

                int start = spannableStringBuilder.getSpanStart(span);
                int end = spannableStringBuilder.getSpanEnd(span);
                int flags = spannableStringBuilder.getSpanFlags(span);
                // The old span is removed before the new one is set, so the range is not served by
                // both the URL span and the clickable span.
                spannableStringBuilder.removeSpan(span);
                spannableStringBuilder.setSpan(clickableSpan, start, end, flags);
            }
        }

        return spannableStringBuilder;
    }

    /**
     * Both buttons pass the same useCTA flag, and they differ only in whether personal data use is
     * accepted.
     */
    private void createGreenAgreeAndNotNowButtons(final boolean useCTA) {
        Scene scene = getScene();
        RippleButton agreeButton = EntranceUtils.createMaterialTextButton(scene,
                R.string.welcome_screen_agree_button_text, Theme.AccentColorAgreeButton,
                Theme.LightPrimaryColorArgb, Color.WHITE, new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                continueFromWelcomeScreen(true, useCTA);
            }
        });
        agreeButton.setName(ACCEPT_BUTTON);
        mWelcomeContent.addChild(agreeButton);

        RippleButton notNowButton = EntranceUtils.createMaterialTextButton(scene,
                R.string.welcome_screen_not_now_button_text, 0, Theme.LightPrimaryColorArgb,
                0x44ffffff, new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                continueFromWelcomeScreen(false, useCTA);
            }
        });
        notNowButton.setName(REJECT_BUTTON);
        mWelcomeContent.addChild(notNowButton);
    }

    private void createOrangeAgreeAndNotNowButtons(final boolean useCTA) {
        Scene scene = getScene();
        RippleButton agreeButton = EntranceUtils.createMaterialTextButton(scene,
                R.string.welcome_screen_agree_button_text, 0xffff5a0e, Theme.LightPrimaryColorArgb,
                0xffffffff, new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                continueFromWelcomeScreen(true, useCTA);
            }
        });
        agreeButton.setName(ACCEPT_BUTTON);
        mWelcomeContent.addChild(agreeButton);

        RippleButton notNowButton = EntranceUtils.createMaterialTextButton(scene,
                R.string.welcome_screen_not_now_button_text, Utils.ColorUtils.setAlpha(0xff323333, 0.2f),
                0xffffffff, new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                continueFromWelcomeScreen(false, useCTA);
            }
        });
        notNowButton.setName(REJECT_BUTTON);
        mWelcomeContent.addChild(notNowButton);
    }

    /**
     * Stacks the disclaimer, the age notice and the buttons under the title, then positions the
     * content. If the content ends up taller than the page, the text width grows by 25 percent and
     * the layout is retried, because wider text wraps into fewer lines. Example: widths 1000, 1250
     * and 1562.5 are tried in turn until the content fits, and the retry stops once the next width
     * would reach the scene width.
     */
    private void layoutWelcomeScreen(float fillWidth) {
        Component title = findByName(WELCOME_TITLE);

        ViewWrapper personalData = findByName(PERSONAL_DATA_DISCLAIMER);
        personalData.setSize(fillWidth, ViewWrapper.PREFERRED);
        Label age = findByName(AGE_DISCLAIMER);

        // Puts the disclaimer's top edge on the title's bottom edge, then moves it one GRID lower;
        // the Float.MIN_VALUE arguments are passed for the horizontal axis.
        Layouter.place(personalData, Float.MIN_VALUE, 0, title, Float.MIN_VALUE, 1);
        personalData.moveY(GRID);
        Layouter.place(age, Float.MIN_VALUE, 0, personalData, Float.MIN_VALUE, 1);
        age.setTextMaxWidth(fillWidth);
        age.moveY(GRID);

        layoutAgreeAndNotNowButtons(fillWidth);

        layoutContent();

        if (mContent.getHeight() > getHeight()) {
            float newWidth = fillWidth * 1.25f;
            if (newWidth < getScene().getWidth()) {
                layoutWelcomeScreen(newWidth);
            }
        }
    }

    /**
     * The accept button sits two grid units below the age notice and the reject button one grid
     * unit below the accept button; the width argument plays no part in the placement.
     */
    private void layoutAgreeAndNotNowButtons(float fillWidth) {
        Label age = findByName(AGE_DISCLAIMER);
        Component acceptButton = findByName(ACCEPT_BUTTON);
        Component rejectButton = findByName(REJECT_BUTTON);

        Layouter.place(acceptButton, Float.MIN_VALUE, 0, age, Float.MIN_VALUE, 1);
        acceptButton.moveY(GRID*2);

        Layouter.place(rejectButton, Float.MIN_VALUE, 0, acceptButton, Float.MIN_VALUE, 1);
        rejectButton.moveY(GRID);
    }

    /**
     * Invoke this method to move to the next screen in the welcome view sequence.
     *
     * @param acceptPersonalData whether the personal user data should be used to enhance the experience or not.
     * @param useCTA whether the user should be prompted with the China type approval screen.
     */
    private void continueFromWelcomeScreen(boolean acceptPersonalData, boolean useCTA) {
        // The application context is used for the personal data preference and the external
        // service switch.
        Context context = getScene().getContext().getApplicationContext();

        GaTrackingUtil.logAcceptedWelcomeScreenA(acceptPersonalData);

        // The welcome image animations are stopped before the screen changes.
        mAnimatingWelcomeImage.removeAnimations();

        // Every answer marks the legal text as completed and data as accepted; only the personal
        // data flag and the service notifications depend on which button was pressed.
        EntrancePreferences.setResurfaceLegalTextCompleted();
        EntrancePreferences.setHasAcceptedData(true);
        EntrancePreferences.setUsePersonalData(context, acceptPersonalData);
        EntranceUtils.enableExternalUDLServices(context, acceptPersonalData);
        EntranceUtils.notifyXperiaServices(getScene().getContext(), acceptPersonalData);

        // With the approval screen enabled, it is built next to the welcome content and starts
        // hidden, so the welcome content fades out while the approval content fades in. Without
        // it, the page pops at once.
        if (useCTA) {
            createChinaTypeApprovalScreen();
            mCTAContent.setVisible(false);
            EntranceEffects.fadeOut(mWelcomeContent, 250L);
            EntranceEffects.fadeIn(mCTAContent, 250L, 250L);
        } else {
            MainView.getViewStack(getScene()).pop();
        }
    }

    /**
     * Shows the China type approval information with a remember checkbox and accept and deny buttons.
     */
    private void createChinaTypeApprovalScreen() {
        Scene scene = getScene();
        Context context = scene.getContext();

        // This depends on setup having sized the page already, like the welcome layout.
        float fillWidth = getWidth() - MARGIN * 2;

        mCTAContent = new Component(scene);
        mContent.addChild(mCTAContent);

        Label chinaTypeApprovalInfo = new Label(scene, R.string.china_type_approval_info,
                TextAppearance.SUBHEAD);
        chinaTypeApprovalInfo.setTextColor(Theme.LightPrimaryColorArgb);
        chinaTypeApprovalInfo.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        chinaTypeApprovalInfo.setTextMaxLinesUnlimited();
        chinaTypeApprovalInfo.setTextMaxWidth(fillWidth);
        mCTAContent.addChild(chinaTypeApprovalInfo);

        mCheckBoxCTAView = new CheckBox(context);
        mCheckBoxCTAView.setText(R.string.china_type_approval_remember_checkbox);
        mCheckBoxCTAView.setTextSize(TextAppearance.BODY1.getSize());
        mCheckBoxCTAView.setTextColor(Theme.LightSecondaryColorArgb);
        mCheckBoxCTAView.setSingleLine(false);
        ViewWrapper checkboxCTA = new ViewWrapper(scene, mCheckBoxCTAView);
        checkboxCTA.setForceViewToSize(false);
        // The checkbox takes the full text width but keeps its preferred height, because
        // setForceViewToSize(false) leaves its height to the wrapped view.
        checkboxCTA.setSize(fillWidth, ViewWrapper.PREFERRED);
        mCTAContent.addChild(checkboxCTA);

        RippleButton agreeButton = EntranceUtils.createMaterialButton(scene,
                R.string.china_type_approval_accept_button_text, true, new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        // Accepting records the checkbox state as the lasting acceptance and sets
                        // the temporary acceptance unconditionally, then pops the page.
                        EntrancePreferences.setHasAcceptedChinaTypeApproval(mCheckBoxCTAView.isChecked());
                        EntrancePreferences.setHasTemporarilyAcceptedChinaTypeApproval(true);
                        MainView.getViewStack(getScene()).pop();
                    }
                });
        mCTAContent.addChild(agreeButton);

        RippleButton cancelButton = EntranceUtils.createMaterialButton(scene,
                R.string.china_type_approval_deny_button_text, false, new ButtonListener.Adapter() {
                    @Override
                    public void onClick(Button button, float x, float y) {
                        // Denying leaves the whole view stack rather than just this page.
                        MainView.getViewStack(getScene()).exit();
                    }
                });
        mCTAContent.addChild(cancelButton);

        Component title = findByName(WELCOME_TITLE);
        // Info text, checkbox and accept button are each stacked half a GRID below the element
        // above, and the cancel button a full GRID below the accept button.
        Layouter.place(chinaTypeApprovalInfo, Float.MIN_VALUE, 0, title, Float.MIN_VALUE, 1);
        chinaTypeApprovalInfo.moveY(GRID * 0.5f);

        Layouter.place(checkboxCTA, Float.MIN_VALUE, 0, chinaTypeApprovalInfo, Float.MIN_VALUE, 1);
        checkboxCTA.moveY(GRID * 0.5f);

        Layouter.place(agreeButton, Float.MIN_VALUE, 0, checkboxCTA, Float.MIN_VALUE, 1);
        agreeButton.moveY(GRID * 0.5f);

        Layouter.place(cancelButton, Float.MIN_VALUE, 0, agreeButton, Float.MIN_VALUE, 1);
        cancelButton.moveY(GRID);

        // With the vertical arguments passed as Float.MIN_VALUE, this lines up the checkbox's left
        // edge with the accept button's left edge.
        Layouter.place(checkboxCTA, 0, Float.MIN_VALUE, agreeButton, 0, Float.MIN_VALUE);

        // When reached from continueFromWelcomeScreen, mContent still holds the fading welcome
        // content, so both groups are wrapped together here.
        layoutContent();
    }

    private void layoutContent() {
        // mContent is resized to enclose all its children before it is anchored, so anchoring uses
        // the true content height.
        Layouter.envelopChildren(mContent, true);

        boolean isTablet = EntranceUtils.isTablet(getScene().getContext());
        if (isTablet) {
            // On tablets the content's vertical center sits at 72 percent of the page height. On
            // phones its bottom edge sits on the page bottom and is then raised by one GRID.
            Layouter.place(mContent, Float.MIN_VALUE, 0.5f, this, Float.MIN_VALUE, 0.72f);
        } else {
            Layouter.place(mContent, Float.MIN_VALUE, 1.0f, this, Float.MIN_VALUE, 1.0f);
            mContent.move(0, -GRID);
        }

        Layouter.snapToPixel(mContent);
        Layouter.snapDescendantsToPixel(mContent);

        // When the content on a phone is taller than 47.5 percent of the page, the welcome image
        // is pushed up by the excess. Example: with a page height of 2000 the limit is 950, so
        // content 1100 high shifts the image up by 150. The image is placed back at the top first,
        // so repeated layouts do not add up their shifts.
        float maxContentHeight = getHeight() * 0.475f;
        Layouter.place(mAnimatingWelcomeImage, 0.5f, 0.0f, getScene(), 0.5f, 0.0f);
        if (!isTablet && mContent.getHeight() > maxContentHeight) {
            mAnimatingWelcomeImage.move(0f, -(mContent.getHeight() - maxContentHeight));
        }
    }
}
