package com.velnenor.entrance.detailview.cards;

import android.app.Activity;
import android.content.Context;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velnenor.entrance.R;
import com.velnenor.entrance.detailview.DetailViewDialog;
import com.velnenor.entrance.dialogs.ViewDialog;
import com.velnenor.entrance.mainview.MainView;
import com.velnenor.entrance.storage.EntranceImageHandler;
import com.velnenor.entrance.utils.Theme;
import com.velnenor.flix.components.Button;
import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.Label;
import com.velnenor.flix.components.Scene;
import com.velnenor.flix.components.accessibility.AccessibleButton;
import com.velnenor.flix.components.accessibility.AccessibleButtonListener;
import com.velnenor.flix.components.util.Layouter;
import com.velnenor.flix.components.util.TextAppearance;
import com.velnenor.flix.components.viewwrapper.ViewWrapper;

import java.util.Locale;

/**
 * Card showing an HTML body under a title. Long text becomes a fixed-height scrolling preview that
 * opens the full text in a dialog when tapped.
 */
public class DetailViewTextCard extends DetailViewCard {
    private static final int RECOMMENDED_MAX_LINE_COUNT = 5;
    private static final int MAX_TEXT_LENGTH = 200;
    private final Activity mActivity;
    private final EntranceImageHandler mImageHandler;
    private EntranceHtml mEntranceHtml;

    /**
     * Creates a detail view text card for the specified scene.
     *
     * @param scene The scene reference.
     * @param activity The activity used to create the views.
     * @param width Width of the text content.
     * @param height Height of the text content.
     * @param imageHandler The EntranceImageHandler.
     */
    public DetailViewTextCard(Scene scene, Activity activity,
                              float width, float height,
                              EntranceImageHandler imageHandler) {
        super(scene, width, height);
        mActivity = activity;
        mImageHandler = imageHandler;
        mEntranceHtml = new EntranceHtml();
    }

    /**
     * Creates a detail view text card for the specified scene.
     *
     * @param scene The scene reference.
     * @param activity The activity used to create the views.
     * @param width Width of the text content.
     * @param height Height of the text content.
     * @param cardBackgroundColor The background color of the card.
     * @param imageHandler The EntranceImageHandler.
     */
    public DetailViewTextCard(Scene scene, Activity activity,
            float width, float height,
            int cardBackgroundColor,
            EntranceImageHandler imageHandler) {
        super(scene, width, height, cardBackgroundColor);
        mActivity = activity;
        mImageHandler = imageHandler;
        mEntranceHtml = new EntranceHtml();
    }

    /**
     * Sets the detail view card title and body text content.
     *
     * @param title The detail view title text.
     * @param titleColor The detail view title color.
     * @param htmlText The text to show in the detail view card.
     * @param bodyColor The body text color.
     */
    public void setCardTitleAndBodyText(String title, int titleColor, String htmlText,
            int bodyColor) {
        final TextView textView = createTextView(htmlText, bodyColor,
                TextAppearance.CAPTION.getSize());
        // Exact body width and an unspecified height (spec 0), so getLineCount() reflects wrapping
        // at the card's real width.
        textView.measure(View.MeasureSpec.makeMeasureSpec(getBodyWidth(), View.MeasureSpec.EXACTLY),
                0);

        // Show a scrolling preview with a read more button if the text exceeds 5 lines and 200 characters
        if (textView.getLineCount() > RECOMMENDED_MAX_LINE_COUNT
                && textView.getText().length() > MAX_TEXT_LENGTH) {
            setCardTitleText(title, titleColor);
            final ScrollView scrollView = createScrollView(textView);
            createBodyText(scrollView);
            addReadMoreButton(title, htmlText);
        } else {
            setCardTitleText(title, titleColor);
            createBodyText(textView);
        }

        // Runs after the body and any read-more label have resized the card content.
        updateHeight();

        if (mIsBidi) {
            Component cardContent = getCardContent();
            // Mirror about the horizontal centre. Then restore the top-left pivot and shift the
            // children right by the content width.
            cardContent.setPivotPoint(0.5f, 0f);
            cardContent.mirrorLayout();
            cardContent.setPivotPoint(0f, 0f);
            cardContent.moveChildren(cardContent.getWidth(), 0);
        }
    }

    /**
     * Adds a read-more label under the body and a tap area that opens the full text in a dialog.
     */
    private void addReadMoreButton(String title, String htmlText) {
        Component cardContent = getCardContent();
        String readMore = mScene.getContext()
                .getResources().getString(R.string.read_more);
        String readMoreUpperCase = readMore.toUpperCase(Locale.getDefault());

        Label readMoreLabel = new Label(mScene, readMoreUpperCase);
        readMoreLabel.setTextColor(Theme.DialogTitleTextArgb);
        readMoreLabel.setPadding(0, DetailViewDialog.GRID_MARGIN, 0, 0);
        cardContent.addChild(readMoreLabel);
        Layouter.place(readMoreLabel, 0.5f, 0, cardContent, 0.5f, 1);
        // The content grows by the label height before the tap area is sized, so the tap area
        // covers the label too.
        cardContent.setHeight(cardContent.getHeight() + readMoreLabel.getHeight());

        AccessibleButton rippleButton = new AccessibleButton(getScene());
        rippleButton.setPivotPoint(0f, 0f);
        cardContent.addChild(rippleButton);
        rippleButton.setSizeTo(cardContent);
        rippleButton.addButtonListener(new AccessibleButtonListener.Adapter() {
            @Override
            public void onClick(Button button, float x, float y) {
                DetailTextDialog detailTextDialog =
                        new DetailTextDialog(getScene(), title, htmlText, DetailViewTextCard.this);
                MainView.getViewStack(getScene()).push(detailTextDialog);
            }
        });
    }

    /**
     * Wraps the text in a scroll view exactly RECOMMENDED_MAX_LINE_COUNT lines tall. For example,
     * a 40 px line height gives 200 px. The fading edge is one line tall so the clipped text fades
     * out.
     */
    private ScrollView createScrollView(TextView textView) {
        final ScrollView scrollView = new ScrollView(mActivity);
        scrollView.setVerticalFadingEdgeEnabled(true);
        scrollView.setFadingEdgeLength(textView.getLineHeight());
        scrollView.setVerticalScrollBarEnabled(false);
        FrameLayout.LayoutParams layoutParams = new FrameLayout
                .LayoutParams(getBodyWidth(), textView.getLineHeight() * RECOMMENDED_MAX_LINE_COUNT);
        scrollView.setLayoutParams(layoutParams);
        scrollView.addView(textView);
        return scrollView;
    }

    /**
     * Create a TextView with the given parameters and set text as HTML.
     *
     * @param htmlText The text to show in the textView.
     * @param textColor Color of of the text.
     * @param textSize Text size of the text.
     * @return TextView with the given html text.
     */
    public TextView createTextView(String htmlText, int textColor, float textSize) {
        // ClickableTextView reports a touch as consumed only on a link click. Other taps reach the
        // card's tap area.
        TextView textView = new ClickableTextView(mActivity);
        textView.setTextSize(textSize);
        textView.setTextColor(textColor);
        textView.setSingleLine(false);
        textView.setGravity(mIsBidi? Gravity.RIGHT : Gravity.LEFT);
        textView.setLinksClickable(true);
        mEntranceHtml.setHtmlText(textView, htmlText, mImageHandler);
        // Set after the text, and shared by every text view, including the dialog's.
        textView.setMovementMethod(ClickableLinkMovementMethod.getInstance());
        return textView;
    }

    private void createBodyText(View view) {
        Component cardContent = getCardContent();
        ViewWrapper viewWrapper = new ViewWrapper(getScene(), view, getBodyWidth(),
                ViewWrapper.PREFERRED);
        viewWrapper.setCancelOnDrag(true);
        cardContent.addChild(viewWrapper);
        Layouter.place(viewWrapper, 0f, 0f, cardContent, 0f, 0f);
        // The card content takes the wrapper's size, so the body defines the content height before
        // the read-more label is added.
        cardContent.setSizeTo(viewWrapper);
    }

    /**
     * Full-screen view of the card's text at BODY1 size, created from the card so it uses the same
     * HTML and image handling.
     */
    private static class DetailTextDialog extends ViewDialog {
        private final String mText;
        private final DetailViewTextCard mDetailViewTextCard;

        public DetailTextDialog(Scene scene, String title, String text,
                DetailViewTextCard detailViewTextCard) {
            super(scene, title);
            mText = text;
            mDetailViewTextCard = detailViewTextCard;
        }

        @Override
        protected View onCreateDialogContentView() {
            TextView textView = mDetailViewTextCard.createTextView(mText,
                    Theme.DialogPrimaryButtonTextArgb, TextAppearance.BODY1.getSize());
            textView.setPadding(TITLE_PADDING_X, DetailViewDialog.GRID_MARGIN, TITLE_PADDING_X,
                    DetailViewDialog.GRID_MARGIN);
            return textView;
        }
    }

    /**
     * Text view for links. Touches are only reported as consumed when a link was clicked.
     */
    private static class ClickableTextView extends TextView {

        public ClickableTextView(Context activityContext) {
            super(activityContext);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // super is always called so the movement method sees every event. The result depends
            // only on whether this event clicked a link.
            super.onTouchEvent(event);
            return getMovementMethod() instanceof ClickableLinkMovementMethod
                    && ((ClickableLinkMovementMethod) getMovementMethod()).hasClickedLink();
        }
    }

    /**
     * Extension to the LinkMovementMethod with methods to detect clicked links.
     */
    private static class ClickableLinkMovementMethod extends LinkMovementMethod {

        /**
         * Lazily created single instance shared by all text views. Its click flag describes only
         * the most recent event.
         */
        private static ClickableLinkMovementMethod sInstance;
        private boolean mHasClickedLink;

        public static ClickableLinkMovementMethod getInstance() {
            if (sInstance == null) {
                sInstance = new ClickableLinkMovementMethod();
            }
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            boolean isTouchConsumed = true;
            int action = event.getAction();
            // Reset on every event so hasClickedLink() never reports an earlier click.
            mHasClickedLink = false;

            if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // Convert view coordinates to text layout coordinates. For example, y=100 with top
                // padding 20 and scrollY 40 gives y=120.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // Spans covering the touched character. Only the first one is used.
                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    // The link fires on release. Press only highlights it.
                    if (action == MotionEvent.ACTION_UP) {
                        mHasClickedLink = true;
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer,
                                buffer.getSpanStart(link[0]),
                                buffer.getSpanEnd(link[0]));
                    }
                } else {
                    // A touch outside any link clears the highlight and falls back to the base
                    // handling, for example scrolling.
                    Selection.removeSelection(buffer);
                    isTouchConsumed = super.onTouchEvent(widget, buffer, event);
                }
            } else {
                isTouchConsumed = super.onTouchEvent(widget, buffer, event);
            }
            return isTouchConsumed;
        }

        /**
         * Returns true if the touch action has clicked a link.
         *
         * @return True if a link was clicked.
         */
        public boolean hasClickedLink() {
            return mHasClickedLink;
        }
    }
}
