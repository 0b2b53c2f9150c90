/*
 * Wraps a native tile-set record through JNI: every getter and setter passes the stored pointer
 * and this object to a native accessor, so the values live on the native side and nothing is
 * cached in Java. The constructor gives INativeObject a pointer upcast to the base type and keeps
 * the original pointer for its own calls.
 */
package com.norlavik.locator;

public class ITiles extends INativeObject {
  private transient long cPtr;
  
  protected ITiles(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.ITiles_SWIGUpcast(cPtr), cMemoryOwn);
    this.cPtr = cPtr;
  }

  protected static long getCPtr(ITiles obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native record only when this wrapper owns it. The flag is cleared first, so a second
   * delete or a later finalizer call cannot free it twice. The base delete then runs with
   * ownership already off.
   */
  public synchronized void delete() {
    if (cPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_ITiles(cPtr);
      }
      cPtr = 0;
    }
    super.delete();
  }

  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof ITiles)
      equal = ((ITiles)obj).cPtr == this.cPtr;
    return equal;
  }

  /**
   * The cast keeps only the low 32 bits of the address, so two wrappers can share a hash; equals,
   * which compares full addresses, still tells them apart.
   */
  public int hashCode() {
    return (int)cPtr;
  }

  public long getDBId() {
    return indoorslocatorJNI.ITiles_getDBId(cPtr, this);
  }

  public void setDBId(long _dbId) {
    indoorslocatorJNI.ITiles_setDBId(cPtr, this, _dbId);
  }

  public int getTileSize() {
    return indoorslocatorJNI.ITiles_getTileSize(cPtr, this);
  }

  public void setTileSize(int _tileSize) {
    indoorslocatorJNI.ITiles_setTileSize(cPtr, this, _tileSize);
  }

  public int getCountHorizontalTiles() {
    return indoorslocatorJNI.ITiles_getCountHorizontalTiles(cPtr, this);
  }

  public void setCountHorizontalTiles(int _countHorizontalTiles) {
    indoorslocatorJNI.ITiles_setCountHorizontalTiles(cPtr, this, _countHorizontalTiles);
  }

  public int getCountVerticalTiles() {
    return indoorslocatorJNI.ITiles_getCountVerticalTiles(cPtr, this);
  }

  public void setCountVerticalTiles(int _countVerticalTiles) {
    indoorslocatorJNI.ITiles_setCountVerticalTiles(cPtr, this, _countVerticalTiles);
  }

  public int getSumPixWidth() {
    return indoorslocatorJNI.ITiles_getSumPixWidth(cPtr, this);
  }

  public void setSumPixWidth(int _sumPixWidth) {
    indoorslocatorJNI.ITiles_setSumPixWidth(cPtr, this, _sumPixWidth);
  }

  public int getSumPixHeight() {
    return indoorslocatorJNI.ITiles_getSumPixHeight(cPtr, this);
  }

  public void setSumPixHeight(int _sumPixHeight) {
    indoorslocatorJNI.ITiles_setSumPixHeight(cPtr, this, _sumPixHeight);
  }

}
