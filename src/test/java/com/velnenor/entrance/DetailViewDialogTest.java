/*
 * Builds DetailViewDialogs over a Robolectric FlixView scene and checks which detail cards and
 * action buttons they produce. Items are built as DetailedItem JSON through GsonUtil from raw
 * action and card fragments. open() runs the same call order for every test: hold the cards back,
 * lay out, load the card data, release the cards, then idle the main looper. The preloader and the
 * image handler are shared by every dialog in a test and released in tearDown. Buttons are counted
 * by exact class, so each count covers only that class.
 */
package com.velnenor.entrance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.sonyericsson.updatecenter.UpdateContract;
import com.velnenor.entrance.ads.MoPubHelper;
import com.velnenor.entrance.data.DetailItem;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.EntranceDataHandler;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.DetailViewDialog;
import com.velnenor.entrance.detailview.GetButton;
import com.velnenor.entrance.detailview.ListenButton;
import com.velnenor.entrance.detailview.ShortcutButton;
import com.velnenor.entrance.detailview.TrailerButton;
import com.velnenor.entrance.detailview.cards.DetailViewGridCard;
import com.velnenor.entrance.detailview.cards.DetailViewListCard;
import com.velnenor.entrance.detailview.cards.DetailViewTextCard;
import com.velnenor.entrance.detailview.cards.screenshots.DetailViewScreenshotCard;
import com.velnenor.entrance.sdk.data.ApplicationUpdateItem;
import com.velnenor.entrance.sdk.data.DetailedItem;
import com.velnenor.entrance.sdk.util.GsonUtil;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.preloader.ComponentResourceGroup;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.view.updates.UpdatesButton;
import com.velnenor.flix.backend.FlixView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail view: the detail dialog turns an item's detail document into detail cards and gives the item the
 * buttons its actions call for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailViewDialogTest {

    /**
     * Data of the get and get-movie actions; the tests check the button type, not where the link
     * leads.
     */
    static final String PLAY_LINK =
            "https://play.google.com/store/apps/details?id=com.example.planner";

    private Activity mActivity;
    private Scene mScene;
    private EntranceImageHandler mImageHandler;
    private Preloader mPreloader;
    private EntranceController mController;
    /** Holds the dialog with the preloader group MainView gives the pages it shows. */
    private Component mHolder;

    /**
     * Each test starts from a fresh activity, scene, preloader and controller; the holder
     * component goes into the scene before any dialog is added to it.
     */
    @Before
    public void setUp() {
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        FlixView view = new FlixView(mActivity);
        mActivity.setContentView(view);
        mScene = view.getScene();
        // Keyed by this test object, and released under the same key in tearDown.
        mImageHandler = EntranceApplication.obtainImageHandler(this, mActivity);
        // Preloader budget of 4 MiB; the 4L keeps the product long, giving 4194304.
        mPreloader = new Preloader(4L * 1024 * 1024);
        // Preloader callbacks are posted to a handler on the test thread's looper, which idling
        // the main looper runs.
        mPreloader.setHandlerForCallbacks(new Handler());
        mPreloader.start();
        mController = new EntranceController(mActivity, mActivity,
                new EntranceDataHandler(mActivity), new MoPubHelper(mActivity));
        mHolder = new Component(mScene);
        // Attaches the preloader's root group to the holder, as MainView does for the pages it
        // shows, so dialogs added to the holder can load resources.
        new ComponentResourceGroup(mHolder, mPreloader.getRoot(), 0);
        mScene.addChild(mHolder);
    }

    @After
    public void tearDown() {
        // Closes the preloader and returns the image handler obtained in setUp, in that order.
        mPreloader.close();
        EntranceApplication.releaseImageHandler(this);
    }

    /**
     * actions and cards are spliced into the JSON arrays unchanged, so they must be comma-joined
     * JSON objects; an empty string gives an empty array.
     */
    static DetailItem item(String type, String actions, String cards) {
        return new DetailItem(GsonUtil.getGson().fromJson("{\"id\":\"i1\",\"type\":{\"service\":\"s\","
                + "\"id\":\"" + type + "\",\"name\":\"T\"},\"name\":\"Pocket Planner\",\"price\":\"Free\","
                + "\"actions\":[" + actions + "],\"cards\":[" + cards + "]}", DetailedItem.class));
    }

    /**
     * Every action carries a VIEW intent whose data is the given link.
     */
    static String action(String type, String data) {
        return "{\"type\":\"" + type + "\",\"intent\":{\"action\":\"android.intent.action.VIEW\","
                + "\"data\":\"" + data + "\"}}";
    }

    /**
     * Cards are held back with false before layout and loading, then let through with true; the
     * idle runs the loading and showing that this posts.
     */
    DetailViewDialog open(PromoItem item) {
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        DetailViewDialog dialog = new DetailViewDialog(mScene, item, null, icon, mImageHandler,
                mPreloader, mController);
        mHolder.addChild(dialog);
        dialog.readyToShowCards("DialogAnim", false);
        dialog.setup(1080, 1500);
        dialog.loadDetailCardData(mController);
        dialog.readyToShowCards("DialogAnim", true);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Matches the class exactly, so a subclass found by findAllByClass does not add to the count.
     */
    private static int count(Component dialog, Class<? extends Component> type) {
        int n = 0;
        for (Component c : dialog.findAllByClass(type)) {
            if (c.getClass() == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void detailDocumentShowsCardsAndButtons() {
        // One card of each of the four types (text, text-list, image-list and item-list), so each
        // card class should appear once.
        DetailItem item = item("app", action("get", PLAY_LINK),
                "{\"type\":\"text\",\"name\":\"Description\",\"text\":\"A planner.\"},"
                + "{\"type\":\"text-list\",\"name\":\"Features\",\"strings\":[\"Offline\"]},"
                + "{\"type\":\"image-list\",\"name\":\"Screenshots\",\"images\":[{\"links\":["
                + "{\"href\":\"http://127.0.0.1/s1.png\",\"size\":{\"lessThan\":1024}}]}]},"
                + "{\"type\":\"item-list\",\"name\":\"Related\",\"items\":[{\"id\":\"r1\","
                + "\"type\":{\"service\":\"s\",\"id\":\"app\",\"name\":\"App\"},\"name\":\"Other\","
                + "\"actions\":[{\"type\":\"detail\",\"link\":{\"href\":\"http://127.0.0.1/d/r1\"}}]}]}");

        DetailViewDialog dialog = open(item);

        assertEquals(1, count(dialog, DetailViewTextCard.class));
        assertEquals(1, count(dialog, DetailViewListCard.class));
        assertEquals(1, count(dialog, DetailViewScreenshotCard.class));
        assertEquals(1, count(dialog, DetailViewGridCard.class));
        assertEquals(1, count(dialog, GetButton.class));
        assertEquals(0, count(dialog, TrailerButton.class));
        assertTrue(dialog.findByClass(DetailViewTextCard.class).isVisible());
        // The dialog grows to at least the 1500 height given to setup.
        assertTrue(dialog.getHeight() >= 1500);
    }

    /**
     * Thirty copies of the sentence give a long text, yet the card must still show its title
     * label.
     */
    @Test
    public void longTextCardShowsItsTitle() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            text.append("Plan your days, weeks and months in one place. ");
        }
        DetailViewDialog dialog = open(item("app", action("get", PLAY_LINK),
                "{\"type\":\"text\",\"name\":\"Description\",\"text\":\"" + text + "\"}"));

        List<String> texts = new ArrayList<>();
        for (Label label : dialog.findByClass(DetailViewTextCard.class).findAllByClass(Label.class)) {
            texts.add(label.getTextString());
        }
        assertTrue(texts.contains("Description"));
    }

    /**
     * Repeats open() but idles before releasing the cards, showing that loaded cards stay hidden
     * until readyToShowCards(…, true).
     */
    @Test
    public void cardsWaitForTheOpenAnimation() {
        Bitmap icon = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        DetailViewDialog dialog = new DetailViewDialog(mScene,
                item("app", action("get", PLAY_LINK),
                        "{\"type\":\"text\",\"name\":\"About\",\"text\":\"Text\"}"),
                null, icon, mImageHandler, mPreloader, mController);
        mHolder.addChild(dialog);
        dialog.readyToShowCards("DialogAnim", false);
        dialog.setup(1080, 1500);
        dialog.loadDetailCardData(mController);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.findByClass(DetailViewTextCard.class).isVisible());
        dialog.readyToShowCards("DialogAnim", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.findByClass(DetailViewTextCard.class).isVisible());
    }

    @Test
    public void movieWithTrailerGetsTrailerAndGetButtons() {
        // Two actions, trailer and get-movie, should give one button each.
        DetailViewDialog dialog = open(item("movie",
                action("trailer", "http://127.0.0.1/t.mp4") + "," + action("get-movie", PLAY_LINK), ""));

        assertEquals(1, count(dialog, TrailerButton.class));
        assertEquals(1, count(dialog, GetButton.class));
    }

    @Test
    public void webGameGetsPlayAndShortcutButtons() {
        // A play-game action on an html5-game gives a get button and a shortcut button.
        DetailViewDialog dialog = open(item("html5-game",
                action("play-game", "http://127.0.0.1/game"), ""));

        assertEquals(1, count(dialog, GetButton.class));
        assertEquals(1, count(dialog, ShortcutButton.class));
    }

    /**
     * No detail data is loaded here: the updates button takes its label from the item's state, and
     * STATE_INSTALLATION_SUCCESS should read OPEN.
     */
    @Test
    public void updateCenterItemStartsFromItsState() {
        ApplicationUpdateItem update = ApplicationUpdateItem.ApplicationUpdateItemFactory
                .getInstance(mActivity).createItem("3", "Step Counter", "com.example.counter",
                        UpdateContract.State.STATE_INSTALLATION_SUCCESS, 0, 0, 0, 33, "1.2", null,
                        null);

        DetailViewDialog dialog = new DetailViewDialog(mScene, new PromoItem(update), null,
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888), mImageHandler, mPreloader,
                mController);
        mHolder.addChild(dialog);
        dialog.setup(1080, 1500);

        List<String> texts = new ArrayList<>();
        for (Label label : dialog.findByClass(UpdatesButton.class).findAllByClass(Label.class)) {
            texts.add(label.getTextString());
        }
        assertTrue(texts.contains("OPEN"));
    }

    @Test
    public void audioSampleGetsListenButton() {
        // A listen action gives a ListenButton and no GetButton.
        DetailViewDialog dialog = open(item("audible",
                action("listen", "http://127.0.0.1/sample.mp3"), ""));

        assertEquals(1, count(dialog, ListenButton.class));
        assertEquals(0, count(dialog, GetButton.class));
    }
}
