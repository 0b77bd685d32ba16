/*
 * Lists the requested permissions, each as a title and a description read from the PackageManager,
 * inside a ScrollView that hosts a second FlixView scene. An optional header icon is loaded from a
 * URL, and accepting or dismissing is logged through GaTrackingUtil. Permission names that the
 * PackageManager cannot resolve are skipped, and hasValidPermissions lets callers check beforehand
 * that at least one resolves. The content is sized in full before the scroll view is built, and it
 * is only added to the inner scene once that scene reports it was created.
 */
package com.velnenor.entrance.dialogs;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ScrollView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.logging.GaTrackingUtil;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.U;

import java.util.List;
import java.util.Locale;

public class PermissionDialog extends ViewDialog implements ViewStackView {

    /**
     * Held as given; null or empty yields an empty permission block.
     */
    private final List<String> mPermissions;
    /**
     * Vertical gap in pixels between one permission's description and the next title.
     */
    protected static final int SPACE_PERMISSIONS = U.xdpi(64);

    public PermissionDialog(Scene scene, List<String> permissions, String iconUrl,
            EntranceImageHandler imageHandler) {
        super(scene, R.string.dialog_text_permissions);
        mPermissions = permissions;
        Component icon = createHeaderIcon(iconUrl, imageHandler);
        // The icon is only set when both a URL and an image handler were given.
        if (icon != null) {
            setIcon(icon);
        }
        addListener(new Listener() {
            @Override
            public void onDismissedDialog(ViewDialog dialog) {
                GaTrackingUtil.logAcceptedPermissionsDialog(false);
            }

            @Override
            public void onAcceptedDialog(ViewDialog dialog) {
                GaTrackingUtil.logAcceptedPermissionsDialog(true);
            }
        });
    }

    @Override
    protected Label createTitle() {
        Label title = super.createTitle();
        title.setTextSizeDp(16);
        return title;
    }

    protected Component createHeaderIcon(String iconUrl, EntranceImageHandler imageHandler) {
        IconImage icon = null;
        if (iconUrl != null && imageHandler != null) {
            // A square of ICON_SIZE, with the bitmap requested at MEDIUM size in both dimensions.
            icon = new IconImage(getScene(), iconUrl, ICON_SIZE, ICON_SIZE, imageHandler);
            icon.setUrl(iconUrl);
            icon.setDesiredBitmapSize(ImageSize.MEDIUM, ImageSize.MEDIUM);
        }
        return icon;
    }

    @Override
    protected View onCreateDialogContentView() {
        float width = getDialogMaxWidth();
        final Component content = new Component(getScene());
        // The inner width is the max width minus padding on both sides; for example, 1000 px with
        // 48 px padding leaves 904 px for the text.
        float padding = PermissionDialog.TITLE_PADDING_X;

        content.setWidth(width);
        content.setInnerMargin(padding);

        width -= padding * 2;

        Component permissions = createPermissions(width);
        content.addChild(permissions);
        // Height is the permission block plus padding above and below.
        content.setHeight(permissions.getHeight() + 2 * padding);
        Layouter.place(permissions, 0, 0, content, 0, 0, EDGE_INNER);

        if (EntranceUtils.isBidi(getScene().getContext())) {
            content.mirrorLayout();
        }

        // Wrapping in a ScrollView lets a long list scroll instead of growing past the dialog.
        return createScrollView(content);
    }

    private Component createPermissions(float maxWidth) {
        Component content = new Component(getScene());
        if(mPermissions != null && !mPermissions.isEmpty()) {
            content.setPivotPoint(0, 0);

            PackageManager pm = getScene().getContext().getPackageManager();
            // Holds the index of the last description added; -1 means the next title is the first
            // and stays at the origin with no gap.
            int previousChildIndex = -1;
            for(int i = 0; i < mPermissions.size(); i++) {
                String label;
                String description;
                try {
                    String permissionId = mPermissions.get(i);
                    // An unknown permission name throws NameNotFoundException and is skipped,
                    // leaving previousChildIndex unchanged so the next entry stacks under the last
                    // one shown.
                    PermissionInfo info = pm.getPermissionInfo(permissionId, 0);
                    label = info.loadLabel(pm).toString();
                    CharSequence descriptionText = info.loadDescription(pm);
                    // The description can be null and is passed to the label as null.
                    description = descriptionText != null ? descriptionText.toString() : null;
                } catch(PackageManager.NameNotFoundException e) {
                    continue;
                }

                Label permissionTitle = createPermissionTitle(
                        fixText(label), maxWidth);
                content.addChild(permissionTitle);
                if(previousChildIndex != -1) {
                    // Each later title goes under the previous description, then SPACE_PERMISSIONS
                    // lower.
                    Layouter.place(permissionTitle, 0, 0, content.getChild(previousChildIndex), 0, 1);
                    permissionTitle.move(0, SPACE_PERMISSIONS);
                }

                Label permissionDescription = createPermissionDescription(description, maxWidth);
                content.addChild(permissionDescription);
                Layouter.place(permissionDescription, 0, 0, permissionTitle, 0, 1);
                // A description sits U.xdpi(16) below its own title.
                permissionDescription.move(0, U.xdpi(16));

                previousChildIndex = content.getChildIndex(permissionDescription);
            }

            content.setSizeToChildren(true);
        }
        return content;
    }

    /**
     * A label that contains ".permission." is uppercased whole; any other label gets only its
     * first character uppercased, e.g. "read contacts" becomes "Read contacts". The label must be
     * non-empty because charAt(0) is read.
     */
    private String fixText(String title) {
        if(title.contains(".permission.")) {
            title = title.toUpperCase(Locale.getDefault());
        } else {
            StringBuffer label = new StringBuffer(title);
            String firstCharUpperCase = String.valueOf(label.charAt(0)).toUpperCase(Locale.getDefault());
            new StringBuffer(firstCharUpperCase);
            label.setCharAt(0, firstCharUpperCase.charAt(0));
            title = label.toString();
        }
        return title;
    }

    private Label createPermissionTitle(String titleText, float maxWidth) {
        // The title wraps at maxWidth with no line limit and uses the PERMISSION_TITLE appearance.
        Label title = new Label(getScene(), false, EntranceEffects.PERMISSION_TITLE);
        title.setText(titleText);
        title.setPivotPoint(0, 0);
        title.setTextColor(Theme.DialogPrimaryButtonTextArgb);
        title.setTextMaxWidth(maxWidth);
        title.setTextMaxLinesUnlimited();
        title.setAutoRefreshLayout(true);
        return title;
    }

    private Label createPermissionDescription(String description, float maxWidth) {
        Label descriptionLabel;
        // Same wrapping as the title, but in the CAPTION appearance and the secondary text colour.
        descriptionLabel = new Label(getScene(), false, TextAppearance.CAPTION);
        descriptionLabel.setText(description);
        descriptionLabel.setPivotPoint(0, 0);
        descriptionLabel.setTextColor(Theme.DialogSecondaryButtonTextArgb);
        descriptionLabel.setTextMaxWidth(maxWidth);
        descriptionLabel.setTextMaxLinesUnlimited();
        descriptionLabel.setAutoRefreshLayout(true);
        return descriptionLabel;
    }

    private ScrollView createScrollView(final Component content) {

        // The inner view must have the content's whole size, so the ScrollView has that height to
        // scroll; the int casts drop any fractional pixel.
        FlixView sceneView = createSceneView(getScene());

        sceneView.setForcedViewHeight((int) content.getHeight());
        sceneView.setForcedViewWidth((int) content.getWidth());

        sceneView.getScene().addLifeCycleListener(new Scene.LifeCycleListener.Adapter() {
            @Override
            public void onSceneCreated(final Scene scene, int width, int height) {
                // The content is attached only once the inner scene exists.
                scene.addChild(content);
            }
        });

        // scrollview layout
        ScrollView scrollView = new ScrollView(getScene().getContext());
        scrollView.addView(sceneView);

        return scrollView;
    }

    private FlixView createSceneView(Scene appScene) {
        // A separate FlixView whose scene reuses the app scene's bitmap cache and, when available,
        // copies its accessibility setting.
        FlixView newView = new FlixView(appScene.getContext());

        // Apply same accessibility settings as main FlixView
        if(appScene.getBackend() instanceof FlixView) {
            FlixView appView = (FlixView)appScene.getBackend();
            newView.setAccessibility(appView.getAccessibility());
        }

        Scene scene = newView.getScene();
        scene.setBitmapCache(appScene.getBitmapCache());
        scene.setName("PermissionDialog scroll view scene");
        // The inner scene leaves touch events unconsumed.
        scene.setConsumeTouchEvents(false);
        return newView;
    }

    /**
     * Returns true as soon as one name resolves; a null or empty list, or one where every lookup
     * throws anything at all, gives false.
     */
    public static boolean hasValidPermissions(Context context, List<String> permissions) {
        boolean valid = false;

        if(permissions != null && !permissions.isEmpty()) {
            PackageManager pm = context.getPackageManager();
            for(int i = 0; i < permissions.size(); i++) {
                try {
                    pm.getPermissionInfo( permissions.get( i ), 0 );
                    valid = true;
                    break;
                } catch(Throwable ignored) {
                }
            }
        }

        return valid;
    }

    /**
     * Keeps the icon's fixed size rather than resizing to the bitmap; once a bitmap arrives, the
     * image is fitted within the icon bounds and its top is aligned with the icon's top.
     */
    protected class IconImage extends PreloaderPicnicImage {

        public IconImage(Scene scene, String url, int width, int height, EntranceImageHandler imageHandler) {
            super(scene, url, width, height, imageHandler, DIRECTION_NONE);
            setAutoSizeToBitmap(false);
        }

        @Override
        public void onBitmapSet(Bitmap bitmap, EntranceImage entranceImage) {
            Image image = getImage();
            image.setSizeToBitmap();
            image.setSizeToFit(getWidth(), getHeight(), true);
            Layouter.placeY(image, 0, this, 0);
        }
    }
}
