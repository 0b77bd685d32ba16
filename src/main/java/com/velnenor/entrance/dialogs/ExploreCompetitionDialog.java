/*
 * Shows a frameless countdown dialog for the competition: a scaled background image with a
 * vertical column of a last-chance heading, instructions, a running ExploreTimer and one action
 * button stacked on it. The static sMoreTime flag is shared by every instance, so the more-time
 * offer is shown only while it is false and the competition timer has started; otherwise an OK
 * button is shown. The timer's stop callback and the OK button both pop the view stack. Whenever
 * this view is hidden, onHideView starts the competition through ExploreCompetition.
 */
package com.velnenor.entrance.dialogs;

import android.graphics.Typeface;
import android.text.Layout;

import com.velnenor.entrance.R;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.minigames.ExploreCompetition;
import com.velnenor.entrance.minigames.ExploreTimer;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.util.U;

/**
 * Dialog that displays during competition countdown
 */
public class ExploreCompetitionDialog extends ViewDialog implements ViewStackView {

    /**
     * Read once in the constructor; it picks the larger text sizes, e.g. 28 rather than 22 dp for
     * the heading.
     */
    private boolean mIsTablet;
    /**
     * Static, so it outlives each dialog instance; it is set by a more-time click and cleared only
     * by resetMoreTime.
     */
    private static boolean sMoreTime;

    public static void resetMoreTime() {
        sMoreTime = false;
    }

    public ExploreCompetitionDialog(Scene scene) {
        // CHOICES_NONE asks the base class for no choice buttons; the content below adds its own
        // OK or more-time button.
        super(scene, 0, CHOICES_NONE);
        mIsTablet = EntranceUtils.isTablet(mScene.getContext());
    }

    @Override
    protected NinePatchImage createFrame() {
        // The base frame is still built but hidden, so only the points_dialog background is seen.
        NinePatchImage frame = super.createFrame();
        frame.setVisible(false);
        return frame;
    }

    @Override
    public void onHideView(ViewStack viewStack, ViewChange type, ViewStackView hiddenBy, ViewChangeCallback callBack) {
        super.onHideView(viewStack, type, hiddenBy, callBack);
        // Runs after the base hide handling, so the competition starts however the dialog leaves
        // the screen.
        ExploreCompetition.startCompetition(getScene());
    }

    @Override
    protected Label createTitle() {
        // An empty label, so the dialog shows no title text.
        return new Label(getScene());
    }

    @Override
    protected Component onCreateDialogContent() {
        int textsize;
        Component dialogContent = new Component(getScene());
        Image background = new Image(mScene, R.drawable.points_dialog);
        // The background is scaled to 90% of the scene width, and its width then bounds the text:
        // 75% for the heading, 88% for the instructions, 60% for the more-time message.
        background.setSizeToFitWidth(mScene.getWidth() * 0.9f);

        dialogContent.addChild(background);
        // dialogContent takes the background's size before the text column is added on top.
        dialogContent.setSizeToChildren();

        Component competitionDialogContent = new Component(getScene());

        Label lastChance = new Label(mScene, R.string.competition_last_chance);
        lastChance.setTextTypefaceStyle(Typeface.BOLD);
        lastChance.setTextColor(0xffecd66b);
        textsize = mIsTablet ? 28 : 22;
        lastChance.setTextSizeDp(textsize);
        lastChance.setTextMaxLines(2);
        lastChance.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        lastChance.setTextMaxWidth(background.getWidth() * 0.75f);

        competitionDialogContent.addChild(lastChance);

        Label info = new Label(mScene, R.string.competition_instructions4);
        info.setTextTypefaceStyle(Typeface.BOLD);
        info.setTextColor(0xffecd66b);
        // This value is also passed to the timer below, so the timer text matches the instruction
        // size (18 dp on tablets, 16 on phones).
        textsize = mIsTablet ? 18 : 16;
        info.setTextSizeDp(textsize);
        info.setTextMaxLines(3);
        info.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        info.setTextMaxWidth(background.getWidth() * 0.88f);

        competitionDialogContent.addChild(info);

        ExploreTimer timeContainer = new ExploreTimer(mScene, true, 0xff7ed321, textsize);
        // The dialog closes only if the competition reports the time is up; a stop for any other
        // reason leaves it open.
        timeContainer.start(new ExploreTimer.onStoppedListener() {
            @Override
            public void onStopped() {
                if (ExploreCompetition.isTimeUp()) {
                    MainView.getViewStack(getScene()).back();
                }
            }
        });
        competitionDialogContent.addChild(timeContainer);

        // The heading sits top-centred in the column, and each later item is centred under the one
        // before it, then moved down U.dpi(32).
        Layouter.place(lastChance, 0.5f, 0, competitionDialogContent, 0.5f, 0);
        Layouter.place(info, 0.5f, 0, lastChance, 0.5f, 1f);
        info.moveY(U.dpi(32));
        Layouter.place(timeContainer, 0.5f, 0, info, 0.5f, 1f);
        timeContainer.moveY(U.dpi(32));

        // Extra time is offered only while it has not been taken and the competition timer is
        // running; in every other case the OK button is shown.
        if (!sMoreTime && ExploreCompetition.isTimerStarted()) {
            Component button = createMoreTimeButton(background.getWidth() * 0.6f);
            competitionDialogContent.addChild(button);
            Layouter.place(button, 0.5f, 0, timeContainer, 0.5f, 1f);
            button.moveY(U.dpi(32));
        } else {
            Component button = createOkButton();
            competitionDialogContent.addChild(button);
            Layouter.place(button, 0.5f, 0, timeContainer, 0.5f, 1f);
            button.moveY(U.dpi(32));
        }

        if (EntranceUtils.isBidi(mScene.getContext())) {
            // Only the timer is mirrored for bidirectional locales; the labels are centred and
            // need no mirroring.
            timeContainer.mirrorLayout();
        }

        ExploreCompetition.createBlurredComponent(lastChance);
        ExploreCompetition.createBlurredComponent(info);
        // The column is sized to its placed children only after all moves, then laid over the
        // background.
        Layouter.envelopChildren(competitionDialogContent);
        dialogContent.addChild(competitionDialogContent);

        return dialogContent;
    }

    private Component createOkButton() {
        Button button = new Button(mScene);
        NinePatchImage buttonImage = new NinePatchImage(mScene, R.drawable.get_theme);
        Label buttonLabel = new Label(mScene, R.string.dialog_ok_button);
        buttonLabel.setTextColor(0xff7ed321);
        buttonLabel.setTextSizeDp(mIsTablet ? 16 : 14);
        buttonImage.addChild(buttonLabel);
        // The nine-patch is padded around the label by U.GRID in width and U.xdpi(2) in height.
        buttonImage.setContentSize(buttonLabel.getWidth() + U.GRID * 1, buttonLabel.getHeight() + U.xdpi(2));
        button.addChild(buttonImage);
        button.setSizeTo(buttonImage);
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // Pops this dialog off the view stack.
                MainView.getViewStack(getScene()).back();
            }
        });
        ExploreCompetition.createBlurredComponent(buttonLabel);
        return button;
    }

    private Component createMoreTimeButton(float maxWidth) {
        Button button = new Button(mScene);
        NinePatchImage buttonImage = new NinePatchImage(mScene, R.drawable.get_theme);
        Label buttonLabel = new Label(mScene, R.string.competition_last_chance_text5);
        int textsize = mIsTablet ? 16 : 14;
        buttonLabel.setTextSizeDp(textsize);
        buttonLabel.setTextColor(0xff7ed321);
        buttonImage.addChild(buttonLabel);
        buttonImage.setContentSize(buttonLabel.getWidth() + U.GRID * 1, buttonLabel.getHeight() + U.xdpi(2));
        button.addChild(buttonImage);
        button.setSizeTo(buttonImage);
        // A replacement message, hidden until the click, is wrapped to maxWidth on at most two
        // lines.
        final Label moreTimeLabel = new Label(mScene, R.string.competition_last_chance_text6);
        moreTimeLabel.setTextMaxLines(2);
        textsize = mIsTablet ? 18 : 16;
        moreTimeLabel.setTextSizeDp(textsize);
        moreTimeLabel.setTextColor(0xff7ed321);
        moreTimeLabel.setLayoutAlignment(Layout.Alignment.ALIGN_CENTER);
        moreTimeLabel.setTextMaxWidth(maxWidth);
        button.addChild(moreTimeLabel);
        moreTimeLabel.setVisible(false);
        button.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                // The flag is set first so that any later instance shows OK instead. The listener
                // then removes itself, so extra time is requested once even if the button is
                // tapped again while the image fades out and the message fades in.
                sMoreTime = true;
                button.removeButtonListener(this);
                EntranceEffects.fadeOut(buttonImage, 250);
                EntranceEffects.fadeIn(moreTimeLabel, 250, 150);
                ExploreCompetition.getMoreTime();
            }
        });
        ExploreCompetition.createBlurredComponent(buttonLabel);
        ExploreCompetition.createBlurredComponent(moreTimeLabel);
        return button;
    }
}
