package fun.readi.watch;

public final class R {
  private R() {}

  public static final class color {
    public static int iconBackground = 0x7F040014;
    public static int readi_black = 0x7F040017;
    public static int readi_emerald = 0x7F040018;
    public static int readi_surface = 0x7F040019;
    public static int readi_white = 0x7F04001A;
    private color() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7F0B0000;
    public static int ic_launcher_foreground = 0x7F0B0001;
    public static int ic_launcher_round = 0x7F0B0002;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7F0D0001;
    private string() {}
  }
}
