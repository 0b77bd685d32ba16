/*
 * Builds the scrollable body of a permission dialog, listing each named permission with its label
 * and description as the package manager reports them, plus an icon from its permission group.
 * createContent stacks an intro label above the column built by createPermissions, mirrors it for
 * right-to-left locales, and wraps it in a ScrollView. The ScrollView holds a separate SceneView
 * that shares the app scene's accessibility and bitmap cache, and the content is attached only
 * when that scene reports it has been created. hasValidPermissions lets callers check for a
 * non-empty list before building the dialog.
 */
package com.velnenor.entrance.detailview;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ScrollView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.dialogs.ViewDialog;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.utils.E;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.backend.SceneView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.DrawableImage;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

import java.util.List;
import java.util.Locale;

/**
 * A pop-up dialog listing permissions with their icons and descriptions.
 */
public class PermissionDialog extends ViewDialog implements ViewStackView {

    protected static final int SPACE_PERMISSIONS = E.xdpi(64);
    protected static final int SPACE_ICON = E.xdpi(16);
    private static final float ICON_SIZE = E.xdpi(100);

    /**
     * Held by reference; a null or empty list yields an empty permissions column rather than an
     * error.
     */
    private final List<String> mPermissions;

    /**
     * Android colour matrix that inverts red, green and blue and keeps alpha: each channel becomes
     * 255 minus itself, so white (255) becomes black (0).
     */
    private static final float[] INVERT_COLOR_MATRIX = {
                                                     -1, 0, 0, 0, 255,
                                                     0, -1, 0, 0, 255,
                                                     0, 0, -1, 0, 255,
                                                     0, 0, 0,  1, 0
                                                 };

    /**
     * Constructor.
     */
    public PermissionDialog(Scene sceneUsedForRestOfApp, List<String> permissions) {
        super(sceneUsedForRestOfApp, R.string.dialog_title_permissions);
        mPermissions = permissions;
    }

    @Override
    public void onShowView(ViewStack viewStack, ViewChange viewChange, ViewStackView prev,
            ViewChangeCallback callback) {
        super.onShowView(viewStack, viewChange, prev, callback);
        // Recorded each time the view is shown, after the superclass has handled the view change.
        GaTrackingUtil.trackScreenView("Permission view");
    }


    @Override
    protected Component createContent(float viewWidth, float viewHeight) {
        Component content = new Component(getScene());
        float padding = TITLE_PADDING_X;
        content.setWidth(viewWidth);
        content.setInnerMargin(padding);

        // Width left inside the horizontal padding on both sides: a view width of 1000 with
        // padding 40 gives 920.
        float contentWidth = viewWidth - 2 * padding;

        Label title = new Label(getScene(), R.string.dialog_text_permissions);
        title.setTextSizeSp(16);
        title.setTextMaxWidth(contentWidth);
        title.setTextMaxLinesUnlimited();
        content.addChild(title);

        float permissionsWidth = contentWidth - (ICON_SIZE + SPACE_ICON);
        Component permissions = createPermissions(permissionsWidth);
        content.addChild(permissions);

        content.setHeight(title.getHeight() + permissions.getHeight() + 2 * padding
                + SPACE_PERMISSIONS);

        Layouter.place(title, 0, 0, content, 0, 0, 2);
        Layouter.place(permissions, 0, 0, title, 0, 1);
        permissions.move(ICON_SIZE + SPACE_ICON, SPACE_PERMISSIONS);

        if (EntranceUtils.isBidi(getScene().getContext())) {
            content.mirrorLayout();

            // With a view width of 1000 and padding 40, the content shifts right by 460 and the
            // title shifts back by the same 460.
            float scrollAdjustment = (viewWidth * 0.5f) - padding;
            content.move(scrollAdjustment, 0);
            title.move(-scrollAdjustment, 0);
        }

        ScrollView scrollView = createScrollView(content);

        // Uses the smaller of the available height and the content height, so short lists don't
        // fill the view and long lists scroll.
        return new ViewWrapper(getScene(), scrollView, viewWidth, Math.min(viewHeight,
                content.getHeight()));
    }

    private Component createPermissions(float permissionsWidth) {
        Component content = new Component(getScene());
        // Child index of the previous permission's description label; -1 means the first
        // permission, whose title stays at the column's origin.
        int firstPIndex = -1;

        if (mPermissions != null && !mPermissions.isEmpty()) {
            content.setPivotPoint(0, 0);
            PackageManager packageManager = getScene().getContext().getPackageManager();
            Drawable icon;

            for (int i = 0; i < mPermissions.size(); i++) {
                // Reset for each permission so an icon from an earlier entry is never reused when
                // the group lookup fails or has no icon.
                icon = null;

                String permissionTitle;
                String permissionDescription;

                try {
                    String permissionName = mPermissions.get(i);
                    PermissionInfo permissionInfo = packageManager
                            .getPermissionInfo(permissionName, 0);
                    permissionTitle = permissionInfo.loadLabel(packageManager).toString();
                    CharSequence description = permissionInfo.loadDescription(packageManager);
                    // A permission without a description passes null on to the description label.
                    permissionDescription = description != null ? description.toString() : null;

                    if (permissionInfo.group != null) {
                        try {
                            PermissionGroupInfo permissionGroupInfo = packageManager
                                    .getPermissionGroupInfo(permissionInfo.group, 0);
                            if (permissionGroupInfo.icon != 0) {
                                icon = permissionGroupInfo.loadIcon(packageManager);
                                // Only icons for permissions whose names start with
                                // "android.permission" get the inverting colour filter; others
                                // keep their own colours.
                                if (permissionName.startsWith("android.permission")) {
                                    icon.setColorFilter(new ColorMatrixColorFilter(INVERT_COLOR_MATRIX));
                                }
                            }
                        }
                        catch (PackageManager.NameNotFoundException e) {
                            // A missing group only loses the icon; the title and description found
                            // above are kept.
                            icon = null;
                        }
                    }
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Reached for an unknown permission; the raw permission name becomes the title
                    // and the description is empty.
                    permissionTitle = mPermissions.get(i);
                    // Each permission name is looked up separately, so one unknown name does not
                    // stop the others from being listed.
                    permissionDescription = "";
                }

                DrawableImage permissionIcon = new DrawableImage(getScene(), icon);
                content.addChild(permissionIcon);
                permissionIcon.setSize(ICON_SIZE, ICON_SIZE);

                Label permissionTitleLabel = createPermissionTitle(permissionTitle
                        .toUpperCase(Locale.getDefault()), permissionsWidth);
                content.addChild(permissionTitleLabel);
                // Every title after the first goes below the previous description, separated by
                // SPACE_PERMISSIONS.
                if (firstPIndex != -1) {
                    Layouter.place(permissionTitleLabel, 0, 0, content.getChild(firstPIndex), 0, 1);
                    permissionTitleLabel.move(0, SPACE_PERMISSIONS);
                }

                // Vertically centres the icon against the title and places it to the title's left,
                // then moves it a further SPACE_ICON away from the text.
                Layouter.place(permissionIcon, 1, 0.5f, permissionTitleLabel, 0, 0.5f);
                permissionIcon.move(-SPACE_ICON, 0);

                Label permissionDescriptionLabel = createPermissionDescription(
                        permissionDescription, permissionsWidth);
                content.addChild(permissionDescriptionLabel);
                Layouter.place(permissionDescriptionLabel, 0, 0, permissionTitleLabel, 0, 1);
                permissionDescriptionLabel.move(0, E.xdpi(16));
                // Remembered so the next permission's title can be placed under this description.
                firstPIndex = content.getChildIndex(permissionDescriptionLabel);
            }

            // Sized only after all children are placed, so the height read in createContent covers
            // every entry.
            content.setSizeToChildren(true);
        }

        return content;
    }

    private Label createPermissionTitle(String title, float width) {
        Label label = new Label(getScene(), false);
        label.setText(title);
        label.setPivotPoint(0, 0);
        label.setTextSizeSp(16);
        label.setTextMaxWidth(width);
        label.setTextMaxLinesUnlimited();
        label.setAutoRefreshLayout(true);
        return label;
    }

    private Label createPermissionDescription(String description, float width) {
        Label label = new Label(getScene(), false);
        label.setText(description);
        label.setPivotPoint(0, 0);
        label.setTextSizeSp(14);
        label.setTextColor(0xB2FFFFFF);
        label.setTextMaxWidth(width);
        label.setTextMaxLinesUnlimited();
        label.setAutoRefreshLayout(true);
        return label;
    }

    private ScrollView createScrollView(final Component content) {
        SceneView sceneView = createSceneView(getScene());
        // The inner scene view takes the full content size, so the ScrollView scrolls it and the
        // view does not clip it.
        sceneView.setSceneViewHeight((int) content.getHeight());
        sceneView.setSceneViewWidth((int) content.getWidth());

        sceneView.getScene().addLifeCycleListener(new Scene.LifeCycleListener.Adapter() {
            @Override
            public void onSceneCreated(Scene scene, int width, int height) {
                // The content joins the inner scene only when that scene reports it has been
                // created, not while the dialog is being built.
                scene.addChild(content);
            }
        });

        ScrollView scrollView = new ScrollView(getScene().getContext());
        scrollView.addView(sceneView);
        return scrollView;
    }

    private SceneView createSceneView(Scene sceneUsedForRestOfApp) {
        SceneView sceneView = new SceneView(sceneUsedForRestOfApp.getContext());
        Scene scene = sceneView.getScene();
        scene.setAccessibility(sceneUsedForRestOfApp.getAccessibility());
        scene.setBitmapCache(sceneUsedForRestOfApp.getBitmapCache());
        scene.setName("PermissionDialog scroll view scene");
        // The inner scene does not consume touch events, so they are not used up by the scene.
        scene.setConsumeTouchEvents(false);
        return sceneView;
    }

    /**
     * Indicates if there are permissions to display.
     */
    public static boolean hasValidPermissions(Context context, List<String> permissions) {
        return permissions != null && !permissions.isEmpty();
    }
}
