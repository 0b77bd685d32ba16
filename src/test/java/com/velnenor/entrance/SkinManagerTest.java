package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velnenor.entrance.stub.DeviceStandIns;
import com.velnenor.runtimeskinning.RuntimeSkinningHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.FutureTask;

/**
 * Runtime skins: the active skin is asked of the device's skin manager over its binder, which may not be
 * waited for on the main thread, and the default skin of its provider.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinManagerTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        DeviceStandIns.register(mApp);
        resetSkinHelper();
    }

    @After
    public void tearDown() throws Exception {
        resetSkinHelper();
    }

    @Test
    public void activeSkinComesFromSkinManagerOffTheMainThreadOnly() throws Exception {
        PackageInfo skin = new PackageInfo();
        skin.packageName = "com.example.skin";
        skin.applicationInfo = new ApplicationInfo();
        shadowOf(mApp.getPackageManager()).installPackage(skin);
        DeviceStandIns.skinManager().setSkin("com.example.skin");
        DeviceStandIns.defaultSkin().setDefaultSkin("com.example.base");
        RuntimeSkinningHelper helper = new RuntimeSkinningHelper();

        try {
            helper.getCurrentSkin(mApp);
            throw new AssertionError("waited for the skin manager on the main thread");
        } catch (IllegalStateException expected) {
        }
        assertEquals("com.example.skin", currentSkinOffMainThread(helper).packageName);
        assertEquals("com.example.base", helper.getDefaultSkin(mApp));

        DeviceStandIns.skinManager().setSkin(null);
        assertNull(currentSkinOffMainThread(helper));
    }

    /** Asks on a worker thread while the main looper delivers the service connection. */
    private PackageInfo currentSkinOffMainThread(RuntimeSkinningHelper helper) throws Exception {
        FutureTask<PackageInfo> current = new FutureTask<>(() -> helper.getCurrentSkin(mApp));
        new Thread(current).start();
        while (!current.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return current.get();
    }

    /** The skin helper keeps its glue and the first application it saw; each test runs a new one. */
    private static void resetSkinHelper() throws Exception {
        new RuntimeSkinningHelper().reset();
        Field context = RuntimeSkinningHelper.class.getDeclaredField("sContext");
        context.setAccessible(true);
        context.set(null, null);
    }
}
