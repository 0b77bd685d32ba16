package com.velnenor.entrance.dialogs;

import android.text.Layout;

import com.velnenor.entrance.R;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.animatedbars.AnimatedLauncherIcon;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Fill;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

/**
 * View with general information about the application.
 */
public class AboutView extends Component {
    private static final int GRID = U.GRID;
    /**
     * Two grid units on each side, so text labels wrap at the width minus 2 * MARGIN.
     */
    private static final int MARGIN = 2 * GRID;

    private Component mContent;
    private Fill mBottomColor;
    private AnimatingWelcomeImage mAnimatingWelcomeImage;
    private AnimatedLauncherIcon mAnimatingIcon;

    /**
     * Creates new instance of AboutView. Call
     * {@link #setup} after you have added this component to the scene.
     *
     * @param scene Scene in which this component will be displayed
     */
    public AboutView(Scene scene) {
        super(scene);
        // make touches outside of the dialog eat up the touch to avoid
        // back-pressing the dialog with touches outside of the dialog
        Button outsideButton = new Button(scene);
        addChild(outsideButton);
        outsideButton.setInfiniteArea(true);

        mContent = new Component(scene);
        addChild(mContent);
        prepareForDrawing();
    }

    /**
     * Call this upon showing the view. Sets up the content of the view.
     */
    public void showView() {
        Scene scene = getScene();
        // The view always fills the whole scene, whatever size it had before.
        setup(scene.getWidth(), scene.getHeight());
        animateWelcomeScreen();
    }

    /**
     * Call this upon hiding the view. Clears up the animations.
     */
    public void hideView() {
        // Remove animations
        mAnimatingWelcomeImage.removeAnimations();
        // Only the welcome image has animations removed here; the icon and content are just
        // released.
        mAnimatingWelcomeImage = null;
        mAnimatingIcon = null;
        mContent = null;
    }

    /**
     * Initial setup of all components, called when this view is shown.
     *
     * @param width  The width of this component.
     * @param height The height of this component.
     */
    public void setup(float width, float height) {
        setSize(width, height);
        Scene scene = getScene();
        if (mContent == null) {
            mContent = new Component(scene);
            addChild(mContent);
        }
        mContent.setSizeToParent();
        mBottomColor = new Fill(scene, Theme.WelcomeScreenGroundColor);
        // Inserted before mContent in the child order so the ground color sits behind the content.
        addChildBefore(mContent, mBottomColor);
        Layouter.place(mBottomColor, 0.5f, 0.5f, scene, 0.5f, 0.5f);

        // Top image
        mAnimatingWelcomeImage = new AnimatingWelcomeImage(scene);
        // Placed between the ground fill and the content, keeping the image above the fill but
        // under the icon and labels.
        addChildAfter(mBottomColor, mAnimatingWelcomeImage);
        Layouter.place(mAnimatingWelcomeImage, 0.5f, 0f, scene, 0.5f, 0f);

        // Launcher icon
        mAnimatingIcon = new AnimatedLauncherIcon(scene,
                U.xdpi(256.0f), false);
        mContent.addChild(mAnimatingIcon);
        // The icon's top center meets the image's bottom center, then moves up 3.1 grid units to
        // overlap the image.
        Layouter.place(mAnimatingIcon, 0.5f, 0f, mAnimatingWelcomeImage, 0.5f, 1f);
        mAnimatingIcon.move(0, -3.1f * GRID);

        Button button = new Button(scene);
        // The click area matches the icon and is its child, so it follows the icon. The click
        // position comes from the source event rather than the x and y arguments.
        button.setSizeTo(mAnimatingIcon);
        button.addButtonListener(new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                ExploreCompetition.registerAboutLogoClicked(AboutView.this.getScene(),
                        button.getSourceEvent().getX(), button.getSourceEvent().getY());
            }
        });
        mAnimatingIcon.addChild(button);

        // App name
        Label appName = new Label(scene, R.string.app_name, TextAppearance.HEADLINE);
        appName.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        mContent.addChild(appName);
        Layouter.place(appName, 0.5f, 0, mAnimatingIcon, 0.5f, 1f);
        appName.move(0, GRID * 0.8f);

        // Description
        Label description = new Label(scene, R.string.discover_hint, TextAppearance.SUBHEAD);
        description.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        description.setTextMaxLinesUnlimited();
        description.setTextMaxWidth(width - 2 * MARGIN);
        mContent.addChild(description);
        Layouter.place(description, 0.5f, 0, appName, 0.5f, 1f);
        description.move(0, GRID * 0.8f);

        // The bottom-most label so far; the company name is placed under it, so it follows the
        // version when there is one and the description otherwise.
        Component lastView = description;

        // Version label, only when the version is known
        String version = EntranceUtils.getClientVersion(getScene().getContext());
        // With no known version the label is skipped and nothing is left reserved for it.
        if (version != null) {
            version = getScene().getContext().getResources().
                    getString(R.string.about_version).trim() + " " + version;
            Label appVersion = new Label(scene, version, TextAppearance.SUBHEAD);
            appVersion.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
            appVersion.setTextMaxWidth(width - 2 * MARGIN);
            mContent.addChild(appVersion);
            Layouter.place(appVersion, 0.5f, 0, description, 0.5f, 1f);
            appVersion.move(0, GRID * 1.7f);
            lastView = appVersion;
        }
        // Company name
        Label sony = new Label(scene, "Example Corp", TextAppearance.SUBHEAD);
        sony.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        sony.setTextMaxWidth(width - 2 * MARGIN);
        sony.setTextColor(0xFF343434);
        mContent.addChild(sony);
        Layouter.place(sony, 0.5f, 0, lastView, 0.5f, 1f);
        sony.move(0, GRID * 1.0f);

    }

    /**
     * Animates in the images in the welcome screen
     */
    private void animateWelcomeScreen() {
        mAnimatingWelcomeImage.runIntroAnimation(500L);
        mAnimatingIcon.animateBars(2000);

        // Hidden first so the fade starts from invisible instead of flashing the content fully
        // shown.
        mContent.setVisible(false);
        EntranceEffects.fadeIn(mContent, 800L, 600L);
    }
}
