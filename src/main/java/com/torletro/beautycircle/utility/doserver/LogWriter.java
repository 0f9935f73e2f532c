/*
 * A logging sink with three levels, each taking a tag and a message; Logger and its no-op instance
 * implement it.
 */
package com.torletro.beautycircle.utility.doserver;

public interface LogWriter {
    void verbose(String tag, String msg);
    void info(String tag, String msg);
    void error(String tag, String msg);
}
