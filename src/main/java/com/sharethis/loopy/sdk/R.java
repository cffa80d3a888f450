package com.sharethis.loopy.sdk;

public final class R {
	public static final class style {
        public static final int STAppLabelTheme = 2131361792;
        public static final int STDialogTheme = 2131361793;
    }
	public static final class layout {
        public static final int st_share_dialog_list = 2130903109;
		public static final int st_share_dialog_row = 2130903110;
    }
	public static final class id {
        public static final int left_item = 2131493230;
        public static final int left_item_icon = 2131493231;
        public static final int left_item_text = 2131493232;
        public static final int right_item = 2131493233;
        public static final int right_item_icon = 2131493234;
        public static final int right_item_text = 2131493235;
    }
}
