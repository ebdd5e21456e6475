package com.manuelpeinado.multichoiceadapter;

public final class R {
    public static final class attr {
        public static final int checkableImageViewStyle = 2130903116;
        public static final int itemClickInActionMode = 2130903217;
        public static final int multiChoiceAdapterStyle = 2130903252;
    }

    public static final class color {
        public static final int mca__holo_blue_light = 2131034184;
        public static final int mca__holo_blue_light_transparent = 2131034185;
        public static final int mca__list_item_bg_checked = 2131034186;
        public static final int mca__list_item_bg_normal = 2131034187;
        public static final int mca__list_item_bg_pressed = 2131034188;
    }

    public static final class dimen {
        public static final int mca__listPreferredItemPaddingLeft = 2131099784;
    }

    public static final class drawable {
        public static final int mca__gallery_selector = 2131165339;
        public static final int mca__grid_item_fg_pressed = 2131165340;
        public static final int mca__list_item_selector = 2131165341;
    }

    public static final class id {
        public static final int openItem = 2131230842;
        public static final int selectItem = 2131230872;
    }

    public static final class layout {
        public static final int mca__simple_list_item_checkable_1 = 2131361849;
        public static final int mca__simple_list_item_checkable_2 = 2131361850;
    }

    public static final class plurals {
        public static final int selected_items = 2131492864;
    }

    public static final class style {
        public static final int MultiChoiceAdapter_DefaultCheckableImageViewStyle = 2131624106;
        public static final int MultiChoiceAdapter_DefaultSelectedItemStyle = 2131624107;
    }

    public static final class styleable {
        public static final int CheckableImageView_android_foreground = 0;
        public static final int[] CheckableImageView = {
                16843017
        };
        public static final int[] MultiChoiceAdapter = {
                2130903217
        };
        public static final int MultiChoiceAdapter_itemClickInActionMode = 0;
    }
}
