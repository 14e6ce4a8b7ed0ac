package common;

/** The game app's logger, util.Logger, under the name this package uses. */
public class AppLogger extends util.Logger {
}
