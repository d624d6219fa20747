package com.cydaria.pro;

public final class R{
    private R(){
    }

    public static final class drawable{
        public static int ic_cast=2131230973;
        public static int ic_video=2131231147;
        public static int ic_zoom=2131231156;

        private drawable(){
        }
    }

    public static final class string{
        public static int app_name=2131689500;

        private string(){
        }
    }

    public static final class style{
        public static int AppTheme=2131755013;

        private style(){
        }
    }

    public static final class xml{
        public static int network_security_config=2131886080;

        private xml(){
        }
    }
}
