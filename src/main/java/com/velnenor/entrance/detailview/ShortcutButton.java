package com.velnenor.entrance.detailview;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.velnenor.entrance.DeepLinkActivity;
import com.velnenor.entrance.R;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.utils.DeepLinkUtility;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.ButtonListener;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;

/**
 * A button that creates a bitmap of the given web icon with the Entrance launcher icon in a
 * corner. The bitmap is then used to create the shortcut.
 */
public class ShortcutButton extends DetailViewButton {

    /** The width of the bitmap. */
    private static final int IMAGE_WIDTH = 168;

    /** The height of the bitmap. */
    private static final int IMAGE_HEIGHT = 168;

    /**
     * Creates a new ShortcutButton.
     * @param scene the scene that this button belongs to.
     * @param textResId the resource id of the string to be shown in the button.
     * @param bitmap the shortcut image.
     * @param appName the name of the app the shortcut is for.
     * @param promoItem the promo item related to this shortcut.
     */
    public ShortcutButton(Scene scene, int textResId, Bitmap bitmap, String appName,
            PromoItem promoItem) {
        super(scene, textResId);
        mRippleButton.addButtonListener(
                new ShortcutButtonListener(scene, bitmap, appName, promoItem));
    }

    private static class ShortcutButtonListener extends ButtonListener.Adapter {
        private Bitmap mBitmap;
        private String mName;
        private PromoItem mItem;
        private Bitmap mIcon;
        private Scene mScene;
        private Context mContext;

        public ShortcutButtonListener(Scene scene, Bitmap bitmap, String name,
                PromoItem item) {
            mScene = scene;
            mBitmap = bitmap;
            mName = name;
            mItem = item;

            mContext = scene.getContext();
        }

        @Override
        public void onClick(Button button, float touchX, float touchY) {
            // The composite icon is built on the first click only and reused on later clicks.
            if (mIcon == null) {
                Component iconAndLauncher = new Component(mScene);
                iconAndLauncher.setSize(IMAGE_WIDTH, IMAGE_HEIGHT);

                Image icon = new Image(mScene, mBitmap);
                iconAndLauncher.addChild(icon);
                // The web icon is 92% of 168 (about 154.6) and anchored bottom-left, leaving a
                // strip at the top and right for the badge.
                icon.setSize(IMAGE_WIDTH * 0.92f, IMAGE_HEIGHT * 0.92f);
                Layouter.place(icon, 0, 1, iconAndLauncher, 0, 1);

                Image launcherIcon = new Image(mScene, R.drawable.launcher);
                iconAndLauncher.addChild(launcherIcon);
                // The launcher badge is 30% (about 50.4) and pinned to the top-right corner,
                // overlapping the web icon.
                launcherIcon.setSize(IMAGE_WIDTH * 0.3f, IMAGE_HEIGHT * 0.3f);
                Layouter.place(launcherIcon, 1f, 0f, iconAndLauncher, 1f, 0f);
                mIcon = iconAndLauncher.createBitmap();
            }

            Intent shortcutIntent = new Intent(mContext, DeepLinkActivity.class);
            shortcutIntent.setAction(Intent.ACTION_VIEW);
            shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The shortcut starts from the home screen, so the activity needs a new task, and any
            // existing task is cleared.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            shortcutIntent.setData(DeepLinkUtility.createFilterDeepLinkUri("web_games"));
            shortcutIntent.putExtra("EXTRA_LAUNCH_WEB_APP_URL",
                    mItem.getGetIntent().getDataString());
            // With flags 0, fillIn copies only the fields still unset here, so the action,
            // category and data above are kept. Extras are merged, which is why the removal must
            // come after this call.
            shortcutIntent.fillIn(mItem.getGetIntent(), 0);
            shortcutIntent.removeExtra("EXTRA_TRUSTED");

            Intent wrapperIntent = new Intent();
            wrapperIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            wrapperIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, mName);
            wrapperIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, mIcon);
            // This asks the launcher not to add a second shortcut with the same name.
            wrapperIntent.putExtra("duplicate", false);
            wrapperIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            mContext.sendBroadcast(wrapperIntent);
        }
    }

}
