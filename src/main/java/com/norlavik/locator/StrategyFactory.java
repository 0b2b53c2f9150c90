package com.norlavik.locator;

/**
 * Makes the sets of locator strategies.
 */
public class StrategyFactory {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected StrategyFactory(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(StrategyFactory obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_StrategyFactory(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public boolean equals(Object obj) {
    return (obj instanceof StrategyFactory) && (((StrategyFactory) obj).swigCPtr == swigCPtr);
  }

  public int hashCode() {
    return (int) swigCPtr;
  }

  public static CppVectorOfILocatorStrategyPtrs getEvaluationStrategy(InputManager inputManager) {
    return new CppVectorOfILocatorStrategyPtrs(indoorslocatorJNI.StrategyFactory_getEvaluationStrategy(InputManager.getCPtr(inputManager), inputManager), true);
  }

  public static CppVectorOfILocatorStrategyPtrs getProximityStrategies(InputManager inputManager) {
    return new CppVectorOfILocatorStrategyPtrs(indoorslocatorJNI.StrategyFactory_getProximityStrategies(InputManager.getCPtr(inputManager), inputManager), true);
  }

  public static CppVectorOfILocatorStrategyPtrs getBufferCombinerStrategies(InputManager inputManager) {
    return new CppVectorOfILocatorStrategyPtrs(indoorslocatorJNI.StrategyFactory_getBufferCombinerStrategies(InputManager.getCPtr(inputManager), inputManager), true);
  }
}
