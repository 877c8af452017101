package fr.brariro.soufflytv;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f050058;
    public static int tv_banner = 0x7f050066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0a0000;
  }

  public static final class style {
    private style() {}

    public static int Theme_SoufflyTV = 0x7f0d002a;
  }

  public static final class color {
    private color() {}

    public static int cm_background = 0x7f030004;
    public static int cm_cyan = 0x7f030005;
  }
}
