// Stand-in for the player SDK's Logger (the SDK is not served here): keeps the log settings.
package com.cicada.player.utils;

import android.content.Context;

public class Logger {
    private static final Logger INSTANCE = new Logger();
    private volatile boolean consoleLog = true;
    private volatile LogLevel level = LogLevel.AF_LOG_LEVEL_INFO;

    public enum LogLevel { AF_LOG_LEVEL_NONE, AF_LOG_LEVEL_ERROR, AF_LOG_LEVEL_WARNING, AF_LOG_LEVEL_INFO, AF_LOG_LEVEL_DEBUG }

    public static Logger getInstance(Context context) { return INSTANCE; }

    public void enableConsoleLog(boolean value) { consoleLog = value; }
    public void setLogLevel(LogLevel value) { level = value; }
}
