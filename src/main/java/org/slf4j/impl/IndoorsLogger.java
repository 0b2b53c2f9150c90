package org.slf4j.impl;

import com.norlavik.locator.Log;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * An slf4j logger that writes into the locator engine's log, under the logger's name; trace goes
 * to debug.
 */
public class IndoorsLogger extends MarkerIgnoringBase {
    private static final long serialVersionUID = 1L;

    IndoorsLogger(String name) {
        this.name = name;
    }

    private static String format(FormattingTuple tuple) {
        Throwable t = tuple.getThrowable();
        return t == null ? tuple.getMessage() : tuple.getMessage() + ": " + t;
    }

    private void debug(FormattingTuple tuple) {
        Log.debug(name, 0, format(tuple));
    }

    private void info(FormattingTuple tuple) {
        Log.info(name, 0, format(tuple));
    }

    private void warn(FormattingTuple tuple) {
        Log.warning(name, 0, format(tuple));
    }

    private void error(FormattingTuple tuple) {
        Log.error(name, 0, format(tuple));
    }

    public boolean isTraceEnabled() { return true; }
    public void trace(String msg) { debug(MessageFormatter.format(msg, null)); }
    public void trace(String format, Object arg) { debug(MessageFormatter.format(format, arg)); }
    public void trace(String format, Object arg1, Object arg2) { debug(MessageFormatter.format(format, arg1, arg2)); }
    public void trace(String format, Object... arguments) { debug(MessageFormatter.arrayFormat(format, arguments)); }
    public void trace(String msg, Throwable t) { debug(new FormattingTuple(msg, null, t)); }

    public boolean isDebugEnabled() { return true; }
    public void debug(String msg) { debug(MessageFormatter.format(msg, null)); }
    public void debug(String format, Object arg) { debug(MessageFormatter.format(format, arg)); }
    public void debug(String format, Object arg1, Object arg2) { debug(MessageFormatter.format(format, arg1, arg2)); }
    public void debug(String format, Object... arguments) { debug(MessageFormatter.arrayFormat(format, arguments)); }
    public void debug(String msg, Throwable t) { debug(new FormattingTuple(msg, null, t)); }

    public boolean isInfoEnabled() { return true; }
    public void info(String msg) { info(MessageFormatter.format(msg, null)); }
    public void info(String format, Object arg) { info(MessageFormatter.format(format, arg)); }
    public void info(String format, Object arg1, Object arg2) { info(MessageFormatter.format(format, arg1, arg2)); }
    public void info(String format, Object... arguments) { info(MessageFormatter.arrayFormat(format, arguments)); }
    public void info(String msg, Throwable t) { info(new FormattingTuple(msg, null, t)); }

    public boolean isWarnEnabled() { return true; }
    public void warn(String msg) { warn(MessageFormatter.format(msg, null)); }
    public void warn(String format, Object arg) { warn(MessageFormatter.format(format, arg)); }
    public void warn(String format, Object arg1, Object arg2) { warn(MessageFormatter.format(format, arg1, arg2)); }
    public void warn(String format, Object... arguments) { warn(MessageFormatter.arrayFormat(format, arguments)); }
    public void warn(String msg, Throwable t) { warn(new FormattingTuple(msg, null, t)); }

    public boolean isErrorEnabled() { return true; }
    public void error(String msg) { error(MessageFormatter.format(msg, null)); }
    public void error(String format, Object arg) { error(MessageFormatter.format(format, arg)); }
    public void error(String format, Object arg1, Object arg2) { error(MessageFormatter.format(format, arg1, arg2)); }
    public void error(String format, Object... arguments) { error(MessageFormatter.arrayFormat(format, arguments)); }
    public void error(String msg, Throwable t) { error(new FormattingTuple(msg, null, t)); }
}
