/*
 * Opens a data source at a file path in native code and exposes read calls for building, floors,
 * map data, tiles, walls, points, zones, networks and metadata. Each call passes the held pointer
 * to indoorslocatorJNI. Lists come back as owning wrappers, and single objects come back as
 * non-owning wrappers or null. After delete, the pointer is zero and later calls pass zero.
 */
package com.norlavik.locator;

public class SQLiteDataProvider {
  /**
   * Zero after delete; getCPtr also returns zero for a null wrapper.
   */
  private transient long nativePointer;
  protected transient boolean swigCMemOwn;

  protected SQLiteDataProvider(long cptr, boolean cMemoryOwn)
  {
    this.swigCMemOwn = cMemoryOwn;
    this.nativePointer = cptr;
  }
  
  protected static long getCPtr(SQLiteDataProvider obj)
  {
    return obj == null ? 0 : obj.nativePointer;
  }

  @Override
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so two threads cannot both see the flag set and free the object twice.
   */
  public synchronized void delete() {
	if (nativePointer != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_SQLiteDataProvider(nativePointer);
      }
      
      nativePointer = 0;
    }
  }
 
  @Override
  public boolean equals(Object obj)
  {
	  return obj instanceof SQLiteDataProvider && (((SQLiteDataProvider)obj).nativePointer == nativePointer);
  }
  
  @Override
  public int hashCode()
  {
	return (int) nativePointer;
  }

  public SQLiteDataProvider(String path) {
    this(indoorslocatorJNI.new_SQLiteDataProvider(path), true);
  }

  /**
   * A zero result maps to null; otherwise the wrapper gets ownership false, so deleting it never
   * frees the building.
   */
  public IBuilding fetchBuilding() {
    long cPtr = indoorslocatorJNI.SQLiteDataProvider_fetchBuilding(nativePointer, this);
    return (cPtr == 0) ? null : new IBuilding(cPtr, false);
  }

  /**
   * Passes ownership true to the returned wrapper, so that wrapper, not this provider, holds the
   * vector.
   */
  public CppVectorOfIntIFloorPairs fetchFloors() {
    return new CppVectorOfIntIFloorPairs(indoorslocatorJNI.SQLiteDataProvider_fetchFloors(nativePointer, this), true);
  }

  public IMapData fetchMapData(long dataId) {
    long cPtr = indoorslocatorJNI.SQLiteDataProvider_fetchMapData(nativePointer, this, dataId);
    return (cPtr == 0) ? null : new IMapData(cPtr, false);
  }

  public CppVectorOfITiles fetchTiles(long dataId) {
    return new CppVectorOfITiles(indoorslocatorJNI.SQLiteDataProvider_fetchTiles(nativePointer, this, dataId), true);
  }

  /**
   * Takes the floor as an int, while fetchEdgePoints takes a long.
   */
  public CppVectorOfIWalls fetchWalls(int floorNumber) {
    return new CppVectorOfIWalls(indoorslocatorJNI.SQLiteDataProvider_fetchWalls(nativePointer, this, floorNumber), true);
  }

  public CppVectorOfIMapPoints fetchEdgePoints(long floorNumber) {
    return new CppVectorOfIMapPoints(indoorslocatorJNI.SQLiteDataProvider_fetchEdgePoints(nativePointer, this, floorNumber), true);
  }

  /**
   * Returns the string straight from the JNI call, with no wrapper or ownership involved.
   */
  public String fetchMetadata(String key) {
    return indoorslocatorJNI.SQLiteDataProvider_fetchMetadata(nativePointer, this, key);
  }

  public CppVectorOfIZones fetchZonesWithFloorLevels(long language) {
    return new CppVectorOfIZones(indoorslocatorJNI.SQLiteDataProvider_fetchZonesWithFloorLevels(nativePointer, this, language), true);
  }

  public CppVectorOfIMapPoints fetchZonePoints(long zoneId) {
    return new CppVectorOfIMapPoints(indoorslocatorJNI.SQLiteDataProvider_fetchZonePoints(nativePointer, this, zoneId), true);
  }

  /**
   * The result is an opaque holder with no accessors or delete of its own, so its contents can
   * only be handed back to code in this package.
   */
  public SWIGTYPE_p_std__vectorT_indoors__INetwork_p_t fetchNetwork() {
    return new SWIGTYPE_p_std__vectorT_indoors__INetwork_p_t(indoorslocatorJNI.SQLiteDataProvider_fetchNetwork(nativePointer, this), true);
  }

  public SWIGTYPE_p_std__vectorT_std__pairT_std__string_std__string_t_t fetchNetworkMetadata(long id) {
    return new SWIGTYPE_p_std__vectorT_std__pairT_std__string_std__string_t_t(indoorslocatorJNI.SQLiteDataProvider_fetchNetworkMetadata(nativePointer, this, id), true);
  }

  public SWIGTYPE_p_std__vectorT_std__pairT_std__string_std__string_t_t fetchNetworkLocation(long id) {
    return new SWIGTYPE_p_std__vectorT_std__pairT_std__string_std__string_t_t(indoorslocatorJNI.SQLiteDataProvider_fetchNetworkLocation(nativePointer, this, id), true);
  }

}
