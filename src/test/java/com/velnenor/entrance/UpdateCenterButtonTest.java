package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.data.PromoItem.InstallState;
import com.velnenor.entrance.detailview.DetailViewButton;
import com.velnenor.entrance.sdk.data.Item;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.stub.DeviceStandIns;
import com.velnenor.entrance.view.buttons.TextButton;
import com.velnenor.entrance.view.updates.UpdateProgressBar;
import com.velnenor.entrance.view.updates.UpdatesButton;
import com.velnenor.entrance.view.updates.UpdatesButtonSmall;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Rectangle;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.util.Worker;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Update center and runtime skins: the updates button shows the item's install state, and an installed skin that has
 * nothing to launch offers to apply the theme.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UpdateCenterButtonTest {

    /**
     * Robolectric application whose package manager each test fills through installPackage.
     */
    private Application mApp;
    /**
     * Scene of a FlixView on a throwaway activity; every button under test is built in it.
     */
    private Scene mScene;
    private Worker mWorker;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        DeviceStandIns.register(mApp);
        resetSkinHelper();
        // A real activity is needed only as the context for the FlixView that supplies the scene.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mScene = new FlixView(activity).getScene();
        mWorker = new Worker("test");
    }

    @After
    public void tearDown() throws Exception {
        mWorker.close();
        resetSkinHelper();
    }

    @Test
    public void eachStateShowsItsLabel() {
        installPackage("com.example.app", true);
        UpdatesButton button = button("com.example.app");

        // The two sizes are -1 for every state that shows no byte counts.
        button.setState(InstallState.UNKNOWN, -1, -1);
        assertEquals("INSTALL", buttonText(button));
        button.setState(InstallState.DOWNLOAD_WAITING, -1, -1);
        assertEquals("Downloading…", labels(button).get(0).getTextString());
        // 5 << 20 is 5242880 and 20 << 20 is 20971520, so the label reads 5.0 MB / 20.0 MB and the
        // percentage is 5242880 * 100 / 20971520 = 25.
        button.setState(InstallState.DOWNLOADING, 5 << 20, 20 << 20);
        assertEquals(String.format("%.1f MB / %.1f MB", 5.0, 20.0),
                labels(button).get(0).getTextString());
        assertEquals("25%", labels(button).get(1).getTextString());
        button.setState(InstallState.INSTALLING, -1, -1);
        assertEquals("Installing…", labels(button).get(0).getTextString());
        button.setState(InstallState.INSTALLED, -1, -1);
        assertEquals("OPEN", buttonText(button));
    }

    @Test
    public void aDownloadGoingBackToWaitingShowsTheIndeterminateBar() {
        installPackage("com.example.app", true);
        UpdatesButton button = button("com.example.app");
        // Layout gives the bars a real width; without it both widths would be zero and the
        // comparisons would prove nothing.
        button.layoutForSize(300, 100);
        List<Rectangle> bars = button.findByClass(UpdateProgressBar.class)
                .findAllByClass(Rectangle.class);

        button.setState(InstallState.DOWNLOADING, 5 << 20, 20 << 20);
        assertTrue(bars.get(0).getWidth() > 0);
        // At 5 of 20 MB the second rectangle is a quarter as wide as the first, within half a
        // pixel.
        assertEquals(bars.get(0).getWidth() / 4, bars.get(1).getWidth(), 0.5f);
        button.setState(InstallState.DOWNLOAD_WAITING, -1, -1);
        // Going back to waiting makes the second rectangle as wide as the first, so the bar no
        // longer shows a stale 25 percent.
        assertEquals(bars.get(0).getWidth(), bars.get(1).getWidth(), 0.5f);
    }

    @Test
    public void aWaitingDownloadOnTheSmallButtonCanBeCancelled() {
        installPackage("com.example.app", true);
        UpdatesButton button = new UpdatesButtonSmall(mScene, promoItem("com.example.app"), null);

        button.setState(InstallState.DOWNLOAD_WAITING, -1, -1);
        List<String> shown = new ArrayList<>();
        // Only text buttons set to visible are collected, so hidden buttons in the small layout
        // don't count; CANCEL must be the only one.
        for (TextButton textButton : button.findAllByClass(TextButton.class)) {
            if (textButton.isSetToVisible()) {
                shown.add(textButton.getLabel().getTextString());
            }
        }
        assertEquals("[CANCEL]", shown.toString());
    }

    @Test
    public void installedSkinWithNothingToLaunchOffersApplyTheme() throws Exception {
        // Not launchable, so no MAIN/LAUNCHER activity exists; the requested permission is what
        // marks the package as a runtime skin here.
        installPackage("com.example.skin", false, "com.velnenor.permission.RUNTIME_SKIN");
        UpdatesButton button = button("com.example.skin");

        button.setState(InstallState.INSTALLED, -1, -1);
        // Straight after INSTALLED the detail button is not set to visible, because no OPEN makes
        // sense for a package with no launcher activity.
        assertFalse(button.findByClass(DetailViewButton.class).isSetToVisible());
        // APPLY does not appear at once, so the loop idles the main looper and sleeps 20 ms per
        // round. It stops as soon as the text reads APPLY and gives up after 100 rounds, about two
        // seconds, leaving the assertion below to fail.
        for (int i = 0; i < 100 && !"APPLY".equals(buttonText(button)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("APPLY", buttonText(button));
    }

    private UpdatesButton button(String packageName) {
        // Full-size button on the shared scene and worker; the two null arguments are left unset
        // in every test here.
        return new UpdatesButton(mScene, promoItem(packageName), null, null, mWorker);
    }

    private static PromoItem promoItem(String packageName) {
        // Minimal item JSON: bundle_id and installation.packageName both carry the package name,
        // which is what links the button to the package installed by installPackage.
        Item item = GsonUtil.getGson().fromJson("{\"id\":\"1\",\"name\":\"Item\","
                + "\"type\":{\"service\":\"apps\",\"id\":\"app\"},\"bundle_id\":\"" + packageName
                + "\",\"installation\":{\"packageName\":\"" + packageName + "\"}}", Item.class);
        return new PromoItem(item);
    }

    private static String buttonText(UpdatesButton button) {
        // The first label inside the DetailViewButton is the action text, such as INSTALL, OPEN or
        // APPLY.
        return button.findByClass(DetailViewButton.class).findByClass(Label.class).getTextString();
    }

    /** The progress label and the percentage label, in that order. */
    private static List<Label> labels(UpdatesButton button) {
        List<Label> labels = button.findAllByClass(Label.class);
        // Removing the detail button's own labels leaves only the progress labels, in the order
        // findAllByClass returns them.
        labels.removeAll(button.findByClass(DetailViewButton.class).findAllByClass(Label.class));
        return labels;
    }

    /**
     * With no permissions given, requestedPermissions is an empty array rather than null.
     */
    private void installPackage(String name, boolean launchable, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.requestedPermissions = permissions;
        shadowOf(mApp.getPackageManager()).installPackage(info);
        // A launchable package gets a Main activity with a MAIN/LAUNCHER filter, so a launch
        // intent for it resolves; without this branch the package has nothing to launch.
        if (launchable) {
            ComponentName main = new ComponentName(name, name + ".Main");
            shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(main, filter);
        }
    }

    /** The skin helper keeps its glue and the first application it saw; each test runs a new one. */
    private static void resetSkinHelper() throws Exception {
        new RuntimeSkinningHelper().reset();
        // sContext is a private static field, so it is cleared by reflection; the null target
        // passed to set is allowed because the field is static.
        Field context = RuntimeSkinningHelper.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
    }
}
