package com.norlavik.locator;

/**
 * std::map<std::string, std::string>.
 */
public class CppMapOfStringsAndStrings {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected CppMapOfStringsAndStrings(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(CppMapOfStringsAndStrings obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CppMapOfStringsAndStrings(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof CppMapOfStringsAndStrings) && (((CppMapOfStringsAndStrings) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public CppMapOfStringsAndStrings() {
    this(indoorslocatorJNI.new_CppMapOfStringsAndStrings(), true);
  }

  public String get(String key) {
    return indoorslocatorJNI.CppMapOfStringsAndStrings_get(swigCPtr, this, key);
  }

  public void set(String key, String x) {
    indoorslocatorJNI.CppMapOfStringsAndStrings_set(swigCPtr, this, key, x);
  }
}
