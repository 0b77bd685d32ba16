/*
 * Wraps a Question in a DialogCard that is built once, in the constructor, from the stored inputs.
 * A TwoChoicesQuestion gets a two-choice component, and any other question gets an empty one. The
 * holder listens on two sides. Dismissal from the backdrop plate is forwarded to the
 * DismissableCardListener. A selection from the choice component maps index 0 or 1 to the matching
 * response, which the dialog then shows. Callers take the finished dialog from getCard.
 */
package com.velnenor.entrance.landingpage.cards;

import com.velnenor.entrance.landingpage.DismissEnablingPlate;
import com.velnenor.entrance.landingpage.DismissableCardListener;
import com.velnenor.entrance.landingpage.LayoutChangeListener;
import com.velnenor.entrance.landingpage.cards.dialog.ChoiceListener;
import com.velnenor.entrance.landingpage.cards.dialog.DialogCard;
import com.velnenor.entrance.landingpage.cards.dialog.TwoChoiceComponent;
import com.velnenor.entrance.sdk.data.Question;
import com.velnenor.entrance.sdk.data.TwoChoicesQuestion;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.ScrollContainer;
import com.velnenor.flix.components.modifiers.ResizeModifier;

public class QuestionCardHolder implements DismissEnablingPlate.DismissListener, ChoiceListener {

    private DismissableCardListener mListener;
    private final LayoutChangeListener mLayoutChangeListener;

    private Scene mScene;
    private ScrollContainer mScrollView;
    private DialogCard mDialog;
    private Question mQuestion;
    private Component mChoiceComponent;

    /**
     * @param scene The scene of this question card holder.
     * @param question A Question object to show in this card.
     * @param scrollView The ScrollView that the question is presented to inside.
     * @param listener A listener to notify when the dialog is dismissed.
     * @param layoutChangeListener The object that should be notified about layout change events.
     */
    public QuestionCardHolder(Scene scene, Question question,
            ScrollContainer scrollView, DismissableCardListener listener,
            final LayoutChangeListener layoutChangeListener) {

        mListener = listener;
        mLayoutChangeListener = layoutChangeListener;
        mScene = scene;
        mQuestion = question;
        mScrollView = scrollView;

        // setUpContent reads every field assigned above, so it has to run after them.
        setUpContent();
    }

    private void setUpContent() {
        if (mQuestion instanceof TwoChoicesQuestion) {
            TwoChoicesQuestion twoChoiceQuestion = (TwoChoicesQuestion) mQuestion;
            mChoiceComponent = new TwoChoiceComponent(mScene,
                    twoChoiceQuestion.getFirstChoiceLabel(),
                    twoChoiceQuestion.getSecondChoiceLabel(), this);
        } else {
            // An empty placeholder, so the DialogCard still receives a choice component when the
            // question type has no choice UI.
            mChoiceComponent = new Component(mScene); // Empty
        }

        mDialog = new DialogCard(mScene, mQuestion.getTitle(), mQuestion.getQuestion(),
                mChoiceComponent, mLayoutChangeListener);

        // The plate gets the dialog, the scroll container and this holder, which it reports to
        // through onDismiss.
        DismissEnablingPlate background = new DismissEnablingPlate(mScene, mDialog,
                mScrollView, this);
        background.setPivotPoint(0.5f, 0);
        background.setBackgroundColor(0xff1a1a1a);

        background.addModifier(new ResizeModifier(mDialog));

        // Index 0 makes the plate the dialog's first child, ahead of whatever the DialogCard
        // already holds.
        mDialog.addChildAt(0, background);
    }

    /**
     * @return The dialog question card to present.
     */
    public DialogCard getCard() {
        return mDialog;
    }

    @Override
    public void onDismiss() {
        mListener.onDismissed(mDialog, false);
    }

    @Override
    public void onChoiceSelected(int index) {

        // Stays null for questions that are not TwoChoicesQuestion and for any index other than 0
        // or 1, and showResponse then receives that null.
        String response = null;

        if (mQuestion instanceof TwoChoicesQuestion) {
            if (index == 0) {
                response = ((TwoChoicesQuestion)mQuestion).getFirstChoiceResponse();
            } else if (index == 1) {
                response = ((TwoChoicesQuestion)mQuestion).getSecondChoiceResponse();
            }
        }

        mDialog.showResponse(response);
    }
}
