/*
 * Wraps a native logger: static methods forward logging configuration and messages at four
 * severities straight to native code, while an instance carries only the usual address and
 * ownership lifecycle.
 */
package com.norlavik.locator;

public class Log {
  protected transient boolean swigCMemOwn;
  private transient long swigCPtr;

  protected Log(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(Log obj)
  {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_Log(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof Log) &&
        (((Log)obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int)swigCPtr;
  }

  /**
   * Forwarded unchanged; nothing in Java enforces an order between init and the setters.
   */
  public static void init() {
    indoorslocatorJNI.Log_init();
  }

  public static void setLogToStdErr(boolean logToStdErr) {
    indoorslocatorJNI.Log_setLogToStdErr(logToStdErr);
  }

  public static void setStdErrThreshold(long level) {
    indoorslocatorJNI.Log_setStdErrThreshold(level);
  }

  public static void setMinLogLevel(long level) {
    indoorslocatorJNI.Log_setMinLogLevel(level);
  }

  public static void setLogDir(String dir) {
    indoorslocatorJNI.Log_setLogDir(dir);
  }

  public static void setVerboseLevel(long level) {
    indoorslocatorJNI.Log_setVerboseLevel(level);
  }

  /**
   * The caller supplies filename and line, so each message reports whatever position is passed in,
   * not the position of the Java caller.
   */
  public static void debug(String filename, int line, String message) {
    indoorslocatorJNI.Log_debug(filename, line, message);
  }

  public static void info(String filename, int line, String message) {
    indoorslocatorJNI.Log_info(filename, line, message);
  }

  public static void warning(String filename, int line, String message) {
    indoorslocatorJNI.Log_warning(filename, line, message);
  }

  public static void error(String filename, int line, String message) {
    indoorslocatorJNI.Log_error(filename, line, message);
  }

  /**
   * Creates and owns a native instance, though none of the static methods needs one.
   */
  public Log() {
    this(indoorslocatorJNI.new_Log(), true);
  }

}
