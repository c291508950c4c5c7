package com.sollario.httputils;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_action_search = 2131231226;
        private drawable() {}
    }

    public static final class string {
        public static final int intentChooser_sendReportUsing = 2131952306;
        public static final int intentChooser_shareVia = 2131952307;
        public static final int intentChooser_urls = 2131952308;
        public static final int urls_googlePlayPackage = 2131953115;
        public static final int use_user_agent = 2131953142;
        public static final int app_name = 2131951761;
        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2132017173;
        private style() {}
    }
}
