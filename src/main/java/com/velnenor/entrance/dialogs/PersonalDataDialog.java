/*
 * Asks the user to consent to personal data use, with OK and cancel buttons relabelled as not-now
 * and agree. Accepting enables the external services, stores the preference and sends a
 * notification with true; dismissing disables the services and sends the notification with false,
 * but never writes the preference. The content puts an age disclaimer on top and, below it, a
 * native TextView in a ViewWrapper whose clickable text pushes a PersonalDataInfoDialog.
 */
package com.velnenor.entrance.dialogs;

import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.U;

/**
 * Dialog explaining that personal data will be used.
 */
public class PersonalDataDialog extends ViewDialog implements ViewStackView {

    public PersonalDataDialog (Scene scene) {
        super(scene, R.string.personal_data_title, CHOICES_OK_CANCEL);
        addListener(new Listener() {
            @Override
            public void onDismissedDialog(ViewDialog dialog) {
                EntranceUtils.enableExternalUDLServices(getScene().getContext(), false);
                EntranceUtils.notifyXperiaServices(getScene().getContext(), false);
            }
            @Override
            public void onAcceptedDialog(ViewDialog dialog) {
                EntranceUtils.enableExternalUDLServices(getScene().getContext(), true);
                EntrancePreferences.setUsePersonalData(getScene().getContext(), true);
                EntranceUtils.notifyXperiaServices(getScene().getContext(), true);
            }
        });
    }

    @Override
    public float getDialogMaxHeight() {
        // The height is capped first, then scaled: for a 1600 px view that is under the cap, 1600
        // × 0.48 = 768 px.
        return  Math.min(getHeight(), U.xdpi(1920)) * 0.48f;
    }

    @Override
    protected Component createTwoButtons() {
        // The not-now label is passed first and the agree label second.
        return createTwoButtons(R.string.welcome_screen_not_now_button_text, R.string.welcome_screen_agree_button_text);
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewChange type, ViewStackView hiddenBy, ViewChangeCallback callBack) {
        super.onShowView(viewStack, type, hiddenBy, callBack);
    }

    @Override
    protected Label createTitle() {
        Label title = super.createTitle();
        if(!EntranceUtils.isTablet(getScene().getContext())) {
            // Phones get an 18 sp title; tablets keep the base title size.
            title.setTextSizeSp(18);
        }

        return title;
    }

    @Override
    protected Component onCreateDialogContent() {

        Component welcomeContent = new Component(getScene());

        // A native TextView carries the clickable span, and LinkMovementMethod routes taps to it.
        TextView textView = new TextView(getScene().getActivity());
        textView.setTypeface(TextAppearance.CAPTION.getTypeface());
        // TextView.setTextSize(float) reads the CAPTION size in sp.
        textView.setTextSize(TextAppearance.CAPTION.getSize());
        textView.setTextColor(Theme.DialogPrimaryButtonTextArgb);
        textView.setLinkTextColor(Theme.HyperLinkColorArgb);
        textView.setSingleLine(false);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(WelcomeView.createClickableText(
                        getScene().getContext().getResources().getText(R.string.startup_dialog_legal_info_personal_data_linked2),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The link pushes the info dialog on the view stack above this
                                // one.
                                PersonalDataInfoDialog dialog = new PersonalDataInfoDialog(getScene());
                                MainView.getViewStack(getScene()).push(dialog);
                            }
                        })
        );

        // The wrapper is the max width minus two grid units wide and 30% of the max width high.
        ViewWrapper personalDataDisclaimer = new ViewWrapper(getScene(), textView,
                getDialogMaxWidth() - U.GRID * 2, getDialogMaxWidth() * 0.30f);

        welcomeContent.addChild(personalDataDisclaimer);

        Label ageDisclaimer = new Label(getScene(), R.string.startup_dialog_legal_info_age, TextAppearance.CAPTION);
        ageDisclaimer.setTextColor(Theme.DialogPrimaryButtonTextArgb);
        ageDisclaimer.setTextMaxLines(3);
        // The age text wraps at the wrapper's width on at most three lines.
        ageDisclaimer.setTextMaxWidth(personalDataDisclaimer.getWidth());

        welcomeContent.addChild(ageDisclaimer);
        // The age disclaimer is centred at the top, then moved down one grid unit; the personal
        // data text is placed left-aligned below it with another grid unit of gap.
        Layouter.place(ageDisclaimer, 0.5f, 0, welcomeContent, 0.5f, 0);
        ageDisclaimer.moveY(U.GRID);

        Layouter.place(personalDataDisclaimer, 0, 0, ageDisclaimer, 0, 1);
        personalDataDisclaimer.moveY(U.GRID);
        // The content is sized to enclose both children after they are placed.
        Layouter.envelopChildren(welcomeContent);
        return welcomeContent;
    }
}
