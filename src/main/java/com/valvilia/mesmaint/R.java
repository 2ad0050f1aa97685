package com.valvilia.mesmaint;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_launcher_background=2131034168;

        public static int widget_bg=2131034205;

        public static int widget_divider=2131034206;

        public static int widget_memo_default=2131034207;

        public static int widget_primary=2131034208;

        public static int widget_saturday=2131034209;

        public static int widget_selected_bg=2131034210;

        public static int widget_sunday=2131034211;

        public static int widget_text_1=2131034212;

        public static int widget_text_2=2131034213;

        public static int widget_text_3=2131034214;

        public static int widget_today_bg=2131034215;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background=2131165280;

        public static int ic_launcher_foreground=2131165281;

        public static int splash=2131165296;

        public static int widget_bg=2131165300;

        public static int widget_bg_shape=2131165301;

        public static int widget_day_plain=2131165302;

        public static int widget_day_plain_light=2131165303;

        public static int widget_day_selected=2131165304;

        public static int widget_day_selected_light=2131165305;

        public static int widget_day_today=2131165306;

        public static int widget_day_today_light=2131165307;
    }

    public static final class id {
        private id() {}

        public static int bar_fill=2131230783;

        public static int config_alpha=2131230797;

        public static int config_alpha_value=2131230798;

        public static int config_cancel=2131230799;

        public static int config_save=2131230800;

        public static int config_theme_dark=2131230801;

        public static int config_theme_group=2131230802;

        public static int config_theme_light=2131230803;

        public static int day_bars=2131230808;

        public static int day_cell=2131230809;

        public static int day_dots=2131230810;

        public static int day_holiday=2131230811;

        public static int day_number=2131230812;

        public static int dot_mark=2131230817;

        public static int event_dot=2131230821;

        public static int event_row=2131230822;

        public static int event_title=2131230823;

        public static int week_row=2131230932;

        public static int weekday_label=2131230933;

        public static int widget_bg=2131230934;

        public static int widget_events=2131230935;

        public static int widget_list_divider=2131230936;

        public static int widget_list_title=2131230937;

        public static int widget_next_month=2131230938;

        public static int widget_prev_month=2131230939;

        public static int widget_refresh=2131230940;

        public static int widget_settings=2131230941;

        public static int widget_status=2131230942;

        public static int widget_title=2131230943;

        public static int widget_weekdays=2131230944;

        public static int widget_weeks=2131230945;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main=2131427356;

        public static int activity_widget_config=2131427357;

        public static int widget_calendar=2131427374;

        public static int widget_day_bar=2131427375;

        public static int widget_day_cell=2131427376;

        public static int widget_day_dot=2131427377;

        public static int widget_event_row=2131427378;

        public static int widget_week_row=2131427379;

        public static int widget_weekday_cell=2131427380;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher=2131492864;

        public static int ic_launcher_background=2131492865;

        public static int ic_launcher_foreground=2131492866;

        public static int ic_launcher_round=2131492867;
    }

    public static final class string {
        private string() {}

        public static int app_name=2131558428;

        public static int custom_url_scheme=2131558436;

        public static int package_name=2131558438;

        public static int title_activity_main=2131558441;

        public static int widget_config_alpha=2131558442;

        public static int widget_config_alpha_hint=2131558443;

        public static int widget_config_cancel=2131558444;

        public static int widget_config_save=2131558445;

        public static int widget_config_saved=2131558446;

        public static int widget_config_theme=2131558447;

        public static int widget_config_theme_dark=2131558448;

        public static int widget_config_theme_light=2131558449;

        public static int widget_config_title=2131558450;

        public static int widget_description=2131558451;

        public static int widget_go_today=2131558452;

        public static int widget_label=2131558453;

        public static int widget_login_required=2131558454;

        public static int widget_more_events=2131558455;

        public static int widget_next_month=2131558456;

        public static int widget_no_events=2131558457;

        public static int widget_offline=2131558458;

        public static int widget_prev_month=2131558459;

        public static int widget_refresh=2131558460;

        public static int widget_settings=2131558461;
    }

    public static final class style {
        private style() {}

        public static int AppTheme=2131623941;

        public static int AppTheme_NoActionBar=2131623942;

        public static int AppTheme_NoActionBarLaunch=2131623943;
    }

    public static final class xml {
        private xml() {}

        public static int config=2131755008;

        public static int file_paths=2131755009;

        public static int mes_calendar_widget_info=2131755010;

        public static int report_paths=2131755011;
    }
}
