package com.google.android.gms.appindexing;

public final class R {

	public static final class attr {
		public static final int cameraBearing=0x7f01007d;
		public static final int cameraTargetLat=0x7f01007e;
		public static final int cameraTargetLng=0x7f01007f;
		public static final int cameraTilt=0x7f010080;
		public static final int cameraZoom=0x7f010081;
		public static final int circleCrop=0x7f01007a;
		public static final int imageAspectRatio=0x7f010079;
		public static final int imageAspectRatioAdjust=0x7f010078;
		public static final int liteMode=0x7f010082;
		public static final int mapType=0x7f01007c;
		public static final int uiCompass=0x7f010083;
		public static final int uiMapToolbar=0x7f01008b;
		public static final int uiRotateGestures=0x7f010084;
		public static final int uiScrollGestures=0x7f010085;
		public static final int uiTiltGestures=0x7f010086;
		public static final int uiZoomControls=0x7f010087;
		public static final int uiZoomGestures=0x7f010088;
		public static final int useViewLifecycle=0x7f010089;
		public static final int zOrderOnTop=0x7f01008a;
	}
	public static final class color {
		public static final int common_action_bar_splitter=0x7f0d0035;
		public static final int common_signin_btn_dark_text_default=0x7f0d0036;
		public static final int common_signin_btn_dark_text_disabled=0x7f0d0037;
		public static final int common_signin_btn_dark_text_focused=0x7f0d0038;
		public static final int common_signin_btn_dark_text_pressed=0x7f0d0039;
		public static final int common_signin_btn_default_background=0x7f0d003a;
		public static final int common_signin_btn_light_text_default=0x7f0d003b;
		public static final int common_signin_btn_light_text_disabled=0x7f0d003c;
		public static final int common_signin_btn_light_text_focused=0x7f0d003d;
		public static final int common_signin_btn_light_text_pressed=0x7f0d003e;
		public static final int common_signin_btn_text_dark=0x7f0d00a3;
		public static final int common_signin_btn_text_light=0x7f0d00a4;
	}
	public static final class drawable {
		public static final int common_full_open_on_phone=0x7f0200a9;
		public static final int common_ic_googleplayservices=0x7f0200ab;
		public static final int common_signin_btn_icon_dark=0x7f0200ac;
		public static final int common_signin_btn_icon_disabled_dark=0x7f0200ad;
		public static final int common_signin_btn_icon_disabled_focus_dark=0x7f0200ae;
		public static final int common_signin_btn_icon_disabled_focus_light=0x7f0200af;
		public static final int common_signin_btn_icon_disabled_light=0x7f0200b0;
		public static final int common_signin_btn_icon_focus_dark=0x7f0200b1;
		public static final int common_signin_btn_icon_focus_light=0x7f0200b2;
		public static final int common_signin_btn_icon_light=0x7f0200b3;
		public static final int common_signin_btn_icon_normal_dark=0x7f0200b4;
		public static final int common_signin_btn_icon_normal_light=0x7f0200b5;
		public static final int common_signin_btn_icon_pressed_dark=0x7f0200b6;
		public static final int common_signin_btn_icon_pressed_light=0x7f0200b7;
		public static final int common_signin_btn_text_dark=0x7f0200b8;
		public static final int common_signin_btn_text_disabled_dark=0x7f0200b9;
		public static final int common_signin_btn_text_disabled_focus_dark=0x7f0200ba;
		public static final int common_signin_btn_text_disabled_focus_light=0x7f0200bb;
		public static final int common_signin_btn_text_disabled_light=0x7f0200bc;
		public static final int common_signin_btn_text_focus_dark=0x7f0200bd;
		public static final int common_signin_btn_text_focus_light=0x7f0200be;
		public static final int common_signin_btn_text_light=0x7f0200bf;
		public static final int common_signin_btn_text_normal_dark=0x7f0200c0;
		public static final int common_signin_btn_text_normal_light=0x7f0200c1;
		public static final int common_signin_btn_text_pressed_dark=0x7f0200c2;
		public static final int common_signin_btn_text_pressed_light=0x7f0200c3;
		public static final int ic_plusone_medium_off_client=0x7f0200f7;
		public static final int ic_plusone_small_off_client=0x7f0200f8;
		public static final int ic_plusone_standard_off_client=0x7f0200f9;
		public static final int ic_plusone_tall_off_client=0x7f0200fa;
		public static final int powered_by_google_dark=0x7f020154;
		public static final int powered_by_google_light=0x7f020155;
	}
	public static final class id {
		public static final int adjust_height=0x7f0e002c;
		public static final int adjust_width=0x7f0e002d;
		public static final int hybrid=0x7f0e002e;
		public static final int none=0x7f0e0013;
		public static final int normal=0x7f0e000f;
		public static final int satellite=0x7f0e002f;
		public static final int terrain=0x7f0e0030;
		public static final int wrap_content=0x7f0e0036;
	}
	public static final class integer {
		public static final int google_play_services_version=0x7f0b000a;
	}
	public static final class raw {
	}
	public static final class string {
		public static final int auth_google_play_services_client_facebook_display_name=0x7f070056;
		public static final int auth_google_play_services_client_google_display_name=0x7f070057;
		public static final int common_android_wear_notification_needs_update_text=0x7f07000e;
		public static final int common_android_wear_update_text=0x7f07000f;
		public static final int common_android_wear_update_title=0x7f070010;
		public static final int common_google_play_services_api_unavailable_text=0x7f070011;
		public static final int common_google_play_services_enable_button=0x7f070012;
		public static final int common_google_play_services_enable_text=0x7f070013;
		public static final int common_google_play_services_enable_title=0x7f070014;
		public static final int common_google_play_services_error_notification_requested_by_msg=0x7f070015;
		public static final int common_google_play_services_install_button=0x7f070016;
		public static final int common_google_play_services_install_text_phone=0x7f070017;
		public static final int common_google_play_services_install_text_tablet=0x7f070018;
		public static final int common_google_play_services_install_title=0x7f070019;
		public static final int common_google_play_services_invalid_account_text=0x7f07001a;
		public static final int common_google_play_services_invalid_account_title=0x7f07001b;
		public static final int common_google_play_services_needs_enabling_title=0x7f07001c;
		public static final int common_google_play_services_network_error_text=0x7f07001d;
		public static final int common_google_play_services_network_error_title=0x7f07001e;
		public static final int common_google_play_services_notification_needs_update_title=0x7f07001f;
		public static final int common_google_play_services_notification_ticker=0x7f070020;
		public static final int common_google_play_services_sign_in_failed_text=0x7f070021;
		public static final int common_google_play_services_sign_in_failed_title=0x7f070022;
		public static final int common_google_play_services_unknown_issue=0x7f070023;
		public static final int common_google_play_services_unsupported_text=0x7f070024;
		public static final int common_google_play_services_unsupported_title=0x7f070025;
		public static final int common_google_play_services_update_button=0x7f070026;
		public static final int common_google_play_services_update_text=0x7f070027;
		public static final int common_google_play_services_update_title=0x7f070028;
		public static final int common_google_play_services_updating_text=0x7f070029;
		public static final int common_google_play_services_updating_title=0x7f07002a;
		public static final int common_open_on_phone=0x7f07002b;
		public static final int common_signin_button_text=0x7f07002c;
		public static final int common_signin_button_text_long=0x7f07002d;
	}
	public static final class style {
	}
	public static final class styleable {
		public static final int[] LoadingImageView={
			0x7f010078, 0x7f010079, 0x7f01007a
		};
		public static final int LoadingImageView_circleCrop=2;
		public static final int LoadingImageView_imageAspectRatio=1;
		public static final int LoadingImageView_imageAspectRatioAdjust=0;
		public static final int[] MapAttrs={
			0x7f01007c, 0x7f01007d, 0x7f01007e, 0x7f01007f,
			0x7f010080, 0x7f010081, 0x7f010082, 0x7f010083,
			0x7f010084, 0x7f010085, 0x7f010086, 0x7f010087,
			0x7f010088, 0x7f010089, 0x7f01008a, 0x7f01008b
		};
		public static final int MapAttrs_cameraBearing=1;
		public static final int MapAttrs_cameraTargetLat=2;
		public static final int MapAttrs_cameraTargetLng=3;
		public static final int MapAttrs_cameraTilt=4;
		public static final int MapAttrs_cameraZoom=5;
		public static final int MapAttrs_liteMode=6;
		public static final int MapAttrs_mapType=0;
		public static final int MapAttrs_uiCompass=7;
		public static final int MapAttrs_uiMapToolbar=15;
		public static final int MapAttrs_uiRotateGestures=8;
		public static final int MapAttrs_uiScrollGestures=9;
		public static final int MapAttrs_uiTiltGestures=10;
		public static final int MapAttrs_uiZoomControls=11;
		public static final int MapAttrs_uiZoomGestures=12;
		public static final int MapAttrs_useViewLifecycle=13;
		public static final int MapAttrs_zOrderOnTop=14;
	}
}
