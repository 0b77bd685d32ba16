package com.velnenor.entrance.detailview;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.velnenor.entrance.R;
import com.velnenor.entrance.data.DetailCard;
import com.velnenor.entrance.data.DetailIntentItemListCard;
import com.velnenor.entrance.data.DetailItem;
import com.velnenor.entrance.data.EntranceController;
import com.velnenor.entrance.data.PromoCard;
import com.velnenor.entrance.data.PromoItem;
import com.velnenor.entrance.detailview.cards.DetailViewCard;
import com.velnenor.entrance.detailview.cards.DetailViewErrorCard;
import com.velnenor.entrance.detailview.cards.DetailViewGridCard;
import com.velnenor.entrance.detailview.cards.DetailViewImageCard;
import com.velnenor.entrance.detailview.cards.DetailViewListCard;
import com.velnenor.entrance.detailview.cards.DetailViewTextCard;
import com.velnenor.entrance.detailview.cards.screenshots.DetailViewScreenshotCard;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.sdk.data.UpdateCenterItem;
import com.velnenor.entrance.settings.EntrancePreferences;
import com.velnenor.entrance.storage.EntranceImage;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.storage.ImageSize;
import com.velnenor.entrance.utils.EntranceEffects;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.entrance.utils.preloader.Preloader;
import com.velnenor.entrance.view.PreloaderPicnicImage;
import com.velnenor.entrance.view.updates.UpdatesButton;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Image;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.util.SharedBoolean;
import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;
import com.velnenor.flix.util.Worker;

import java.util.ArrayList;
import java.util.List;

/**
 * The dialog of a DetailView: the title image, the item's title, the buttons its actions call
 * for, and the detail cards of its detail document, over a translucent background with a logo bar
 * at the bottom. The cards stay hidden until the detail data has loaded and every other client of
 * readyToShowCards (DetailView's "DialogAnim") is ready. When the cards need more room than the
 * height given to setup, the dialog grows and tells its listener.
 */
public class DetailViewDialog extends Component {

    /**
     * The margin between the dialog's edges and its content, and the base of every card inset.
     */
    public static final int GRID_MARGIN = U.xdpi(48);

    /**
     * The gap between two buttons in one row.
     */
    public static final int GRID_MARGIN_BETWEEN_BUTTONS = U.xdpi(24);

    /**
     * Notified when the dialog grows past, or shrinks back to, the height given to setup. Both
     * calls name the collapsed height and the expanded height.
     */
    public interface Listener {
        void onExpand(DetailViewDialog dialog, float collapsedHeight, float expandedHeight);

        void onCollapse(DetailViewDialog dialog, float expandedHeight, float collapsedHeight);
    }

    private static final String DATA_LOADED = "DataLoaded";
    private static final int TITLE_IMAGE_SIZE = U.xdpi(240);
    private static final int BUTTON_HEIGHT = U.xdpi(120);
    private static final int LOGO_BAR_HEIGHT = U.xdpi(96);
    private static final int BOOKMARK_BAR_WIDTH = U.xdpi(150);
    private static final int ERROR_CARD_HEIGHT = U.xdpi(300);
    private static final float LISTEN_PROGRESS_BAR_SIZE = 0.5f;
    private static final long CARDS_FADE_IN_DURATION = 250;

    private final PromoItem mItem;
    private final PromoCard mPromoCard;
    private final EntranceImageHandler mImageHandler;
    private final Preloader mPreloader;
    private final EntranceController mController;

    private final Component mBackground;
    private final Component mDialogContent;
    private final Component mHeader;
    private final Label mTitle;
    private final Label mSubtitle;
    private final List<List<Component>> mButtonRows = new ArrayList<List<Component>>();
    private final Component mButtons;
    private final Component mCards;
    private final Component mLogoBar;
    private final Image mTitleImage;
    private BookmarkBar mBookmarkBar;
    private WebViewWrapper mTrailer;

    private final SharedBoolean mShowCards;
    private Listener mListener;
    private Worker.Task mLoadTask;
    private long mTitleImageJob = -1;
    private DetailItem mDetailItem;
    private boolean mDataLoaded;
    private boolean mCardsCreated;
    private boolean mCardsShown;

    private float mContentWidth;
    private float mDefaultHeight;

    public DetailViewDialog(Scene scene, PromoItem item, PromoCard promoCard, Bitmap titleImage,
            EntranceImageHandler imageHandler, Preloader preloader,
            EntranceController controller) {
        super(scene);
        mItem = item;
        mPromoCard = promoCard;
        mImageHandler = imageHandler;
        mPreloader = preloader;
        mController = controller;

        setClippingEnabled(true);

        mBackground = new Component(scene);
        mBackground.setBackgroundColor(Utils.ColorUtils.setAlpha(Theme.DrawerColorRgb,
                Theme.DetailPageDialogAlpha));
        addChild(mBackground);

        mDialogContent = new Component(scene);
        // Scaled from the top, where the title image sits, during the open and close animations.
        mDialogContent.setPivotPoint(0.5f, 0f);
        addChild(mDialogContent);

        mHeader = new Component(scene);
        mDialogContent.addChild(mHeader);
        mTitle = new Label(scene, item.getTitle() != null ? item.getTitle() : "", false,
                EntranceEffects.TITLE2);
        mTitle.setTextColor(Theme.DetailPageTextColorPrimary);
        mTitle.setTextMaxLines(3);
        mTitle.setAutoRefreshLayout(true);
        mHeader.addChild(mTitle);
        String subtitle = item.getSubtitle();
        mSubtitle = new Label(scene, subtitle != null ? subtitle : "", false,
                TextAppearance.CAPTION);
        mSubtitle.setTextColor(Theme.DetailPageTextColorSecondary);
        mSubtitle.setTextMaxLines(2);
        mSubtitle.setAutoRefreshLayout(true);
        mHeader.addChild(mSubtitle);

        mButtons = new Component(scene);
        mDialogContent.addChild(mButtons);
        createButtons(titleImage);

        if (item.hasTrailer()) {
            WebViewWrapper trailer = new WebViewWrapper(scene, item);
            if (trailer.hasValidUrl()) {
                mTrailer = trailer;
                mDialogContent.addChild(mTrailer);
            }
        }

        mCards = new Component(scene);
        mDialogContent.addChild(mCards);

        mLogoBar = new Component(scene);
        mLogoBar.setBackgroundColor(Theme.DetailPageListItemBackgroundArgb);
        addChild(mLogoBar);
        String logoUrl = item.getPublisherLogoUrlDetailed();
        if (!TextUtils.isEmpty(logoUrl)) {
            PreloaderPicnicImage logo = new PreloaderPicnicImage(scene, logoUrl, imageHandler,
                    PreloaderPicnicImage.DIRECTION_NONE);
            logo.setAutoSizeToFitHeight(LOGO_BAR_HEIGHT * 0.6f);
            mLogoBar.addChild(logo);
        }

        if (EntranceUtils.isLargeTablet(scene.getContext())) {
            mBookmarkBar = new BookmarkBar(scene, controller);
            addChild(mBookmarkBar);
        }

        mTitleImage = new Image(scene, titleImage);
        addChild(mTitleImage);
        if (titleImage == null) {
            loadTitleImage();
        }

        mShowCards = new SharedBoolean(SharedBoolean.MODE_ALL_TRUE);
        mShowCards.set(DATA_LOADED, false);
        mShowCards.addListener(new SharedBoolean.Listener() {
            @Override
            public void onValueChanged(SharedBoolean source, boolean value) {
                if (value) {
                    showCards();
                }
            }
        });
        mCards.setVisible(false);
    }

    /**
     * Adds the buttons the item's actions call for. Update-center and installable items get the
     * install button; otherwise an audio sample gives a listen button, a trailer a trailer button,
     * a get action a get button, and a web game a home-screen shortcut as well.
     */
    private void createButtons(Bitmap titleImage) {
        Scene scene = getScene();
        Context context = scene.getContext();
        boolean preventLeavingApp = mController.getDataHandler().preventLeavingApp();

        if (mItem.isUpdateCenterItem() || isItemInstallable(context)) {
            UpdatesButton button = new UpdatesButton(scene, mItem, mController, mImageHandler,
                    MainView.getWorker(scene));
            if (mItem.getRawItem() instanceof UpdateCenterItem) {
                // The button starts from the item's current state, as the item's tile shows it;
                // later changes reach it through its listener.
                UpdateCenterItem raw = (UpdateCenterItem) mItem.getRawItem();
                button.setState(mItem.getState(null), raw.getSumCurSize(), raw.getSumTotSize());
            }
            addButtonRow(button);
            return;
        }

        if (mItem.getRawItem().getAction("listen") != null) {
            addButtonRow(new ListenButton(scene, R.string.play_audio_book_sample, mItem,
                    LISTEN_PROGRESS_BAR_SIZE));
        }

        List<Component> row = new ArrayList<Component>();
        if (mItem.hasTrailer()) {
            row.add(new TrailerButton(scene, R.string.drawer_filter_play_now, mItem,
                    preventLeavingApp, mController));
        }
        if (!mItem.isTrailerItem() && mItem.getGetIntent() != null) {
            int label = mItem.isFree() ? R.string.get_apps : R.string.buy_movie;
            if (mItem.isHtml5Game()) {
                label = R.string.drawer_filter_play_now;
            }
            row.add(new GetButton(scene, label, mItem, preventLeavingApp));
            if (mItem.isHtml5Game()) {
                row.add(new ShortcutButton(scene, R.string.add_shortcut, titleImage,
                        mItem.getTitle(), mItem));
            }
        }
        if (!row.isEmpty()) {
            addButtonRow(row.toArray(new Component[row.size()]));
        }
    }

    private boolean isItemInstallable(Context context) {
        return mItem.isInstallItem() && EntranceUtils.isInstallEnabled(context)
                && EntranceUtils.isInstallAvailable(mItem.getPackageName(), context);
    }

    private void addButtonRow(Component... buttons) {
        List<Component> row = new ArrayList<Component>(buttons.length);
        for (Component button : buttons) {
            mButtons.addChild(button);
            row.add(button);
        }
        mButtonRows.add(row);
    }

    /**
     * Loads the item's image when the dialog was opened without one, e.g. from a details URL.
     */
    private void loadTitleImage() {
        String url = mItem.getImageUrl(ImageSize.MEDIUM);
        if (url == null) {
            return;
        }
        mTitleImageJob = mImageHandler.loadImageAsync(url, TITLE_IMAGE_SIZE, TITLE_IMAGE_SIZE,
                mTitleImage, new EntranceImageHandler.EntranceImageListener() {
            @Override
            public void onImageLoadedMainThread(String url, EntranceImage entranceImage,
                    Object focusable) {
                mTitleImageJob = -1;
                Bitmap bitmap = entranceImage != null ? entranceImage.getBitmap() : null;
                mTitleImage.setBitmap(bitmap != null ? bitmap
                        : EntranceEffects.getFailedBitmap(getScene()));
                mTitleImage.setSizeToFit(TITLE_IMAGE_SIZE, TITLE_IMAGE_SIZE, true);
                layoutHeader();
                getScene().invalidate();
            }

            @Override
            public void onImageLoadedBGThread(String url, EntranceImage entranceImage,
                    Object focusable) {
            }
        });
    }

    /**
     * Marks one client as ready or not to show the cards. The cards show once every client that
     * has been set, and the loaded detail data, is ready.
     */
    public void readyToShowCards(String key, boolean ready) {
        mShowCards.set(key, ready);
    }

    /**
     * Fetches the item's detail document on the main view's worker and turns its cards into
     * detail view cards. Later calls do nothing.
     */
    public void loadDetailCardData(final EntranceController controller) {
        if (mLoadTask != null || mDataLoaded) {
            return;
        }
        if (mItem instanceof DetailItem) {
            onDetailItemLoaded((DetailItem) mItem);
            return;
        }
        mLoadTask = new Worker.Task("TaskLoadDetailCards") {
            DetailItem mLoaded;

            @Override
            public void onExecute() {
                mLoaded = controller.getDetailItem(mItem);
            }

            @Override
            public void onFinish() {
                mLoadTask = null;
                onDetailItemLoaded(mLoaded);
            }
        };
        MainView.getWorker(getScene()).post(mLoadTask, true);
    }

    private void onDetailItemLoaded(DetailItem detailItem) {
        mDetailItem = detailItem;
        mDataLoaded = true;
        if (mContentWidth > 0) {
            createCards();
        }
        mShowCards.set(DATA_LOADED, true);
    }

    /**
     * One card for each detail card of the loaded document, or an error card when the document
     * could not be had.
     */
    private void createCards() {
        mCardsCreated = true;
        Scene scene = getScene();
        Context context = scene.getContext();
        float w = mContentWidth;
        int titleColor = Theme.DetailPageTextColorPrimary;
        int bodyColor = Theme.DetailPageTextColorSecondary;

        if (mDetailItem == null) {
            DetailViewErrorCard errorCard = new DetailViewErrorCard(scene, w, ERROR_CARD_HEIGHT);
            if (EntranceUtils.isOnline(context)) {
                errorCard.setCardBodyTextNoContent();
            } else {
                errorCard.setCardBodyTextNoNetwork(EntrancePreferences.isWifiOnly());
            }
            mCards.addChild(errorCard);
            layoutContent(false);
            return;
        }

        String logoUrl = mDetailItem.getContentSourceLogoUrl();
        if (!TextUtils.isEmpty(logoUrl)) {
            PreloaderPicnicImage logo = new PreloaderPicnicImage(scene, logoUrl, mImageHandler,
                    PreloaderPicnicImage.DIRECTION_NONE);
            logo.setAutoSizeToFitHeight(LOGO_BAR_HEIGHT * 0.6f);
            mLogoBar.addChild(logo);
        }

        for (DetailCard detailCard : mDetailItem.getCards()) {
            String name = detailCard.getName(context);
            DetailViewCard card = null;
            if (detailCard instanceof DetailCard.TextBodyCard) {
                DetailViewTextCard textCard = new DetailViewTextCard(scene, scene.getActivity(),
                        w, 0, mImageHandler);
                textCard.setCardTitleAndBodyText(name, titleColor,
                        ((DetailCard.TextBodyCard) detailCard).getTextBody(), bodyColor);
                card = textCard;
            } else if (detailCard instanceof DetailCard.BulletListCard) {
                List<String> strings = ((DetailCard.BulletListCard) detailCard).getTextList();
                if (strings != null && !strings.isEmpty()) {
                    DetailViewListCard listCard = new DetailViewListCard(scene, w, 0);
                    setTitle(listCard, name, titleColor);
                    listCard.setCardBodyTextList(strings, bodyColor);
                    card = listCard;
                }
            } else if (detailCard instanceof DetailCard.ImageCard) {
                DetailCard.ImageCard imageCard = (DetailCard.ImageCard) detailCard;
                List<String> urls = imageCard.getImageUrls(ImageSize.MEDIUM);
                if (urls != null && !urls.isEmpty()) {
                    DetailViewScreenshotCard screenshotCard = new DetailViewScreenshotCard(scene,
                            w, 0, mImageHandler, mPreloader);
                    setTitle(screenshotCard, name, titleColor);
                    screenshotCard.setCardBodyImageItems(imageCard);
                    card = screenshotCard;
                }
            } else if (detailCard instanceof DetailCard.PromoImageCard) {
                String url = ((DetailCard.PromoImageCard) detailCard).getImageUrl(ImageSize.LARGE);
                if (url != null) {
                    DetailViewImageCard imageCard = new DetailViewImageCard(scene, url, w, 0,
                            mImageHandler);
                    setTitle(imageCard, name, titleColor);
                    imageCard.layout();
                    card = imageCard;
                }
            } else if (detailCard instanceof DetailIntentItemListCard.ImageLinksCard) {
                List<DetailIntentItemListCard.IntentItem> items =
                        ((DetailIntentItemListCard) detailCard).getIntentItemList();
                DetailViewGridCard gridCard = new DetailViewGridCard(scene, w, 0, mImageHandler);
                setTitle(gridCard, name, titleColor);
                gridCard.setCardBodyImageItems(items, titleColor);
                card = gridCard;
            } else if (detailCard instanceof DetailIntentItemListCard) {
                // Play and trailer lists: numbered rows that start the item's intent.
                List<DetailIntentItemListCard.IntentItem> items =
                        ((DetailIntentItemListCard) detailCard).getIntentItemList();
                DetailViewListCard listCard = new DetailViewListCard(scene, w, 0);
                setTitle(listCard, name, titleColor);
                listCard.setCardBodyPlayItems(items);
                card = listCard;
            }
            if (card != null) {
                mCards.addChild(card);
            }
        }
        layoutContent(false);
    }

    private static void setTitle(DetailViewCard card, String name, int color) {
        if (!TextUtils.isEmpty(name)) {
            card.setCardTitleText(name, color);
        }
    }

    /**
     * The dialog grows to its cards only now, after the open animation has set its size.
     */
    private void showCards() {
        mCardsShown = true;
        layoutContent(true);
        // The cards are still hidden here, so the fade starts from transparent.
        EntranceEffects.fadeIn(this, mCards, CARDS_FADE_IN_DURATION);
        for (DetailViewCard card : mCards.iterator(DetailViewCard.class)) {
            card.loadResources();
        }
        mPreloader.requestUpdate();
    }

    public Image getTitleImage() {
        return mTitleImage;
    }

    public Component getDialogContent() {
        return mDialogContent;
    }

    public Component getLogoBar() {
        return mLogoBar;
    }

    public Component getBackground() {
        return mBackground;
    }

    /**
     * Lays the dialog out for the given size. The height is the dialog's least height; the dialog
     * is taller when its content needs it.
     */
    public void setup(float width, float height) {
        mDefaultHeight = height;
        float left = GRID_MARGIN;
        if (mBookmarkBar != null) {
            left += BOOKMARK_BAR_WIDTH;
        }
        mContentWidth = width - left - GRID_MARGIN;
        setSize(width, height);

        if (mDataLoaded && !mCardsCreated) {
            createCards();
        }
        layoutContent(false);
        if (mCardsShown) {
            // DetailView places the dialog after setup at this height; only then may it grow,
            // from its top edge downwards.
            getScene().postTask(this, new Runnable() {
                @Override
                public void run() {
                    layoutContent(true);
                }
            });
        }
    }

    /**
     * Stacks the header, the button rows, the trailer and the cards. With resize, the dialog then
     * takes the height they need, never below the height given to setup.
     */
    private void layoutContent(boolean resize) {
        float width = getWidth();
        mDialogContent.setSize(mContentWidth, 0);

        layoutHeader();

        float y = mHeader.getHeight() + GRID_MARGIN;
        mButtons.setSize(mContentWidth, 0);
        float rowY = 0;
        for (List<Component> row : mButtonRows) {
            int n = row.size();
            float buttonWidth = (mContentWidth - (n - 1) * GRID_MARGIN_BETWEEN_BUTTONS) / n;
            float x = 0;
            for (Component button : row) {
                layoutButton(button, buttonWidth, BUTTON_HEIGHT);
                Layouter.place(button, 0, 0, mButtons, 0, 0);
                button.move(x, rowY);
                x += buttonWidth + GRID_MARGIN_BETWEEN_BUTTONS;
            }
            rowY += BUTTON_HEIGHT + GRID_MARGIN_BETWEEN_BUTTONS;
        }
        mButtons.setSize(mContentWidth, mButtonRows.isEmpty() ? 0 : rowY);
        Layouter.place(mButtons, 0, 0, mDialogContent, 0, 0);
        mButtons.move(0, y);
        y += mButtons.getHeight();

        if (mTrailer != null) {
            // 16:9 video area under the buttons.
            mTrailer.setSize(mContentWidth, mContentWidth * 9f / 16f);
            mTrailer.layout(mContentWidth, mContentWidth * 9f / 16f);
            Layouter.place(mTrailer, 0, 0, mDialogContent, 0, 0);
            mTrailer.move(0, y);
            y += mTrailer.getHeight() + GRID_MARGIN;
        }

        // The cards keep the dialog's full width inside the content; their own margins inset them.
        float cardsHeight = 0;
        for (DetailViewCard card : mCards.iterator(DetailViewCard.class)) {
            Layouter.place(card, 0, 0, mCards, 0, 0);
            card.move(0, cardsHeight);
            cardsHeight += card.getHeight();
        }
        mCards.setSize(mContentWidth, cardsHeight);
        Layouter.place(mCards, 0, 0, mDialogContent, 0, 0);
        mCards.move(0, y);
        y += cardsHeight;

        float contentHeight = y + GRID_MARGIN;
        if (resize) {
            setDialogHeight(Math.max(mDefaultHeight, contentHeight + LOGO_BAR_HEIGHT));
        }

        mDialogContent.setHeight(contentHeight);
        float left = (mBookmarkBar != null ? BOOKMARK_BAR_WIDTH : 0) + GRID_MARGIN;
        Layouter.place(mDialogContent, 0, 0, this, 0, 0);
        mDialogContent.move(left, GRID_MARGIN);
        // The header labels sit beside the title image, which is a child of the dialog itself.
        Layouter.place(mTitleImage, 0, 0, mDialogContent, 0, 0);

        mBackground.setSize(width, getHeight());
        Layouter.place(mBackground, 0.5f, 0.5f, this, 0.5f, 0.5f);

        mLogoBar.setSize(width, LOGO_BAR_HEIGHT);
        Layouter.place(mLogoBar, 0.5f, 1f, this, 0.5f, 1f);
        Component prevLogo = null;
        for (int i = 0; i < mLogoBar.getNbrChildren(); i++) {
            Component logo = mLogoBar.getChild(i);
            if (prevLogo == null) {
                Layouter.place(logo, 0f, 0.5f, mLogoBar, 0f, 0.5f);
                logo.move(GRID_MARGIN, 0);
            } else {
                Layouter.place(logo, 1f, 0.5f, mLogoBar, 1f, 0.5f);
                logo.move(-GRID_MARGIN, 0);
            }
            prevLogo = logo;
        }

        if (mBookmarkBar != null) {
            mBookmarkBar.layout(BOOKMARK_BAR_WIDTH, getHeight());
            Layouter.place(mBookmarkBar, 0, 0.5f, this, 0, 0.5f);
        }

        Layouter.snapDescendantsToPixel(this);
    }

    /**
     * Title and subtitle to the right of the title image. The header is as tall as the taller of
     * the image and the labels.
     */
    private void layoutHeader() {
        float imageWidth = Math.max(mTitleImage.getWidth(), TITLE_IMAGE_SIZE);
        float labelWidth = mContentWidth - imageWidth - GRID_MARGIN;
        mTitle.setTextMaxWidth(labelWidth);
        mSubtitle.setTextMaxWidth(labelWidth);
        float labelsHeight = mTitle.getHeight() + mSubtitle.getHeight();
        mHeader.setSize(mContentWidth, Math.max(Math.max(mTitleImage.getHeight(),
                TITLE_IMAGE_SIZE), labelsHeight));
        Layouter.place(mHeader, 0, 0, mDialogContent, 0, 0);
        Layouter.place(mTitle, 0, 0, mHeader, 0, 0);
        mTitle.move(imageWidth + GRID_MARGIN, 0);
        Layouter.place(mSubtitle, 0, 0, mTitle, 0, 1);
    }

    private static void layoutButton(Component button, float width, float height) {
        if (button instanceof UpdatesButton) {
            ((UpdatesButton) button).layoutForSize(width, height);
        } else if (button instanceof ProgressBarButtonWithIcon) {
            ((ProgressBarButtonWithIcon) button).layoutForSize(width, height);
        } else if (button instanceof DetailViewButton) {
            ((DetailViewButton) button).layoutForSize(width, height);
        }
    }

    /**
     * Grows or shrinks the dialog downwards, keeping its top edge, and tells the listener when
     * the height passes the least height given to setup.
     */
    private void setDialogHeight(float height) {
        float startHeight = getHeight();
        if (startHeight == height) {
            return;
        }
        setHeight(height);
        move(0, (height - startHeight) * getPivotPointY());
        if (mListener != null) {
            if (height > mDefaultHeight) {
                mListener.onExpand(this, mDefaultHeight, height);
            } else if (startHeight > mDefaultHeight) {
                mListener.onCollapse(this, startHeight, height);
            }
        }
    }

    /**
     * A dialog already grown past its least height tells the new listener at once.
     */
    public void setListener(Listener listener) {
        mListener = listener;
        if (mListener != null && getHeight() > mDefaultHeight) {
            mListener.onExpand(this, mDefaultHeight, getHeight());
        }
    }

    /**
     * Cancels the detail data load, the title image load, the card fade and the cards' image
     * jobs.
     */
    public void abortJobs() {
        if (mLoadTask != null) {
            MainView.getWorker(getScene()).cancel(mLoadTask);
            mLoadTask = null;
        }
        if (mTitleImageJob != -1) {
            mImageHandler.cancelRequest(mTitleImageJob);
            mTitleImageJob = -1;
        }
        getScene().removeTasks(this);
        for (DetailViewCard card : mCards.iterator(DetailViewCard.class)) {
            card.abortJobs(mImageHandler);
        }
    }
}
