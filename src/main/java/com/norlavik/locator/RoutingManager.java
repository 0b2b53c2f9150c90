/*
 * Wraps a native routing object behind a JNI pointer. The public constructors build it from an
 * InputManager, and calculatePath asks it for a route between two coordinates. delete or finalize
 * releases it once, and the swigCMemOwn flag decides whether that release frees native memory.
 */
package com.norlavik.locator;

public class RoutingManager {
  protected transient boolean swigCMemOwn;
  private transient long nativePointer;

  protected RoutingManager(long cptr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.nativePointer = cptr;
  }
  
  protected static long getCPtr(RoutingManager obj)
  {
    return obj == null ? 0 : obj.nativePointer;
  }
  
  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Frees native memory only when this object owns it, then zeroes the pointer so later calls,
   * including the one from finalize, do nothing.
   */
  public synchronized void delete() {
	if (nativePointer != 0) {
      if (swigCMemOwn) {
    	swigCMemOwn = false;
        indoorslocatorJNI.delete_RoutingManager(nativePointer);
      }
      
      nativePointer = 0;
    }
  }
 
  @Override
  public boolean equals(Object obj)
  {
	  return obj instanceof RoutingManager && (((RoutingManager)obj).nativePointer == nativePointer);
  }
  
  @Override
  public int hashCode()
  {
	return (int) nativePointer;
  }
  
  public RoutingManager(InputManager input_manager) {
    this(indoorslocatorJNI.new_RoutingManager__SWIG_0(InputManager.getCPtr(input_manager), input_manager), true);
  }

  public RoutingManager(InputManager input_manager, long lang) {
    this(indoorslocatorJNI.new_RoutingManager__SWIG_1(InputManager.getCPtr(input_manager), input_manager, lang), true);
  }

  /**
   * The returned vector is wrapped with ownership true, so the caller's wrapper, not this manager,
   * holds it.
   */
  public CppVectorOfCoordinate3D calculatePath(Coordinate3D start, Coordinate3D destination) {
    return new CppVectorOfCoordinate3D(indoorslocatorJNI.RoutingManager_calculatePath(nativePointer, this, Coordinate3D.getCPtr(start), start, Coordinate3D.getCPtr(destination), destination), true);
  }

}
