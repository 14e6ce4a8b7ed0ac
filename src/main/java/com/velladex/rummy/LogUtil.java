package com.velladex.rummy;

/** The game app's logger, util.Logger, under the name this package uses. */
public class LogUtil extends util.Logger {
}
