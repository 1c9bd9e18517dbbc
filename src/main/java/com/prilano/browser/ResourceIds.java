/*
 * Holds the app's integer resource ids as static fields, grouped into nested classes by resource
 * type (layout, view id, string, style, color, drawable, mipmap), so callers name a value by type
 * and name, such as ResourceIds.id.urlBar. Only static fields and private constructors appear
 * here, so neither the outer class nor any nested group is ever instantiated.
 */
package com.prilano.browser;

/**
 * Resource ids of the app.
 */
public final class ResourceIds {

    /**
     * Private so the class acts only as a namespace for the nested groups.
     */
    private ResourceIds() {}

    /**
     * Layout ids; the group holds a single layout.
     */
    public static final class layout {
        /**
         * The fields are static but not final, so a caller could reassign one, and every read sees
         * the value current at that moment.
         */
        public static int activity_browser = 2131427356;
        private layout() {}
    }

    /**
     * Ids of individual views, the bars, buttons and fields of the browser screen.
     */
    public static final class id {
        public static int tabCount = 2131231165;
        public static int urlBar = 2131231222;
        public static int menuButton = 2131231002;
        public static int progress = 2131231090;
        public static int geckoView = 2131230931;
        public static int findBar = 2131230914;
        public static int findInput = 2131230916;
        public static int findPrev = 2131230918;
        public static int findNext = 2131230917;
        public static int findClose = 2131230915;
        public static int toolbar = 2131231203;
        private id() {}
    }

    /**
     * String resource ids, used for labels, menu entries and hints.
     */
    public static final class string {
        public static int app_name = 2131689502;
        public static int new_tab = 2131689665;
        public static int new_private_tab = 2131689664;
        public static int bookmarks = 2131689504;
        public static int add_bookmark = 2131689500;
        public static int history = 2131689560;
        public static int downloads = 2131689542;
        public static int find_in_page = 2131689558;
        public static int desktop_site = 2131689541;
        public static int settings = 2131689677;
        public static int about = 2131689499;
        public static int close = 2131689522;
        public static int tabs = 2131689682;
        public static int private_tab_badge = 2131689671;
        public static int url_hint = 2131689683;
        public static int menu = 2131689601;
        public static int share = 2131689678;
        public static int reload = 2131689672;
        public static int fill_with_bitwarden = 2131689557;
        private string() {}
    }

    /**
     * Style ids; one theme.
     */
    public static final class style {
        public static int Theme_SynoBrowser = 2131755636;
        private style() {}
    }

    /**
     * Color resource ids.
     */
    public static final class color {
        public static int ic_launcher_background = 2131034218;
        public static int sf_primary = 2131034896;
        public static int sf_primary_light = 2131034897;
        public static int sf_dark = 2131034892;
        public static int sf_darker = 2131034893;
        public static int sf_darkest = 2131034894;
        public static int sf_cyan = 2131034891;
        public static int sf_bg_light = 2131034889;
        public static int sf_surface = 2131034898;
        public static int sf_text = 2131034899;
        public static int sf_text_secondary = 2131034900;
        public static int sf_neutral_text = 2131034895;
        public static int sf_border = 2131034890;
        public static int widget_bg = 2131034909;
        private color() {}
    }

    /**
     * Drawable ids for backgrounds, logos and icons.
     */
    public static final class drawable {
        public static int urlbar_bg = 2131165444;
        public static int tabcount_bg = 2131165440;
        public static int logo_sf_blue = 2131165366;
        public static int logo_sf_white = 2131165367;
        public static int ic_search = 2131165363;
        public static int ic_close = 2131165350;
        public static int ic_add = 2131165340;
        public static int ic_more_vert = 2131165358;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        private drawable() {}
    }

    /**
     * Mipmap ids for the square and round launcher icons.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        private mipmap() {}
    }
}
