package a1;

/** The game app's logger, util.Logger, under the name this package uses. */
public class AppLogger extends util.Logger {
    public static void c(String tag, String msg) {
        log(tag, msg);
    }
}
