package com.zalsatix.utils;

/**
 * Where the app reports non-fatal problems.
 */
public interface IliLoggerMethods {
    void log(String message);

    /**
     * Takes the throwable itself, so its stack trace is kept.
     */
    void log(Throwable throwable);
}
