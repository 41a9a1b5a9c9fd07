package com.dradelio.libdroid;

public final class R {
    public static final class string {
        public static final int app_name=0x7f05004a;
        public static final int btnBack=0x7f05004c;
        public static final int btnCancel=0x7f05004d;
        public static final int btnDelete=0x7f05004e;
        public static final int btnDiscard=0x7f05004f;
        public static final int btnEdit=0x7f050050;
        public static final int btnFilter=0x7f050051;
        public static final int btnHistory=0x7f050052;
        public static final int btnHome=0x7f050053;
        public static final int btnLocate=0x7f050054;
        public static final int btnLogOut=0x7f050055;
        public static final int btnMinus=0x7f050056;
        public static final int btnNo=0x7f050057;
        public static final int btnOk=0x7f050058;
        public static final int btnPlus=0x7f050059;
        public static final int btnRefresh=0x7f05005a;
        public static final int btnSearch=0x7f05005b;
        public static final int btnSend=0x7f05005c;
        public static final int btnYes=0x7f05005d;
        public static final int mapApiKey_debug=0x7f0500c6;
        public static final int mapApiKey_release=0x7f0500c7;
        public static final int selectorPicture_profileImage=0x7f05013d;
        public static final int selectorPicture_selectPhoto=0x7f05013e;
        public static final int selectorPicture_takePhoto=0x7f05013f;
        public static final int share_facebook=0x7f050152;
        public static final int share_lastfm=0x7f050153;
        public static final int share_tumblr=0x7f050154;
        public static final int share_twitter=0x7f050155;
        public static final int text_invite=0x7f05017d;
        public static final int text_progress=0x7f05017e;
        public static final int text_share=0x7f05017f;
        public static final int wizard_cancel=0x7f0501d9;
    }
    public static final class layout {
        public static final int dlg_datepicker=0x7f03002d;
        public static final int dlg_input=0x7f030032;
        public static final int dlg_input_password=0x7f030033;
        public static final int list_item_detail=0x7f030037;
        public static final int list_item_loading=0x7f030038;
        public static final int list_item_text=0x7f030039;
        public static final int page_container=0x7f03004a;
        public static final int page_list=0x7f030054;
    }
    public static final class color {
        public static final int black=0x7f0b001f;
        public static final int blue=0x7f0b0020;
        public static final int gray=0x7f0b0060;
        public static final int green=0x7f0b0061;
        public static final int red=0x7f0b007b;
        public static final int transparent=0x7f0b0093;
        public static final int white=0x7f0b009f;
    }
    public static final class id {
        public static final int asyncImageLoaderTask=0x7f0c0004;
        public static final int extra=0x7f0c0005;
        public static final int itemPosition=0x7f0c0008;
        public static final int pageContainer=0x7f0c000b;
        public static final int tabLayout=0x7f0c000f;
        public static final int wizardBar=0x7f0c0012;
    }
    public static final class integer {
        public static final int network_readTimeout=0x7f090007;
    }
    public static final class drawable {
        public static final int bg_light_shadow_gradient=0x7f020048;
        public static final int bg_shadow_gradient=0x7f020052;
        public static final int bg_shadow_reverse_gradient=0x7f020053;
        public static final int blank=0x7f020056;
        public static final int ic_btn_refresh=0x7f0200db;
        public static final int ic_btn_search=0x7f0200dc;
        public static final int ic_dialog_menu_generic=0x7f0200eb;
        public static final int ic_disclosure_dlg=0x7f0200ed;
        public static final int ic_menu_back=0x7f020125;
        public static final int ic_menu_edit=0x7f020126;
        public static final int ic_menu_help=0x7f020127;
        public static final int ic_menu_history=0x7f020128;
        public static final int ic_menu_invite=0x7f020129;
        public static final int ic_menu_logout=0x7f02012a;
        public static final int ic_menu_preferences=0x7f02012b;
        public static final int ic_menu_refresh=0x7f02012c;
        public static final int ic_menu_search=0x7f02012d;
        public static final int list_item_background=0x7f02016d;
        public static final int list_item_background_pressed=0x7f02016e;
        public static final int list_item_background_unselected=0x7f02016f;
        public static final int search_plate=0x7f020178;
    }
    public static final class style {
        public static final int DefaultListView=0x7f0700ad;
        public static final int DetailListItem_detail=0x7f0700ae;
        public static final int DetailListItem_layout=0x7f0700af;
        public static final int DetailListItem_title=0x7f0700b0;
        public static final int EditTextReadOnly=0x7f0700b7;
        public static final int HorizontalExpandingLayout=0x7f0700bd;
        public static final int HorizontalLayout=0x7f0700bf;
        public static final int HorizontalLine=0x7f0700c0;
        public static final int HorizontalSpacer=0x7f0700c1;
        public static final int HorizontalWrappingLayout=0x7f0700c2;
        public static final int PageContainer=0x7f0700cd;
        public static final int PageContainerLayout=0x7f0700ce;
        public static final int ShadowReverseView=0x7f0700cf;
        public static final int ShadowView=0x7f0700d0;
        public static final int StandardContentFrame=0x7f0700d2;
        public static final int StandardListView=0x7f0700d3;
        public static final int StandardListViewWithFooter=0x7f0700d4;
        public static final int TextListItem_layout=0x7f07010c;
        public static final int TextListItem_text=0x7f07010d;
        public static final int Theme_OpaqueApplication=0x7f070130;
        public static final int VerticalExpandingLayout=0x7f070137;
        public static final int VerticalLayout=0x7f070138;
        public static final int VerticalLine=0x7f070139;
        public static final int VerticalSpacer=0x7f07013a;
        public static final int VerticalWrappingLayout=0x7f07013b;
    }
    public static final class array {
        public static final int selectorPicture=0x7f0a0001;
    }
}
