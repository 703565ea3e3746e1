package com.lanverel.app;

public final class R {
  private R() {}

  public static final class color {
    public static int gold_400=0x7f050033;
    public static int gold_500=0x7f050034;
    public static int ink=0x7f050037;
    public static int navy_600=0x7f050044;
    public static int navy_700=0x7f050045;
    public static int navy_900=0x7f050046;
    public static int paper=0x7f050049;

    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher=0x7f0c0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name=0x7f0e001c;
    public static int float_btn_text=0x7f0e0026;
    public static int float_service_channel=0x7f0e0027;
    public static int float_service_text=0x7f0e0028;
    public static int float_service_title=0x7f0e0029;
    public static int shell_camera_unavailable=0x7f0e0034;
    public static int shell_exit_hint=0x7f0e0035;
    public static int shell_h5_applied=0x7f0e0036;
    public static int shell_load_failed=0x7f0e0037;
    public static int shell_pkg_missing=0x7f0e0038;
    public static int shell_retry=0x7f0e0039;
    public static int shell_scan_prompt=0x7f0e003a;
    public static int upd_desc_fallback=0x7f0e003c;
    public static int upd_dl_msg=0x7f0e003d;
    public static int upd_dl_title=0x7f0e003e;
    public static int upd_fail_msg=0x7f0e003f;
    public static int upd_fail_title=0x7f0e0040;
    public static int upd_install_fail=0x7f0e0041;
    public static int upd_later=0x7f0e0042;
    public static int upd_now=0x7f0e0043;
    public static int upd_retry=0x7f0e0044;
    public static int upd_title=0x7f0e0045;
    public static int upd_unknown_src=0x7f0e0046;
    public static int upd_unknown_src_fail=0x7f0e0047;
    public static int upd_verify_fail_msg=0x7f0e0048;
    public static int upd_verify_fail_title=0x7f0e0049;

    private string() {}
  }

  public static final class style {
    public static int Theme_GmyApp=0x7f0f010a;

    private style() {}
  }

  public static final class xml {
    public static int gmy_file_paths=0x7f110000;

    private xml() {}
  }
}
