package com.drasania.hijrical;

public final class R {
    public static final class color {
        public static final int caldroid_black = 2131165257;
        public static final int caldroid_darker_gray = 2131165261;
        public static final int caldroid_gray = 2131165260;
        public static final int caldroid_holo_blue_dark = 2131165263;
        public static final int caldroid_holo_blue_light = 2131165262;
        public static final int caldroid_lighter_gray = 2131165259;
        public static final int caldroid_sky_blue = 2131165264;
        public static final int caldroid_transparent = 2131165258;
        public static final int caldroid_white = 2131165256;
    }
    public static final class drawable {
        public static final int blue_border_blue_bg = 2130837562;
        public static final int calendar_next_arrow = 2130837563;
        public static final int calendar_prev_arrow = 2130837564;
        public static final int cell_bg = 2130837565;
        public static final int disable_cell = 2130837595;
        public static final int ic_launcher = 2130837611;
        public static final int left_arrow = 2130837618;
        public static final int red_border = 2130837628;
        public static final int red_border_gray_bg = 2130837629;
        public static final int right_arrow = 2130837630;
    }
    public static final class id {
        public static final int calendar_gridview = 2131361934;
        public static final int calendar_left_arrow = 2131361925;
        public static final int calendar_month_year_textview = 2131361927;
        public static final int calendar_right_arrow = 2131361928;
        public static final int calendar_title_view = 2131361924;
        public static final int calendar_tv = 2131361933;
        public static final int cell_layout = 2131361931;
        public static final int hijri_month_year_textview = 2131361926;
        public static final int months_infinite_pager = 2131361930;
        public static final int tv1 = 2131361932;
        public static final int weekday_gridview = 2131361929;
    }
    public static final class layout {
        public static final int calendar_view = 2130903067;
        public static final int date_cell = 2130903068;
        public static final int date_grid_fragment = 2130903069;
    }
    public static final class string {
        public static final int app_name = 2131427382;
    }
    public static final class style {
        public static final int AppBaseThemes = 2131493117;
        public static final int AppTheme = 2131493118;
    }
}
