package app.dalvinia.privateapp;

public final class R {
  private R() {}

  public static final class color {
    public static int button_active = 0x7f060028;
    public static int button_disabled = 0x7f060029;
    public static int composer = 0x7f060039;
    public static int ink = 0x7f060044;
    public static int mic_active = 0x7f060051;
    public static int muted = 0x7f060052;
    public static int paper = 0x7f060055;

    private color() {}
  }

  public static final class drawable {
    public static int dalvinia = 0x7f080056;

    private drawable() {}
  }

  public static final class style {
    public static int AppTheme = 0x7f0e0005;

    private style() {}
  }
}
