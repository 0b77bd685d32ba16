/*
 * Exercises EntranceImageHandler and Preloader against a local content server started at the app's
 * configured root URL. Each test gets a handler from EntranceApplication.obtainImageHandler, keyed
 * on the test instance, and releases it in tearDown. Loads report back on the main thread into
 * mLoaded and mRequestObjects, which waitForImages polls while idling the main looper. Distinct
 * query strings on one icon path keep each URL uncached, and requests counts the server hits for
 * each query so that retries and shared loads can be checked.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.stub.ContentServer;
import com.velnenor.entrance.utils.ResourceUri;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.utils.preloader.PreloaderResource;
import com.velnenor.entrance.utils.preloader.PreloaderResourceLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules the landing page's item images rest on: EntranceImageHandler tries a failed image
 * once more and then hands out an empty image, and loads an image that several tiles ask for at
 * the same time only once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandingPageImagesTest {
    /**
     * Path on the content server; tests vary only the query string after it.
     */
    private static final String ICON = "/img/icon_blue.png";

    private ContentServer mServer;
    private EntranceImageHandler mHandler;

    /**
     * Synchronized lists, because the test thread polls them while loads are in flight; the
     * listener adds to both in one call, so their indexes match.
     */
    private final List<EntranceImage> mLoaded = Collections.synchronizedList(
            new ArrayList<EntranceImage>());
    private final List<Object> mRequestObjects = Collections.synchronizedList(
            new ArrayList<Object>());

    private final EntranceImageHandler.EntranceImageListener mListener =
            new EntranceImageHandler.EntranceImageListener() {
                // Background-thread deliveries are ignored; only main-thread deliveries are
                // recorded.
                @Override
                public void onImageLoadedBGThread(String url, EntranceImage image, Object o) {
                }

                @Override
                public void onImageLoadedMainThread(String url, EntranceImage image, Object o) {
                    mRequestObjects.add(o);
                    mLoaded.add(image);
                }
            };

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EntrancePreferences.init(context);
        // The server is rooted at the URL the app is configured with, and url() builds each
        // request address from it.
        mServer = ContentServer.forRootUrl(context.getString(R.string.entrance_root_url));
        mServer.start();
        // The test instance is the owner key, and tearDown releases the handler with the same key.
        mHandler = EntranceApplication.obtainImageHandler(this, context);
    }

    @After
    public void tearDown() {
        // Released before the server stops, so nothing still uses the handler when the server goes
        // away.
        EntranceApplication.releaseImageHandler(this);
        mServer.stop();
    }

    @Test
    public void failedImageIsTriedOnceMoreThenGivenEmpty() throws Exception {
        // Makes the server fail the icon path, so every load of it fails.
        mServer.setFailing(ICON);
        long id = mHandler.loadImageAsync(url("failed"), 64, 64, null, mListener);
        // REQUEST_INVALID here would mean the load was refused outright.
        assertTrue(id != EntranceImageHandler.REQUEST_INVALID);

        waitForImages(1);
        // A single delivery with a null bitmap, after exactly two server hits: the first try and
        // one retry.
        assertNull(mLoaded.get(0).getBitmap());
        assertEquals(2, requests("failed"));
    }

    @Test
    public void imageAskedForTwiceAtOnceIsFetchedOnceThenServedFromMemory() throws Exception {
        String url = url("twice");
        // Both tiles ask for the same URL before either load has completed.
        assertTrue(mHandler.loadFromMemCacheAsync(url, 64, 64, "first tile", mListener));
        assertTrue(mHandler.loadFromMemCacheAsync(url, 64, 64, "second tile", mListener));

        waitForImages(2);
        assertNotNull(mLoaded.get(0).getBitmap());
        assertNotNull(mLoaded.get(1).getBitmap());
        // One fetch served both callers.
        assertEquals(1, requests("twice"));
        // Each caller gets its own request object back with the image.
        assertEquals(Arrays.asList("first tile", "second tile"), mRequestObjects);

        // A third request after the first load has finished; the server count stays at 1, so the
        // bitmap came from memory.
        mLoaded.clear();
        assertTrue(mHandler.loadFromMemCacheAsync(url, 64, 64, null, mListener));
        waitForImages(1);
        assertNotNull(mLoaded.get(0).getBitmap());
        assertEquals(1, requests("twice"));
    }

    @Test
    public void imagesOffTheSceneDoNotHoldBackTheVisibleOnes() throws Exception {
        Preloader preloader = new Preloader().start();
        // A resource whose component is not in the scene weighs infinitely much.
        preloader.add(new PreloaderResource<Object>("off the scene",
                new PreloaderResourceLoader.Adapter<Object>() {
                    @Override
                    public float onCalculateResourceWeight(Preloader p,
                            PreloaderResource<Object> resource) {
                        return Float.POSITIVE_INFINITY;
                    }
                }));
        try {
            // Waits at most about 5 s (500 rounds of 10 ms) for the resource to appear under the
            // root.
            for (int i = 0; i < 500 && preloader.getRoot().getNbrChildResources() == 0; i++) {
                Thread.sleep(10);
            }
            // With the infinitely heavy resource present, everything at the forced caching weight
            // still counts as cached, so that resource holds nothing back.
            assertTrue(preloader.isAllCachedWithWeight(preloader.getForcedCachingWeight()));
        } finally {
            // Closes the preloader even when the assertion fails.
            preloader.close();
        }
    }

    @Test
    public void packagedImageIsGivenInWifiOnlyModeWithoutWifi() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String wifiOnly = app.getString(R.string.wifi_only2);
        // Sets autoplay to wifi-only under the preference key the app reads from its string
        // resources.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(wifiOnly, EntrancePreferences.AUTOPLAY_WIFI_ONLY).commit();
        // BackgroundTestSupport applies the edited preferences to the app before the load.
        BackgroundTestSupport.bindPreferences(app);
        try {
            // A packaged drawable addressed by ResourceUri, not an address on the server.
            mHandler.loadImageAsync(ResourceUri.create(R.drawable.tile_application), 64, 64, null,
                    mListener);

            waitForImages(1);
            assertNotNull(mLoaded.get(0).getBitmap());
        } finally {
            // Removes the setting and binds again, so later tests run without wifi-only.
            PreferenceManager.getDefaultSharedPreferences(app).edit().remove(wifiOnly).commit();
            BackgroundTestSupport.bindPreferences(app);
        }
    }

    /** An address of the icon that no other load has cached. */
    private String url(String name) {
        // For example, url("twice") is the server URL followed by /img/icon_blue.png?twice.
        return mServer.url() + ICON + "?" + name;
    }

    private int requests(String name) {
        int n = 0;
        for (ContentServer.Request request : mServer.requests(ICON)) {
            // Counts only requests whose query equals the name exactly, so loads from other tests
            // are not counted.
            n += name.equals(request.query) ? 1 : 0;
        }
        return n;
    }

    private void waitForImages(int count) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus 10 ms of main-looper time, so background loads
        // can finish and their main-thread callbacks can run.
        for (int i = 0; i < 500 && mLoaded.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The count must be exact, so extra deliveries also fail the test.
        assertEquals(count, mLoaded.size());
    }
}
