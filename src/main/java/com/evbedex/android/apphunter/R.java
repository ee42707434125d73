package com.evbedex.android.apphunter;

public final class R {
    public static final class attr {
        public static final int backgroundColor=0x7f010000;
        public static final int keywords=0x7f010003;
        public static final int primaryTextColor=0x7f010001;
        public static final int refreshInterval=0x7f010004;
        public static final int secondaryTextColor=0x7f010002;
    }
    public static final class drawable {
        public static final int div_vertical=0x7f020000;
        public static final int facebook_icon=0x7f020001;
        public static final int fshare=0x7f020002;
        public static final int icon=0x7f020003;
        public static final int star_0_5=0x7f020004;
        public static final int star_1=0x7f020005;
        public static final int star_1_5=0x7f020006;
        public static final int star_2=0x7f020007;
        public static final int star_2_5=0x7f020008;
        public static final int star_3=0x7f020009;
        public static final int star_3_5=0x7f02000a;
        public static final int star_4=0x7f02000b;
        public static final int star_4_5=0x7f02000c;
        public static final int star_5=0x7f02000d;
    }
    public static final class id {
        public static final int CheckBox01=0x7f05000c;
        public static final int LinearLayout01=0x7f050009;
        public static final int TabLinearLayout01=0x7f05000d;
        public static final int TextView01=0x7f05000b;
        public static final int ad=0x7f05000a;
        public static final int ivicon=0x7f050001;
        public static final int ivrating=0x7f050002;
        public static final int ll=0x7f050000;
        public static final int ll2=0x7f050004;
        public static final int scrollview=0x7f050007;
        public static final int tab1=0x7f050008;
        public static final int tvdescription=0x7f050006;
        public static final int tvprice=0x7f050003;
        public static final int tvtitle=0x7f050005;
    }
    public static final class layout {
        public static final int listitemlayout=0x7f030000;
        public static final int main=0x7f030001;
        public static final int sharehint=0x7f030002;
        public static final int tablayout=0x7f030003;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int dlg_txt_hintsharefacebook=0x7f040002;
        public static final int hello=0x7f040000;
    }
    public static final class styleable {
        /** Attributes that can be used with a com_admob_android_ads_AdView.
           @see #com_admob_android_ads_AdView_backgroundColor
           @see #com_admob_android_ads_AdView_keywords
           @see #com_admob_android_ads_AdView_primaryTextColor
           @see #com_admob_android_ads_AdView_refreshInterval
           @see #com_admob_android_ads_AdView_secondaryTextColor
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010000, 0x7f010001, 0x7f010002, 0x7f010003,
            0x7f010004
        };
        /**
          <p>This symbol is the offset where the backgroundColor
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
        */
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        /**
          <p>This symbol is the offset where the keywords
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
        */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
          <p>This symbol is the offset where the primaryTextColor
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
        */
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        /**
          <p>This symbol is the offset where the refreshInterval
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
        */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
          <p>This symbol is the offset where the secondaryTextColor
          attribute's value can be found in the {@link #com_admob_android_ads_AdView} array.
        */
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    };
}
