/*
 * Builds a dialog that lists kinds of personal data as a vertical stack of rows, each with an icon
 * beside a wrapped description, plus one text-only sub header row. onCreateDialogContentView sizes
 * a content component to the dialog's max width and fills it through createTexts. It mirrors the
 * layout for bidi locales, then renders it in a separate FlixView scene that sits inside an
 * Android ScrollView, so the platform does the scrolling. When pushed over another ViewDialog, a
 * dimming rectangle is faded in behind it, and it is faded out and dropped on pop.
 */
package com.velnenor.entrance.dialogs;

import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.widget.ScrollView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

/**
 * Dialog listing the kinds of personal data, each with an icon and a description, in a
 * scrollable view.
 */
public class PersonalDataInfoDialog extends ViewDialog implements ViewStackView {

    /**
     * Index in the descriptions where the sharing sub header is shown instead of an icon and
     * description.
     */
    private static final int SUB_HEADER_SHARE_INDEX = 4;

    /**
     * Read in parallel with DESCRIPTION_RES_IDS: index i of both arrays describes the same row,
     * and the zero at index 4 marks the sub header row.
     */
    private static final int[] ICON_RES_IDS = {
            R.drawable.personaldata_usageinfo,
            R.drawable.personaldata_location,
            R.drawable.personaldata_deviceid,
            R.drawable.personaldata_advertisingid,
            0,
            R.drawable.personaldata_advertisingid
    };

    private static final int[] DESCRIPTION_RES_IDS = {
            R.string.personal_data_dialog_usage_full,
            R.string.personal_data_dialog_location,
            R.string.personal_data_dialog_device_ids2,
            R.string.personal_data_dialog_adv_id,
            0,
            R.string.personal_data_dialog_adv_id
    };

    /** The custom space between each permission text */
    protected static final int SPACE_PERMISSIONS = U.xdpi(64f);

    /** The custom space between each icon and their permission text */
    protected static final int SPACE_ICON = U.xdpi(48f);

    /**
     * Width reserved for the icon column; with SPACE_ICON it sets how far descriptions are
     * indented from the row's left edge.
     */
    private static final float ICON_SIZE = U.xdpi(72f);

    /**
     * Dimming layer that exists only while this dialog is shown after being pushed over another
     * ViewDialog; null otherwise.
     */
    private Rectangle mBackground;

    /**
     * Creates the personal data info dialog.
     *
     * @param scene The scene which to create the dialog in.
     */
    public PersonalDataInfoDialog(Scene scene) {
        super(scene, R.string.personal_data_dialog_title);
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewChange viewChange, ViewStackView prevShown,
            ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prevShown, callback);

        // The dim only appears when this dialog is pushed on top of another dialog, covering the
        // dialog underneath; addChildFirst keeps it behind this dialog's own children.
        if (viewChange == ViewChange.Push && prevShown instanceof ViewDialog) {
            mBackground = new Rectangle(getScene(), 0x88000000);
            mBackground.setSizeTo(getScene());
            addChildFirst(mBackground);
            mBackground.setVisible(false);
            EntranceEffects.fadeIn(mBackground, 250L);
        }

    }

    @Override
    public void onHideView(ViewStack viewStack, ViewChange viewChange, ViewStackView newShown,
                           ViewChangeCallback callback) {
        super.onHideView(viewStack, viewChange, newShown, callback);

        // The null check covers dialogs shown without a dim; clearing the field stops a later pop
        // from removing the rectangle a second time.
        if (mBackground != null && viewChange == ViewChange.Pop) {
            EntranceEffects.fadeOutRemove(mBackground, 250L);
            mBackground = null;
        }
    }

    @Override
    protected View onCreateDialogContentView() {
        float width = getDialogMaxWidth();

        Component content = new Component(getScene());
        float margin = TITLE_PADDING_X;
        content.setWidth(width);
        content.setInnerMargin(margin);
        // The inner width excludes the margin on both sides, so rows wrap inside the padding.
        float maxWidth = content.getWidth(EDGE_INNER);

        // Descriptions start ICON_SIZE + SPACE_ICON to the right, e.g. 72 + 48 = 120 xdpi units,
        // and their wrap width is maxWidth minus that amount.
        float indentation = ICON_SIZE + SPACE_ICON;

        Component texts = createTexts(maxWidth, indentation);
        content.addChild(texts);
        // Height is the stacked rows plus one margin above and one below.
        content.setHeight(texts.getHeight() + 2f * margin);
        Layouter.place(texts, 0f, 0f, content, 0f, 0f, EDGE_INNER);

        // Right-to-left locales get the whole block mirrored, so icons sit on the right of their
        // text.
        if (EntranceUtils.isBidi(getScene().getContext())) {
            content.mirrorLayout();
        }

        return createScrollView(content);
    }

    private Component createTexts(float maxWidth, float indendation) {
        Scene scene = getScene();
        Component content = new Component(scene);
        content.setPivotPoint(0f, 0f);
        Component previous = null;

        for (int i = 0; i < DESCRIPTION_RES_IDS.length; i++) {
            Component line = new Component(scene);
            content.addChild(line);

            // The sub header row has no icon and wraps at the full width instead of the indented
            // width.
            if (i == SUB_HEADER_SHARE_INDEX) {
                Label label = new Label(scene, R.string.personal_data_dialog_shared,
                        TextAppearance.BODY1);
                label.setTextColor(Theme.DialogSecondaryButtonTextArgb);
                label.setTextMaxWidth(maxWidth);
                label.setTextMaxLinesUnlimited();
                line.addChild(label);

            } else if (DESCRIPTION_RES_IDS[i] != 0) {
                Image icon = new Image(scene, ICON_RES_IDS[i]);
                // Icons are color-inverted in the dark theme so they stay visible on a dark
                // background.
                if (Theme.isCurrentTheme(Theme.DarkTheme.class)) {
                    icon.getPaint().setColorFilter(
                            new ColorMatrixColorFilter(Utils.ColorUtils.INVERT_COLOR_MATRIX));
                }
                line.addChild(icon);

                Label label = createPersonalDataDescription(DESCRIPTION_RES_IDS[i],
                        maxWidth - indendation);
                line.addChild(label);

                // The label's left edge is vertically centred on the icon's left edge, then
                // shifted right by the indentation so it clears the icon.
                Layouter.place(label, 0f, 0.5f, icon, 0f, 0.5f);
                label.moveX(indendation);
            }

            // The row's bounds are fitted to its children so the next row can be anchored under
            // its bottom edge.
            Layouter.envelopChildren(line);

            // The first row stays at the origin; each later row's top-left is pinned to the
            // previous row's bottom-left and then pushed down by SPACE_PERMISSIONS.
            if (previous != null) {
                Layouter.place(line, 0f, 0f, previous, 0f, 1f);
                line.moveY(SPACE_PERMISSIONS);
            }

            previous = line;
        }

        // Fitting the container to all rows gives the height that onCreateDialogContentView adds
        // the margins to.
        Layouter.envelopChildren(content);
        return content;
    }

    private Label createPersonalDataDescription(int textResId, float maxWidth) {
        Label label = new Label(getScene(), false, TextAppearance.BODY1);
        label.setText(textResId);
        label.setPivotPoint(0f, 0f);
        label.setTextColor(Theme.DialogSecondaryButtonTextArgb);
        label.setTextMaxWidth(maxWidth);
        label.setTextMaxLinesUnlimited();
        label.setAutoRefreshLayout(true);
        return label;
    }

    private View createScrollView(Component content) {
        // Create a FlixView that is not a child to the real
        // scene. It shows the content in its own scene.
        FlixView sceneView = createSceneView(getScene());
        // Forcing the view to the full content height lets the ScrollView measure it and scroll
        // whenever it is taller than the space the dialog has; the cast drops any fractional
        // pixel.
        sceneView.setForcedViewHeight((int) content.getHeight());
        sceneView.setContentComponent(content);

        // The FlixView itself is not scrolled; it is put
        // into a ScrollView instead.
        ScrollView scrollView = new ScrollView(getScene().getContext());
        scrollView.addView(sceneView);

        return scrollView;
    }

    private FlixView createSceneView(Scene appScene) {
        FlixView newView = new FlixView(appScene.getContext());
        // Accessibility settings are copied only when the app scene is backed by a FlixView.
        if (appScene.getBackend() instanceof FlixView) {
            FlixView appView = (FlixView) appScene.getBackend();
            newView.setAccessibility(appView.getAccessibility());
        }

        // The new scene shares the app scene's bitmap cache
        // and lets touch events pass through.
        Scene scene = newView.getScene();
        scene.setBitmapCache(appScene.getBitmapCache());
        // The name tells this detached scene apart from the app scene.
        scene.setName("PersonalDataDialog scroll view scene");
        scene.setConsumeTouchEvents(false);

        return newView;
    }
}
