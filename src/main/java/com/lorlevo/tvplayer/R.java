package com.lorlevo.tvplayer;

public final class R {
  public static final class string {
    public static final int app_name = 0x7f050000;
    public static final int player_url = 0x7f050012;
    public static final int player_kind = 0x7f050010;
    public static final int player_start = 0x7f050011;
    public static final int reload_player = 0x7f050013;
    public static final int open_demo = 0x7f05000f;
    public static final int demo_url = 0x7f050008;
    public static final int close_controls = 0x7f050003;
    public static final int close_app = 0x7f050002;
    public static final int box_settings = 0x7f050001;
    public static final int retry = 0x7f050016;
    public static final int no_settings = 0x7f05000c;
    public static final int no_browser = 0x7f05000b;
    public static final int connecting_title = 0x7f050007;
    public static final int connecting_message = 0x7f050006;
    public static final int offline_title = 0x7f05000e;
    public static final int offline_message = 0x7f05000d;
    public static final int configuration_title = 0x7f050005;
    public static final int configuration_message = 0x7f050004;
    public static final int navigation_title = 0x7f05000a;
    public static final int navigation_message = 0x7f050009;
    public static final int secure_title = 0x7f050018;
    public static final int secure_message = 0x7f050017;
    public static final int webview_title = 0x7f05001a;
    public static final int webview_message = 0x7f050019;
    public static final int renderer_title = 0x7f050015;
    public static final int renderer_message = 0x7f050014;
  }

  public static final class color {
    public static final int icon_accent = 0x7f010000;
    public static final int icon_background = 0x7f010001;
  }

  public static final class raw {
    public static final int remote_navigation = 0x7f040000;
  }

  public static final class mipmap {
    public static final int ic_launcher = 0x7f030000;
  }

  public static final class drawable {
    public static final int ic_launcher_foreground = 0x7f020000;
    public static final int tv_banner = 0x7f020001;
  }

  public static final class style {
    public static final int Theme_LorlevoTV = 0x7f060000;
  }
}
