/*
 * Gives the SDK's two log outputs: error logs go to standard error, debug logs to standard output.
 */
package com.galratix.games.log;

import java.io.PrintStream;

/**
 * SDK のログ出力先。
 */
public final class Log {
    private Log() {
    }

    /** @return エラーログの出力先 */
    public static PrintStream err() {
        return System.err;
    }

    /** @return デバッグログの出力先 */
    public static PrintStream debug() {
        return System.out;
    }
}
