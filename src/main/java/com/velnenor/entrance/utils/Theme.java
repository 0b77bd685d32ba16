/*
 * Holds the app's colour, alpha and spacing palette as global mutable statics that drawing code
 * reads directly. Each nested theme's apply() overwrites these fields and records itself in
 * CurrentTheme, so a theme switch is just another apply() call. Fields not given an initializer
 * stay 0 or null until some apply() has run. LightOpaqueTheme builds on LightTheme by running its
 * apply() first and then overriding a few fields. Fields ending in Rgb hold a colour without
 * alpha, and usually pair with a separate Alpha or Visibility float.
 */
package com.velnenor.entrance.utils;

import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;

import com.velnenor.flix.util.U;
import com.velnenor.flix.util.Utils;

public class Theme {
    /**
     * Starts as Theme.class and is replaced by the nested class whose apply() ran last.
     */
    static Class<?> CurrentTheme = Theme.class;

    /**
     * Uses isAssignableFrom, so a subclass theme also matches its parent: with LightOpaqueTheme
     * active, isCurrentTheme(LightTheme.class) is true, but isCurrentTheme(LightOpaqueTheme.class)
     * is false while LightTheme is active.
     */
    public static boolean isCurrentTheme(Class<?> cls) {
        return cls.isAssignableFrom(CurrentTheme);
    }

    /**
     * Unlike isCurrentTheme, this ignores inheritance, so LightTheme does not match when
     * LightOpaqueTheme is active.
     */
    public static boolean isCurrentThemeExactly(Class<?> cls) {
        return CurrentTheme == cls;
    }

    public static Class<?> getCurrentTheme() {
        return CurrentTheme;
    }

    // Accent
    public static int AccentColorMoreButton;
    public static int AccentColorMoreCardButton;

    public static int AppBackgroundArgb;

    /**
     * The Style fields hold SOLID or GRADIENT; every apply() shown sets GRADIENT.
     */
    public static int StatusBarStyle;
    public static int StatusBarRgb;
    public static float StatusBarAlpha;
    public static float StatusBarAlphaDimmed;
    public static int NavigationBarStyle;
    public static int NavigationBarRgb;
    public static float NavigationBarAlpha;

    public static int ActionBarStyle;
    public static int ActionBarTextPrimaryArgb;
    public static int ActionBarTextSecondaryArgb;
    public static int SolidActionBarArgb;
    public static int GradientActionBarRgb;
    public static float GradientActionBarAlpha;

    public static int DrawerColorRgb;
    public static int DrawerTranslucencyMinRgb;
    public static int DrawerTranslucencyMaxRgb;
    public static int DrawerLineArgb;
    public static int DrawerHeaderTextArgb;
    public static int DrawerTextArgb;
    public static int DrawerSelectedRgb;
    public static int DrawerRippleRgb;
    public static int DrawerHeaderRgb;
    public static ColorFilter ParallaxBackgroundFilter;

    public static int BehindDefaultRgb;
    public static float BehindDefaultVisibility;
    public static int BehindDialogRgb;
    public static float BehindDialogVisibility;
    public static int BehindCardPageRgb;
    public static float BehindCardPageVisibility;
    /**
     * Blur radius in pixels, set from a density-dependent value in each apply().
     */
    public static int BackgroundBlurSize;

    public static float DialogBackgroundAlpha;
    public static int DialogTitleTextArgb;
    public static int DialogPrimaryButtonTextArgb;
    public static int DialogSecondaryButtonTextArgb;

    public static int CardTitleGradientRgb;
    public static float CardTitleGradientAlpha;
    public static int CardTitleTextArgb;
    public static int CardTitleOverlayTextArgb;
    public static int CardTitleRippleColor;
    public static int CardPositiveButtonTextArgb;
    public static int CardDefaultButtonTextArgb;

    public static int ItemImageArgb;
    public static int ItemImageWideArgb;
    public static int ItemInfoArgb;
    public static int ItemInfoWideArgb;
    public static int ItemSpacing;
    public static int BorderSpacing;

    public static int DetailPageTextColorPrimary;
    public static int DetailPageTextColorSecondary;
    public static int DetailPageImageUnloadedArgb;
    public static float DetailPageDialogAlpha;
    public static float DetailPageButtonAlpha;
    public static int DetailPageRippleColor;
    public static int DetailPageButtonRippleColor;
    public static int DetailPagePlayButtonRippleColor;
    public static int DetailPageListItemBackgroundArgb;

    public static int ReloadButtonCardColor;
    public static int ReloadButtonTextColor;

    public static float SmallShadowAlpha;
    public static float LargeShadowAlpha;

    public static int DividerArgb;

    public static float MenuBackgroundAlpha;

    public static float ColorPickSaturationMult;
    public static float ColorPickSaturationClamp;
    public static float ColorPickBrightness;

    /**
     * Values for the StatusBarStyle, NavigationBarStyle and ActionBarStyle fields.
     */
    public static final int SOLID = 0;
    public static final int GRADIENT = 1;

    public static int AccentColorApp = 0xFFADC343;
    /**
     * Computed once when the class loads, from the value AccentColorApp has then. Reassigning
     * AccentColorApp later does not update these two. They rely on AccentColorApp being declared
     * above them, so that it is already initialized.
     */
    public static int AccentColorAgreeButton = Utils.ColorUtils.blendArgb(AccentColorApp, 0xFF000000, 0.15f);
    public static int AccentColorOldAgreeButton = Utils.ColorUtils.blendArgb(AccentColorApp, 0xFF000000, 0.35f);
    public static int AccentColorNewList = 0xFFC4AA46;
    public static int AccentColorInFocus = 0xFFC15137;

    // Colours
    public static int WelcomeScreenSkyColor = 0xFF899DA4;
    public static int WelcomeScreenGroundColor = 0xFF5F7279;
    public static float WelcomeScreenBackgroundVisibility = 0.7f;

    public static int LightPrimaryColorArgb = 0xFFFFFFFF;
    public static int LightSecondaryColorArgb = 0xB2FFFFFF;
    public static int DarkPrimaryColorArgb = 0xFF000000;
    public static int DarkSecondaryColorArgb = 0xB2000000;
    public static int HyperLinkColorArgb = 0xFF05C5CF;

    // Light
    public static class LightTheme {
        public static void apply() {
            Theme.CurrentTheme = LightTheme.class;

            Theme.AppBackgroundArgb = 0xFFEEEEEE;

            // Copies AccentColorApp as it stands at apply time, unlike the derived accents above,
            // which are fixed at class load.
            Theme.AccentColorMoreButton = AccentColorApp;
            Theme.AccentColorMoreCardButton = 0xFFADC343;

            // Darkens the background by multiplying it with 0x4F4F4F, then adds the tint. The tint
            // can be read here even though it is declared below, because static field initializers
            // run when the class loads, before apply() is called.
            sBehindRgb = Utils.ColorUtils.multiplyArgb(Theme.AppBackgroundArgb, 0x4F4F4F);
            sBehindRgb = Utils.ColorUtils.addArgb(sBehindRgb, sCleanTintRgb);

            sStarPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // A LightingColorFilter with multiply 0 and add 0 turns every RGB channel to 0 and
            // leaves alpha alone, so anything drawn with this paint comes out as a black
            // silhouette.
            sStarPaint.setColorFilter(new LightingColorFilter(0, 0));

            // Surface
            Theme.StatusBarStyle = Theme.GRADIENT;
            Theme.StatusBarRgb = sCleanTintRgb;
            Theme.StatusBarAlpha = 0.4f;
            Theme.StatusBarAlphaDimmed = 0.0f;
            Theme.NavigationBarStyle = Theme.GRADIENT;
            Theme.NavigationBarRgb = sCleanTintRgb;
            Theme.NavigationBarAlpha = 0.4f;

            // ActionBar
            Theme.ActionBarStyle = Theme.GRADIENT;
            Theme.ActionBarTextPrimaryArgb = Theme.LightPrimaryColorArgb;
            Theme.ActionBarTextSecondaryArgb = Theme.LightSecondaryColorArgb;
            Theme.SolidActionBarArgb = 0xFF60727A;
            Theme.GradientActionBarRgb = sCleanTintRgb;
            Theme.GradientActionBarAlpha = 0.6f;

            // Drawer
            Theme.DrawerColorRgb = 0xD0D0D0;
            Theme.DrawerTranslucencyMinRgb = 0x000000;
            Theme.DrawerTranslucencyMaxRgb = 0x404040;
            Theme.DrawerLineArgb = 0xFF000000;
            Theme.DrawerHeaderTextArgb = Theme.DarkPrimaryColorArgb;
            Theme.DrawerTextArgb = Theme.DarkPrimaryColorArgb;
            Theme.DrawerSelectedRgb = 0x5F5F5F;
            Theme.DrawerRippleRgb = 0x000000;
            // Despite the Rgb suffix, this value carries an alpha byte of 0x99.
            Theme.DrawerHeaderRgb = 0x99FFFFFF;

            // Behind
            Theme.BehindDefaultRgb = sBehindRgb;
            Theme.BehindDefaultVisibility = 0.7f;

            Theme.BehindDialogRgb = sBehindRgb;
            Theme.BehindDialogVisibility = 0.7f;

            // The full ARGB background, alpha included, is reused as the card-page backdrop
            // colour.
            Theme.BehindCardPageRgb = Theme.AppBackgroundArgb;
            Theme.BehindCardPageVisibility = 0.25f;
            Theme.BackgroundBlurSize = U.dpi(19);

            // Dialog
            Theme.DialogBackgroundAlpha = 0.8f;
            Theme.DialogTitleTextArgb = 0xFF000000;
            Theme.DialogPrimaryButtonTextArgb = 0xFF000000;
            Theme.DialogSecondaryButtonTextArgb = 0xAA000000;

            // Card
            Theme.CardTitleGradientRgb = Utils.ColorUtils.blendArgb(AppBackgroundArgb & 0xFFFFFF, 0xFFFFFF, 0.5f);
            Theme.CardTitleGradientAlpha = 1.0f;
            Theme.CardTitleTextArgb = 0xC0000000;
            Theme.CardTitleOverlayTextArgb = Theme.CardTitleTextArgb;
            Theme.CardTitleRippleColor = 0x4F000000;
            Theme.CardPositiveButtonTextArgb = 0xFFFFFFFF;
            Theme.CardDefaultButtonTextArgb = 0xDDFFFFFF;

            // Grid
            Theme.ItemImageArgb = 0xFFFFFFFF;
            Theme.ItemInfoArgb = 0xFF7F7F7F;
            Theme.ItemImageWideArgb = 0xFFF7F7F7;
            Theme.ItemInfoWideArgb = 0xFFFFFFFF;
            Theme.ItemSpacing = U.dpi(12);
            Theme.BorderSpacing = U.dpi(12);

            // Detail
            Theme.DetailPageDialogAlpha = 0.8f;
            Theme.DetailPageImageUnloadedArgb = 0x1F000000;
            Theme.DetailPageTextColorPrimary = Theme.DarkPrimaryColorArgb;
            Theme.DetailPageTextColorSecondary = Theme.DarkSecondaryColorArgb;
            Theme.DetailPageButtonAlpha = 0.75f;
            Theme.DetailPageRippleColor = 0x5F000000;
            Theme.DetailPageButtonRippleColor = 0xFF000000;
            Theme.DetailPagePlayButtonRippleColor = 0x3F000000;
            Theme.DetailPageListItemBackgroundArgb = 0x1A000000;

            // CardClient states
            Theme.ReloadButtonCardColor = 0xFF000000;
            Theme.ReloadButtonTextColor = 0xFFFFFFFF;

            Theme.SmallShadowAlpha = 0.6f;
            Theme.LargeShadowAlpha = 0.25f;

            Theme.DividerArgb = 0x5F5F5F5F;

            Theme.MenuBackgroundAlpha = 1.0f;

            // These three values are on a different scale from DarkTheme's 1.8, 0.6 and 0.4; any
            // code reading them must accept both ranges.
            Theme.ColorPickSaturationMult = 100f;
            Theme.ColorPickSaturationClamp = 100f;
            Theme.ColorPickBrightness = 0.6f;

            // Each channel is scaled by 0xEE/0xFF and then 0x1F is added. For example, black 0
            // becomes 31, mid-grey 128 becomes about 150, and white 255 becomes 238 + 31 = 269,
            // clamped to 255. The effect lightens shadows and compresses contrast.
            Theme.ParallaxBackgroundFilter = new LightingColorFilter(0xEEEEEE, 0x1F1F1F);
        }

        /**
         * Public and static, and null until LightTheme.apply() runs. Only LightTheme.apply()
         * assigns it, so after a later DarkTheme.apply() it still holds the paint from the light
         * theme.
         */
        public static Paint sStarPaint;
        /**
         * A single tint shared by the status bar, navigation bar, gradient action bar and the
         * behind colour, so changing it moves all four together.
         */
        private static int sCleanTintRgb = 0x243D58;
        /**
         * A scratch value filled in by apply(), only for deriving the two Behind colours.
         */
        private static int sBehindRgb;
    }

    /**
     * Its static apply() hides LightTheme.apply() rather than overriding it, so the base version
     * must be called explicitly, as done here.
     */
    public static class LightOpaqueTheme extends LightTheme {
        public static void apply() {
            LightTheme.apply();

            // Must come after LightTheme.apply(), which sets CurrentTheme to LightTheme.class.
            Theme.CurrentTheme = LightOpaqueTheme.class;

            Theme.DrawerColorRgb = 0xFFFFFF;

            Theme.DrawerTranslucencyMinRgb = 0x000000;
            // Equal min and max values leave no range between them, unlike the light theme's
            // 0x000000 to 0x404040.
            Theme.DrawerTranslucencyMaxRgb = 0x000000;

            // Zero visibility hides the behind layer on card pages, and the two alphas of 1 below
            // make dialogs fully opaque.
            Theme.BehindCardPageVisibility = 0;

            Theme.DialogBackgroundAlpha = 1f;

            Theme.DetailPageDialogAlpha = 1f;
        }
    }

    // Dark
    public static class DarkTheme {
        /**
         * Sets its Theme fields directly and does not inherit from LightTheme. It leaves
         * LightTheme.sStarPaint untouched.
         */
        public static void apply() {
            Theme.CurrentTheme = DarkTheme.class;

            Theme.AppBackgroundArgb = 0xFF161819;

            Theme.AccentColorMoreCardButton = 0xFF313131;
            Theme.AccentColorMoreButton = Utils.ColorUtils.blendArgb(0xFF000000, AccentColorApp, 0.8f);

            // Surface
            Theme.StatusBarStyle = Theme.GRADIENT;
            Theme.StatusBarRgb = 0x000000;
            Theme.StatusBarAlpha = 0.3f;
            Theme.StatusBarAlphaDimmed = 0.1f;
            Theme.NavigationBarStyle = Theme.GRADIENT;
            Theme.NavigationBarRgb = 0x000000;
            Theme.NavigationBarAlpha = 0.45f;

            // ActionBar
            Theme.ActionBarStyle = Theme.GRADIENT;
            Theme.ActionBarTextPrimaryArgb = Theme.LightPrimaryColorArgb;
            Theme.ActionBarTextSecondaryArgb = Theme.LightSecondaryColorArgb;
            Theme.SolidActionBarArgb = 0xFF60727A;
            Theme.GradientActionBarRgb = 0x000000;
            Theme.GradientActionBarAlpha = 0.4f;

            // Drawer
            Theme.DrawerColorRgb = 0x0A0A0A;
            Theme.DrawerTranslucencyMinRgb = 0x333333;
            Theme.DrawerTranslucencyMaxRgb = 0x999999;
            Theme.DrawerLineArgb = 0xFF000000;
            Theme.DrawerHeaderTextArgb = Theme.LightPrimaryColorArgb;
            Theme.DrawerTextArgb = Theme.LightPrimaryColorArgb;
            Theme.DrawerSelectedRgb = 0xBABABA;
            Theme.DrawerRippleRgb = 0xFFFFFF;
            Theme.DrawerHeaderRgb = 0x42000000;

            // Behind
            Theme.BehindDialogRgb = Theme.AppBackgroundArgb;
            Theme.BehindDialogVisibility = 0.7f;

            Theme.BehindDefaultRgb = Theme.AppBackgroundArgb;
            Theme.BehindDefaultVisibility = 0.7f;

            Theme.BehindCardPageRgb = Theme.AppBackgroundArgb;
            Theme.BehindCardPageVisibility = 0.4f;
            Theme.BackgroundBlurSize = U.dpi(13);

            // Dialog
            Theme.DialogBackgroundAlpha = 0.8f;
            Theme.DialogTitleTextArgb = 0xFFFFFFFF;
            Theme.DialogPrimaryButtonTextArgb = 0xFFFFFFFF;
            Theme.DialogSecondaryButtonTextArgb = 0xAAFFFFFF;

            // Card
            Theme.CardTitleGradientRgb = Theme.AppBackgroundArgb & 0xFFFFFF;
            Theme.CardTitleGradientAlpha = 0.6f;
            Theme.CardTitleTextArgb = 0xFFFFFFFF;
            Theme.CardTitleOverlayTextArgb = Theme.CardTitleTextArgb;
            Theme.CardTitleRippleColor = 0x7fffffff;
            Theme.CardPositiveButtonTextArgb = 0xFFFFFFFF;
            Theme.CardDefaultButtonTextArgb = 0xDDFFFFFF;

            // Grid
            Theme.ItemImageArgb = 0xFF1F1F1F;
            Theme.ItemInfoArgb = 0xFF171717;
            Theme.ItemImageWideArgb = 0xFF1F1F1F;
            // Alpha 0xAF makes wide item info about 69% opaque, so content behind it shows
            // through.
            Theme.ItemInfoWideArgb = 0xAF1F1F1F;
            Theme.ItemSpacing = U.dpi(6);
            // With zero border spacing, dark-theme grids reach the edge, and only the 6dp item
            // spacing separates items.
            Theme.BorderSpacing = U.dpi(0);

            // Detail
            Theme.DetailPageDialogAlpha = 0.7f;
            Theme.DetailPageImageUnloadedArgb = 0x1F000000;
            Theme.DetailPageTextColorPrimary = Theme.LightPrimaryColorArgb;
            Theme.DetailPageTextColorSecondary = Theme.LightSecondaryColorArgb;
            Theme.DetailPageButtonAlpha = 0.25f;
            Theme.DetailPageRippleColor = 0xACFFFFFF;
            // All three ripples share one colour, so a change to DetailPageRippleColor has to come
            // before these two assignments to carry over.
            Theme.DetailPageButtonRippleColor = Theme.DetailPageRippleColor;
            Theme.DetailPagePlayButtonRippleColor = Theme.DetailPageRippleColor;
            Theme.DetailPageListItemBackgroundArgb = 0x4B000000;

            // CardClient states
            Theme.ReloadButtonCardColor = 0xFFEEEEEE;
            Theme.ReloadButtonTextColor = 0xFF000000;

            Theme.SmallShadowAlpha = 0.8f;
            Theme.LargeShadowAlpha = 0.8f;

            Theme.DividerArgb = 0x5FFFFFFF;

            Theme.MenuBackgroundAlpha = 1.0f;

            Theme.ColorPickSaturationMult = 1.8f;
            Theme.ColorPickSaturationClamp = 0.6f;
            Theme.ColorPickBrightness = 0.4f;

            // Each channel is multiplied by 0xF7/0xFF with nothing added, so white 255 becomes 247
            // and black stays 0: a slight overall darkening.
            Theme.ParallaxBackgroundFilter = new LightingColorFilter(0xF7F7F7, 0);
        }
    }
}
