package com.galdavan.app;

public final class R {
  private R() {}

  public static final class color {
    public static int black = 0x7f050021;

    public static int green = 0x7f05005e;

    public static int purple_200 = 0x7f0502f6;

    public static int purple_500 = 0x7f0502f7;

    public static int purple_700 = 0x7f0502f8;

    public static int red = 0x7f0502f9;

    public static int teal_200 = 0x7f050306;

    public static int teal_700 = 0x7f050307;

    public static int white = 0x7f05030a;

    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_background = 0x7f070090;

    public static int ic_launcher_foreground = 0x7f070091;

    private drawable() {}
  }

  public static final class id {
    public static int btnToggleRecord = 0x7f080062;

    public static int rbMic = 0x7f080166;

    public static int rbNone = 0x7f080167;

    public static int rgAudioSource = 0x7f08016b;

    public static int tvBuildTime = 0x7f0801dd;

    public static int tvPath = 0x7f0801de;

    public static int tvStatus = 0x7f0801df;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f0f001c;

    public static int audio_internal_hint = 0x7f0f001e;

    public static int audio_mic = 0x7f0f001f;

    public static int audio_none = 0x7f0f0020;

    public static int permission_denied = 0x7f0f00a3;

    public static int record_complete = 0x7f0f00a4;

    public static int recording = 0x7f0f00a5;

    public static int select_audio_source = 0x7f0f00aa;

    public static int start_record = 0x7f0f00ad;

    public static int stop_record = 0x7f0f00af;

    private string() {}
  }

  public static final class style {
    public static int Theme_ScreenRecord = 0x7f100271;

    private style() {}
  }
}
