package com.velnenor.flix.components;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.velnenor.flix.components.util.TextAppearance;

/**
 * A component that draws text. The text is laid out with a {@link StaticLayout}, and the size of
 * the label follows the laid-out text: its natural width, or at most the max width when one is
 * set (0 means no limit), and the height of its lines.
 * <p>
 * By default the text is one line long and cut with an ellipsis when it does not fit the max
 * width; see {@link #setTextMaxLines(int)}, {@link #setTextMaxLinesUnlimited()} and
 * {@link #setTextEdgeFade(boolean)}.
 * <p>
 * With auto refresh (the default), every change lays the text out again at once, so the size can
 * be read right after a setter. When many properties are set in a row, auto refresh can be turned
 * off first (the constructors take it as an argument) and turned on again afterwards, which lays
 * the text out once.
 */
public class Label extends Component implements Component.TextComponent {

    protected static final int SHADOW_COLOR = Color.BLACK;

    protected CharSequence mText;
    protected TextPaint mTextPaint;
    protected int mTextColor;
    protected Typeface mTypeface;
    protected int mTypefaceStyle;
    protected float mTextMaxWidth;
    protected int mTextMaxLines;
    protected Layout.Alignment mAlignment;
    protected float mLineSpacingMult;
    protected float mLineSpacingAdd;
    protected boolean mEdgeFade;
    protected float mOutlineWidth;

    protected boolean mAutoRefreshLayout;
    protected boolean mLayoutDirty;
    protected StaticLayout mLayout;
    /**
     * Width of the laid-out text, which is wider than the label when the edge fade cuts it.
     */
    protected float mLayoutWidth;

    protected Paint mFadePaint;

    public Label(Scene scene) {
        this(scene, (CharSequence) null, true, TextAppearance.BODY1);
    }

    public Label(Scene scene, CharSequence text) {
        this(scene, text, true, TextAppearance.BODY1);
    }

    public Label(Scene scene, int resId) {
        this(scene, scene.getContext().getResources().getText(resId), true, TextAppearance.BODY1);
    }

    /**
     * @param autoRefreshLayout see {@link #setAutoRefreshLayout(boolean)}.
     */
    public Label(Scene scene, boolean autoRefreshLayout) {
        this(scene, (CharSequence) null, autoRefreshLayout, TextAppearance.BODY1);
    }

    public Label(Scene scene, TextAppearance appearance) {
        this(scene, (CharSequence) null, true, appearance);
    }

    public Label(Scene scene, CharSequence text, TextAppearance appearance) {
        this(scene, text, true, appearance);
    }

    public Label(Scene scene, int resId, TextAppearance appearance) {
        this(scene, scene.getContext().getResources().getText(resId), true, appearance);
    }

    public Label(Scene scene, boolean autoRefreshLayout, TextAppearance appearance) {
        this(scene, (CharSequence) null, autoRefreshLayout, appearance);
    }

    public Label(Scene scene, CharSequence text, boolean autoRefreshLayout) {
        this(scene, text, autoRefreshLayout, TextAppearance.BODY1);
    }

    public Label(Scene scene, int resId, boolean autoRefreshLayout, TextAppearance appearance) {
        this(scene, scene.getContext().getResources().getText(resId), autoRefreshLayout,
                appearance);
    }

    /**
     * The text size of the appearance is in sp.
     */
    public Label(Scene scene, CharSequence text, boolean autoRefreshLayout,
            TextAppearance appearance) {
        super(scene);
        prepareForDrawing();
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextMaxLines = 1;
        mAlignment = Layout.Alignment.ALIGN_NORMAL;
        mLineSpacingMult = 1.0f;
        mText = text;
        mTypeface = appearance.getTypeface();
        mTextColor = appearance.getColor();
        mTextPaint.setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, appearance.getSize()));
        applyTypeface();
        mAutoRefreshLayout = autoRefreshLayout;
        mLayoutDirty = true;
        if (autoRefreshLayout) {
            refreshLayout();
        }
    }

    public void setText(CharSequence text) {
        mText = text;
        layoutChanged();
    }

    public void setText(int resId) {
        assertContext();
        setText(mScene.getContext().getResources().getText(resId));
    }

    @Override
    public CharSequence getText() {
        return mText;
    }

    public String getTextString() {
        return mText != null ? mText.toString() : null;
    }

    public boolean hasText() {
        return mText != null && mText.length() > 0;
    }

    /**
     * Sets the text color, including its alpha. The component alpha is applied on top.
     */
    public void setTextColor(int argb) {
        mTextColor = argb;
    }

    /**
     * @param size the text size in pixels.
     */
    public void setTextSize(float size) {
        mTextPaint.setTextSize(size);
        layoutChanged();
    }

    public void setTextSizeDp(float size) {
        setTextSize(toPixels(TypedValue.COMPLEX_UNIT_DIP, size));
    }

    public void setTextSizeSp(float size) {
        setTextSize(toPixels(TypedValue.COMPLEX_UNIT_SP, size));
    }

    /**
     * @return the text size in pixels.
     */
    public float getTextSize() {
        return mTextPaint.getTextSize();
    }

    public void setTextTypeface(Typeface typeface) {
        mTypeface = typeface;
        applyTypeface();
        layoutChanged();
    }

    /**
     * Sets a style from {@link Typeface}, such as {@link Typeface#BOLD}, on the current typeface.
     * A style the typeface lacks is faked, as TextView does.
     */
    public void setTextTypefaceStyle(int style) {
        mTypefaceStyle = style;
        applyTypeface();
        layoutChanged();
    }

    /**
     * @param width the max width in pixels, or 0 for no limit.
     */
    public void setTextMaxWidth(float width) {
        mTextMaxWidth = width;
        layoutChanged();
    }

    public float getTextMaxWidth() {
        return mTextMaxWidth;
    }

    public void setTextMaxLines(int lines) {
        mTextMaxLines = lines;
        layoutChanged();
    }

    public void setTextMaxLinesUnlimited() {
        setTextMaxLines(Integer.MAX_VALUE);
    }

    /**
     * With the edge fade, text that does not fit is cut and fades out towards its end edge
     * instead of ending with an ellipsis.
     */
    public void setTextEdgeFade(boolean fade) {
        mEdgeFade = fade;
        layoutChanged();
    }

    public void setLayoutAlignment(Layout.Alignment alignment) {
        mAlignment = alignment;
        layoutChanged();
    }

    public void setLayoutLineSpacing(float mult, float add) {
        mLineSpacingMult = mult;
        mLineSpacingAdd = add;
        layoutChanged();
    }

    public void setTextShadow(float radius, float dx, float dy) {
        setTextShadow(radius, dx, dy, SHADOW_COLOR);
    }

    public void setTextShadow(float radius, float dx, float dy, int argb) {
        mTextPaint.setShadowLayer(radius, dx, dy, argb);
    }

    /**
     * Draws only the outline of the text, with a stroke of the given width. The label grows by
     * the stroke width, so a label with the same text and size centred on it fills the outline.
     */
    public void setTextToOutline(float width, int argb) {
        mOutlineWidth = width;
        mTextColor = argb;
        mTextPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setStrokeWidth(width);
        mTextPaint.setStrokeJoin(Paint.Join.ROUND);
        layoutChanged();
    }

    /**
     * Lays the text out again when it is not set to do so on every change. Turning it on lays out
     * any pending change at once.
     */
    public void setAutoRefreshLayout(boolean autoRefresh) {
        mAutoRefreshLayout = autoRefresh;
        if (autoRefresh && mLayoutDirty) {
            refreshLayout();
        }
    }

    /**
     * Lays out the text and sets the size of the label to it.
     */
    public void refreshLayout() {
        mLayoutDirty = false;
        if (!hasText()) {
            mLayout = null;
            mLayoutWidth = 0;
            // An empty label keeps the height of one line of its text size.
            setSize(0, createLayout("", 0, null).getHeight());
            return;
        }
        final CharSequence text = mText;
        final float desiredWidth = Layout.getDesiredWidth(text, mTextPaint);
        final boolean limited = mTextMaxWidth > 0 && desiredWidth > mTextMaxWidth;
        // A single faded line is laid out at its full width and cut when drawn.
        final boolean fadeLine = limited && mEdgeFade && mTextMaxLines == 1;
        int layoutWidth = (int) Math.ceil(limited && !fadeLine ? mTextMaxWidth : desiredWidth);
        final TextUtils.TruncateAt ellipsize = mEdgeFade ? null : TextUtils.TruncateAt.END;
        StaticLayout layout = createLayout(text, layoutWidth, ellipsize);
        if (limited && !fadeLine) {
            // Wrapped lines may be narrower than the limit. The label takes the widest one, and the
            // text is laid out again at that width so the alignment applies within the label.
            float widest = 0;
            for (int i = 0, n = layout.getLineCount(); i < n; i++) {
                widest = Math.max(widest, layout.getLineWidth(i));
            }
            int width = (int) Math.ceil(Math.min(widest, mTextMaxWidth));
            if (width < layoutWidth) {
                layoutWidth = width;
                layout = createLayout(text, layoutWidth, ellipsize);
            }
        }
        mLayout = layout;
        mLayoutWidth = layoutWidth;
        final float width = fadeLine ? mTextMaxWidth : layoutWidth;
        setSize(width + mOutlineWidth, layout.getHeight() + mOutlineWidth);
    }

    protected StaticLayout createLayout(CharSequence text, int width,
            TextUtils.TruncateAt ellipsize) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder builder = StaticLayout.Builder
                    .obtain(text, 0, text.length(), mTextPaint, width)
                    .setAlignment(mAlignment)
                    .setLineSpacing(mLineSpacingAdd, mLineSpacingMult)
                    .setIncludePad(false)
                    .setMaxLines(mTextMaxLines);
            if (ellipsize != null && mTextMaxLines != Integer.MAX_VALUE) {
                builder.setEllipsize(ellipsize).setEllipsizedWidth(width);
            }
            return builder.build();
        }
        return new StaticLayout(text, 0, text.length(), mTextPaint, width, mAlignment,
                mLineSpacingMult, mLineSpacingAdd, false,
                mTextMaxLines == 1 ? ellipsize : null, width);
    }

    protected void layoutChanged() {
        mLayoutDirty = true;
        if (mAutoRefreshLayout) {
            refreshLayout();
        }
    }

    protected void applyTypeface() {
        Typeface typeface = Typeface.create(mTypeface, mTypefaceStyle);
        // Whatever the typeface cannot show itself is faked.
        int missing = mTypefaceStyle & ~(typeface != null ? typeface.getStyle() : 0);
        mTextPaint.setTypeface(typeface);
        mTextPaint.setFakeBoldText((missing & Typeface.BOLD) != 0);
        mTextPaint.setTextSkewX((missing & Typeface.ITALIC) != 0 ? -0.25f : 0);
    }

    protected float toPixels(int unit, float size) {
        assertContext();
        return TypedValue.applyDimension(unit, size,
                mScene.getContext().getResources().getDisplayMetrics());
    }

    /**
     * The distance from the left edge of the label to the ink of its first character.
     */
    protected float getTextInkLeft() {
        if (!hasText()) {
            return 0;
        }
        Rect bounds = new Rect();
        mTextPaint.getTextBounds(mText.toString(), 0, 1, bounds);
        float lineLeft = mLayout != null ? mLayout.getLineLeft(0) : 0;
        return lineLeft + bounds.left + mOutlineWidth * 0.5f;
    }

    /**
     * Moves a label sideways so that the ink of its text starts where the reference label's does.
     * Labels placed at the same x with different text sizes otherwise look misaligned, because the
     * side bearing of the first character grows with the size.
     */
    public static void alignText(Label moved, Label reference) {
        moved.moveX(reference.getTextInkLeft() - moved.getTextInkLeft());
    }

    /**
     * Moves a component sideways so that its left edge lines up with the ink of the label's text,
     * for a component placed at the label's left edge.
     */
    public static void alignWithText(Component component, Label label) {
        component.moveX(label.getTextInkLeft());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mLayout == null) {
            if (!mLayoutDirty || !hasText()) {
                return;
            }
            refreshLayout();
        }
        // The paint alpha carries the component alpha of this draw, and the text color's own alpha
        // is multiplied in.
        final int alpha = Color.alpha(mTextColor) * mPaint.getAlpha() / 255;
        if (alpha == 0) {
            return;
        }
        mTextPaint.setColor(mTextColor);
        mTextPaint.setAlpha(alpha);
        mTextPaint.setColorFilter(mPaint.getColorFilter());
        final float inset = mOutlineWidth * 0.5f;
        final boolean fade = mEdgeFade && mLayoutWidth > mWidth;
        if (fade) {
            canvas.saveLayer(0, 0, mWidth, mHeight, null);
        }
        final float shift = fade && mLayout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT
                ? mWidth - mOutlineWidth - mLayoutWidth : 0;
        canvas.translate(inset + shift, inset);
        mLayout.draw(canvas);
        canvas.translate(-inset - shift, -inset);
        if (fade) {
            drawEdgeFade(canvas);
            canvas.restore();
        }
    }

    /**
     * Fades the last part of the label out, over two text sizes or at most half the width.
     */
    protected void drawEdgeFade(Canvas canvas) {
        final float length = Math.min(getTextSize() * 2, mWidth * 0.5f);
        if (mFadePaint == null) {
            mFadePaint = new Paint();
            mFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        final boolean rtl = mLayout.getParagraphDirection(0) == Layout.DIR_RIGHT_TO_LEFT;
        final float start = rtl ? length : mWidth - length;
        final float end = rtl ? 0 : mWidth;
        mFadePaint.setShader(new LinearGradient(start, 0, end, 0, 0x00000000, 0xff000000,
                Shader.TileMode.CLAMP));
        canvas.drawRect(Math.min(start, end), 0, Math.max(start, end), mHeight, mFadePaint);
    }

    @Override
    public String toShortString() {
        return super.toShortString() + ": \"" + mText + "\"";
    }
}
