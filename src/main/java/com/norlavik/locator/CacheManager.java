/*
 * Wraps a handle to an underlying cache manager and forwards each operation through
 * indoorslocatorJNI, passing the handle together with this wrapper. A CacheManager is built from a
 * NetworkManager and a cache directory, then given an InputManager through initialize. Listeners
 * can be added and removed. Buildings and their tiles are refreshed, listed, queried by id, or
 * loaded. Synchronous loads return a CacheManagerStatus, and asynchronous ones return an owning
 * CppFutureOfCacheManagerStatus. The nested BuildingInfo wraps one building record with the same
 * handle-and-ownership scheme, and each wrapper releases its handle at most once, through delete
 * called explicitly or from finalize.
 */
package com.norlavik.locator;

public class CacheManager extends ICacheManager {
  /**
   * Handle used for CacheManager-level calls; the superclass receives the upcast handle instead.
   * This one is zeroed by delete, and later calls pass 0.
   */
  private transient long cPtr;
  
  /**
   * cMemoryOwn decides whether delete releases the underlying object; the public constructor
   * passes true. super gets the handle converted by CacheManager_SWIGUpcast, while this class
   * keeps the unconverted one for its own calls.
   */
  protected CacheManager(long cPtr, boolean cMemoryOwn) {
    super(indoorslocatorJNI.CacheManager_SWIGUpcast(cPtr), cMemoryOwn);
    this.cPtr = cPtr;
  }

  /**
   * Returns 0 for null, so a null CacheManager reaches indoorslocatorJNI as a zero handle instead
   * of throwing here.
   */
  protected static long getCPtr(CacheManager obj) {
    return (obj == null) ? 0 : obj.cPtr;
  }

  /**
   * Releases an owned object that was never explicitly deleted; because delete zeroes the handle,
   * an explicit delete followed by finalization does not release twice.
   */
  protected void finalize() {
    delete();
  }
  
  /**
   * Synchronized so a concurrent delete and finalize cannot both see a nonzero owned handle. The
   * ownership flag, inherited from ICacheManager, is cleared before the release call. The handle
   * is zeroed even when not owned, so a second call skips straight to super.delete().
   */
  public synchronized void delete() {
    if(cPtr != 0) {
      if(swigCMemOwn) {
        swigCMemOwn = false;
        indoorslocatorJNI.delete_CacheManager(cPtr);
      }
      cPtr = 0;
    }
    super.delete();
  }

  /**
   * Equal only when both wrappers hold the same handle, so two wrappers around one object compare
   * equal, and so do two deleted wrappers with handle 0.
   */
  public boolean equals(Object obj) {
    boolean equal = false;
    if (obj instanceof CacheManager)
      equal = ((CacheManager)obj).cPtr == this.cPtr;
    return equal;
  }

  /**
   * Keeps only the low 32 bits of the handle, consistent with equals; a handle of 0x100000010
   * hashes to 16.
   */
  public int hashCode() {
    return (int)cPtr;
  }

  /**
   * Passing true makes this wrapper the owner, so delete or finalize releases the created manager.
   */
  public CacheManager(NetworkManager networkManager, String cacheDirectory) {
    this(indoorslocatorJNI.new_CacheManager(NetworkManager.getCPtr(networkManager), networkManager, cacheDirectory), true);
  }

  public void initialize(InputManager inputManager) {
    indoorslocatorJNI.CacheManager_initialize(cPtr, this, InputManager.getCPtr(inputManager), inputManager);
  }

  public void addListener(ICacheManagerListener listener) {
    indoorslocatorJNI.CacheManager_addListener(cPtr, this, ICacheManagerListener.getCPtr(listener), listener);
  }

  public void removeListener(ICacheManagerListener listener) {
    indoorslocatorJNI.CacheManager_removeListener(cPtr, this, ICacheManagerListener.getCPtr(listener), listener);
  }

  /**
   * The int reply is mapped through CacheManagerStatus.swigToEnum, so a value with no matching
   * constant throws IllegalArgumentException.
   */
  public CacheManagerStatus refreshBuildings() {
    return CacheManagerStatus.swigToEnum(indoorslocatorJNI.CacheManager_refreshBuildings(cPtr, this));
  }

  /**
   * Returns an owning future wrapper, which the caller releases with delete or leaves to finalize.
   */
  public CppFutureOfCacheManagerStatus refreshBuildingsAsync(long[] addList) {
    return new CppFutureOfCacheManagerStatus(indoorslocatorJNI.CacheManager_refreshBuildingsAsync(cPtr, this, addList), true);
  }

  /**
   * Returned as an owning CppVectorOfBuildingInfo, so releasing it is the caller's wrapper's job.
   */
  public CppVectorOfBuildingInfo listBuildings() {
    return new CppVectorOfBuildingInfo(indoorslocatorJNI.CacheManager_listBuildings(cPtr, this), true);
  }

  public boolean isBuildingAvailable(long id) {
    return indoorslocatorJNI.CacheManager_isBuildingAvailable(cPtr, this, id);
  }

  public boolean isBuildingCached(long id) {
    return indoorslocatorJNI.CacheManager_isBuildingCached(cPtr, this, id);
  }

  public boolean areTilesCached(long id) {
    return indoorslocatorJNI.CacheManager_areTilesCached(cPtr, this, id);
  }

  public String getBuildingName(long id) {
    return indoorslocatorJNI.CacheManager_getBuildingName(cPtr, this, id);
  }

  public String getBuildingPath(long id) {
    return indoorslocatorJNI.CacheManager_getBuildingPath(cPtr, this, id);
  }

  public String getTilesPath(long id) {
    return indoorslocatorJNI.CacheManager_getTilesPath(cPtr, this, id);
  }

  /**
   * reload is forwarded unchanged, and the int reply is mapped to a constant; for example, 2
   * becomes FAIL_NO_SUCH_BUILDING.
   */
  public CacheManagerStatus loadBuilding(long id, boolean reload) {
    return CacheManagerStatus.swigToEnum(indoorslocatorJNI.CacheManager_loadBuilding(cPtr, this, id, reload));
  }

  public CppFutureOfCacheManagerStatus loadBuildingAsync(long id, long[] addList) {
    return new CppFutureOfCacheManagerStatus(indoorslocatorJNI.CacheManager_loadBuildingAsync(cPtr, this, id, addList), true);
  }

  public CacheManagerStatus loadTiles(long id, boolean reload) {
    return CacheManagerStatus.swigToEnum(indoorslocatorJNI.CacheManager_loadTiles(cPtr, this, id, reload));
  }

  public CppFutureOfCacheManagerStatus loadTilesAsync(long id, long[] addList) {
    return new CppFutureOfCacheManagerStatus(indoorslocatorJNI.CacheManager_loadTilesAsync(cPtr, this, id, addList), true);
  }

  /**
   * A single asynchronous request covering both building and tiles; as with the other async calls,
   * the returned wrapper owns the future.
   */
  public CppFutureOfCacheManagerStatus loadBuildingAndTilesAsync(long id, long[] addList) {
    return new CppFutureOfCacheManagerStatus(indoorslocatorJNI.CacheManager_loadBuildingAndTilesAsync(cPtr, this, id, addList), true);
  }

  public void cancelRequest(long id) {
    indoorslocatorJNI.CacheManager_cancelRequest(cPtr, this, id);
  }

  public void addMapDirectory(String dirPath) {
    indoorslocatorJNI.CacheManager_addMapDirectory(cPtr, this, dirPath);
  }

  public void refreshCache() {
    indoorslocatorJNI.CacheManager_refreshCache(cPtr, this);
  }

  public String getCacheDirectory() {
    return indoorslocatorJNI.CacheManager_getCacheDirectory(cPtr, this);
  }

  /**
   * The static accessors read constant strings and need no instance or handle.
   */
  public static String getKPhaseDownloadingDb() {
    return indoorslocatorJNI.CacheManager_kPhaseDownloadingDb_get();
  }

  public static String getKPhaseDownloadingTiles() {
    return indoorslocatorJNI.CacheManager_kPhaseDownloadingTiles_get();
  }

  /**
   * Building record holding an id, name, description, cached and online flags, longitude, latitude
   * and rotation. Each accessor forwards to indoorslocatorJNI with this record's handle, and no
   * Java copy of the fields is kept.
   */
  public static class BuildingInfo {
    private transient long cPtr;
    /**
     * Declared here, whereas CacheManager inherits its flag.
     */
    protected transient boolean swigCMemOwn;
    
    protected BuildingInfo(long cPtr, boolean cMemoryOwn) {
      swigCMemOwn = cMemoryOwn;
      this.cPtr = cPtr;
    }

    protected static long getCPtr(BuildingInfo obj) {
      return (obj == null) ? 0 : obj.cPtr;
    }

    protected void finalize() {
      delete();
    }
    
    /**
     * Same release-once scheme as CacheManager.delete, but with no superclass to chain to.
     */
    public synchronized void delete() {
      if(cPtr != 0) { 
        if(swigCMemOwn) {
          swigCMemOwn = false;
          indoorslocatorJNI.delete_CacheManager_BuildingInfo(cPtr);
        }
        cPtr = 0;
      }
    }

    public boolean equals(Object obj) {
      boolean equal = false;
      if (obj instanceof BuildingInfo)
        equal = ((BuildingInfo)obj).cPtr == this.cPtr;
      return equal;
    }

    public int hashCode() {
      return (int)cPtr;
    }

    public void setBuilding_id(long buildingId) {
      indoorslocatorJNI.CacheManager_BuildingInfo_building_id_set(cPtr, this, buildingId);
    }

    public long getBuilding_id() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_building_id_get(cPtr, this);
    }

    public void setName(String name) {
      indoorslocatorJNI.CacheManager_BuildingInfo_name_set(cPtr, this, name);
    }

    public String getName() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_name_get(cPtr, this);
    }

    public void setDescription(String description) {
      indoorslocatorJNI.CacheManager_BuildingInfo_description_set(cPtr, this, description);
    }

    public String getDescription() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_description_get(cPtr, this);
    }

    public void setIs_cached(boolean cached) {
      indoorslocatorJNI.CacheManager_BuildingInfo_is_cached_set(cPtr, this, cached);
    }

    public boolean getIs_cached() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_is_cached_get(cPtr, this);
    }

    public void setIs_online(boolean online) {
      indoorslocatorJNI.CacheManager_BuildingInfo_is_online_set(cPtr, this, online);
    }

    public boolean getIs_online() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_is_online_get(cPtr, this);
    }

    public void setLongitude(double lon) {
      indoorslocatorJNI.CacheManager_BuildingInfo_longitude_set(cPtr, this, lon);
    }

    public double getLongitude() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_longitude_get(cPtr, this);
    }

    public void setLatitude(double lat) {
      indoorslocatorJNI.CacheManager_BuildingInfo_latitude_set(cPtr, this, lat);
    }

    public double getLatitude() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_latitude_get(cPtr, this);
    }

    public void setRotation(double rot) {
      indoorslocatorJNI.CacheManager_BuildingInfo_rotation_set(cPtr, this, rot);
    }

    public double getRotation() {
      return indoorslocatorJNI.CacheManager_BuildingInfo_rotation_get(cPtr, this);
    }

    /**
     * Creates an owned empty record; records made through the protected constructor with false
     * never release their handle.
     */
    public BuildingInfo() {
      this(indoorslocatorJNI.new_CacheManager_BuildingInfo(), true);
    }
  }

}
