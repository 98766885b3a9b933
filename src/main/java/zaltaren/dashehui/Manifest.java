/*
 * Holds the full name of the app's push-message permission as a constant.
 */
package zaltaren.dashehui;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "zaltaren.dashehui.permission.JPUSH_MESSAGE";
  }
}
