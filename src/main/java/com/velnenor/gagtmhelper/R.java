package com.velnenor.gagtmhelper;

public final class R {
	public static final class attr {
        public static final int buttonSize=0x7f0100d1;
        public static final int imageAspectRatioAdjust=0x7f0100b3;
        public static final int imageAspectRatio=0x7f0100b4;
        public static final int circleCrop=0x7f0100b5;
        public static final int colorScheme=0x7f0100d2;
        public static final int scopeUris=0x7f0100d3;
    }
    public static final class color {
        public static final int common_google_signin_btn_text_dark=0x7f0c0077;
        public static final int common_google_signin_btn_text_dark_default=0x7f0c0016;
        public static final int common_google_signin_btn_text_dark_disabled=0x7f0c0017;
        public static final int common_google_signin_btn_text_dark_focused=0x7f0c0018;
        public static final int common_google_signin_btn_text_dark_pressed=0x7f0c0019;
        public static final int common_google_signin_btn_text_light=0x7f0c0078;
        public static final int common_google_signin_btn_text_light_default=0x7f0c001a;
        public static final int common_google_signin_btn_text_light_disabled=0x7f0c001b;
        public static final int common_google_signin_btn_text_light_focused=0x7f0c001c;
        public static final int common_google_signin_btn_text_light_pressed=0x7f0c001d;
    }
    /**
     * <p>This class contains all of the string values used by this application.
     * Each resource is defined with a name and value of the resource.
     * <p>The string value can be used in the Java source code with an expression
     * like this: R.string.resource_name</p>
     * <p>It can also be used in resources with the syntax @string/resource_name.</p>
     */
    public static final class string {
        public static final int common_google_play_services_enable_button=0x7f080013;
        public static final int common_google_play_services_enable_text=0x7f080014;
        public static final int common_google_play_services_enable_title=0x7f080015;
        public static final int common_google_play_services_install_button=0x7f080016;
        public static final int common_google_play_services_install_text=0x7f080017;
        public static final int common_google_play_services_install_title=0x7f080018;
        public static final int common_google_play_services_notification_ticker=0x7f08001a;
        public static final int common_google_play_services_unknown_issue=0x7f08001b;
        public static final int common_google_play_services_unsupported_text=0x7f08001c;
        public static final int common_google_play_services_update_button=0x7f08001d;
        public static final int common_google_play_services_update_text=0x7f08001e;
        public static final int common_google_play_services_update_title=0x7f08001f;
        public static final int common_google_play_services_updating_text=0x7f080020;
        public static final int common_google_play_services_wear_update_text=0x7f080021;
        public static final int common_open_on_phone=0x7f080022;
        public static final int common_signin_button_text=0x7f080023;
        public static final int common_signin_button_text_long=0x7f080024;
    }
    public static final class drawable {
        public static final int common_full_open_on_phone=0x7f02005f;
        public static final int common_google_signin_btn_icon_dark=0x7f020060;
        public static final int common_google_signin_btn_icon_dark_focused=0x7f020061;
        public static final int common_google_signin_btn_icon_dark_normal=0x7f020062;
        public static final int common_google_signin_btn_icon_light=0x7f020065;
        public static final int common_google_signin_btn_icon_light_focused=0x7f020066;
        public static final int common_google_signin_btn_icon_light_normal=0x7f020067;
        public static final int common_google_signin_btn_text_dark=0x7f020069;
        public static final int common_google_signin_btn_text_dark_focused=0x7f02006a;
        public static final int common_google_signin_btn_text_dark_normal=0x7f02006b;
        public static final int common_google_signin_btn_text_light=0x7f02006e;
        public static final int common_google_signin_btn_text_light_focused=0x7f02006f;
        public static final int common_google_signin_btn_text_light_normal=0x7f020070;
    }
    public static final class id {
        public static final int adjust_height=0x7f0f0030;
        public static final int adjust_width=0x7f0f0031;
        public static final int auto=0x7f0f003a;
        public static final int dark=0x7f0f003b;
        public static final int icon_only=0x7f0f0037;
        public static final int light=0x7f0f003c;
        public static final int none=0x7f0f0021;
        public static final int standard=0x7f0f0038;
        public static final int wide=0x7f0f0039;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f0d000c;
    }
    public static final class raw {
    }
    public static final class styleable {
        public static final int[] LoadingImageView = {
            0x7f0100b3, 0x7f0100b4, 0x7f0100b5
        };
        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;
        public static final int[] SignInButton = {
            0x7f0100d1, 0x7f0100d2, 0x7f0100d3
        };
        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;
    };
}
