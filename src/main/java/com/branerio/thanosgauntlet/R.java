package com.branerio.thanosgauntlet;

public final class R {
    private R() {
    }

    public static final class integer {
        public static int react_native_dev_server_port = 2131427415;

        private integer() {
        }
    }

    public static final class drawable {
        public static int assets_elements_shortarrow = 2131230901;
        public static int assets_flags_enflag = 2131230902;
        public static int assets_flags_frflag = 2131230903;
        public static int assets_flags_gerflag = 2131230904;
        public static int assets_flags_idflag = 2131230905;
        public static int assets_flags_itflag = 2131230906;
        public static int assets_flags_plflag = 2131230907;
        public static int assets_flags_ptflag = 2131230908;
        public static int assets_flags_ruflag = 2131230909;
        public static int assets_flags_spflag = 2131230910;
        public static int assets_flags_trflag = 2131230911;
        public static int assets_flags_ukflag = 2131230912;
        public static int assets_hero_onboarding1 = 2131230913;
        public static int assets_hero_onboarding2 = 2131230914;
        public static int assets_hero_onboarding3 = 2131230915;
        public static int assets_hero_startscreenhero = 2131230916;
        public static int assets_icons_faqicon = 2131230917;
        public static int assets_icons_iconparkoutline_attention = 2131230918;
        public static int assets_icons_languageicon = 2131230919;
        public static int assets_icons_policyicon = 2131230920;
        public static int assets_icons_sharebutton = 2131230921;
        public static int assets_icons_soundoff_icon = 2131230922;
        public static int assets_icons_soundon_icon = 2131230923;
        public static int assets_icons_star = 2131230924;
        public static int assets_imagefills_2 = 2131230925;
        public static int assets_imagefills_3 = 2131230926;
        public static int assets_instructions_mcaddon_1 = 2131230927;
        public static int assets_instructions_mcaddon_2 = 2131230928;
        public static int assets_instructions_mcaddon_3 = 2131230929;
        public static int assets_instructions_mcaddon_4 = 2131230930;
        public static int brands_superheroesthanos_assets_backgroundmain = 2131230934;
        public static int brands_superheroesthanos_assets_icon = 2131230935;
        public static int brands_superheroesthanos_assets_onboarding1 = 2131230936;
        public static int brands_superheroesthanos_assets_onboarding2 = 2131230937;
        public static int brands_superheroesthanos_assets_onboarding3 = 2131230938;
        public static int ic_launcher_background = 2131231079;
        public static int node_modules_reactnativeapplovinmax_src_nativead_img_blank_icon = 2131231477;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backicon = 2131231478;
        public static int node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 2131231479;
        public static int node_modules_reactnavigation_elements_lib_module_assets_clearicon = 2131231480;
        public static int node_modules_reactnavigation_elements_lib_module_assets_closeicon = 2131231481;
        public static int node_modules_reactnavigation_elements_lib_module_assets_searchicon = 2131231482;
        public static int rn_edit_text_material = 2131231502;
        public static int splashscreen_logo = 2131231504;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131951648;
        public static int expo_runtime_version = 2131951865;
        public static int expo_splash_screen_resize_mode = 2131951866;
        public static int react_native_dev_server_ip = 2131952106;

        private string() {
        }
    }

    public static final class color {
        public static int colorPrimary = 2131099724;
        public static int iconBackground = 2131099801;
        public static int splashscreen_background = 2131100749;

        private color() {
        }
    }

    public static final class style {
        public static int AppTheme = 2132017166;
        public static int Theme_App_SplashScreen = 2132017828;

        private style() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_foreground = 2131755009;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int assets_audio_buttonpressedsound = 2131886081;
        public static int brands_superheroesthanos_assets_buttonpressedsoundthanos = 2131886082;
        public static int expo_applovin_pools = 2131886083;
        public static int keep = 2131886084;

        private raw() {
        }
    }
}
