package androidx.wear.compose.material3;

public final class R {
    private R() { }

    public static final class drawable {
        private drawable() { }

        public static int wear_m3c_check_animation = 0x7f060093;

        public static int wear_m3c_failure_animation = 0x7f060094;

        public static int wear_m3c_open_on_phone_animation = 0x7f060095;
    }

    public static final class plurals {
        private plurals() { }

        public static int wear_m3c_time_picker_hours_content_description = 0x7f0c0000;

        public static int wear_m3c_time_picker_minutes_content_description = 0x7f0c0001;

        public static int wear_m3c_time_picker_seconds_content_description = 0x7f0c0002;
    }

    public static final class string {
        private string() { }

        public static int wear_m3c_alert_dialog_content_description_confirm_button = 0x7f0d0035;

        public static int wear_m3c_alert_dialog_content_description_dismiss_button = 0x7f0d0036;

        public static int wear_m3c_date_picker_day = 0x7f0d0037;

        public static int wear_m3c_date_picker_heading = 0x7f0d0038;

        public static int wear_m3c_date_picker_month = 0x7f0d0039;

        public static int wear_m3c_date_picker_year = 0x7f0d003a;

        public static int wear_m3c_open_on_phone = 0x7f0d003b;

        public static int wear_m3c_open_on_phone_icon_content_description = 0x7f0d003c;

        public static int wear_m3c_picker_confirm_button_content_description = 0x7f0d003d;

        public static int wear_m3c_picker_next_button_content_description = 0x7f0d003e;

        public static int wear_m3c_slider_decrease_content_description = 0x7f0d003f;

        public static int wear_m3c_slider_increase_content_description = 0x7f0d0040;

        public static int wear_m3c_time_picker_heading = 0x7f0d0041;

        public static int wear_m3c_time_picker_hour = 0x7f0d0042;

        public static int wear_m3c_time_picker_minute = 0x7f0d0043;

        public static int wear_m3c_time_picker_period = 0x7f0d0044;

        public static int wear_m3c_time_picker_second = 0x7f0d0045;
    }
}
