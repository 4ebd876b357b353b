package com.brivatia;

public final class R {
    private R() {}

    public static final class color {
        public static int accent = 2131034137;
        public static int black = 2131034146;
        public static int ic_launcher_background = 2131034209;
        public static int primary = 2131034863;
        public static int primary_dark = 2131034864;
        public static int purple_200 = 2131034873;
        public static int purple_500 = 2131034874;
        public static int purple_700 = 2131034875;
        public static int teal_200 = 2131034888;
        public static int teal_700 = 2131034889;
        public static int white = 2131034892;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 2131165328;

        private drawable() {}
    }

    public static final class id {
        public static int cardView = 2131230822;
        public static int clearButton = 2131230836;
        public static int connectButton = 2131230845;
        public static int copyButton = 2131230853;
        public static int dataRecyclerView = 2131230861;
        public static int debugText = 2131230863;
        public static int ledsOffButton = 2131230959;
        public static int ledsOnButton = 2131230960;
        public static int parameterName = 2131231069;
        public static int parameterValue = 2131231070;
        public static int portSpinner = 2131231082;
        public static int projectPageButton = 2131231088;
        public static int readDataButton = 2131231091;
        public static int readModelButton = 2131231092;
        public static int refreshButton = 2131231094;
        public static int resetErrorsButton = 2131231096;
        public static int versionLabel = 2131231216;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int item_battery_data = 2131427375;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131689500;
        public static int clear = 2131689518;
        public static int connect = 2131689520;
        public static int copy = 2131689521;
        public static int device_version = 2131689522;
        public static int disconnect = 2131689523;
        public static int error = 2131689524;
        public static int leds_off = 2131689533;
        public static int leds_on = 2131689534;
        public static int no_connection = 2131689635;
        public static int parameter = 2131689636;
        public static int read_data = 2131689642;
        public static int read_model = 2131689643;
        public static int reading = 2131689644;
        public static int refresh_ports = 2131689645;
        public static int reset_errors = 2131689646;
        public static int select_port = 2131689651;
        public static int success = 2131689655;
        public static int value = 2131689656;

        private string() {}
    }

    public static final class style {
        public static int Theme_OpenBatteryInformation = 2131755633;

        private style() {}
    }

    public static final class xml {
        public static int device_filter = 2131886080;

        private xml() {}
    }
}
