/*
 * Shows a web page as the content of a ViewDialog, using a WebViewItem built from the given URL
 * and trust flag. The base constructor runs before the URL and flag are stored, so this
 * constructor creates the content itself right after storing them. Each layout resizes the item to
 * the dialog's content limits, and the item's page-finished event is forwarded to the
 * onPageFinished hook.
 */
package com.velnenor.entrance.dialogs;

import android.view.View;
import android.webkit.WebView;

import com.velnenor.entrance.landingpage.cards.WebViewItem;
import com.velnenor.entrance.utils.EntranceUtils;
import com.velnenor.entrance.view.ViewStack;
import com.velnenor.entrance.view.ViewStackView;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;

/**
 * Creates a WebViewDialog
 */
public class WebViewDialog extends ViewDialog implements ViewStackView {

    protected static final boolean DEBUG = false;

    protected WebViewItem mWebViewItem;
    protected final String mUrl;
    protected final boolean mTrusted;

    /**
     * Constructor.
     * @param scene
     * @param url url of web document to show.
     * @param title
     * @param trusted whether displayed web document can be trusted or not.
     * @param choices choice of buttons e.g. ViewDialog.CHOICES_OK
     */
    public WebViewDialog(
            Scene scene, String title, String url, boolean trusted, int choices) {
        // The base constructor calls createTitle, so the override below runs before mUrl and
        // mTrusted are set.
        super(scene, title, choices);
        mUrl = url;
        mTrusted = trusted;
        // The content is built here, after the URL is stored; the base layout handler then finds
        // it already present and does not create it again.
        createDialogContent();
    }

    @Override
    public void onShowView(final ViewStack container, ViewChange change,
                           final ViewStackView oldView, final ViewChangeCallback callback) {
        super.onShowView(container, change, oldView, callback);
    }

    @Override
    protected Label createTitle() {
        // Phones get a 16 sp title; tablets keep the base size.
        Label title = super.createTitle();
        // Reduce text size
        if (!EntranceUtils.isTablet(getScene().getContext())) {
            title.setTextSizeSp(16f);
        }
        return title;
    }

    public WebViewItem getWebViewItem() {
        return mWebViewItem;
    }

    public WebView getWebView() {
        // mWebViewItem is set by the constructor, so this works once construction is complete.
        return mWebViewItem.getWebViewWrapper().getView();
    }

    @Override
    protected Component onCreateDialogContent() {
        mWebViewItem = new WebViewItem(getScene(), mUrl, mTrusted) {
            @Override
            public void onPageFinished() {
                WebViewDialog.this.onPageFinished();
            }
        };
        // Registered on the dialog itself, so on each layout the item is sized to the content
        // limits that the base layout handler computes.
        addLayoutHandler(new Component.LayoutHandler() {
            @Override
            public void onLayout(Component component, float width, float height) {
                mWebViewItem.layout(getDialogContentMaxWidth(), getDialogContentMaxHeight());
            }
        });
        mWebViewItem.createWebView();
        return mWebViewItem;
    }

    /**
     * Override this method for reacting to when the html document finished loading.
     */
    protected void onPageFinished() {
    }

    @Override
    protected View onCreateDialogContentView() {
        // Not used: onCreateDialogContent is overridden and never calls this, so the base null
        // check does not apply.
        return null;
    }

    @Override
    protected void onLayout(float componentWidth, float componentHeight) {
        super.onLayout(componentWidth, componentHeight);
    }
}
