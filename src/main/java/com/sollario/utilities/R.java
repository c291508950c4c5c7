package com.sollario.utilities;

public final class R {
    private R() {}

    public static final class string {
        public static final int intentChooser_sendReportUsing=2131952306;
        public static final int intentChooser_shareVia=2131952307;
        public static final int intentChooser_urls=2131952308;
        public static final int urls_googlePlayPackage;
        private string() {}

        static {
            urls_googlePlayPackage = 2131953115;
        }
    }
}
