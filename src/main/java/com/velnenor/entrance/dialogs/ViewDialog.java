/*
 * Shows a modal dialog as a view on the app's view stack: a themed frame with an optional title
 * and icon, content supplied by a subclass, and zero, one or two buttons, all over a full-area
 * background button that asks the stack to go back. The constructors store the title and choice
 * value, and create() then builds the component tree once. create() also registers a layout
 * handler that sizes and stacks the title, content, frame and button row on each layout, creating
 * the content on the first pass if nothing created it before. When the dialog is pushed,
 * onShowView hides and locks the action bar and plays the open animation once the stack change
 * finishes; when it is popped, onHideView holds the stack until the close animation ends. Button
 * clicks and back presses are reported to registered listeners, and the OK and Cancel buttons also
 * pop the dialog from the stack.
 */
package com.velnenor.entrance.dialogs;

import android.graphics.LightingColorFilter;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.velnenor.entrance.R;
import com.velnenor.entrance.detailview.DetailView;
import com.velnenor.entrance.landingpage.CardPage;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.EntranceActionBar;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.NinePatchImage;
import com.velnenor.flix.components.PaddedRectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.ComponentAnimation;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;
import com.velnenor.flix.util.Animation;
import com.velnenor.flix.util.U;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays stateful dialogs on the top level.
 */
public class ViewDialog extends Component implements ViewStackView {

    /**
     * Fractions of the capped component width and height, used by getDialogMaxWidth and
     * getDialogMaxHeight.
     */
    protected static final float DIALOG_WIDTH = 0.8f;
    protected static final float DIALOG_HEIGHT = 0.7f;
    /**
     * Set on the frame's paint in createFrame; a LightingColorFilter multiplies each color channel
     * of the frame image and then adds an offset to it.
     */
    protected static final LightingColorFilter DEFAULT_COLOR_FILTER =
            new LightingColorFilter(0x00ffffff, 0x00232323);
    /**
     * Horizontal gap used as the title container's left and right inner margin and, when there is
     * an icon, as the gap between icon and title; the title width limit subtracts it twice without
     * an icon and three times with one.
     */
    protected static final int TITLE_PADDING_X = U.xdpi(48f);
    protected static final int ICON_SIZE = U.xdpi(180f, 0.2f);
    protected static final float BUTTON_HEIGHT = U.xdpi(150f, 0.2f);
    protected static final float TITLE_HEIGHT = U.xdpi(180f, 0.2f);
    /**
     * Title row height when an icon is set: the icon size plus twice the padding, e.g. an icon of
     * 180 and a padding of 48 give 276.
     */
    protected static final float TITLE_HEIGHT_ICON = ICON_SIZE + TITLE_PADDING_X * 2;

    /**
     * Any other value gives no buttons.
     */
    public static final int CHOICES_NONE = 0;
    public static final int CHOICES_OK = 1;
    public static final int CHOICES_OK_CANCEL = 2;

    /**
     * Receives the outcome: OK clicks call onAcceptedDialog, while Cancel clicks and back presses
     * that are not blocked call onDismissedDialog.
     */
    public interface Listener {
        /**
         * No-op implementation, so a listener can override only the callback it needs.
         */
        abstract class Adapter implements Listener {
            @Override
            public void onDismissedDialog(ViewDialog dialog) {
            }

            @Override
            public void onAcceptedDialog(ViewDialog dialog) {
            }
        }
        public void onDismissedDialog(ViewDialog dialog);
        public void onAcceptedDialog(ViewDialog dialog);
    }

    /**
     * Resource id of the title, used only when mTitleString is null; the String constructors pass
     * 0 here.
     */
    protected final int mTitleResId;
    protected final String mTitleString;
    /**
     * One of the CHOICES_ constants; it picks the button row in createButtons and decides whether
     * the bottom divider shows.
     */
    protected final int mChoices;
    /**
     * setIcon replaces its contents with a single icon; whether it has children switches the title
     * layout between the icon form and the text-only form.
     */
    protected Component mIconContainer;
    /**
     * Created by createDialogContent the first time it is needed and kept from then on.
     */
    protected Component mDialogContent;
    /**
     * Set by the layout handler on each layout; zero until the first layout runs.
     */
    protected float mDialogContentMaxWidth;
    protected float mDialogContentMaxHeight;
    /**
     * Parent of the frame, buttons, title, dividers and content; the open and close animations
     * move this component, and it stays hidden until the open animation starts.
     */
    protected Component mDialog;

    /**
     * Created on the first addListener call, so null means no listener was ever added.
     */
    protected List<Listener> mListeners;

    /**
     * Set true by OK and false by Cancel; a back press leaves it unchanged.
     */
    protected boolean mAcceptedDialog;

    /**
     * When true, onBack consumes the press without notifying listeners; set through
     * setBackEnabled.
     */
    protected boolean mBackDisabled;

    /**
     * Constructor. Defaults to an OK button.
     * @param scene scene
     * @param title title of dialog
     */
    public ViewDialog(Scene scene, String title) {
        this(scene, title, CHOICES_OK);
    }

    /**
     * Constructor.
     * @param scene scene
     * @param title title of dialog
     * @param choices either CHOICES_NONE, CHOICES_OK or CHOICES_OK_CANCEL.
     */
    public ViewDialog(Scene scene, String title, int choices) {
        // A null title becomes an empty string, so createTitle takes the string path instead of
        // looking up resource 0.
        this(scene, 0, title == null ? "" : title, choices);
    }

    /**
     * Constructor. Defaults to an OK button.
     * @param scene scene
     * @param titleResId resource id of title of dialog
     */
    public ViewDialog(Scene scene, int titleResId) {
        this(scene, titleResId, CHOICES_OK);
    }

    /**
     * Constructor.
     * @param scene scene
     * @param titleResId resource id of title of dialog
     * @param choices either CHOICES_NONE, CHOICES_OK or CHOICES_OK_CANCEL.
     */
    public ViewDialog(Scene scene, int titleResId, int choices) {
        // A null string makes createTitle load the title from titleResId.
        this(scene, titleResId, null, choices);
    }

    /**
     * Constructor.
     * @param scene scene
     * @param titleResId resource id of title of dialog
     * @param choices either CHOICES_NONE, CHOICES_OK or CHOICES_OK_CANCEL.
     */
    public ViewDialog(Scene scene, int titleResId, String titleString, int choices) {
        super(scene);
        mTitleResId = titleResId;
        mTitleString = titleString;
        mChoices = choices;
        // The whole component tree is built here, so any create hook a subclass overrides runs
        // before that subclass's own constructor body has set its fields.
        create();
    }

    @Override
    public void onShowView(final ViewStack container, ViewChange change, ViewStackView oldView,
            final ViewChangeCallback callback) {
        // Dims the card page or detail view underneath by setting its blurred screenshot to the
        // theme's behind-dialog colour and visibility; other view types are left as they are.
        if (oldView instanceof CardPage) {
            ((CardPage) oldView).setBlurredScreenshotVisibility(
                    Theme.BehindDialogRgb, Theme.BehindDialogVisibility);
        } else if (oldView instanceof DetailView) {
            ((DetailView) oldView).setBlurredScreenshotVisibility(
                    Theme.BehindDialogRgb, Theme.BehindDialogVisibility);
        }
        // The open animation is scheduled only on a push, and only after the stack finishes its
        // change, so the dialog slides in once it is in place.
        if (change == ViewChange.Push) {
            ViewChangeFinishedListener listener = new ViewChangeFinishedListener() {
                @Override
                public void onViewChangeFinished() {
                    open(null);
                }
            };
            callback.addListener(listener);
        }

        // Hide and lock action bar while ViewDialog is shown
        EntranceActionBar actionBar = MainView.getActionBar(getScene());
        if (actionBar != null) {
            actionBar.hide();
            actionBar.lockToHiddenState();
        }
    }

    @Override
    public void onHideView(final ViewStack container, ViewChange change, ViewStackView oldView,
            final ViewChangeCallback callback) {
        // On a pop the stack is told to wait: notReady is called before the close animation starts
        // and ready only from its finish callback, so the dialog is not removed while it is still
        // animating out. Other changes return at once.
        if (change == ViewChange.Pop) {
            callback.notReady();
            close(new Runnable() {
                @Override
                public void run() {
                    callback.ready();
                }
            });
        }
    }

    @Override
    public void onViewChange(ViewStack container, ViewChange change, ViewStackView newView) {
        // Do nothing
    }

    @Override
    public boolean onBack(ViewStack container) {
        // Returns true only when back is disabled, which consumes the press; otherwise every
        // listener hears onDismissedDialog, and returning false leaves the back handling to the
        // caller.
        boolean handled = false;
        if (mBackDisabled) {
            handled = true;
        } else {
            int nbr = mListeners != null ? mListeners.size() : 0;
            for (int i = 0; i < nbr; i++) {
                mListeners.get(i).onDismissedDialog(this);
            }
        }
        return handled;
    }

    /**
     * @return true if the dialog has been accepted by user.
     */
    public boolean hasAcceptedDialog() {
        return mAcceptedDialog;
    }

    /**
     * @return the dialog max width.
     */
    public float getDialogMaxWidth() {
        // The width is capped at the scaled 1080 value before taking 80 percent, e.g. a 600 pixel
        // wide component under that cap gives 480.
        return Math.min(getWidth(), U.xdpi(1080f)) * DIALOG_WIDTH;
    }

    /**
     * @return the dialog max height.
     */
    public float getDialogMaxHeight() {
        // Same rule for the height, with a 1920 cap and 70 percent, e.g. a 1000 pixel height under
        // the cap gives 700.
        return Math.min(getHeight(), U.xdpi(1920f)) * DIALOG_HEIGHT;
    }

    /**
     * Returns the max width for the dialog content.
     *
     * @return the content width
     */
    public float getDialogContentMaxWidth() {
        return mDialogContentMaxWidth;
    }

    /**
     * Returns the max height for the dialog content.
     *
     * @return the content height
     */
    public float getDialogContentMaxHeight() {
        return mDialogContentMaxHeight;
    }

    /**
     * Method used to create dialog content where that is needed.
     */
    public void createDialogContent() {
        // The guard makes repeated calls harmless: the layout handler calls this on every layout
        // and subclasses may call it earlier, but the content is created and added to mDialog only
        // once.
        if (mDialogContent == null) {
            mDialogContent = onCreateDialogContent();
            mDialog.addChild(mDialogContent);
        }
    }

    /**
     * Method used to set dialog content size.
     */
    protected void onSetDialogContentSize(float w, float h) {
        // Called from the layout handler with the content's max width and height; an override can
        // give the content a smaller size, and the frame then follows the content's actual height.
        mDialogContent.setSize(w, h);
    }

    protected void create() {
        final Scene scene = getScene();

        // Full-area button added first, so it sits under the dialog; taps outside the dialog body
        // reach it and ask the view stack to go back.
        Button clickableBackground = new Button(scene);
        addChildFirst(clickableBackground);
        clickableBackground.setInfiniteArea(true);
        clickableBackground.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button component, float x, float y) {
                ViewStack container = MainView.getViewStack(getScene());
                if (container != null) {
                    container.back();
                }
            }
        });

        // mDialog is drawn with a 2D projection, while the open and close animations switch this
        // outer component's projection to 3D and back.
        mDialog = new Component(scene);
        mDialog.setCameraProjection(PROJECTION_2D);
        addChild(mDialog);

        // Kept hidden until the open animation makes it visible at its start, so the dialog does
        // not appear at its final place before sliding in.
        mDialog.setVisible(false);

        final NinePatchImage frame = createFrame();
        mDialog.addChild(frame);

        // Children are added in this order: frame, buttons, title container holding icon and
        // title, then the two dividers; the content is added last, by createDialogContent.
        final Component buttons = createButtons();
        mDialog.addChild(buttons);

        final Component titleContainer = createTitleContainer();
        mDialog.addChild(titleContainer);

        mIconContainer = createIconContainer();
        titleContainer.addChild(mIconContainer);

        final Label title = createTitle();
        titleContainer.addChild(title);

        final PaddedRectangle dividerTop = new PaddedRectangle(scene, Theme.DividerArgb);
        mDialog.addChild(dividerTop);

        final PaddedRectangle dividerBottom = new PaddedRectangle(scene, Theme.DividerArgb);
        mDialog.addChild(dividerBottom);

        addLayoutHandler(new Component.LayoutHandler() {
            @Override
            public void onLayout(Component component, float width, float height) {
                setSize(width, height);

                float dialogWidth = getDialogMaxWidth();
                float dialogHeight = getDialogMaxHeight();

                // Title row height is zero when the title has no text, the taller icon height when
                // setIcon added an icon, and the plain title height otherwise.
                float titleHeight = title.hasText() ?
                        (mIconContainer.hasChildren() ? TITLE_HEIGHT_ICON : TITLE_HEIGHT) : 0f;

                mDialogContentMaxWidth = dialogWidth;
                // The content gets what is left of the dialog height after the button row and the
                // title row, e.g. 700 minus 150 minus 180 gives 370.
                mDialogContentMaxHeight = dialogHeight - BUTTON_HEIGHT - titleHeight;
                // The content must exist before it is sized and placed below, so it is created
                // here on the first layout if nothing created it earlier.
                createDialogContent();

                onSetDialogContentSize(getDialogContentMaxWidth(), getDialogContentMaxHeight());

                mDialog.setSize(dialogWidth, dialogHeight);

                buttons.setSize(dialogWidth, BUTTON_HEIGHT);
                buttons.layout();

                titleContainer.setSize(dialogWidth, titleHeight);
                title.setTextMaxWidth(dialogWidth - TITLE_PADDING_X * 2);

                // The frame wraps the title row and the content's actual height, not the max, so
                // short content gives a frame shorter than dialogHeight.
                frame.setContentSize(dialogWidth, mDialogContent.getHeight() + titleHeight);
                frame.layout();

                // Stacks the parts edge to edge: the frame's bottom-centre anchor goes to the
                // button row's top-centre, the title container sits at the frame's top edge, and
                // the content is later placed just past the title container.
                Layouter.place(frame, 0.5f, 1f, buttons, 0.5f, 0f);
                Layouter.place(titleContainer, 0.5f, 0f, frame, 0.5f, 0f);

                // With an icon, the title width loses three paddings (left margin, gap after the
                // icon, right margin) plus the icon width, e.g. 800 minus 144 minus 180 leaves
                // 476; the title is placed after the icon and then moved right by one padding.
                if (mIconContainer.hasChildren()) {
                    // has icon and title
                    title.setTextMaxWidth(dialogWidth - TITLE_PADDING_X * 3 -
                            mIconContainer.getWidth());
                    Layouter.place(mIconContainer, 0f, 0.5f, titleContainer, 0f, 0.5f,
                            EDGE_INNER);
                    Layouter.place(title, 0f, 0.5f, mIconContainer, 1f, 0.5f);
                    title.moveX(TITLE_PADDING_X);
                } else {
                    Layouter.place(title, 0f, 0.5f, titleContainer, 0f, 0.5f,
                            EDGE_INNER);
                }

                // In right-to-left layouts the title is anchored again to the container's end
                // edge, overriding the placement just made in either branch.
                if (EntranceUtils.isBidi(getScene().getContext())) {
                    Layouter.place(title, 1f, 0.5f, titleContainer, 1f, 0.5f,
                            EDGE_INNER);
                }

                Layouter.place(mDialogContent, 0.5f, 0f, titleContainer, 0.5f, 1f);

                dividerTop.setSize(dialogWidth, 1f);
                Layouter.place(dividerTop, 0.5f, 1f, titleContainer, 0.5f, 1f);

                dividerBottom.setSize(dialogWidth, 1f);
                Layouter.place(dividerBottom, 0.5f, 0f, buttons, 0.5f, 0f);

                // Both dividers are laid out every time but shown only when there is a title or a
                // button row.
                dividerTop.setVisible(title.hasText());
                dividerBottom.setVisible(mChoices != CHOICES_NONE);

                // mDialog is sized to enclose all of its children after placement, then it and
                // every descendant are snapped to whole pixels.
                Layouter.envelopChildren(mDialog);
                Layouter.snapToPixel(mDialog);
                Layouter.snapDescendantsToPixel(mDialog);
            }
        });
    }

    protected Component createButtons() {
        // CHOICES_OK_CANCEL gives two buttons, CHOICES_OK gives one, and every other value gives
        // an empty named container.
        return mChoices == CHOICES_OK_CANCEL ? createTwoButtons() :
                mChoices == CHOICES_OK ? createOneButton() :
                new Component(getScene()).setName("ButtonsNone");
    }

    protected Component createOneButton() {
        final Component buttons = new Component(getScene());
        buttons.setName("ButtonsOne");

        // Dark drawables by default, swapped for the light variants when the light theme is on;
        // each dialog image repeats the same check.
        int imageResId = R.drawable.dialogue_bottom_dark;
        if (EntrancePreferences.isLightTheme()) {
            imageResId = R.drawable.dialogue_bottom;
        }
        final DialogButton okButton = new DialogButton(
                getScene(), imageResId, R.string.dialog_ok_button);
        okButton.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button component, float x, float y) {
                // OK marks the dialog accepted, tells each listener in the order they were added,
                // then pops the dialog off the view stack if one is found.
                mAcceptedDialog = true;
                int nbr = mListeners != null ? mListeners.size() : 0;
                for (int i = 0; i < nbr; i++) {
                    mListeners.get(i).onAcceptedDialog(ViewDialog.this);
                }
                ViewStack container = MainView.getViewStack(getScene());
                if (container != null) {
                    container.pop();
                }
            }
        });
        okButton.getBackground().setAlpha(Theme.DialogBackgroundAlpha);
        okButton.getLabel().setTextColor(Theme.DialogPrimaryButtonTextArgb);
        buttons.addChild(okButton);

        buttons.addLayoutHandler(new Component.LayoutHandler() {
            @Override
            public void onLayout(Component component, float width, float height) {
                // The single button fills the whole row.
                okButton.setSize(width, height);
                Layouter.envelopChildren(buttons);
            }
        });
        return buttons;
    }

    protected Component createTwoButtons() {
        return createTwoButtons(R.string.update_dialog_button_cancel, R.string.dialog_ok_button);
    }

    protected Component createTwoButtons(int resIdButton1, int resIdButton2) {
        final Component buttons = new Component(getScene());
        buttons.setName("ButtonsTwo");

        int imageResId = R.drawable.dialogue_bottom_left_dark;
        if (EntrancePreferences.isLightTheme()) {
            imageResId = R.drawable.dialogue_bottom_left;
        }
        final DialogButton cancelButton = new DialogButton(getScene(), imageResId, resIdButton1);
        cancelButton.addButtonListener(new ButtonListener.Adapter() {
            @Override
            public void onClick(Button component, float x, float y) {
                // Cancel clears the accepted flag, reports a dismissal to each listener, then pops
                // the dialog the same way OK does.
                mAcceptedDialog = false;
                int nbr = mListeners != null ? mListeners.size() : 0;
                for (int i = 0; i < nbr; i++) {
                    mListeners.get(i).onDismissedDialog(ViewDialog.this);
                }
                ViewStack container = MainView.getViewStack(getScene());
                if (container != null) {
                    container.pop();
                }
            }
        });

        cancelButton.getBackground().setAlpha(Theme.DialogBackgroundAlpha);
        cancelButton.getLabel().setTextColor(Theme.DialogSecondaryButtonTextArgb);
        buttons.addChild(cancelButton);

        imageResId = R.drawable.dialogue_bottom_right_dark;
        if (EntrancePreferences.isLightTheme()) {
            imageResId = R.drawable.dialogue_bottom_right;
        }
        final DialogButton okButton = new DialogButton(
                getScene(), imageResId, resIdButton2);
        okButton.addButtonListener(new ButtonListener.Adapter() {

            @Override
            public void onClick(Button component, float x, float y) {
                mAcceptedDialog = true;
                int nbr = mListeners != null ? mListeners.size() : 0;
                for (int i = 0; i < nbr; i++) {
                    mListeners.get(i).onAcceptedDialog(ViewDialog.this);
                }
                ViewStack container = MainView.getViewStack(getScene());
                if (container != null) {
                    container.pop();
                }
            }
        });
        okButton.getBackground().setAlpha(Theme.DialogBackgroundAlpha);
        okButton.getLabel().setTextColor(Theme.DialogPrimaryButtonTextArgb);
        okButton.getLabel().setTextTypeface(TextAppearance.TYPEFACE_MEDIUM);
        buttons.addChild(okButton);

        buttons.addLayoutHandler(new Component.LayoutHandler() {
            @Override
            public void onLayout(Component component, float width, float height) {
                // Each button takes half the row; OK's bottom-left anchor is placed at cancel's
                // bottom-right, so cancel sits on the left and OK on the right.
                cancelButton.setSize(width * 0.5f, height);
                okButton.setSize(width * 0.5f, height);
                Layouter.place(okButton, 0f, 1f, cancelButton, 1f, 1f);
                Layouter.envelopChildren(buttons);
            }
        });

        return buttons;
    }

    protected NinePatchImage createFrame() {
        int imageResId = R.drawable.dialogue_top_dark;
        if (EntrancePreferences.isLightTheme()) {
            imageResId = R.drawable.dialogue_top;
        }
        final NinePatchImage frame = new NinePatchImage(getScene(), imageResId);
        frame.getPaint().setColorFilter(DEFAULT_COLOR_FILTER);
        frame.setAlpha(Theme.DialogBackgroundAlpha);
        // A button covering the frame takes taps on the dialog body, so they do not reach the
        // background button and trigger back. It follows the frame's size on each layout.
        final Button stopPropagation = new Button(getScene(),
                frame.getWidth(), frame.getHeight());
        frame.addChild(stopPropagation);
        frame.addLayoutHandler(new Component.LayoutHandler() {
            @Override
            public void onLayout(Component component, float width, float height) {
                stopPropagation.setSizeTo(frame);
            }
        });

        return frame;
    }

    protected Component createTitleContainer() {
        Component container = new Component(getScene());
        // Padding on the left and right only; the layout places the icon or title against it with
        // EDGE_INNER.
        container.setInnerMargin(TITLE_PADDING_X, 0f, TITLE_PADDING_X, 0f);
        return container;
    }

    protected Component createIconContainer() {
        return new Component(getScene());
    }

    protected void setIcon(Component icon) {
        // Replaces any earlier icon and sizes the container to the new one; the next layout then
        // switches to the icon title height.
        mIconContainer.clear();
        mIconContainer.addChild(icon);
        mIconContainer.setSizeTo(icon);
    }

    protected Label createTitle() {
        final Scene scene = getScene();
        Label title;

        // mTitleString is null only through the resource-id constructors.
        if (mTitleString == null) {
            title = new Label(scene, mTitleResId, false, EntranceEffects.TITLE1);
        } else {
            title = new Label(scene, mTitleString, false, EntranceEffects.TITLE1);
        }

        title.setTextColor(Theme.DialogTitleTextArgb);
        // Wraps to at most two lines within the width the layout handler sets.
        title.setTextMaxLines(2);
        title.setAutoRefreshLayout(true);
        return title;
    }

    /**
     * Method to be overridden by implementing classes for returning a view to
     * use as dialog content.
     */
    protected View onCreateDialogContentView() {
        return null;
    }

    /**
     * Method to be overridden by implementing classes to return a view wrapper to
     * create a Views dialog content.
     */
    protected Component onCreateDialogContent() {
        // The default content path wraps the View from onCreateDialogContentView; a subclass must
        // override one of the two, because the base view hook returns null and this then throws.
        View content = onCreateDialogContentView();
        if (content == null) {
            throw new IllegalArgumentException("Content view must not be null");
        }
        // The wrapper starts at zero size, does not force the view to its size, and disposes the
        // view when it is removed from the tree.
        ViewWrapper wrapper = new ViewWrapper(getScene(), content, 0, 0);
        wrapper.setForceViewToSize(false);
        wrapper.setDisposeOnRemoved(true);
        wrapper.requestBuildDisplayList();
        return wrapper;
    }

    /**
     * Run dialog open animation
     * @param onFinish finished action to run.
     */
    public void open(final Runnable onFinish) {
        // Lays out first so mDialog has its real width, which the offsets below are computed from.
        layoutToParent();

        mDialog.setVisible(false);
        // Moves the pivot far to the left of the dialog and shifts the children three widths to
        // the right, so the rotations swing the content in around a distant point; onFinish
        // restores the centred pivot and shifts the children back by the same amount.
        mDialog.setPivotPoint(-2.5f, 0.5f, true);
        mDialog.moveChildren(mDialog.getWidth() * 3, 0f);
        ComponentAnimation slideInAnim = new ComponentAnimation(mDialog, 700L);
        slideInAnim.setInterpolator(new DecelerateInterpolator(3f));
        slideInAnim.setRotationX(-15f, 0f);
        slideInAnim.setRotationZ(6f, 0f);
        slideInAnim.setZ(-200f, 0f);
        slideInAnim.setAlpha(0f, 1f);
        // Alpha has its own easing and takes 400 ms of the 700 ms, so the dialog is fully opaque
        // before the motion settles.
        slideInAnim.getAlpha().setInterpolator(new AccelerateDecelerateInterpolator());
        slideInAnim.getAlpha().setDuration(400L);
        slideInAnim.setVisibleOnStart(true);
        slideInAnim.setDelayedStart(true);
        slideInAnim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onStart(Animation animation) {
                // The 3D projection is used only while the animation runs, since the rotations and
                // z offset need perspective; the default projection is restored at the end.
                setCameraProjection(PROJECTION_3D);
            }

            @Override
            public void onFinish(Animation animation) {
                setCameraProjection(PROJECTION_DEFAULT);
                mDialog.setPivotPoint(0.5f, 0.5f, true);
                mDialog.moveChildren(-mDialog.getWidth() * 3, 0f);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
        // Runs as a scene task; onFinish is called from the animation's finish callback, not from
        // here.
        mScene.addTask(slideInAnim);
    }

    /**
     * Run dialog close animation
     * @param onFinish finished action to run.
     */
    public void close(final Runnable onFinish) {
        // Same pivot and offset shift as in open, applied before a faster 300 ms motion away from
        // the viewer and undone the same way on finish.
        mDialog.setPivotPoint(-2.5f, 0.5f, true);
        mDialog.moveChildren(mDialog.getWidth() * 3, 0f);
        ComponentAnimation slideOutAnim = new ComponentAnimation(mDialog, 300L);
        slideOutAnim.setInterpolator(new AccelerateInterpolator());
        slideOutAnim.setRotationX(0f, 6f);
        slideOutAnim.setRotationZ(0f, -3f);
        slideOutAnim.setZ(0f, -100f);
        slideOutAnim.setAlpha(1f, 0f);
        slideOutAnim.getAlpha().setInterpolator(new DecelerateInterpolator());
        slideOutAnim.addListener(new Animation.Listener.Adapter() {
            @Override
            public void onStart(Animation animation) {
                setCameraProjection(PROJECTION_3D);
            }

            @Override
            public void onFinish(Animation animation) {
                setCameraProjection(PROJECTION_DEFAULT);
                mDialog.setPivotPoint(0.5f, 0.5f, true);
                mDialog.moveChildren(-mDialog.getWidth() * 3, 0f);
                if (onFinish != null) {
                    onFinish.run();
                }
            }
        });
        mScene.addTask(slideOutAnim);
    }

    public void setBackEnabled(boolean value) {
        // Stored inverted, so the field's default of false means back is enabled.
        mBackDisabled = !value;
    }

    public void addListener(Listener listener) {
        if (mListeners == null) {
            // Duplicates are kept, so a listener added twice is notified twice.
            mListeners = new ArrayList<Listener>();
        }
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        if (mListeners != null) {
            // Removes one occurrence; a listener that was never added is ignored.
            mListeners.remove(listener);
        }
    }
}
