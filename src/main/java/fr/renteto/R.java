package fr.renteto;

public final class R {

    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040006;

        private drawable() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;
        public static int network_security_config = 0x7f0b0002;
        public static int shared_report_paths = 0x7f0b0003;

        private xml() {}
    }

    public static final class style {
        public static int Theme_RenteTo = 0x7f090009;

        private style() {}
    }
}
