/*
 * Wraps one native element value behind a long handle and converts between that handle and typed
 * Java values. The static from* factories pass either another wrapper's handle (0 for null) or a
 * plain value to a matching native call, then hand the returned handle to fromHandle, which takes
 * ownership of it. The instance as* readers pass getHandle() to a native getter and return a
 * wrapped handle, an enum built from an int, a primitive or an array. The owned native element is
 * freed at most once, by dispose() or by the finalizer; both go through releaseNative(), after
 * which the handle reads 0. The static initializer sets up the runtime environment before any code
 * in this class can run.
 */
package com.esri.arcgisruntime.internal.jni;

import com.esri.arcgisruntime.ArcGISRuntimeEnvironment;
import com.esri.arcgisruntime.ArcGISRuntimeException;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps a native element handle. Values of many core types can be stored in an element and read back from it.
 */
public class CoreElement {
  /**
   * Set once by releaseNative through compareAndSet, so nativeDestroy runs at most once per
   * instance even when dispose() and the finalizer race, or when two threads call dispose(). The
   * flag is never reset, so a disposed element stays disposed.
   */
  private final AtomicBoolean mDisposed = new AtomicBoolean(false);

  static {
    // Java runs this block when the class is first initialized, which happens before any
    // constructor, static factory or native method of this class can execute, so every native call
    // made here follows runtime initialization.
    ArcGISRuntimeEnvironment.initialize();
  }

  /**
   * The underlying native handle, see {@link #getHandle()}.
   */
  protected long handle;

  /**
   * Every instance built this way owns a native element from the start. fromHandle relies on this
   * and destroys that allocation before storing the handle it adopts.
   */
  public CoreElement() {
    // If nativeCreate returns 0 the wrapper holds no native object, and releaseNative later skips
    // nativeDestroy because of its zero check.
    this.handle = nativeCreate();
  }

  /**
   * Wraps the given native handle. Returns null for a zero handle.
   */
  public static CoreElement fromHandle(long handle) {
    // Starts as null so that a zero handle, which marks the absence of a native element, produces
    // null rather than a wrapper. Every from* factory below inherits this rule, because each ends
    // in a call to fromHandle.
    CoreElement element = null;
    if (handle != 0) {
      // Constructing the wrapper calls nativeCreate, so for a nonzero input two native elements
      // briefly exist: the throwaway one made by the constructor and the one being adopted.
      element = new CoreElement();
      // release the native element created by the constructor before taking over the given handle
      if (element.handle != 0) {
        // Without this call the constructor's element would be orphaned once the field is
        // overwritten, because releaseNative only ever destroys the handle currently stored in the
        // field.
        nativeDestroy(element.handle);
      }
      // From here on the wrapper owns the adopted handle and destroys it on dispose() or
      // finalization. Wrapping the same nonzero handle twice therefore gives two owners, and each
      // would call nativeDestroy on it.
      element.handle = handle;
    }
    return element;
  }

  /**
   * The argument is the number to store, not a handle. fromInt64(0) asks the native side to build
   * an element that holds zero, and the result is null only if nativeFromInt64 answers with a zero
   * handle. fromHandle(0), by contrast, returns null at once.
   */
  public static CoreElement fromInt64(long l) {
    return fromHandle(nativeFromInt64(l));
  }

  /* Public instance methods */

  public CoreDictionary asDictionary() {
    // This element's handle goes to the native getter, and the returned long goes to
    // CoreDictionary.fromHandle, whose result is returned unchanged. The handle field is only
    // read, so this wrapper keeps owning its own element.
    return CoreDictionary.fromHandle(nativeGetValueAsDictionary(getHandle()));
  }

  public CoreGeoprocessingParameters asGeoprocessingParameters() {
    // Nothing is cached: each call crosses into native code again and wraps the handle it gets
    // back. It pairs with fromGeoprocessingParameters.
    return CoreGeoprocessingParameters.fromHandle(nativeGetValueAsGeoprocessingParameters(getHandle()));
  }

  public CorePortal asPortal() {
    // Reads back a portal value of the kind that fromPortal stores from a CorePortal's handle.
    return CorePortal.fromHandle(nativeGetValueAsPortal(getHandle()));
  }

  public CoreUtilityCategory asUtilityCategory() {
    // How the returned handle becomes a Java object, including what a zero handle turns into, is
    // decided entirely by CoreUtilityCategory.fromHandle.
    return CoreUtilityCategory.fromHandle(nativeGetValueAsUtilityCategory(getHandle()));
  }

  public CoreDictionarySymbolStyleConfiguration asDictionarySymbolStyleConfiguration() {
    // The long returned by the native getter is never inspected here; it is only forwarded to the
    // wrapper's fromHandle.
    return CoreDictionarySymbolStyleConfiguration.fromHandle(nativeGetValueAsDictionarySymbolStyleConfiguration(getHandle()));
  }

  public CoreGraphic asGraphic() {
    // Pairs with fromGraphic, which sends a null graphic to native code as handle 0.
    return CoreGraphic.fromHandle(nativeGetValueAsGraphic(getHandle()));
  }

  public CorePortalItem asPortalItem() {
    // Reading a value never changes which native element this object owns. Only getHandle() is
    // consulted.
    return CorePortalItem.fromHandle(nativeGetValueAsPortalItem(getHandle()));
  }

  public CoreUtilityDomainNetwork asUtilityDomainNetwork() {
    // There is no Java-side check that the stored value is a domain network before the native
    // getter is asked for one.
    return CoreUtilityDomainNetwork.fromHandle(nativeGetValueAsUtilityDomainNetwork(getHandle()));
  }

  public CoreDirectionEvent asDirectionEvent() {
    // Pairs with fromDirectionEvent. The returned handle is wrapped by
    // CoreDirectionEvent.fromHandle.
    return CoreDirectionEvent.fromHandle(nativeGetValueAsDirectionEvent(getHandle()));
  }

  public CoreGraphicsOverlay asGraphicsOverlay() {
    // Pairs with fromGraphicsOverlay. Each call wraps the handle that the native getter returns at
    // that moment.
    return CoreGraphicsOverlay.fromHandle(nativeGetValueAsGraphicsOverlay(getHandle()));
  }

  public CorePreplannedMapArea asPreplannedMapArea() {
    // Reads the stored preplanned map area and wraps the returned handle with
    // CorePreplannedMapArea.fromHandle.
    return CorePreplannedMapArea.fromHandle(nativeGetValueAsPreplannedMapArea(getHandle()));
  }

  public CoreUtilityElement asUtilityElement() {
    // Pairs with fromUtilityElement, which stores an element from a CoreUtilityElement's handle.
    return CoreUtilityElement.fromHandle(nativeGetValueAsUtilityElement(getHandle()));
  }

  public CoreDirectionManeuver asDirectionManeuver() {
    // Pairs with fromDirectionManeuver. As with the other object readers, no Java object is kept
    // on this element between calls.
    return CoreDirectionManeuver.fromHandle(nativeGetValueAsDirectionManeuver(getHandle()));
  }

  public CoreHorizontalVerticalTransformationStep asHorizontalVerticalTransformationStep() {
    // Reads the stored transformation step through its own native getter, so this result does not
    // come from the geographic transformation step reader.
    return CoreHorizontalVerticalTransformationStep.fromHandle(nativeGetValueAsHorizontalVerticalTransformationStep(getHandle()));
  }

  public CoreQueryParameters asQueryParameters() {
    // Pairs with fromQueryParameters. The returned handle is passed through
    // CoreQueryParameters.fromHandle.
    return CoreQueryParameters.fromHandle(nativeGetValueAsQueryParameters(getHandle()));
  }

  public CoreUtilityFunctionTraceResult asUtilityFunctionTraceResult() {
    // Wraps the returned handle with CoreUtilityFunctionTraceResult.fromHandle. The generic trace
    // result reader, asUtilityTraceResult, calls a different native getter.
    return CoreUtilityFunctionTraceResult.fromHandle(nativeGetValueAsUtilityFunctionTraceResult(getHandle()));
  }

  public CoreDirectionMessage asDirectionMessage() {
    // Pairs with fromDirectionMessage.
    return CoreDirectionMessage.fromHandle(nativeGetValueAsDirectionMessage(getHandle()));
  }

  public CoreIdInfo asIdInfo() {
    // Pairs with fromIdInfo. The handle passed in is read from the field at the moment of the
    // call.
    return CoreIdInfo.fromHandle(nativeGetValueAsIdInfo(getHandle()));
  }

  public CoreRasterCell asRasterCell() {
    // Pairs with fromRasterCell, which stores a raster cell from its wrapper's handle.
    return CoreRasterCell.fromHandle(nativeGetValueAsRasterCell(getHandle()));
  }

  public CoreUtilityGeometryTraceResult asUtilityGeometryTraceResult() {
    // Calls a native getter distinct from those of the function and generic trace result readers,
    // and wraps the result as a geometry trace result.
    return CoreUtilityGeometryTraceResult.fromHandle(nativeGetValueAsUtilityGeometryTraceResult(getHandle()));
  }

  public CoreDisplayFilter asDisplayFilter() {
    // Reads the display filter value. asScaleRangeDisplayFilter reads through a separate native
    // getter.
    return CoreDisplayFilter.fromHandle(nativeGetValueAsDisplayFilter(getHandle()));
  }

  public CoreIdentifyGraphicsOverlayResult asIdentifyGraphicsOverlayResult() {
    // Pairs with fromIdentifyGraphicsOverlayResult.
    return CoreIdentifyGraphicsOverlayResult.fromHandle(nativeGetValueAsIdentifyGraphicsOverlayResult(getHandle()));
  }

  public CoreRelatedFeatureQueryResult asRelatedFeatureQueryResult() {
    // Pairs with fromRelatedFeatureQueryResult.
    return CoreRelatedFeatureQueryResult.fromHandle(nativeGetValueAsRelatedFeatureQueryResult(getHandle()));
  }

  public CoreUtilityNamedTraceConfiguration asUtilityNamedTraceConfiguration() {
    // Reads the stored named trace configuration and wraps the returned handle with its wrapper's
    // fromHandle.
    return CoreUtilityNamedTraceConfiguration.fromHandle(nativeGetValueAsUtilityNamedTraceConfiguration(getHandle()));
  }

  public CoreDistanceSymbolRange asDistanceSymbolRange() {
    // Pairs with fromDistanceSymbolRange.
    return CoreDistanceSymbolRange.fromHandle(nativeGetValueAsDistanceSymbolRange(getHandle()));
  }

  public CoreIdentifyLayerResult asIdentifyLayerResult() {
    // Pairs with fromIdentifyLayerResult. The handle the native getter returns goes straight to
    // CoreIdentifyLayerResult.fromHandle.
    return CoreIdentifyLayerResult.fromHandle(nativeGetValueAsIdentifyLayerResult(getHandle()));
  }

  public RelationshipConstraintViolationType asRelationshipConstraintViolation() {
    // Enum reader: the native side returns an int code, and
    // RelationshipConstraintViolationType.fromValue turns it into the enum constant. This mirrors
    // fromRelationshipConstraintViolation, which sends getValue() the other way.
    return RelationshipConstraintViolationType.fromValue(nativeGetValueAsRelationshipConstraintViolation(getHandle()));
  }

  public CoreUtilityNetwork asUtilityNetwork() {
    // Pairs with fromUtilityNetwork.
    return CoreUtilityNetwork.fromHandle(nativeGetValueAsUtilityNetwork(getHandle()));
  }

  public CoreDomain asDomain() {
    // Pairs with fromDomain. A coded value, by contrast, has its own reader, asCodedValue.
    return CoreDomain.fromHandle(nativeGetValueAsDomain(getHandle()));
  }

  public CoreImage asImage() {
    // Wraps the returned handle with CoreImage.fromHandle. asImageFrame and asImageOverlay each
    // read through a different native getter.
    return CoreImage.fromHandle(nativeGetValueAsImage(getHandle()));
  }

  public CoreRelationshipInfo asRelationshipInfo() {
    // Pairs with fromRelationshipInfo.
    return CoreRelationshipInfo.fromHandle(nativeGetValueAsRelationshipInfo(getHandle()));
  }

  public CoreUtilityNetworkAttribute asUtilityNetworkAttribute() {
    // Reads the stored network attribute and passes the returned handle to
    // CoreUtilityNetworkAttribute.fromHandle.
    return CoreUtilityNetworkAttribute.fromHandle(nativeGetValueAsUtilityNetworkAttribute(getHandle()));
  }

  public CoreDownloadPreplannedOfflineMapParameters asDownloadPreplannedOfflineMapParameters() {
    // Pairs with fromDownloadPreplannedOfflineMapParameters.
    return CoreDownloadPreplannedOfflineMapParameters.fromHandle(
        nativeGetValueAsDownloadPreplannedOfflineMapParameters(getHandle()));
  }

  public CoreImageFrame asImageFrame() {
    // Pairs with fromImageFrame.
    return CoreImageFrame.fromHandle(nativeGetValueAsImageFrame(getHandle()));
  }

  public CoreRenderingRuleInfo asRenderingRuleInfo() {
    // Pairs with fromRenderingRuleInfo.
    return CoreRenderingRuleInfo.fromHandle(nativeGetValueAsRenderingRuleInfo(getHandle()));
  }

  public CoreUtilityNetworkSource asUtilityNetworkSource() {
    // Reads the stored network source through its own native getter.
    return CoreUtilityNetworkSource.fromHandle(nativeGetValueAsUtilityNetworkSource(getHandle()));
  }

  public CoreENCDataset asENCDataset() {
    // Pairs with fromENCDataset. An ENC feature is read by asENCFeature instead.
    return CoreENCDataset.fromHandle(nativeGetValueAsENCDataset(getHandle()));
  }

  public CoreImageOverlay asImageOverlay() {
    // Pairs with fromImageOverlay.
    return CoreImageOverlay.fromHandle(nativeGetValueAsImageOverlay(getHandle()));
  }

  public CoreRequestAttachment asRequestAttachment() {
    // Reads the stored request attachment. It uses its own native getter rather than the one
    // behind asAttachment.
    return CoreRequestAttachment.fromHandle(nativeGetValueAsRequestAttachment(getHandle()));
  }

  public CoreUtilityPropagator asUtilityPropagator() {
    // Pairs with fromUtilityPropagator.
    return CoreUtilityPropagator.fromHandle(nativeGetValueAsUtilityPropagator(getHandle()));
  }

  public CoreENCFeature asENCFeature() {
    // Pairs with fromENCFeature.
    return CoreENCFeature.fromHandle(nativeGetValueAsENCFeature(getHandle()));
  }

  public CoreIncident asIncident() {
    // Pairs with fromIncident, which stores an incident from a CoreIncident's handle.
    return CoreIncident.fromHandle(nativeGetValueAsIncident(getHandle()));
  }

  public CoreRestrictionAttribute asRestrictionAttribute() {
    // Pairs with fromRestrictionAttribute. A cost attribute is read by asCostAttribute.
    return CoreRestrictionAttribute.fromHandle(nativeGetValueAsRestrictionAttribute(getHandle()));
  }

  public CoreUtilityTerminal asUtilityTerminal() {
    // Reads the stored terminal. The terminal configuration and terminal path readers each use
    // their own getter.
    return CoreUtilityTerminal.fromHandle(nativeGetValueAsUtilityTerminal(getHandle()));
  }

  public CoreEditResult asEditResult() {
    // Pairs with fromEditResult. Feature-level and table-level edit results have their own
    // readers.
    return CoreEditResult.fromHandle(nativeGetValueAsEditResult(getHandle()));
  }

  public short asInt16() {
    // Primitive reader: the native short is returned directly, with no wrapper and no conversion.
    // The counterpart writer is fromInt16.
    return nativeGetValueAsInt16(getHandle());
  }

  public CoreRoute asRoute() {
    // Pairs with fromRoute. Closest facility routes are read by asClosestFacilityRoute.
    return CoreRoute.fromHandle(nativeGetValueAsRoute(getHandle()));
  }

  public CoreUtilityTerminalConfiguration asUtilityTerminalConfiguration() {
    // Wraps the returned handle with CoreUtilityTerminalConfiguration.fromHandle.
    return CoreUtilityTerminalConfiguration.fromHandle(nativeGetValueAsUtilityTerminalConfiguration(getHandle()));
  }

  public CoreElevationSource asElevationSource() {
    // Pairs with fromElevationSource.
    return CoreElevationSource.fromHandle(nativeGetValueAsElevationSource(getHandle()));
  }

  public int asInt32() {
    // The int from nativeGetValueAsInt32 is returned unchanged, pairing with fromInt32.
    return nativeGetValueAsInt32(getHandle());
  }

  public CoreRouteParameters asRouteParameters() {
    // Pairs with fromRouteParameters.
    return CoreRouteParameters.fromHandle(nativeGetValueAsRouteParameters(getHandle()));
  }

  public CoreUtilityTerminalConfigurationPath asUtilityTerminalConfigurationPath() {
    // Reads the stored terminal configuration path and wraps the returned handle.
    return CoreUtilityTerminalConfigurationPath.fromHandle(nativeGetValueAsUtilityTerminalConfigurationPath(getHandle()));
  }

  public CoreError asError() {
    // Wraps the returned handle with CoreError.fromHandle, so an error value travels through an
    // element like any other object value.
    return CoreError.fromHandle(nativeGetValueAsError(getHandle()));
  }

  public long asInt64() {
    // Returns the stored 64-bit value as a plain long, not as a handle. This is the same kind of
    // value that fromInt64 takes as its argument.
    return nativeGetValueAsInt64(getHandle());
  }

  public CoreRouteResult asRouteResult() {
    // Pairs with fromRouteResult.
    return CoreRouteResult.fromHandle(nativeGetValueAsRouteResult(getHandle()));
  }

  public CoreUtilityTerminalPath asUtilityTerminalPath() {
    // Reads the stored terminal path. It is distinct from the terminal configuration path read
    // above.
    return CoreUtilityTerminalPath.fromHandle(nativeGetValueAsUtilityTerminalPath(getHandle()));
  }

  public CoreEstimateTileCacheSizeResult asEstimateTileCacheSizeResult() {
    // Pairs with fromEstimateTileCacheSizeResult.
    return CoreEstimateTileCacheSizeResult.fromHandle(nativeGetValueAsEstimateTileCacheSizeResult(getHandle()));
  }

  public byte asInt8() {
    // Returns a signed Java byte, so the range is -128 to 127.
    return nativeGetValueAsInt8(getHandle());
  }

  public CoreScaleRangeDisplayFilter asScaleRangeDisplayFilter() {
    // Pairs with fromScaleRangeDisplayFilter.
    return CoreScaleRangeDisplayFilter.fromHandle(nativeGetValueAsScaleRangeDisplayFilter(getHandle()));
  }

  public CoreUtilityTier asUtilityTier() {
    // Reads the stored tier. A tier group is read by asUtilityTierGroup.
    return CoreUtilityTier.fromHandle(nativeGetValueAsUtilityTier(getHandle()));
  }

  public CoreExportTileCacheParameters asExportTileCacheParameters() {
    // Pairs with fromExportTileCacheParameters.
    return CoreExportTileCacheParameters.fromHandle(nativeGetValueAsExportTileCacheParameters(getHandle()));
  }

  public CoreItemResourceCache asItemResourceCache() {
    // Pairs with fromItemResourceCache.
    return CoreItemResourceCache.fromHandle(nativeGetValueAsItemResourceCache(getHandle()));
  }

  public CoreScene asScene() {
    // Pairs with fromScene. A map value is read by asMap.
    return CoreScene.fromHandle(nativeGetValueAsScene(getHandle()));
  }

  public CoreUtilityTierGroup asUtilityTierGroup() {
    // Wraps the returned handle with CoreUtilityTierGroup.fromHandle.
    return CoreUtilityTierGroup.fromHandle(nativeGetValueAsUtilityTierGroup(getHandle()));
  }

  public CoreExportVectorTilesParameters asExportVectorTilesParameters() {
    // Pairs with fromExportVectorTilesParameters.
    return CoreExportVectorTilesParameters.fromHandle(nativeGetValueAsExportVectorTilesParameters(getHandle()));
  }

  public CoreJob asJob() {
    // Pairs with fromJob. Job messages have their own reader, asJobMessage.
    return CoreJob.fromHandle(nativeGetValueAsJob(getHandle()));
  }

  public CoreServiceAreaFacility asServiceAreaFacility() {
    // Pairs with fromServiceAreaFacility, which is distinct from fromFacility and
    // fromFloorFacility.
    return CoreServiceAreaFacility.fromHandle(nativeGetValueAsServiceAreaFacility(getHandle()));
  }

  public CoreUtilityTraceFunction asUtilityTraceFunction() {
    // Pairs with fromUtilityTraceFunction.
    return CoreUtilityTraceFunction.fromHandle(nativeGetValueAsUtilityTraceFunction(getHandle()));
  }

  public CoreExtensionLicense asExtensionLicense() {
    // Pairs with fromExtensionLicense.
    return CoreExtensionLicense.fromHandle(nativeGetValueAsExtensionLicense(getHandle()));
  }

  public CoreJobMessage asJobMessage() {
    // Pairs with fromJobMessage.
    return CoreJobMessage.fromHandle(nativeGetValueAsJobMessage(getHandle()));
  }

  public CoreServiceAreaParameters asServiceAreaParameters() {
    // Pairs with fromServiceAreaParameters.
    return CoreServiceAreaParameters.fromHandle(nativeGetValueAsServiceAreaParameters(getHandle()));
  }

  public CoreUtilityTraceFunctionBarrier asUtilityTraceFunctionBarrier() {
    // Pairs with fromUtilityTraceFunctionBarrier.
    return CoreUtilityTraceFunctionBarrier.fromHandle(nativeGetValueAsUtilityTraceFunctionBarrier(getHandle()));
  }

  public CoreFacility asFacility() {
    // Pairs with fromFacility.
    return CoreFacility.fromHandle(nativeGetValueAsFacility(getHandle()));
  }

  public CoreKMLGeometry asKMLGeometry() {
    // Pairs with fromKMLGeometry. A general geometry is read by asGeometry.
    return CoreKMLGeometry.fromHandle(nativeGetValueAsKMLGeometry(getHandle()));
  }

  public CoreServiceAreaPolygon asServiceAreaPolygon() {
    // Pairs with fromServiceAreaPolygon.
    return CoreServiceAreaPolygon.fromHandle(nativeGetValueAsServiceAreaPolygon(getHandle()));
  }

  public CoreUtilityTraceFunctionOutput asUtilityTraceFunctionOutput() {
    // Reads the stored trace function output and wraps the returned handle with
    // CoreUtilityTraceFunctionOutput.fromHandle.
    return CoreUtilityTraceFunctionOutput.fromHandle(nativeGetValueAsUtilityTraceFunctionOutput(getHandle()));
  }

  public CoreFeature asFeature() {
    // Pairs with fromFeature. An ArcGIS feature uses asArcGISFeature and its own native getter.
    return CoreFeature.fromHandle(nativeGetValueAsFeature(getHandle()));
  }

  public CoreKMLNode asKMLNode() {
    // Pairs with fromKMLNode.
    return CoreKMLNode.fromHandle(nativeGetValueAsKMLNode(getHandle()));
  }

  public CoreServiceAreaPolyline asServiceAreaPolyline() {
    // Pairs with fromServiceAreaPolyline.
    return CoreServiceAreaPolyline.fromHandle(nativeGetValueAsServiceAreaPolyline(getHandle()));
  }

  public CoreUtilityTraceResult asUtilityTraceResult() {
    // Reads the stored trace result through the general getter, which is separate from the
    // function and geometry trace result readers.
    return CoreUtilityTraceResult.fromHandle(nativeGetValueAsUtilityTraceResult(getHandle()));
  }

  public CoreFeatureCollectionTable asFeatureCollectionTable() {
    // Pairs with fromFeatureCollectionTable.
    return CoreFeatureCollectionTable.fromHandle(nativeGetValueAsFeatureCollectionTable(getHandle()));
  }

  public CoreLabelDefinition asLabelDefinition() {
    // Pairs with fromLabelDefinition.
    return CoreLabelDefinition.fromHandle(nativeGetValueAsLabelDefinition(getHandle()));
  }

  public CoreServiceAreaResult asServiceAreaResult() {
    // Pairs with fromServiceAreaResult.
    return CoreServiceAreaResult.fromHandle(nativeGetValueAsServiceAreaResult(getHandle()));
  }

  public UtilityTraceResultType asUtilityTraceResultType() {
    // Enum reader: UtilityTraceResultType.fromValue maps the native int to a constant.
    // fromUtilityTraceResultType sends getValue() the other way.
    return UtilityTraceResultType.fromValue(nativeGetValueAsUtilityTraceResultType(getHandle()));
  }

  public CoreFeatureEditResult asFeatureEditResult() {
    // Pairs with fromFeatureEditResult.
    return CoreFeatureEditResult.fromHandle(nativeGetValueAsFeatureEditResult(getHandle()));
  }

  public CoreLabelStackSeparator asLabelStackSeparator() {
    // Pairs with fromLabelStackSeparator.
    return CoreLabelStackSeparator.fromHandle(nativeGetValueAsLabelStackSeparator(getHandle()));
  }

  public CoreServiceFeatureTable asServiceFeatureTable() {
    // Pairs with fromServiceFeatureTable.
    return CoreServiceFeatureTable.fromHandle(nativeGetValueAsServiceFeatureTable(getHandle()));
  }

  public CoreVectorMarkerSymbolElement asVectorMarkerSymbolElement() {
    // Pairs with fromVectorMarkerSymbolElement.
    return CoreVectorMarkerSymbolElement.fromHandle(nativeGetValueAsVectorMarkerSymbolElement(getHandle()));
  }

  public CoreFeatureQueryResult asFeatureQueryResult() {
    // Pairs with fromFeatureQueryResult.
    return CoreFeatureQueryResult.fromHandle(nativeGetValueAsFeatureQueryResult(getHandle()));
  }

  public CoreLabelingInfo asLabelingInfo() {
    // Pairs with fromLabelingInfo.
    return CoreLabelingInfo.fromHandle(nativeGetValueAsLabelingInfo(getHandle()));
  }

  public CoreServiceVersionInfo asServiceVersionInfo() {
    // Reads the stored service version info and wraps the returned handle with
    // CoreServiceVersionInfo.fromHandle.
    return CoreServiceVersionInfo.fromHandle(nativeGetValueAsServiceVersionInfo(getHandle()));
  }

  public CoreVectorTileCache asVectorTileCache() {
    // Pairs with fromVectorTileCache. A raster tile cache is read by asTileCache.
    return CoreVectorTileCache.fromHandle(nativeGetValueAsVectorTileCache(getHandle()));
  }

  public CoreFeatureSubtype asFeatureSubtype() {
    // Pairs with fromFeatureSubtype.
    return CoreFeatureSubtype.fromHandle(nativeGetValueAsFeatureSubtype(getHandle()));
  }

  public CoreLayer asLayer() {
    // Pairs with fromLayer.
    return CoreLayer.fromHandle(nativeGetValueAsLayer(getHandle()));
  }

  public CoreSpatialReference asSpatialReference() {
    // Pairs with fromSpatialReference.
    return CoreSpatialReference.fromHandle(nativeGetValueAsSpatialReference(getHandle()));
  }

  public CoreWFSFeatureTable asWFSFeatureTable() {
    // Pairs with fromWFSFeatureTable.
    return CoreWFSFeatureTable.fromHandle(nativeGetValueAsWFSFeatureTable(getHandle()));
  }

  public CoreFeatureTable asFeatureTable() {
    // Pairs with fromFeatureTable. The result comes from CoreFeatureTable.fromHandle, the same
    // factory that asArcGISFeatureTable goes through.
    return CoreFeatureTable.fromHandle(nativeGetValueAsFeatureTable(getHandle()));
  }

  public CoreLegendInfo asLegendInfo() {
    // Pairs with fromLegendInfo.
    return CoreLegendInfo.fromHandle(nativeGetValueAsLegendInfo(getHandle()));
  }

  public CoreStatisticDefinition asStatisticDefinition() {
    // Pairs with fromStatisticDefinition.
    return CoreStatisticDefinition.fromHandle(nativeGetValueAsStatisticDefinition(getHandle()));
  }

  public CoreWFSLayerInfo asWFSLayerInfo() {
    // Pairs with fromWFSLayerInfo.
    return CoreWFSLayerInfo.fromHandle(nativeGetValueAsWFSLayerInfo(getHandle()));
  }

  public CoreFeatureTableEditResult asFeatureTableEditResult() {
    // Reads the stored table-level edit result and wraps the returned handle with
    // CoreFeatureTableEditResult.fromHandle.
    return CoreFeatureTableEditResult.fromHandle(nativeGetValueAsFeatureTableEditResult(getHandle()));
  }

  public CoreLevelOfDetail asLevelOfDetail() {
    // Pairs with fromLevelOfDetail.
    return CoreLevelOfDetail.fromHandle(nativeGetValueAsLevelOfDetail(getHandle()));
  }

  public CoreStatisticRecord asStatisticRecord() {
    // Pairs with fromStatisticRecord.
    return CoreStatisticRecord.fromHandle(nativeGetValueAsStatisticRecord(getHandle()));
  }

  public CoreWMSFeature asWMSFeature() {
    // Pairs with fromWMSFeature.
    return CoreWMSFeature.fromHandle(nativeGetValueAsWMSFeature(getHandle()));
  }

  public CoreFeatureTemplate asFeatureTemplate() {
    // Pairs with fromFeatureTemplate.
    return CoreFeatureTemplate.fromHandle(nativeGetValueAsFeatureTemplate(getHandle()));
  }

  public CoreLicenseInfo asLicenseInfo() {
    // Pairs with fromLicenseInfo.
    return CoreLicenseInfo.fromHandle(nativeGetValueAsLicenseInfo(getHandle()));
  }

  public CoreStatisticsQueryParameters asStatisticsQueryParameters() {
    // Pairs with fromStatisticsQueryParameters.
    return CoreStatisticsQueryParameters.fromHandle(nativeGetValueAsStatisticsQueryParameters(getHandle()));
  }

  public CoreWMSLayerInfo asWMSLayerInfo() {
    // Pairs with fromWMSLayerInfo.
    return CoreWMSLayerInfo.fromHandle(nativeGetValueAsWMSLayerInfo(getHandle()));
  }

  public CoreFeatureType asFeatureType() {
    // Pairs with fromFeatureType.
    return CoreFeatureType.fromHandle(nativeGetValueAsFeatureType(getHandle()));
  }

  public CoreLocalFeatureEdit asLocalFeatureEdit() {
    // Pairs with fromLocalFeatureEdit.
    return CoreLocalFeatureEdit.fromHandle(nativeGetValueAsLocalFeatureEdit(getHandle()));
  }

  public CoreStatisticsQueryResult asStatisticsQueryResult() {
    // Pairs with fromStatisticsQueryResult.
    return CoreStatisticsQueryResult.fromHandle(nativeGetValueAsStatisticsQueryResult(getHandle()));
  }

  public CoreWMSSublayer asWMSSublayer() {
    // Pairs with fromWMSSublayer.
    return CoreWMSSublayer.fromHandle(nativeGetValueAsWMSSublayer(getHandle()));
  }

  /**
   * Returns the underlying native handle of this element.
   */
  public long getHandle() {
    // Reads the field without synchronization. After releaseNative it returns 0, and the as*
    // readers forward that 0 to native code, since they check no disposed state of their own.
    return handle;
  }

  public CoreField asField() {
    // Pairs with fromField.
    return CoreField.fromHandle(nativeGetValueAsField(getHandle()));
  }

  public CoreLocalFeatureEditsResult asLocalFeatureEditsResult() {
    // Reads the stored edits result and wraps the returned handle with
    // CoreLocalFeatureEditsResult.fromHandle.
    return CoreLocalFeatureEditsResult.fromHandle(nativeGetValueAsLocalFeatureEditsResult(getHandle()));
  }

  public CoreStop asStop() {
    // Pairs with fromStop.
    return CoreStop.fromHandle(nativeGetValueAsStop(getHandle()));
  }

  public CoreWMTSLayerInfo asWMTSLayerInfo() {
    // Pairs with fromWMTSLayerInfo.
    return CoreWMTSLayerInfo.fromHandle(nativeGetValueAsWMTSLayerInfo(getHandle()));
  }

  /**
   * Reads the element's object type rather than its value: ObjectType.fromValue turns the int from
   * nativeGetObjectType into an ObjectType.
   */
  public ObjectType asObjectType() { return ObjectType.fromValue(nativeGetObjectType(getHandle())); }

  public CoreFieldGroup asFieldGroup() {
    // Pairs with fromFieldGroup.
    return CoreFieldGroup.fromHandle(nativeGetValueAsFieldGroup(getHandle()));
  }

  public CoreLocation asLocation() {
    // Pairs with fromLocation.
    return CoreLocation.fromHandle(nativeGetValueAsLocation(getHandle()));
  }

  /**
   * Fetches the stored text as raw bytes and decodes them on the Java side, rather than receiving
   * a Java String from native code.
   */
  public String asString() {
    byte[] b = nativeGetValueAsString(getHandle());
    try {
      // A null array from native code becomes a null String, not an exception. For example, the
      // two ASCII bytes for ok decode to "ok". Malformed UTF-8 input is replaced by the String
      // constructor rather than rejected.
      return b != null ? new String(b, "UTF-8") : null;
    } catch (UnsupportedEncodingException e) {
      // The charset-name String constructor declares the checked UnsupportedEncodingException, so
      // it is caught and rethrown as an unchecked ArcGISRuntimeException. That exception carries
      // the COMMONUSERDEFINEDFAILURE code and receives the caught exception as its last argument.
      throw new ArcGISRuntimeException(ErrorCode.COMMONUSERDEFINEDFAILURE.getValue(), ArcGISRuntimeException.ErrorDomain.ARCGIS_RUNTIME, null, null, e);
    }
  }

  public CoreWMTSTileMatrix asWMTSTileMatrix() {
    // Pairs with fromWMTSTileMatrix.
    return CoreWMTSTileMatrix.fromHandle(nativeGetValueAsWMTSTileMatrix(getHandle()));
  }

  public CoreAnalysisOverlay asAnalysisOverlay() {
    // Pairs with fromAnalysisOverlay.
    return CoreAnalysisOverlay.fromHandle(nativeGetValueAsAnalysisOverlay(getHandle()));
  }

  public float asFloat32() {
    // Returns the native float unchanged, pairing with fromFloat32.
    return nativeGetValueAsFloat32(getHandle());
  }

  public CoreLocatorAttribute asLocatorAttribute() {
    // Pairs with fromLocatorAttribute.
    return CoreLocatorAttribute.fromHandle(nativeGetValueAsLocatorAttribute(getHandle()));
  }

  public CoreSubtypeSublayer asSubtypeSublayer() {
    // Pairs with fromSubtypeSublayer.
    return CoreSubtypeSublayer.fromHandle(nativeGetValueAsSubtypeSublayer(getHandle()));
  }

  public CoreWMTSTileMatrixSet asWMTSTileMatrixSet() {
    // Pairs with fromWMTSTileMatrixSet.
    return CoreWMTSTileMatrixSet.fromHandle(nativeGetValueAsWMTSTileMatrixSet(getHandle()));
  }

  public CoreAnnotationSublayer asAnnotationSublayer() {
    // Pairs with fromAnnotationSublayer.
    return CoreAnnotationSublayer.fromHandle(nativeGetValueAsAnnotationSublayer(getHandle()));
  }

  public double asFloat64() {
    // Returns the native double unchanged, pairing with fromFloat64.
    return nativeGetValueAsFloat64(getHandle());
  }

  public CoreMap asMap() {
    // Pairs with fromMap.
    return CoreMap.fromHandle(nativeGetValueAsMap(getHandle()));
  }

  public CoreSuggestResult asSuggestResult() {
    // Pairs with fromSuggestResult.
    return CoreSuggestResult.fromHandle(nativeGetValueAsSuggestResult(getHandle()));
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      releaseNative();
    } catch (Exception e) {
      // An exception from the release is printed to standard error with its stack trace instead of
      // being propagated, so the superclass step below still runs.
      System.err.println("Error - exception thrown in finalizer of CoreElement.\n" +  e.getMessage());
      e.printStackTrace();
    } finally {
      // Placed in finally so the superclass finalizer runs whether or not the native release
      // threw.
      super.finalize();
    }
  }

  public CoreArcGISFeature asArcGISFeature() {
    // Reads the stored ArcGIS feature through its own native getter, distinct from the one behind
    // asFeature.
    return CoreArcGISFeature.fromHandle(nativeGetValueAsArcGISFeature(getHandle()));
  }

  public CoreFloorFacility asFloorFacility() {
    // Pairs with fromFloorFacility.
    return CoreFloorFacility.fromHandle(nativeGetValueAsFloorFacility(getHandle()));
  }

  public MapServiceImageFormat asMapServiceImageFormat() {
    // Enum reader: MapServiceImageFormat.fromValue maps the native int to a constant, mirroring
    // fromMapServiceImageFormat.
    return MapServiceImageFormat.fromValue(nativeGetValueAsMapServiceImageFormat(getHandle()));
  }

  public CoreSymbol asSymbol() {
    // Pairs with fromSymbol. Symbol layers and symbol styles have their own readers.
    return CoreSymbol.fromHandle(nativeGetValueAsSymbol(getHandle()));
  }

  public CoreArcGISFeatureTable asArcGISFeatureTable() {
    // Goes through CoreFeatureTable.fromHandle and casts the result. The cast passes for null or a
    // CoreArcGISFeatureTable instance and raises ClassCastException for any other object.
    return (CoreArcGISFeatureTable) CoreFeatureTable.fromHandle(nativeGetValueAsArcGISFeatureTable(getHandle()));
  }

  public CoreFloorLevel asFloorLevel() {
    // Pairs with fromFloorLevel.
    return CoreFloorLevel.fromHandle(nativeGetValueAsFloorLevel(getHandle()));
  }

  public CoreNMEASatelliteInfo asNMEASatelliteInfo() {
    // Pairs with fromNMEASatelliteInfo.
    return CoreNMEASatelliteInfo.fromHandle(nativeGetValueAsNMEASatelliteInfo(getHandle()));
  }

  public CoreSymbolLayer asSymbolLayer() {
    // Pairs with fromSymbolLayer.
    return CoreSymbolLayer.fromHandle(nativeGetValueAsSymbolLayer(getHandle()));
  }

  public CoreArcGISSublayer asArcGISSublayer() {
    // Pairs with fromArcGISSublayer.
    return CoreArcGISSublayer.fromHandle(nativeGetValueAsArcGISSublayer(getHandle()));
  }

  public CoreFloorSite asFloorSite() {
    // Pairs with fromFloorSite.
    return CoreFloorSite.fromHandle(nativeGetValueAsFloorSite(getHandle()));
  }

  public CoreOGCFeatureCollectionInfo asOGCFeatureCollectionInfo() {
    // Pairs with fromOGCFeatureCollectionInfo.
    return CoreOGCFeatureCollectionInfo.fromHandle(nativeGetValueAsOGCFeatureCollectionInfo(getHandle()));
  }

  public CoreSymbolStyle asSymbolStyle() {
    // Pairs with fromSymbolStyle.
    return CoreSymbolStyle.fromHandle(nativeGetValueAsSymbolStyle(getHandle()));
  }

  public CoreArray asArray() {
      // Reads the stored array and wraps the returned handle with CoreArray.fromHandle, so an
      // element can carry a collection value as well as single values.
      return CoreArray.fromHandle(nativeGetValueAsArray(getHandle()));
  }

  public CoreGUID asGUID() {
    // Pairs with fromGUID.
    return CoreGUID.fromHandle(nativeGetValueAsGUID(getHandle()));
  }

  public CoreOGCFeatureCollectionTable asOGCFeatureCollectionTable() {
    // Pairs with fromOGCFeatureCollectionTable.
    return CoreOGCFeatureCollectionTable.fromHandle(nativeGetValueAsOGCFeatureCollectionTable(getHandle()));
  }

  public CoreSymbolStyleSearchParameters asSymbolStyleSearchParameters() {
    // Pairs with fromSymbolStyleSearchParameters.
    return CoreSymbolStyleSearchParameters.fromHandle(nativeGetValueAsSymbolStyleSearchParameters(getHandle()));
  }

  public CoreAttachment asAttachment() {
    // Pairs with fromAttachment.
    return CoreAttachment.fromHandle(nativeGetValueAsAttachment(getHandle()));
  }

  public CoreGenerateGeodatabaseParameters asGenerateGeodatabaseParameters() {
    // Pairs with fromGenerateGeodatabaseParameters.
    return CoreGenerateGeodatabaseParameters.fromHandle(nativeGetValueAsGenerateGeodatabaseParameters(getHandle()));
  }

  public CoreOfflineCapability asOfflineCapability() {
    // Pairs with fromOfflineCapability.
    return CoreOfflineCapability.fromHandle(nativeGetValueAsOfflineCapability(getHandle()));
  }

  public CoreSymbolStyleSearchResult asSymbolStyleSearchResult() {
    // Pairs with fromSymbolStyleSearchResult.
    return CoreSymbolStyleSearchResult.fromHandle(nativeGetValueAsSymbolStyleSearchResult(getHandle()));
  }

  public CoreAttributeParameterValue asAttributeParameterValue() {
    // Pairs with fromAttributeParameterValue.
    return CoreAttributeParameterValue.fromHandle(nativeGetValueAsAttributeParameterValue(getHandle()));
  }

  public CoreGenerateLayerOption asGenerateLayerOption() {
    // Pairs with fromGenerateLayerOption.
    return CoreGenerateLayerOption.fromHandle(nativeGetValueAsGenerateLayerOption(getHandle()));
  }

  public CoreOfflineMapCapabilities asOfflineMapCapabilities() {
    // Pairs with fromOfflineMapCapabilities.
    return CoreOfflineMapCapabilities.fromHandle(nativeGetValueAsOfflineMapCapabilities(getHandle()));
  }

  public CoreSyncGeodatabaseParameters asSyncGeodatabaseParameters() {
    // Pairs with fromSyncGeodatabaseParameters.
    return CoreSyncGeodatabaseParameters.fromHandle(nativeGetValueAsSyncGeodatabaseParameters(getHandle()));
  }

  public CoreBookmark asBookmark() {
    // Pairs with fromBookmark.
    return CoreBookmark.fromHandle(nativeGetValueAsBookmark(getHandle()));
  }

  public CoreGenerateOfflineMapParameterOverrides asGenerateOfflineMapParameterOverrides() {
    // Pairs with fromGenerateOfflineMapParameterOverrides.
    return CoreGenerateOfflineMapParameterOverrides.fromHandle(nativeGetValueAsGenerateOfflineMapParameterOverrides(getHandle()));
  }

  public CoreOfflineMapParametersKey asOfflineMapParametersKey() {
    // Pairs with fromOfflineMapParametersKey.
    return CoreOfflineMapParametersKey.fromHandle(nativeGetValueAsOfflineMapParametersKey(getHandle()));
  }

  public CoreSyncLayerOption asSyncLayerOption() {
    // Pairs with fromSyncLayerOption.
    return CoreSyncLayerOption.fromHandle(nativeGetValueAsSyncLayerOption(getHandle()));
  }

  public boolean asBool() {
    // Returns the native boolean directly, pairing with fromBool.
    return nativeGetValueAsBool(getHandle());
  }

  public CoreGenerateOfflineMapParameters asGenerateOfflineMapParameters() {
    // Pairs with fromGenerateOfflineMapParameters.
    return CoreGenerateOfflineMapParameters.fromHandle(nativeGetValueAsGenerateOfflineMapParameters(getHandle()));
  }

  public CoreOfflineMapSyncLayerResult asOfflineMapSyncLayerResult() {
    // Pairs with fromOfflineMapSyncLayerResult.
    return CoreOfflineMapSyncLayerResult.fromHandle(nativeGetValueAsOfflineMapSyncLayerResult(getHandle()));
  }

  public CoreSyncLayerResult asSyncLayerResult() {
    // Pairs with fromSyncLayerResult.
    return CoreSyncLayerResult.fromHandle(nativeGetValueAsSyncLayerResult(getHandle()));
  }

  public byte[] asBuffer() {
    // Returns the byte array from the native getter as is, with no decoding on the Java side.
    // Compare asString, which decodes a byte array as UTF-8.
    return nativeGetValueAsBuffer(getHandle());
  }

  public CoreGeoPackageFeatureTable asGeoPackageFeatureTable() {
    // Pairs with fromGeoPackageFeatureTable.
    return CoreGeoPackageFeatureTable.fromHandle(nativeGetValueAsGeoPackageFeatureTable(getHandle()));
  }

  public CoreOfflineMapSyncParameters asOfflineMapSyncParameters() {
    // Pairs with fromOfflineMapSyncParameters.
    return CoreOfflineMapSyncParameters.fromHandle(nativeGetValueAsOfflineMapSyncParameters(getHandle()));
  }

  public CoreTileCache asTileCache() {
    // Pairs with fromTileCache.
    return CoreTileCache.fromHandle(nativeGetValueAsTileCache(getHandle()));
  }

  public CoreClassBreak asClassBreak() {
    // Pairs with fromClassBreak.
    return CoreClassBreak.fromHandle(nativeGetValueAsClassBreak(getHandle()));
  }

  public CoreGeoPackageRaster asGeoPackageRaster() {
    // Pairs with fromGeoPackageRaster.
    return CoreGeoPackageRaster.fromHandle(nativeGetValueAsGeoPackageRaster(getHandle()));
  }

  public CoreOfflineMapUpdatesInfo asOfflineMapUpdatesInfo() {
    // Pairs with fromOfflineMapUpdatesInfo.
    return CoreOfflineMapUpdatesInfo.fromHandle(nativeGetValueAsOfflineMapUpdatesInfo(getHandle()));
  }

  public TileImageFormat asTileImageFormat() {
    // Enum reader: TileImageFormat.fromValue maps the native int, mirroring fromTileImageFormat.
    return TileImageFormat.fromValue(nativeGetValueAsTileImageFormat(getHandle()));
  }

  public CoreClosestFacilityParameters asClosestFacilityParameters() {
    // Pairs with fromClosestFacilityParameters.
    return CoreClosestFacilityParameters.fromHandle(nativeGetValueAsClosestFacilityParameters(getHandle()));
  }

  public CoreGeocodeResult asGeocodeResult() {
    // Pairs with fromGeocodeResult.
    return CoreGeocodeResult.fromHandle(nativeGetValueAsGeocodeResult(getHandle()));
  }

  public CoreOrderBy asOrderBy() {
    // Pairs with fromOrderBy.
    return CoreOrderBy.fromHandle(nativeGetValueAsOrderBy(getHandle()));
  }

  public CoreTransportationNetworkDataset asTransportationNetworkDataset() {
    // Pairs with fromTransportationNetworkDataset.
    return CoreTransportationNetworkDataset.fromHandle(nativeGetValueAsTransportationNetworkDataset(getHandle()));
  }

  public CoreClosestFacilityResult asClosestFacilityResult() {
    // Pairs with fromClosestFacilityResult.
    return CoreClosestFacilityResult.fromHandle(nativeGetValueAsClosestFacilityResult(getHandle()));
  }

  public CoreGeodatabase asGeodatabase() {
    // Pairs with fromGeodatabase.
    return CoreGeodatabase.fromHandle(nativeGetValueAsGeodatabase(getHandle()));
  }

  public CorePointBarrier asPointBarrier() {
    // Pairs with fromPointBarrier.
    return CorePointBarrier.fromHandle(nativeGetValueAsPointBarrier(getHandle()));
  }

  public CoreTravelMode asTravelMode() {
    // Pairs with fromTravelMode.
    return CoreTravelMode.fromHandle(nativeGetValueAsTravelMode(getHandle()));
  }

  public CoreClosestFacilityRoute asClosestFacilityRoute() {
    // Pairs with fromClosestFacilityRoute.
    return CoreClosestFacilityRoute.fromHandle(nativeGetValueAsClosestFacilityRoute(getHandle()));
  }

  public CoreGeodatabaseDeltaInfo asGeodatabaseDeltaInfo() {
    // Pairs with fromGeodatabaseDeltaInfo.
    return CoreGeodatabaseDeltaInfo.fromHandle(nativeGetValueAsGeodatabaseDeltaInfo(getHandle()));
  }

  public CorePolygonBarrier asPolygonBarrier() {
    // Pairs with fromPolygonBarrier.
    return CorePolygonBarrier.fromHandle(nativeGetValueAsPolygonBarrier(getHandle()));
  }

  public int asUInt16() {
    // Returns int because a Java short is signed. The unsigned 16-bit range 0 to 65535 fits in an
    // int, whereas 65535 held in a short would read as -1.
    return nativeGetValueAsUInt16(getHandle());
  }

  public CoreCodedValue asCodedValue() {
    // Pairs with fromCodedValue.
    return CoreCodedValue.fromHandle(nativeGetValueAsCodedValue(getHandle()));
  }

  public CoreGeodatabaseFeatureTable asGeodatabaseFeatureTable() {
    // Pairs with fromGeodatabaseFeatureTable.
    return CoreGeodatabaseFeatureTable.fromHandle(nativeGetValueAsGeodatabaseFeatureTable(getHandle()));
  }

  public CorePolylineBarrier asPolylineBarrier() {
    // Pairs with fromPolylineBarrier.
    return CorePolylineBarrier.fromHandle(nativeGetValueAsPolylineBarrier(getHandle()));
  }

  public long asUInt32() {
    // Returns long so that the unsigned 32-bit range up to 4294967295 fits. An int would show
    // every value above 2147483647 as negative.
    return nativeGetValueAsUInt32(getHandle());
  }

  public CoreContingency asContingency() {
    // Pairs with fromContingency.
    return CoreContingency.fromHandle(nativeGetValueAsContingency(getHandle()));
  }

  public CoreGeographicTransformationStep asGeographicTransformationStep() {
    // Pairs with fromGeographicTransformationStep.
    return CoreGeographicTransformationStep.fromHandle(nativeGetValueAsGeographicTransformationStep(getHandle()));
  }

  public CorePopup asPopup() {
    // Pairs with fromPopup.
    return CorePopup.fromHandle(nativeGetValueAsPopup(getHandle()));
  }

  public long asUInt64() {
    // Java has no unsigned 64-bit type, so the result is returned in a signed long of the same
    // width.
    return nativeGetValueAsUInt64(getHandle());
  }

  public CoreContingencyConstraintViolation asContingencyConstraintViolation() {
    // Pairs with fromContingencyConstraintViolation.
    return CoreContingencyConstraintViolation.fromHandle(nativeGetValueAsContingencyConstraintViolation(getHandle()));
  }

  public CoreGeometricEffect asGeometricEffect() {
    // Pairs with fromGeometricEffect.
    return CoreGeometricEffect.fromHandle(nativeGetValueAsGeometricEffect(getHandle()));
  }

  public CorePopupExpression asPopupExpression() {
    // Pairs with fromPopupExpression.
    return CorePopupExpression.fromHandle(nativeGetValueAsPopupExpression(getHandle()));
  }

  public short asUInt8() {
    // Returns short so that the unsigned 8-bit range 0 to 255 fits. A Java byte would show 255 as
    // -1.
    return nativeGetValueAsUInt8(getHandle());
  }

  public CoreContingentValue asContingentValue() {
    // Pairs with fromContingentValue.
    return CoreContingentValue.fromHandle(nativeGetValueAsContingentValue(getHandle()));
  }

  public CoreGeometry asGeometry() {
    // Pairs with fromGeometry.
    return CoreGeometry.fromHandle(nativeGetValueAsGeometry(getHandle()));
  }

  public CorePopupExpressionEvaluation asPopupExpressionEvaluation() {
    // Pairs with fromPopupExpressionEvaluation.
    return CorePopupExpressionEvaluation.fromHandle(nativeGetValueAsPopupExpressionEvaluation(getHandle()));
  }

  public CoreUniqueValue asUniqueValue() {
    // Pairs with fromUniqueValue.
    return CoreUniqueValue.fromHandle(nativeGetValueAsUniqueValue(getHandle()));
  }

  public CoreCostAttribute asCostAttribute() {
    // Pairs with fromCostAttribute.
    return CoreCostAttribute.fromHandle(nativeGetValueAsCostAttribute(getHandle()));
  }

  public CoreGeoprocessingFeatureSet asGeoprocessingFeatureSet() {
    // Pairs with fromGeoprocessingFeatureSet.
    return CoreGeoprocessingFeatureSet.fromHandle(nativeGetValueAsGeoprocessingFeatureSet(getHandle()));
  }

  public CorePopupField asPopupField() {
    // Pairs with fromPopupField.
    return CorePopupField.fromHandle(nativeGetValueAsPopupField(getHandle()));
  }

  public CoreUtilityAssetGroup asUtilityAssetGroup() {
    // Reads the stored asset group and wraps the returned handle with
    // CoreUtilityAssetGroup.fromHandle.
    return CoreUtilityAssetGroup.fromHandle(nativeGetValueAsUtilityAssetGroup(getHandle()));
  }

  public CoreDateTime asDateTime() {
    // Pairs with fromDateTime.
    return CoreDateTime.fromHandle(nativeGetValueAsDateTime(getHandle()));
  }

  public CoreGeoprocessingParameter asGeoprocessingParameter() {
    // Pairs with fromGeoprocessingParameter. The plural parameters object is read by
    // asGeoprocessingParameters.
    return CoreGeoprocessingParameter.fromHandle(nativeGetValueAsGeoprocessingParameter(getHandle()));
  }

  public CorePopupMedia asPopupMedia() {
    // Pairs with fromPopupMedia.
    return CorePopupMedia.fromHandle(nativeGetValueAsPopupMedia(getHandle()));
  }

  public CoreUtilityAssetType asUtilityAssetType() {
    // Pairs with fromUtilityAssetType.
    return CoreUtilityAssetType.fromHandle(nativeGetValueAsUtilityAssetType(getHandle()));
  }

  public CoreDatumTransformation asDatumTransformation() {
    // Pairs with fromDatumTransformation.
    return CoreDatumTransformation.fromHandle(nativeGetValueAsDatumTransformation(getHandle()));
  }

  public CoreGeoprocessingParameterInfo asGeoprocessingParameterInfo() {
    // Pairs with fromGeoprocessingParameterInfo.
    return CoreGeoprocessingParameterInfo.fromHandle(nativeGetValueAsGeoprocessingParameterInfo(getHandle()));
  }

  public CorePopupRelatedFeaturesSortOrder asPopupRelatedFeaturesSortOrder() {
    // Pairs with fromPopupRelatedFeaturesSortOrder.
    return CorePopupRelatedFeaturesSortOrder.fromHandle(nativeGetValueAsPopupRelatedFeaturesSortOrder(getHandle()));
  }

  public CoreUtilityAssociation asUtilityAssociation() {
    // Reads the stored association and wraps the returned handle with
    // CoreUtilityAssociation.fromHandle.
    return CoreUtilityAssociation.fromHandle(nativeGetValueAsUtilityAssociation(getHandle()));
  }

  /**
   * The common path for dispose() and finalize(). Because compareAndSet lets only one caller move
   * the flag from false to true, only that caller destroys the handle and zeroes the field, and
   * any later or concurrent call does nothing.
   */
  private void releaseNative(){
    if (mDisposed.compareAndSet(false, true)) {
      // A zero handle, such as one from a nativeCreate that returned 0, is never passed to
      // nativeDestroy.
      if (getHandle() != 0){
        nativeDestroy(getHandle());
      }
      // After this, getHandle() reports 0, so later readers and callers see 0 instead of the freed
      // handle value.
      handle = 0;
    }
  }

  public static CoreElement fromAnalysis(CoreAnalysis analysis) {
    // A null analysis is sent as handle 0 instead of raising NullPointerException, and the
    // returned handle goes to fromHandle, where 0 yields null. For example, fromAnalysis(null)
    // calls nativeFromAnalysis(0) and returns null exactly when that call answers 0.
    return CoreElement.fromHandle(nativeFromAnalysis(analysis != null ? analysis.getHandle() : 0));
  }

  public static CoreElement fromAnalysisOverlay(CoreAnalysisOverlay analysisOverlay) {
    // Same null-to-0 mapping as fromAnalysis. The result is read back with asAnalysisOverlay.
    return CoreElement.fromHandle(nativeFromAnalysisOverlay(analysisOverlay != null ? analysisOverlay.getHandle() : 0));
  }

  public static CoreElement fromAnnotationSublayer(CoreAnnotationSublayer annotationSublayer) {
    // A null sublayer becomes handle 0, and the result is read back with asAnnotationSublayer.
    return CoreElement.fromHandle(nativeFromAnnotationSublayer(annotationSublayer != null ? annotationSublayer.getHandle() : 0));
  }

  public static CoreElement fromArcGISFeatureTable(CoreArcGISFeatureTable arcGISFeatureTable) {
    // Passes the table's handle, or 0 for null. Reading the value back with asArcGISFeatureTable
    // involves a cast.
    return CoreElement.fromHandle(nativeFromArcGISFeatureTable(arcGISFeatureTable != null ? arcGISFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromArcGISSublayer(CoreArcGISSublayer arcGISSublayer) {
    // Null maps to handle 0, and the value is read back by asArcGISSublayer.
    return CoreElement.fromHandle(nativeFromArcGISSublayer(arcGISSublayer != null ? arcGISSublayer.getHandle() : 0));
  }

  public static CoreElement fromAttachment(CoreAttachment attachment) {
    // Null maps to handle 0, and the value is read back by asAttachment.
    return CoreElement.fromHandle(nativeFromAttachment(attachment != null ? attachment.getHandle() : 0));
  }

  public static CoreElement fromAttributeParameterValue(CoreAttributeParameterValue attributeParameterValue) {
    // Null maps to handle 0, and the value is read back by asAttributeParameterValue.
    return CoreElement.fromHandle(nativeFromAttributeParameterValue(attributeParameterValue != null ? attributeParameterValue.getHandle() : 0));
  }

  public static CoreElement fromBookmark(CoreBookmark bookmark) {
    // Null maps to handle 0, and the value is read back by asBookmark.
    return CoreElement.fromHandle(nativeFromBookmark(bookmark != null ? bookmark.getHandle() : 0));
  }

  public static CoreElement fromBool(boolean b) {
    // Stores a primitive, so no null case exists. The result is null only if nativeFromBool
    // returns a zero handle.
    return CoreElement.fromHandle(nativeFromBool(b));
  }

  public static CoreElement fromClassBreak(CoreClassBreak classBreak) {
    // Null maps to handle 0, and the value is read back by asClassBreak.
    return CoreElement.fromHandle(nativeFromClassBreak(classBreak != null ? classBreak.getHandle() : 0));
  }

  public static CoreElement fromClosestFacilityParameters(CoreClosestFacilityParameters closestFacilityParameters) {
    // Null maps to handle 0, and the value is read back by asClosestFacilityParameters.
    return CoreElement.fromHandle(nativeFromClosestFacilityParameters(closestFacilityParameters != null ? closestFacilityParameters.getHandle() : 0));
  }

  public static CoreElement fromClosestFacilityResult(CoreClosestFacilityResult closestFacilityResult) {
    // Null maps to handle 0, and the value is read back by asClosestFacilityResult.
    return CoreElement.fromHandle(nativeFromClosestFacilityResult(closestFacilityResult != null ? closestFacilityResult.getHandle() : 0));
  }

  public static CoreElement fromClosestFacilityRoute(CoreClosestFacilityRoute closestFacilityRoute) {
    // Null maps to handle 0, and the value is read back by asClosestFacilityRoute.
    return CoreElement.fromHandle(nativeFromClosestFacilityRoute(closestFacilityRoute != null ? closestFacilityRoute.getHandle() : 0));
  }

  public static CoreElement fromCodedValue(CoreCodedValue codedValue) {
    // Null maps to handle 0, and the value is read back by asCodedValue.
    return CoreElement.fromHandle(nativeFromCodedValue(codedValue != null ? codedValue.getHandle() : 0));
  }

  public static CoreElement fromColor(CoreColor coreColor) {
    // Passes the color's handle, or 0 for null. As with every factory here, the returned handle is
    // owned by the new element.
    return CoreElement.fromHandle(nativeFromColor(coreColor != null ? coreColor.getHandle() : 0));
  }

  public static CoreElement fromContingency(CoreContingency contingency) {
    // Null maps to handle 0, and the value is read back by asContingency.
    return CoreElement.fromHandle(nativeFromContingency(contingency != null ? contingency.getHandle() : 0));
  }

  public static CoreElement fromContingencyConstraintViolation(CoreContingencyConstraintViolation contingencyConstraintViolation) {
    // Null maps to handle 0, and the value is read back by asContingencyConstraintViolation.
    return CoreElement.fromHandle(nativeFromContingencyConstraintViolation(contingencyConstraintViolation != null ? contingencyConstraintViolation.getHandle() : 0));
  }

  public static CoreElement fromContingentValue(CoreContingentValue contingentValue) {
    // Null maps to handle 0, and the value is read back by asContingentValue.
    return CoreElement.fromHandle(nativeFromContingentValue(contingentValue != null ? contingentValue.getHandle() : 0));
  }

  public static CoreElement fromCostAttribute(CoreCostAttribute costAttribute) {
    // Null maps to handle 0, and the value is read back by asCostAttribute.
    return CoreElement.fromHandle(nativeFromCostAttribute(costAttribute != null ? costAttribute.getHandle() : 0));
  }

  public static CoreElement fromDateTime(CoreDateTime dateTime) {
    // Null maps to handle 0, and the value is read back by asDateTime.
    return CoreElement.fromHandle(nativeFromDateTime(dateTime != null ? dateTime.getHandle() : 0));
  }

  public static CoreElement fromDatumTransformation(CoreDatumTransformation datumTransformation) {
    // Null maps to handle 0, and the value is read back by asDatumTransformation.
    return CoreElement.fromHandle(nativeFromDatumTransformation(datumTransformation != null ? datumTransformation.getHandle() : 0));
  }

  public static CoreElement fromDictionary(CoreDictionary coreDictionary) {
    // Null maps to handle 0, and the value is read back by asDictionary.
    return CoreElement.fromHandle(nativeFromDictionary(coreDictionary != null ? coreDictionary.getHandle() : 0));
  }

  public static CoreElement fromDictionarySymbolStyleConfiguration(CoreDictionarySymbolStyleConfiguration dictionarySymbolStyleConfiguration) {
    // Null maps to handle 0, and the value is read back by asDictionarySymbolStyleConfiguration.
    return CoreElement.fromHandle(nativeFromDictionarySymbolStyleConfiguration(dictionarySymbolStyleConfiguration != null ? dictionarySymbolStyleConfiguration.getHandle() : 0));
  }

  public static CoreElement fromDirectionEvent(CoreDirectionEvent directionEvent) {
    // Null maps to handle 0, and the value is read back by asDirectionEvent.
    return CoreElement.fromHandle(nativeFromDirectionEvent(directionEvent != null ? directionEvent.getHandle() : 0));
  }

  public static CoreElement fromDirectionManeuver(CoreDirectionManeuver directionManeuver) {
    // Null maps to handle 0, and the value is read back by asDirectionManeuver.
    return CoreElement.fromHandle(nativeFromDirectionManeuver(directionManeuver != null ? directionManeuver.getHandle() : 0));
  }

  public static CoreElement fromDirectionMessage(CoreDirectionMessage directionMessage) {
    // Null maps to handle 0, and the value is read back by asDirectionMessage.
    return CoreElement.fromHandle(nativeFromDirectionMessage(directionMessage != null ? directionMessage.getHandle() : 0));
  }

  public static CoreElement fromDisplayFilter(CoreDisplayFilter displayFilter) {
    // Null maps to handle 0, and the value is read back by asDisplayFilter.
    return CoreElement.fromHandle(nativeFromDisplayFilter(displayFilter != null ? displayFilter.getHandle() : 0));
  }

  public static CoreElement fromDistanceSymbolRange(CoreDistanceSymbolRange distanceSymbolRange) {
    // Null maps to handle 0, and the value is read back by asDistanceSymbolRange.
    return CoreElement.fromHandle(nativeFromDistanceSymbolRange(distanceSymbolRange != null ? distanceSymbolRange.getHandle() : 0));
  }

  public static CoreElement fromDomain(CoreDomain domain) {
    // Null maps to handle 0, and the value is read back by asDomain.
    return CoreElement.fromHandle(nativeFromDomain(domain != null ? domain.getHandle() : 0));
  }

  public static CoreElement fromDownloadPreplannedOfflineMapParameters(CoreDownloadPreplannedOfflineMapParameters downloadPreplannedOfflineMapParameters) {
    // Null maps to handle 0, and the value is read back by
    // asDownloadPreplannedOfflineMapParameters.
    return CoreElement.fromHandle(nativeFromDownloadPreplannedOfflineMapParameters(downloadPreplannedOfflineMapParameters != null ? downloadPreplannedOfflineMapParameters.getHandle() : 0));
  }

  public static CoreElement fromENCDataset(CoreENCDataset encDataset) {
    // Null maps to handle 0, and the value is read back by asENCDataset.
    return CoreElement.fromHandle(nativeFromENCDataset(encDataset != null ? encDataset.getHandle() : 0));
  }

  public static CoreElement fromENCFeature(CoreENCFeature encFeature) {
    // Null maps to handle 0, and the value is read back by asENCFeature.
    return CoreElement.fromHandle(nativeFromENCFeature(encFeature != null ? encFeature.getHandle() : 0));
  }

  public static CoreElement fromEditResult(CoreEditResult editResult) {
    // Null maps to handle 0, and the value is read back by asEditResult.
    return CoreElement.fromHandle(nativeFromEditResult(editResult != null ? editResult.getHandle() : 0));
  }

  public static CoreElement fromElevationSource(CoreElevationSource elevationSource) {
    // Null maps to handle 0, and the value is read back by asElevationSource.
    return CoreElement.fromHandle(nativeFromElevationSource(elevationSource != null ? elevationSource.getHandle() : 0));
  }

  public static CoreElement fromEstimateTileCacheSizeResult(CoreEstimateTileCacheSizeResult estimateTileCacheSizeResult) {
    // Null maps to handle 0, and the value is read back by asEstimateTileCacheSizeResult.
    return CoreElement.fromHandle(nativeFromEstimateTileCacheSizeResult(estimateTileCacheSizeResult != null ? estimateTileCacheSizeResult.getHandle() : 0));
  }

  public static CoreElement fromExportTileCacheParameters(CoreExportTileCacheParameters exportTileCacheParameters) {
    // Null maps to handle 0, and the value is read back by asExportTileCacheParameters.
    return CoreElement.fromHandle(nativeFromExportTileCacheParameters(exportTileCacheParameters != null ? exportTileCacheParameters.getHandle() : 0));
  }

  public static CoreElement fromExportVectorTilesParameters(CoreExportVectorTilesParameters exportVectorTilesParameters) {
    // Null maps to handle 0, and the value is read back by asExportVectorTilesParameters.
    return CoreElement.fromHandle(nativeFromExportVectorTilesParameters(exportVectorTilesParameters != null ? exportVectorTilesParameters.getHandle() : 0));
  }

  public static CoreElement fromExtensionLicense(CoreExtensionLicense extensionLicense) {
    // Null maps to handle 0, and the value is read back by asExtensionLicense.
    return CoreElement.fromHandle(nativeFromExtensionLicense(extensionLicense != null ? extensionLicense.getHandle() : 0));
  }

  public static CoreElement fromFacility(CoreFacility facility) {
    // Null maps to handle 0, and the value is read back by asFacility.
    return CoreElement.fromHandle(nativeFromFacility(facility != null ? facility.getHandle() : 0));
  }

  public static CoreElement fromFeature(CoreFeature feature) {
    // Null maps to handle 0, and the value is read back by asFeature.
    return CoreElement.fromHandle(nativeFromFeature(feature != null ? feature.getHandle() : 0));
  }

  public static CoreElement fromFeatureCollectionTable(CoreFeatureCollectionTable featureCollectionTable) {
    // Null maps to handle 0, and the value is read back by asFeatureCollectionTable.
    return CoreElement.fromHandle(nativeFromFeatureCollectionTable(featureCollectionTable != null ? featureCollectionTable.getHandle() : 0));
  }

  public static CoreElement fromFeatureEditResult(CoreFeatureEditResult featureEditResult) {
    // Null maps to handle 0, and the value is read back by asFeatureEditResult.
    return CoreElement.fromHandle(nativeFromFeatureEditResult(featureEditResult != null ? featureEditResult.getHandle() : 0));
  }

  public static CoreElement fromFeatureQueryResult(CoreFeatureQueryResult featureQueryResult) {
    // Null maps to handle 0, and the value is read back by asFeatureQueryResult.
    return CoreElement.fromHandle(nativeFromFeatureQueryResult(featureQueryResult != null ? featureQueryResult.getHandle() : 0));
  }

  public static CoreElement fromFeatureSubtype(CoreFeatureSubtype featureSubtype) {
    // Null maps to handle 0, and the value is read back by asFeatureSubtype.
    return CoreElement.fromHandle(nativeFromFeatureSubtype(featureSubtype != null ? featureSubtype.getHandle() : 0));
  }

  public static CoreElement fromFeatureTable(CoreFeatureTable featureTable) {
    // Null maps to handle 0, and the value is read back by asFeatureTable.
    return CoreElement.fromHandle(nativeFromFeatureTable(featureTable != null ? featureTable.getHandle() : 0));
  }

  public static CoreElement fromFeatureTemplate(CoreFeatureTemplate featureTemplate) {
    // Null maps to handle 0, and the value is read back by asFeatureTemplate.
    return CoreElement.fromHandle(nativeFromFeatureTemplate(featureTemplate != null ? featureTemplate.getHandle() : 0));
  }

  public static CoreElement fromFeatureType(CoreFeatureType featureType) {
    // Null maps to handle 0, and the value is read back by asFeatureType.
    return CoreElement.fromHandle(nativeFromFeatureType(featureType != null ? featureType.getHandle() : 0));
  }

  public static CoreElement fromField(CoreField field) {
    // Null maps to handle 0, and the value is read back by asField.
    return CoreElement.fromHandle(nativeFromField(field != null ? field.getHandle() : 0));
  }

  public static CoreElement fromFieldGroup(CoreFieldGroup fieldGroup) {
    // Null maps to handle 0, and the value is read back by asFieldGroup.
    return CoreElement.fromHandle(nativeFromFieldGroup(fieldGroup != null ? fieldGroup.getHandle() : 0));
  }

  public static CoreElement fromFloat32(float f) {
    // Stores a float value, which has no null case. The result is null only if the native call
    // returns 0.
    return CoreElement.fromHandle(nativeFromFloat32(f));
  }

  public static CoreElement fromFloat64(double d) {
    // Stores a double value. The counterpart reader is asFloat64.
    return CoreElement.fromHandle(nativeFromFloat64(d));
  }

  public static CoreElement fromFloorFacility(CoreFloorFacility floorFacility) {
    // Null maps to handle 0, and the value is read back by asFloorFacility.
    return CoreElement.fromHandle(nativeFromFloorFacility(floorFacility != null ? floorFacility.getHandle() : 0));
  }

  public static CoreElement fromFloorLevel(CoreFloorLevel floorLevel) {
    // Null maps to handle 0, and the value is read back by asFloorLevel.
    return CoreElement.fromHandle(nativeFromFloorLevel(floorLevel != null ? floorLevel.getHandle() : 0));
  }

  public static CoreElement fromFloorSite(CoreFloorSite floorSite) {
    // Null maps to handle 0, and the value is read back by asFloorSite.
    return CoreElement.fromHandle(nativeFromFloorSite(floorSite != null ? floorSite.getHandle() : 0));
  }

  public static CoreElement fromGUID(CoreGUID coreGUID) {
    // Null maps to handle 0, and the value is read back by asGUID.
    return CoreElement.fromHandle(nativeFromGUID(coreGUID != null ? coreGUID.getHandle() : 0));
  }

  public static CoreElement fromGenerateGeodatabaseParameters(CoreGenerateGeodatabaseParameters generateGeodatabaseParameters) {
    // Null maps to handle 0, and the value is read back by asGenerateGeodatabaseParameters.
    return CoreElement.fromHandle(nativeFromGenerateGeodatabaseParameters(generateGeodatabaseParameters != null ? generateGeodatabaseParameters.getHandle() : 0));
  }

  public static CoreElement fromGenerateLayerOption(CoreGenerateLayerOption generateLayerOption) {
    // Null maps to handle 0, and the value is read back by asGenerateLayerOption.
    return CoreElement.fromHandle(nativeFromGenerateLayerOption(generateLayerOption != null ? generateLayerOption.getHandle() : 0));
  }

  public static CoreElement fromGenerateOfflineMapParameterOverrides(CoreGenerateOfflineMapParameterOverrides generateOfflineMapParameterOverrides) {
    // Null maps to handle 0, and the value is read back by asGenerateOfflineMapParameterOverrides.
    return CoreElement.fromHandle(nativeFromGenerateOfflineMapParameterOverrides(generateOfflineMapParameterOverrides != null ? generateOfflineMapParameterOverrides.getHandle() : 0));
  }

  public static CoreElement fromGenerateOfflineMapParameters(CoreGenerateOfflineMapParameters generateOfflineMapParameters) {
    // Null maps to handle 0, and the value is read back by asGenerateOfflineMapParameters.
    return CoreElement.fromHandle(nativeFromGenerateOfflineMapParameters(generateOfflineMapParameters != null ? generateOfflineMapParameters.getHandle() : 0));
  }

  public static CoreElement fromGeoPackageFeatureTable(CoreGeoPackageFeatureTable geoPackageFeatureTable) {
    // Null maps to handle 0, and the value is read back by asGeoPackageFeatureTable.
    return CoreElement.fromHandle(nativeFromGeoPackageFeatureTable(geoPackageFeatureTable != null ? geoPackageFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromGeoPackageRaster(CoreGeoPackageRaster geoPackageRaster) {
    // Null maps to handle 0, and the value is read back by asGeoPackageRaster.
    return CoreElement.fromHandle(nativeFromGeoPackageRaster(geoPackageRaster != null ? geoPackageRaster.getHandle() : 0));
  }

  public static CoreElement fromGeocodeResult(CoreGeocodeResult geocodeResult) {
    // Null maps to handle 0, and the value is read back by asGeocodeResult.
    return CoreElement.fromHandle(nativeFromGeocodeResult(geocodeResult != null ? geocodeResult.getHandle() : 0));
  }

  public static CoreElement fromGeodatabase(CoreGeodatabase geodatabase) {
    // Null maps to handle 0, and the value is read back by asGeodatabase.
    return CoreElement.fromHandle(nativeFromGeodatabase(geodatabase != null ? geodatabase.getHandle() : 0));
  }

  public static CoreElement fromGeodatabaseDeltaInfo(CoreGeodatabaseDeltaInfo geodatabaseDeltaInfo) {
    // Null maps to handle 0, and the value is read back by asGeodatabaseDeltaInfo.
    return CoreElement.fromHandle(nativeFromGeodatabaseDeltaInfo(geodatabaseDeltaInfo != null ? geodatabaseDeltaInfo.getHandle() : 0));
  }

  public static CoreElement fromGeodatabaseFeatureTable(CoreGeodatabaseFeatureTable geodatabaseFeatureTable) {
    // Null maps to handle 0, and the value is read back by asGeodatabaseFeatureTable.
    return CoreElement.fromHandle(nativeFromGeodatabaseFeatureTable(geodatabaseFeatureTable != null ? geodatabaseFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromGeographicTransformationStep(CoreGeographicTransformationStep geographicTransformationStep) {
    // Null maps to handle 0, and the value is read back by asGeographicTransformationStep.
    return CoreElement.fromHandle(nativeFromGeographicTransformationStep(geographicTransformationStep != null ? geographicTransformationStep.getHandle() : 0));
  }

  public static CoreElement fromGeometricEffect(CoreGeometricEffect geometricEffect) {
    // Null maps to handle 0, and the value is read back by asGeometricEffect.
    return CoreElement.fromHandle(nativeFromGeometricEffect(geometricEffect != null ? geometricEffect.getHandle() : 0));
  }

  public static CoreElement fromGeometry(CoreGeometry geometry) {
    // Null maps to handle 0, and the value is read back by asGeometry.
    return CoreElement.fromHandle(nativeFromGeometry(geometry != null ? geometry.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingFeatureSet(CoreGeoprocessingFeatureSet geoprocessingFeatureSet) {
    // Null maps to handle 0, and the value is read back by asGeoprocessingFeatureSet.
    return CoreElement.fromHandle(nativeFromGeoprocessingFeatureSet(geoprocessingFeatureSet != null ? geoprocessingFeatureSet.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingParameter(CoreGeoprocessingParameter geoprocessingParameter) {
    // Null maps to handle 0, and the value is read back by asGeoprocessingParameter.
    return CoreElement.fromHandle(nativeFromGeoprocessingParameter(geoprocessingParameter != null ? geoprocessingParameter.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingParameterInfo(CoreGeoprocessingParameterInfo geoprocessingParameterInfo) {
    // Null maps to handle 0, and the value is read back by asGeoprocessingParameterInfo.
    return CoreElement.fromHandle(nativeFromGeoprocessingParameterInfo(geoprocessingParameterInfo != null ? geoprocessingParameterInfo.getHandle() : 0));
  }

  public static CoreElement fromGeoprocessingParameters(CoreGeoprocessingParameters geoprocessingParameters) {
    // Null maps to handle 0, and the value is read back by asGeoprocessingParameters.
    return CoreElement.fromHandle(nativeFromGeoprocessingParameters(geoprocessingParameters != null ? geoprocessingParameters.getHandle() : 0));
  }

  public static CoreElement fromGraphic(CoreGraphic graphic) {
    // Null maps to handle 0, and the value is read back by asGraphic.
    return CoreElement.fromHandle(nativeFromGraphic(graphic != null ? graphic.getHandle() : 0));
  }

  public static CoreElement fromGraphicsOverlay(CoreGraphicsOverlay graphicsOverlay) {
    // Null maps to handle 0, and the value is read back by asGraphicsOverlay.
    return CoreElement.fromHandle(nativeFromGraphicsOverlay(graphicsOverlay != null ? graphicsOverlay.getHandle() : 0));
  }

  public static CoreElement fromHorizontalVerticalTransformationStep(CoreHorizontalVerticalTransformationStep horizontalVerticalTransformationStep) {
    // Null maps to handle 0, and the value is read back by asHorizontalVerticalTransformationStep.
    return CoreElement.fromHandle(nativeFromHorizontalVerticalTransformationStep(horizontalVerticalTransformationStep != null ? horizontalVerticalTransformationStep.getHandle() : 0));
  }

  public static CoreElement fromIdInfo(CoreIdInfo idInfo) {
    // Null maps to handle 0, and the value is read back by asIdInfo.
    return CoreElement.fromHandle(nativeFromIdInfo(idInfo != null ? idInfo.getHandle() : 0));
  }

  public static CoreElement fromIdentifyGraphicsOverlayResult(CoreIdentifyGraphicsOverlayResult identifyGraphicsOverlayResult) {
    // Null maps to handle 0, and the value is read back by asIdentifyGraphicsOverlayResult.
    return CoreElement.fromHandle(nativeFromIdentifyGraphicsOverlayResult(identifyGraphicsOverlayResult != null ? identifyGraphicsOverlayResult.getHandle() : 0));
  }

  public static CoreElement fromIdentifyLayerResult(CoreIdentifyLayerResult identifyLayerResult) {
    // Null maps to handle 0, and the value is read back by asIdentifyLayerResult.
    return CoreElement.fromHandle(nativeFromIdentifyLayerResult(identifyLayerResult != null ? identifyLayerResult.getHandle() : 0));
  }

  public static CoreElement fromImageFrame(CoreImageFrame imageFrame) {
    // Null maps to handle 0, and the value is read back by asImageFrame.
    return CoreElement.fromHandle(nativeFromImageFrame(imageFrame != null ? imageFrame.getHandle() : 0));
  }

  public static CoreElement fromImageOverlay(CoreImageOverlay imageOverlay) {
    // Null maps to handle 0, and the value is read back by asImageOverlay.
    return CoreElement.fromHandle(nativeFromImageOverlay(imageOverlay != null ? imageOverlay.getHandle() : 0));
  }

  public static CoreElement fromIncident(CoreIncident incident) {
    // Null maps to handle 0, and the value is read back by asIncident.
    return CoreElement.fromHandle(nativeFromIncident(incident != null ? incident.getHandle() : 0));
  }

  public static CoreElement fromInt16(short i) {
    // Stores a short value. The counterpart reader is asInt16.
    return CoreElement.fromHandle(nativeFromInt16(i));
  }

  public static CoreElement fromInt32(int i) {
    // Stores an int value. The counterpart reader is asInt32.
    return CoreElement.fromHandle(nativeFromInt32(i));
  }

  public static CoreElement fromItemResourceCache(CoreItemResourceCache itemResourceCache) {
    // Null maps to handle 0, and the value is read back by asItemResourceCache.
    return CoreElement.fromHandle(nativeFromItemResourceCache(itemResourceCache != null ? itemResourceCache.getHandle() : 0));
  }

  public static CoreElement fromJob(CoreJob job) {
    // Null maps to handle 0, and the value is read back by asJob.
    return CoreElement.fromHandle(nativeFromJob(job != null ? job.getHandle() : 0));
  }

  public static CoreElement fromJobMessage(CoreJobMessage jobMessage) {
    // Null maps to handle 0, and the value is read back by asJobMessage.
    return CoreElement.fromHandle(nativeFromJobMessage(jobMessage != null ? jobMessage.getHandle() : 0));
  }

  public static CoreElement fromKMLGeometry(CoreKMLGeometry kmlGeometry) {
    // Null maps to handle 0, and the value is read back by asKMLGeometry.
    return CoreElement.fromHandle(nativeFromKMLGeometry(kmlGeometry != null ? kmlGeometry.getHandle() : 0));
  }

  public static CoreElement fromKMLNode(CoreKMLNode kmlNode) {
    // Null maps to handle 0, and the value is read back by asKMLNode.
    return CoreElement.fromHandle(nativeFromKMLNode(kmlNode != null ? kmlNode.getHandle() : 0));
  }

  public static CoreElement fromLabelDefinition(CoreLabelDefinition labelDefinition) {
    // Null maps to handle 0, and the value is read back by asLabelDefinition.
    return CoreElement.fromHandle(nativeFromLabelDefinition(labelDefinition != null ? labelDefinition.getHandle() : 0));
  }

  public static CoreElement fromLabelStackSeparator(CoreLabelStackSeparator labelStackSeparator) {
    // Null maps to handle 0, and the value is read back by asLabelStackSeparator.
    return CoreElement.fromHandle(nativeFromLabelStackSeparator(labelStackSeparator != null ? labelStackSeparator.getHandle() : 0));
  }

  public static CoreElement fromLabelingInfo(CoreLabelingInfo labelingInfo) {
    // Null maps to handle 0, and the value is read back by asLabelingInfo.
    return CoreElement.fromHandle(nativeFromLabelingInfo(labelingInfo != null ? labelingInfo.getHandle() : 0));
  }

  public static CoreElement fromLayer(CoreLayer layer) {
    // Null maps to handle 0, and the value is read back by asLayer.
    return CoreElement.fromHandle(nativeFromLayer(layer != null ? layer.getHandle() : 0));
  }

  public static CoreElement fromLegendInfo(CoreLegendInfo legendInfo) {
    // Null maps to handle 0, and the value is read back by asLegendInfo.
    return CoreElement.fromHandle(nativeFromLegendInfo(legendInfo != null ? legendInfo.getHandle() : 0));
  }

  public static CoreElement fromLevelOfDetail(CoreLevelOfDetail levelOfDetail) {
    // Null maps to handle 0, and the value is read back by asLevelOfDetail.
    return CoreElement.fromHandle(nativeFromLevelOfDetail(levelOfDetail != null ? levelOfDetail.getHandle() : 0));
  }

  public static CoreElement fromLicenseInfo(CoreLicenseInfo licenseInfo) {
    // Null maps to handle 0, and the value is read back by asLicenseInfo.
    return CoreElement.fromHandle(nativeFromLicenseInfo(licenseInfo != null ? licenseInfo.getHandle() : 0));
  }

  public static CoreElement fromLocalFeatureEdit(CoreLocalFeatureEdit localFeatureEdit) {
    // Null maps to handle 0, and the value is read back by asLocalFeatureEdit.
    return CoreElement.fromHandle(nativeFromLocalFeatureEdit(localFeatureEdit != null ? localFeatureEdit.getHandle() : 0));
  }

  public static CoreElement fromLocation(CoreLocation coreLocation) {
    // Null maps to handle 0, and the value is read back by asLocation.
    return CoreElement.fromHandle(nativeFromLocation(coreLocation != null ? coreLocation.getHandle() : 0));
  }

  public static CoreElement fromLocatorAttribute(CoreLocatorAttribute locatorAttribute) {
    // Null maps to handle 0, and the value is read back by asLocatorAttribute.
    return CoreElement.fromHandle(nativeFromLocatorAttribute(locatorAttribute != null ? locatorAttribute.getHandle() : 0));
  }

  public static CoreElement fromMap(CoreMap coreMap) {
    // Null maps to handle 0, and the value is read back by asMap.
    return CoreElement.fromHandle(nativeFromMap(coreMap != null ? coreMap.getHandle() : 0));
  }

  public static CoreElement fromMapServiceImageFormat(MapServiceImageFormat mapServiceImageFormat) {
    // The enum factories pass getValue(), so unlike the wrapper factories a null argument throws
    // NullPointerException here before any native call is made.
    return CoreElement.fromHandle(nativeFromMapServiceImageFormat(mapServiceImageFormat.getValue()));
  }

  public static CoreElement fromNMEASatelliteInfo(CoreNMEASatelliteInfo nmeaSatelliteInfo) {
    // Null maps to handle 0, and the value is read back by asNMEASatelliteInfo.
    return CoreElement.fromHandle(nativeFromNMEASatelliteInfo(nmeaSatelliteInfo != null ? nmeaSatelliteInfo.getHandle() : 0));
  }

  public static CoreElement fromOGCFeatureCollectionInfo(CoreOGCFeatureCollectionInfo ogcFeatureCollectionInfo) {
    // Null maps to handle 0, and the value is read back by asOGCFeatureCollectionInfo.
    return CoreElement.fromHandle(nativeFromOGCFeatureCollectionInfo(ogcFeatureCollectionInfo != null ? ogcFeatureCollectionInfo.getHandle() : 0));
  }

  public static CoreElement fromOGCFeatureCollectionTable(CoreOGCFeatureCollectionTable ogcFeatureCollectionTable) {
    // Null maps to handle 0, and the value is read back by asOGCFeatureCollectionTable.
    return CoreElement.fromHandle(nativeFromOGCFeatureCollectionTable(ogcFeatureCollectionTable != null ? ogcFeatureCollectionTable.getHandle() : 0));
  }

  public static CoreElement fromOfflineCapability(CoreOfflineCapability offlineCapability) {
    // Null maps to handle 0, and the value is read back by asOfflineCapability.
    return CoreElement.fromHandle(nativeFromOfflineCapability(offlineCapability != null ? offlineCapability.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapCapabilities(CoreOfflineMapCapabilities offlineMapCapabilities) {
    // Null maps to handle 0, and the value is read back by asOfflineMapCapabilities.
    return CoreElement.fromHandle(nativeFromOfflineMapCapabilities(offlineMapCapabilities != null ? offlineMapCapabilities.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapParametersKey(CoreOfflineMapParametersKey offlineMapParametersKey) {
    // Null maps to handle 0, and the value is read back by asOfflineMapParametersKey.
    return CoreElement.fromHandle(nativeFromOfflineMapParametersKey(offlineMapParametersKey != null ? offlineMapParametersKey.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapSyncLayerResult(CoreOfflineMapSyncLayerResult offlineMapSyncLayerResult) {
    // Null maps to handle 0, and the value is read back by asOfflineMapSyncLayerResult.
    return CoreElement.fromHandle(nativeFromOfflineMapSyncLayerResult(offlineMapSyncLayerResult != null ? offlineMapSyncLayerResult.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapSyncParameters(CoreOfflineMapSyncParameters offlineMapSyncParameters) {
    // Null maps to handle 0, and the value is read back by asOfflineMapSyncParameters.
    return CoreElement.fromHandle(nativeFromOfflineMapSyncParameters(offlineMapSyncParameters != null ? offlineMapSyncParameters.getHandle() : 0));
  }

  public static CoreElement fromOfflineMapUpdatesInfo(CoreOfflineMapUpdatesInfo offlineMapUpdatesInfo) {
    // Null maps to handle 0, and the value is read back by asOfflineMapUpdatesInfo.
    return CoreElement.fromHandle(nativeFromOfflineMapUpdatesInfo(offlineMapUpdatesInfo != null ? offlineMapUpdatesInfo.getHandle() : 0));
  }

  public static CoreElement fromOrderBy(CoreOrderBy orderBy) {
    // Null maps to handle 0, and the value is read back by asOrderBy.
    return CoreElement.fromHandle(nativeFromOrderBy(orderBy != null ? orderBy.getHandle() : 0));
  }

  public static CoreElement fromPointBarrier(CorePointBarrier pointBarrier) {
    // Null maps to handle 0, and the value is read back by asPointBarrier.
    return CoreElement.fromHandle(nativeFromPointBarrier(pointBarrier != null ? pointBarrier.getHandle() : 0));
  }

  public static CoreElement fromPolygonBarrier(CorePolygonBarrier polygonBarrier) {
    // Null maps to handle 0, and the value is read back by asPolygonBarrier.
    return CoreElement.fromHandle(nativeFromPolygonBarrier(polygonBarrier != null ? polygonBarrier.getHandle() : 0));
  }

  public static CoreElement fromPolylineBarrier(CorePolylineBarrier polylineBarrier) {
    // Null maps to handle 0, and the value is read back by asPolylineBarrier.
    return CoreElement.fromHandle(nativeFromPolylineBarrier(polylineBarrier != null ? polylineBarrier.getHandle() : 0));
  }

  public static CoreElement fromPopup(CorePopup popup) {
    // Null maps to handle 0, and the value is read back by asPopup.
    return CoreElement.fromHandle(nativeFromPopup(popup != null ? popup.getHandle() : 0));
  }

  public static CoreElement fromPopupExpression(CorePopupExpression popupExpression) {
    // Null maps to handle 0, and the value is read back by asPopupExpression.
    return CoreElement.fromHandle(nativeFromPopupExpression(popupExpression != null ? popupExpression.getHandle() : 0));
  }

  public static CoreElement fromPopupExpressionEvaluation(CorePopupExpressionEvaluation popupExpressionEvaluation) {
    // Null maps to handle 0, and the value is read back by asPopupExpressionEvaluation.
    return CoreElement.fromHandle(nativeFromPopupExpressionEvaluation(popupExpressionEvaluation != null ? popupExpressionEvaluation.getHandle() : 0));
  }

  public static CoreElement fromPopupField(CorePopupField popupField) {
    // Null maps to handle 0, and the value is read back by asPopupField.
    return CoreElement.fromHandle(nativeFromPopupField(popupField != null ? popupField.getHandle() : 0));
  }

  public static CoreElement fromPopupMedia(CorePopupMedia popupMedia) {
    // Null maps to handle 0, and the value is read back by asPopupMedia.
    return CoreElement.fromHandle(nativeFromPopupMedia(popupMedia != null ? popupMedia.getHandle() : 0));
  }

  public static CoreElement fromPopupRelatedFeaturesSortOrder(CorePopupRelatedFeaturesSortOrder popupRelatedFeaturesSortOrder) {
    // Null maps to handle 0, and the value is read back by asPopupRelatedFeaturesSortOrder.
    return CoreElement.fromHandle(nativeFromPopupRelatedFeaturesSortOrder(popupRelatedFeaturesSortOrder != null ? popupRelatedFeaturesSortOrder.getHandle() : 0));
  }

  public static CoreElement fromPortal(CorePortal portal) {
    // Null maps to handle 0, and the value is read back by asPortal.
    return CoreElement.fromHandle(nativeFromPortal(portal != null ? portal.getHandle() : 0));
  }

  public static CoreElement fromPortalItem(CorePortalItem portalItem) {
    // Null maps to handle 0, and the value is read back by asPortalItem.
    return CoreElement.fromHandle(nativeFromPortalItem(portalItem != null ? portalItem.getHandle() : 0));
  }

  public static CoreElement fromPreplannedMapArea(CorePreplannedMapArea preplannedMapArea) {
    // Null maps to handle 0, and the value is read back by asPreplannedMapArea.
    return CoreElement.fromHandle(nativeFromPreplannedMapArea(preplannedMapArea != null ? preplannedMapArea.getHandle() : 0));
  }

  public static CoreElement fromQueryParameters(CoreQueryParameters queryParameters) {
    // Null maps to handle 0, and the value is read back by asQueryParameters.
    return CoreElement.fromHandle(nativeFromQueryParameters(queryParameters != null ? queryParameters.getHandle() : 0));
  }

  public static CoreElement fromRasterCell(CoreRasterCell rasterCell) {
    // Null maps to handle 0, and the value is read back by asRasterCell.
    return CoreElement.fromHandle(nativeFromRasterCell(rasterCell != null ? rasterCell.getHandle() : 0));
  }

  public static CoreElement fromRelatedFeatureQueryResult(CoreRelatedFeatureQueryResult relatedFeatureQueryResult) {
    // Null maps to handle 0, and the value is read back by asRelatedFeatureQueryResult.
    return CoreElement.fromHandle(nativeFromRelatedFeatureQueryResult(relatedFeatureQueryResult != null ? relatedFeatureQueryResult.getHandle() : 0));
  }

  public static CoreElement fromRelationshipConstraintViolation(RelationshipConstraintViolationType relationshipConstraintViolationType) {
    // Sends the enum's int code, so the argument must not be null.
    // asRelationshipConstraintViolation maps the code back with fromValue.
    return CoreElement.fromHandle(nativeFromRelationshipConstraintViolation(relationshipConstraintViolationType.getValue()));
  }

  public static CoreElement fromRelationshipInfo(CoreRelationshipInfo relationshipInfo) {
    // Null maps to handle 0, and the value is read back by asRelationshipInfo.
    return CoreElement.fromHandle(nativeFromRelationshipInfo(relationshipInfo != null ? relationshipInfo.getHandle() : 0));
  }

  public static CoreElement fromRenderingRuleInfo(CoreRenderingRuleInfo renderingRuleInfo) {
    // Null maps to handle 0, and the value is read back by asRenderingRuleInfo.
    return CoreElement.fromHandle(nativeFromRenderingRuleInfo(renderingRuleInfo != null ? renderingRuleInfo.getHandle() : 0));
  }

  public static CoreElement fromRestrictionAttribute(CoreRestrictionAttribute restrictionAttribute) {
    // Null maps to handle 0, and the value is read back by asRestrictionAttribute.
    return CoreElement.fromHandle(nativeFromRestrictionAttribute(restrictionAttribute != null ? restrictionAttribute.getHandle() : 0));
  }

  public static CoreElement fromRoute(CoreRoute route) {
    // Null maps to handle 0, and the value is read back by asRoute.
    return CoreElement.fromHandle(nativeFromRoute(route != null ? route.getHandle() : 0));
  }

  public static CoreElement fromRouteParameters(CoreRouteParameters routeParameters) {
    // Null maps to handle 0, and the value is read back by asRouteParameters.
    return CoreElement.fromHandle(nativeFromRouteParameters(routeParameters != null ? routeParameters.getHandle() : 0));
  }

  public static CoreElement fromRouteResult(CoreRouteResult routeResult) {
    // Null maps to handle 0, and the value is read back by asRouteResult.
    return CoreElement.fromHandle(nativeFromRouteResult(routeResult != null ? routeResult.getHandle() : 0));
  }

  public static CoreElement fromScaleRangeDisplayFilter(CoreScaleRangeDisplayFilter scaleRangeDisplayFilter) {
    // Null maps to handle 0, and the value is read back by asScaleRangeDisplayFilter.
    return CoreElement.fromHandle(nativeFromScaleRangeDisplayFilter(scaleRangeDisplayFilter != null ? scaleRangeDisplayFilter.getHandle() : 0));
  }

  public static CoreElement fromScene(CoreScene scene) {
    // Null maps to handle 0, and the value is read back by asScene.
    return CoreElement.fromHandle(nativeFromScene(scene != null ? scene.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaFacility(CoreServiceAreaFacility serviceAreaFacility) {
    // Null maps to handle 0, and the value is read back by asServiceAreaFacility.
    return CoreElement.fromHandle(nativeFromServiceAreaFacility(serviceAreaFacility != null ? serviceAreaFacility.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaParameters(CoreServiceAreaParameters serviceAreaParameters) {
    // Null maps to handle 0, and the value is read back by asServiceAreaParameters.
    return CoreElement.fromHandle(nativeFromServiceAreaParameters(serviceAreaParameters != null ? serviceAreaParameters.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaPolygon(CoreServiceAreaPolygon serviceAreaPolygon) {
    // Null maps to handle 0, and the value is read back by asServiceAreaPolygon.
    return CoreElement.fromHandle(nativeFromServiceAreaPolygon(serviceAreaPolygon != null ? serviceAreaPolygon.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaPolyline(CoreServiceAreaPolyline serviceAreaPolyline) {
    // Null maps to handle 0, and the value is read back by asServiceAreaPolyline.
    return CoreElement.fromHandle(nativeFromServiceAreaPolyline(serviceAreaPolyline != null ? serviceAreaPolyline.getHandle() : 0));
  }

  public static CoreElement fromServiceAreaResult(CoreServiceAreaResult serviceAreaResult) {
    // Null maps to handle 0, and the value is read back by asServiceAreaResult.
    return CoreElement.fromHandle(nativeFromServiceAreaResult(serviceAreaResult != null ? serviceAreaResult.getHandle() : 0));
  }

  public static CoreElement fromServiceFeatureTable(CoreServiceFeatureTable serviceFeatureTable) {
    // Null maps to handle 0, and the value is read back by asServiceFeatureTable.
    return CoreElement.fromHandle(nativeFromServiceFeatureTable(serviceFeatureTable != null ? serviceFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromSpatialReference(CoreSpatialReference spatialReference) {
    // Null maps to handle 0, and the value is read back by asSpatialReference.
    return CoreElement.fromHandle(nativeFromSpatialReference(spatialReference != null ? spatialReference.getHandle() : 0));
  }

  public static CoreElement fromStatisticDefinition(CoreStatisticDefinition statisticDefinition) {
    // Null maps to handle 0, and the value is read back by asStatisticDefinition.
    return CoreElement.fromHandle(nativeFromStatisticDefinition(statisticDefinition != null ? statisticDefinition.getHandle() : 0));
  }

  public static CoreElement fromStatisticRecord(CoreStatisticRecord statisticRecord) {
    // Null maps to handle 0, and the value is read back by asStatisticRecord.
    return CoreElement.fromHandle(nativeFromStatisticRecord(statisticRecord != null ? statisticRecord.getHandle() : 0));
  }

  public static CoreElement fromStatisticsQueryParameters(CoreStatisticsQueryParameters statisticsQueryParameters) {
    // Null maps to handle 0, and the value is read back by asStatisticsQueryParameters.
    return CoreElement.fromHandle(nativeFromStatisticsQueryParameters(statisticsQueryParameters != null ? statisticsQueryParameters.getHandle() : 0));
  }

  public static CoreElement fromStatisticsQueryResult(CoreStatisticsQueryResult statisticsQueryResult) {
    // Null maps to handle 0, and the value is read back by asStatisticsQueryResult.
    return CoreElement.fromHandle(nativeFromStatisticsQueryResult(statisticsQueryResult != null ? statisticsQueryResult.getHandle() : 0));
  }

  public static CoreElement fromStop(CoreStop stop) {
    // Null maps to handle 0, and the value is read back by asStop.
    return CoreElement.fromHandle(nativeFromStop(stop != null ? stop.getHandle() : 0));
  }

  public static CoreElement fromString(String s) {
    // The String is handed to native code as is, with no Java-side null check. The way back
    // differs: asString receives bytes and decodes them as UTF-8.
    return CoreElement.fromHandle(nativeFromString(s));
  }

  public static CoreElement fromSubtypeSublayer(CoreSubtypeSublayer subtypeSublayer) {
    // Null maps to handle 0, and the value is read back by asSubtypeSublayer.
    return CoreElement.fromHandle(nativeFromSubtypeSublayer(subtypeSublayer != null ? subtypeSublayer.getHandle() : 0));
  }

  public static CoreElement fromSuggestResult(CoreSuggestResult suggestResult) {
    // Null maps to handle 0, and the value is read back by asSuggestResult.
    return CoreElement.fromHandle(nativeFromSuggestResult(suggestResult != null ? suggestResult.getHandle() : 0));
  }

  public static CoreElement fromSymbol(CoreSymbol symbol) {
    // Null maps to handle 0, and the value is read back by asSymbol.
    return CoreElement.fromHandle(nativeFromSymbol(symbol != null ? symbol.getHandle() : 0));
  }

  public static CoreElement fromSymbolLayer(CoreSymbolLayer symbolLayer) {
    // Null maps to handle 0, and the value is read back by asSymbolLayer.
    return CoreElement.fromHandle(nativeFromSymbolLayer(symbolLayer != null ? symbolLayer.getHandle() : 0));
  }

  public static CoreElement fromSymbolStyle(CoreSymbolStyle symbolStyle) {
    // Null maps to handle 0, and the value is read back by asSymbolStyle.
    return CoreElement.fromHandle(nativeFromSymbolStyle(symbolStyle != null ? symbolStyle.getHandle() : 0));
  }

  public static CoreElement fromSymbolStyleSearchParameters(CoreSymbolStyleSearchParameters symbolStyleSearchParameters) {
    // Null maps to handle 0, and the value is read back by asSymbolStyleSearchParameters.
    return CoreElement.fromHandle(nativeFromSymbolStyleSearchParameters(symbolStyleSearchParameters != null ? symbolStyleSearchParameters.getHandle() : 0));
  }

  public static CoreElement fromSymbolStyleSearchResult(CoreSymbolStyleSearchResult symbolStyleSearchResult) {
    // Null maps to handle 0, and the value is read back by asSymbolStyleSearchResult.
    return CoreElement.fromHandle(nativeFromSymbolStyleSearchResult(symbolStyleSearchResult != null ? symbolStyleSearchResult.getHandle() : 0));
  }

  public static CoreElement fromSyncGeodatabaseParameters(CoreSyncGeodatabaseParameters syncGeodatabaseParameters) {
    // Null maps to handle 0, and the value is read back by asSyncGeodatabaseParameters.
    return CoreElement.fromHandle(nativeFromSyncGeodatabaseParameters(syncGeodatabaseParameters != null ? syncGeodatabaseParameters.getHandle() : 0));
  }

  public static CoreElement fromSyncLayerOption(CoreSyncLayerOption syncLayerOption) {
    // Null maps to handle 0, and the value is read back by asSyncLayerOption.
    return CoreElement.fromHandle(nativeFromSyncLayerOption(syncLayerOption != null ? syncLayerOption.getHandle() : 0));
  }

  public static CoreElement fromSyncLayerResult(CoreSyncLayerResult syncLayerResult) {
    // Null maps to handle 0, and the value is read back by asSyncLayerResult.
    return CoreElement.fromHandle(nativeFromSyncLayerResult(syncLayerResult != null ? syncLayerResult.getHandle() : 0));
  }

  public static CoreElement fromTileCache(CoreTileCache tileCache) {
    // Null maps to handle 0, and the value is read back by asTileCache.
    return CoreElement.fromHandle(nativeFromTileCache(tileCache != null ? tileCache.getHandle() : 0));
  }

  public static CoreElement fromTileImageFormat(TileImageFormat tileImageFormat) {
    // Sends the enum's int code, so a null argument throws NullPointerException. asTileImageFormat
    // reverses the mapping.
    return CoreElement.fromHandle(nativeFromTileImageFormat(tileImageFormat.getValue()));
  }

  public static CoreElement fromTransportationNetworkDataset(CoreTransportationNetworkDataset transportationNetworkDataset) {
    // Null maps to handle 0, and the value is read back by asTransportationNetworkDataset.
    return CoreElement.fromHandle(nativeFromTransportationNetworkDataset(transportationNetworkDataset != null ? transportationNetworkDataset.getHandle() : 0));
  }

  public static CoreElement fromTravelMode(CoreTravelMode travelMode) {
    // Null maps to handle 0, and the value is read back by asTravelMode.
    return CoreElement.fromHandle(nativeFromTravelMode(travelMode != null ? travelMode.getHandle() : 0));
  }

  public static CoreElement fromUniqueValue(CoreUniqueValue uniqueValue) {
    // Null maps to handle 0, and the value is read back by asUniqueValue.
    return CoreElement.fromHandle(nativeFromUniqueValue(uniqueValue != null ? uniqueValue.getHandle() : 0));
  }

  public static CoreElement fromUtilityAssetType(CoreUtilityAssetType utilityAssetType) {
    // Null maps to handle 0, and the value is read back by asUtilityAssetType.
    return CoreElement.fromHandle(nativeFromUtilityAssetType(utilityAssetType != null ? utilityAssetType.getHandle() : 0));
  }

  public static CoreElement fromUtilityCategory(CoreUtilityCategory utilityCategory) {
    // Null maps to handle 0, and the value is read back by asUtilityCategory.
    return CoreElement.fromHandle(nativeFromUtilityCategory(utilityCategory != null ? utilityCategory.getHandle() : 0));
  }

  public static CoreElement fromUtilityElement(CoreUtilityElement utilityElement) {
    // Null maps to handle 0, and the value is read back by asUtilityElement.
    return CoreElement.fromHandle(nativeFromUtilityElement(utilityElement != null ? utilityElement.getHandle() : 0));
  }

  public static CoreElement fromUtilityNetwork(CoreUtilityNetwork utilityNetwork) {
    // Null maps to handle 0, and the value is read back by asUtilityNetwork.
    return CoreElement.fromHandle(nativeFromUtilityNetwork(utilityNetwork != null ? utilityNetwork.getHandle() : 0));
  }

  public static CoreElement fromUtilityPropagator(CoreUtilityPropagator utilityPropagator) {
    // Null maps to handle 0, and the value is read back by asUtilityPropagator.
    return CoreElement.fromHandle(nativeFromUtilityPropagator(utilityPropagator != null ? utilityPropagator.getHandle() : 0));
  }

  public static CoreElement fromUtilityTraceFunction(CoreUtilityTraceFunction utilityTraceFunction) {
    // Null maps to handle 0, and the value is read back by asUtilityTraceFunction.
    return CoreElement.fromHandle(nativeFromUtilityTraceFunction(utilityTraceFunction != null ? utilityTraceFunction.getHandle() : 0));
  }

  public static CoreElement fromUtilityTraceFunctionBarrier(CoreUtilityTraceFunctionBarrier utilityTraceFunctionBarrier) {
    // Null maps to handle 0, and the value is read back by asUtilityTraceFunctionBarrier.
    return CoreElement.fromHandle(nativeFromUtilityTraceFunctionBarrier(utilityTraceFunctionBarrier != null ? utilityTraceFunctionBarrier.getHandle() : 0));
  }

  public static CoreElement fromUtilityTraceResultType(UtilityTraceResultType utilityTraceResultType) {
    // Sends the enum's int code, so the argument must not be null. asUtilityTraceResultType
    // reverses the mapping.
    return CoreElement.fromHandle(nativeFromUtilityTraceResultType(utilityTraceResultType.getValue()));
  }

  public static CoreElement fromVectorMarkerSymbolElement(CoreVectorMarkerSymbolElement vectorMarkerSymbolElement) {
    // Null maps to handle 0, and the value is read back by asVectorMarkerSymbolElement.
    return CoreElement.fromHandle(nativeFromVectorMarkerSymbolElement(vectorMarkerSymbolElement != null ? vectorMarkerSymbolElement.getHandle() : 0));
  }

  public static CoreElement fromVectorTileCache(CoreVectorTileCache vectorTileCache) {
    // Null maps to handle 0, and the value is read back by asVectorTileCache.
    return CoreElement.fromHandle(nativeFromVectorTileCache(vectorTileCache != null ? vectorTileCache.getHandle() : 0));
  }

  public static CoreElement fromWFSFeatureTable(CoreWFSFeatureTable wfsFeatureTable) {
    // Null maps to handle 0, and the value is read back by asWFSFeatureTable.
    return CoreElement.fromHandle(nativeFromWFSFeatureTable(wfsFeatureTable != null ? wfsFeatureTable.getHandle() : 0));
  }

  public static CoreElement fromWFSLayerInfo(CoreWFSLayerInfo wfsLayerInfo) {
    // Null maps to handle 0, and the value is read back by asWFSLayerInfo.
    return CoreElement.fromHandle(nativeFromWFSLayerInfo(wfsLayerInfo != null ? wfsLayerInfo.getHandle() : 0));
  }

  public static CoreElement fromWMSFeature(CoreWMSFeature wmsFeature) {
    // Null maps to handle 0, and the value is read back by asWMSFeature.
    return CoreElement.fromHandle(nativeFromWMSFeature(wmsFeature != null ? wmsFeature.getHandle() : 0));
  }

  public static CoreElement fromWMSLayerInfo(CoreWMSLayerInfo wmsLayerInfo) {
    // Null maps to handle 0, and the value is read back by asWMSLayerInfo.
    return CoreElement.fromHandle(nativeFromWMSLayerInfo(wmsLayerInfo != null ? wmsLayerInfo.getHandle() : 0));
  }

  public static CoreElement fromWMSSublayer(CoreWMSSublayer wmsSublayer) {
    // Null maps to handle 0, and the value is read back by asWMSSublayer.
    return CoreElement.fromHandle(nativeFromWMSSublayer(wmsSublayer != null ? wmsSublayer.getHandle() : 0));
  }

  public static CoreElement fromWMTSLayerInfo(CoreWMTSLayerInfo wmtsLayerInfo) {
    // Null maps to handle 0, and the value is read back by asWMTSLayerInfo.
    return CoreElement.fromHandle(nativeFromWMTSLayerInfo(wmtsLayerInfo != null ? wmtsLayerInfo.getHandle() : 0));
  }

  public static CoreElement fromWMTSTileMatrix(CoreWMTSTileMatrix wmtsTileMatrix) {
    // Null maps to handle 0, and the value is read back by asWMTSTileMatrix.
    return CoreElement.fromHandle(nativeFromWMTSTileMatrix(wmtsTileMatrix != null ? wmtsTileMatrix.getHandle() : 0));
  }

  public static CoreElement fromWMTSTileMatrixSet(CoreWMTSTileMatrixSet wmtsTileMatrixSet) {
    // Null maps to handle 0, and the value is read back by asWMTSTileMatrixSet.
    return CoreElement.fromHandle(nativeFromWMTSTileMatrixSet(wmtsTileMatrixSet != null ? wmtsTileMatrixSet.getHandle() : 0));
  }

  public static CoreElement fromWifiReading(CoreWifiReading wifiReading) {
    // Passes the reading's handle, or 0 for null, and takes ownership of the returned element
    // handle through fromHandle.
    return CoreElement.fromHandle(nativeFromWifiReading(wifiReading != null ? wifiReading.getHandle() : 0));
  }

  /**
   * Frees the native element now instead of waiting for finalization. Calling it again, or a later
   * finalizer run, does nothing further, because releaseNative checks the disposed flag first.
   */
  public void dispose() { releaseNative(); }

  /**
   * Called only by the public constructor. When that constructor runs inside fromHandle, its
   * result is destroyed straight away.
   */
  private static native long nativeCreate();

  /**
   * Protected, so subclasses and classes in this package can call it as well. In this class it is
   * called by fromHandle for the throwaway element and by releaseNative for the owned one.
   */
  protected static native void nativeDestroy(long handle);

  /**
   * Each nativeFrom* below takes the source wrapper's handle, 0 for null, and returns the handle
   * that the matching Java factory passes to fromHandle.
   */
  private static native long nativeFromAnalysis(long handle);

  private static native long nativeFromAnalysisOverlay(long handle);

  private static native long nativeFromAnnotationSublayer(long handle);

  private static native long nativeFromArcGISFeatureTable(long handle);

  private static native long nativeFromArcGISSublayer(long handle);

  private static native long nativeFromAttachment(long handle);

  private static native long nativeFromAttributeParameterValue(long handle);

  private static native long nativeFromBookmark(long handle);

  /**
   * The parameter carries the boolean value itself rather than a wrapper handle.
   */
  private static native long nativeFromBool(boolean handle);

  private static native long nativeFromClassBreak(long handle);

  private static native long nativeFromClosestFacilityParameters(long handle);

  private static native long nativeFromClosestFacilityResult(long handle);

  private static native long nativeFromClosestFacilityRoute(long handle);

  private static native long nativeFromCodedValue(long handle);

  private static native long nativeFromColor(long handle);

  private static native long nativeFromContingency(long handle);

  private static native long nativeFromContingencyConstraintViolation(long handle);

  private static native long nativeFromContingentValue(long handle);

  private static native long nativeFromCostAttribute(long handle);

  private static native long nativeFromDateTime(long handle);

  private static native long nativeFromDatumTransformation(long handle);

  private static native long nativeFromDictionary(long handle);

  private static native long nativeFromDictionarySymbolStyleConfiguration(long handle);

  private static native long nativeFromDirectionEvent(long handle);

  private static native long nativeFromDirectionManeuver(long handle);

  private static native long nativeFromDirectionMessage(long handle);

  private static native long nativeFromDisplayFilter(long handle);

  private static native long nativeFromDistanceSymbolRange(long handle);

  private static native long nativeFromDomain(long handle);

  private static native long nativeFromDownloadPreplannedOfflineMapParameters(long handle);

  private static native long nativeFromENCDataset(long handle);

  private static native long nativeFromENCFeature(long handle);

  private static native long nativeFromEditResult(long handle);

  private static native long nativeFromElevationSource(long handle);

  private static native long nativeFromEstimateTileCacheSizeResult(long handle);

  private static native long nativeFromExportTileCacheParameters(long handle);

  private static native long nativeFromExportVectorTilesParameters(long handle);

  private static native long nativeFromExtensionLicense(long handle);

  private static native long nativeFromFacility(long handle);

  private static native long nativeFromFeature(long handle);

  private static native long nativeFromFeatureCollectionTable(long handle);

  private static native long nativeFromFeatureEditResult(long handle);

  private static native long nativeFromFeatureQueryResult(long handle);

  private static native long nativeFromFeatureSubtype(long handle);

  private static native long nativeFromFeatureTable(long handle);

  private static native long nativeFromFeatureTemplate(long handle);

  private static native long nativeFromFeatureType(long handle);

  private static native long nativeFromField(long handle);

  private static native long nativeFromFieldGroup(long handle);

  /**
   * Receives the float value itself.
   */
  private static native long nativeFromFloat32(float handle);

  /**
   * Receives the double value itself.
   */
  private static native long nativeFromFloat64(double handle);

  private static native long nativeFromFloorFacility(long handle);

  private static native long nativeFromFloorLevel(long handle);

  private static native long nativeFromFloorSite(long handle);

  private static native long nativeFromGUID(long handle);

  private static native long nativeFromGenerateGeodatabaseParameters(long handle);

  private static native long nativeFromGenerateLayerOption(long handle);

  private static native long nativeFromGenerateOfflineMapParameterOverrides(long handle);

  private static native long nativeFromGenerateOfflineMapParameters(long handle);

  private static native long nativeFromGeoPackageFeatureTable(long handle);

  private static native long nativeFromGeoPackageRaster(long handle);

  private static native long nativeFromGeocodeResult(long handle);

  private static native long nativeFromGeodatabase(long handle);

  private static native long nativeFromGeodatabaseDeltaInfo(long handle);

  private static native long nativeFromGeodatabaseFeatureTable(long handle);

  private static native long nativeFromGeographicTransformationStep(long handle);

  private static native long nativeFromGeometricEffect(long handle);

  private static native long nativeFromGeometry(long handle);

  private static native long nativeFromGeoprocessingFeatureSet(long handle);

  private static native long nativeFromGeoprocessingParameter(long handle);

  private static native long nativeFromGeoprocessingParameterInfo(long handle);

  private static native long nativeFromGeoprocessingParameters(long handle);

  private static native long nativeFromGraphic(long handle);

  private static native long nativeFromGraphicsOverlay(long handle);

  private static native long nativeFromHorizontalVerticalTransformationStep(long handle);

  private static native long nativeFromIdInfo(long handle);

  private static native long nativeFromIdentifyGraphicsOverlayResult(long handle);

  private static native long nativeFromIdentifyLayerResult(long handle);

  private static native long nativeFromImageFrame(long handle);

  private static native long nativeFromImageOverlay(long handle);

  private static native long nativeFromIncident(long handle);

  /**
   * Receives the short value itself.
   */
  private static native long nativeFromInt16(short handle);

  /**
   * Receives the int value itself.
   */
  private static native long nativeFromInt32(int handle);

  /**
   * Receives the 64-bit number to store, not an existing handle. Only fromInt64 calls it.
   */
  private static native long nativeFromInt64(long handle);

  private static native long nativeFromItemResourceCache(long handle);

  private static native long nativeFromJob(long handle);

  private static native long nativeFromJobMessage(long handle);

  private static native long nativeFromKMLGeometry(long handle);

  private static native long nativeFromKMLNode(long handle);

  private static native long nativeFromLabelDefinition(long handle);

  private static native long nativeFromLabelStackSeparator(long handle);

  private static native long nativeFromLabelingInfo(long handle);

  private static native long nativeFromLayer(long handle);

  private static native long nativeFromLegendInfo(long handle);

  private static native long nativeFromLevelOfDetail(long handle);

  private static native long nativeFromLicenseInfo(long handle);

  private static native long nativeFromLocalFeatureEdit(long handle);

  private static native long nativeFromLocation(long handle);

  private static native long nativeFromLocatorAttribute(long handle);

  private static native long nativeFromMap(long handle);

  /**
   * Receives the int from MapServiceImageFormat.getValue().
   */
  private static native long nativeFromMapServiceImageFormat(int handle);

  private static native long nativeFromNMEASatelliteInfo(long handle);

  private static native long nativeFromOGCFeatureCollectionInfo(long handle);

  private static native long nativeFromOGCFeatureCollectionTable(long handle);

  private static native long nativeFromOfflineCapability(long handle);

  private static native long nativeFromOfflineMapCapabilities(long handle);

  private static native long nativeFromOfflineMapParametersKey(long handle);

  private static native long nativeFromOfflineMapSyncLayerResult(long handle);

  private static native long nativeFromOfflineMapSyncParameters(long handle);

  private static native long nativeFromOfflineMapUpdatesInfo(long handle);

  private static native long nativeFromOrderBy(long handle);

  private static native long nativeFromPointBarrier(long handle);

  private static native long nativeFromPolygonBarrier(long handle);

  private static native long nativeFromPolylineBarrier(long handle);

  private static native long nativeFromPopup(long handle);

  private static native long nativeFromPopupExpression(long handle);

  private static native long nativeFromPopupExpressionEvaluation(long handle);

  private static native long nativeFromPopupField(long handle);

  private static native long nativeFromPopupMedia(long handle);

  private static native long nativeFromPopupRelatedFeaturesSortOrder(long handle);

  private static native long nativeFromPortal(long handle);

  private static native long nativeFromPortalItem(long handle);

  private static native long nativeFromPreplannedMapArea(long handle);

  private static native long nativeFromQueryParameters(long handle);

  private static native long nativeFromRasterCell(long handle);

  private static native long nativeFromRelatedFeatureQueryResult(long handle);

  /**
   * Receives the int from RelationshipConstraintViolationType.getValue().
   */
  private static native long nativeFromRelationshipConstraintViolation(int handle);

  private static native long nativeFromRelationshipInfo(long handle);

  private static native long nativeFromRenderingRuleInfo(long handle);

  private static native long nativeFromRestrictionAttribute(long handle);

  private static native long nativeFromRoute(long handle);

  private static native long nativeFromRouteParameters(long handle);

  private static native long nativeFromRouteResult(long handle);

  private static native long nativeFromScaleRangeDisplayFilter(long handle);

  private static native long nativeFromScene(long handle);

  private static native long nativeFromServiceAreaFacility(long handle);

  private static native long nativeFromServiceAreaParameters(long handle);

  private static native long nativeFromServiceAreaPolygon(long handle);

  private static native long nativeFromServiceAreaPolyline(long handle);

  private static native long nativeFromServiceAreaResult(long handle);

  private static native long nativeFromServiceFeatureTable(long handle);

  private static native long nativeFromSpatialReference(long handle);

  private static native long nativeFromStatisticDefinition(long handle);

  private static native long nativeFromStatisticRecord(long handle);

  private static native long nativeFromStatisticsQueryParameters(long handle);

  private static native long nativeFromStatisticsQueryResult(long handle);

  private static native long nativeFromStop(long handle);

  /**
   * Receives the Java String object itself, which is passed through without a null check.
   */
  private static native long nativeFromString(String handle);

  private static native long nativeFromSubtypeSublayer(long handle);

  private static native long nativeFromSuggestResult(long handle);

  private static native long nativeFromSymbol(long handle);

  private static native long nativeFromSymbolLayer(long handle);

  private static native long nativeFromSymbolStyle(long handle);

  private static native long nativeFromSymbolStyleSearchParameters(long handle);

  private static native long nativeFromSymbolStyleSearchResult(long handle);

  private static native long nativeFromSyncGeodatabaseParameters(long handle);

  private static native long nativeFromSyncLayerOption(long handle);

  private static native long nativeFromSyncLayerResult(long handle);

  private static native long nativeFromTileCache(long handle);

  /**
   * Receives the int from TileImageFormat.getValue().
   */
  private static native long nativeFromTileImageFormat(int handle);

  private static native long nativeFromTransportationNetworkDataset(long handle);

  private static native long nativeFromTravelMode(long handle);

  private static native long nativeFromUniqueValue(long handle);

  private static native long nativeFromUtilityAssetType(long handle);

  private static native long nativeFromUtilityCategory(long handle);

  private static native long nativeFromUtilityElement(long handle);

  private static native long nativeFromUtilityNetwork(long handle);

  private static native long nativeFromUtilityPropagator(long handle);

  private static native long nativeFromUtilityTraceFunction(long handle);

  private static native long nativeFromUtilityTraceFunctionBarrier(long handle);

  /**
   * Receives the int from UtilityTraceResultType.getValue().
   */
  private static native long nativeFromUtilityTraceResultType(int handle);

  private static native long nativeFromVectorMarkerSymbolElement(long handle);

  private static native long nativeFromVectorTileCache(long handle);

  private static native long nativeFromWFSFeatureTable(long handle);

  private static native long nativeFromWFSLayerInfo(long handle);

  private static native long nativeFromWMSFeature(long handle);

  private static native long nativeFromWMSLayerInfo(long handle);

  private static native long nativeFromWMSSublayer(long handle);

  private static native long nativeFromWMTSLayerInfo(long handle);

  private static native long nativeFromWMTSTileMatrix(long handle);

  private static native long nativeFromWMTSTileMatrixSet(long handle);

  private static native long nativeFromWifiReading(long handle);

  /**
   * Returns the raw int that asObjectType maps through ObjectType.fromValue.
   */
  private static native int nativeGetObjectType(long handle);

  /**
   * Each nativeGetValueAs* below takes this element's handle. Those returning long yield a handle
   * for a wrapper's fromHandle, while the rest return primitives, enum ints or byte arrays that
   * are used directly.
   */
  private static native long nativeGetValueAsAnalysisOverlay(long handle);

  private static native long nativeGetValueAsAnnotationSublayer(long handle);

  private static native long nativeGetValueAsArcGISFeature(long handle);

  private static native long nativeGetValueAsArcGISFeatureTable(long handle);

  private static native long nativeGetValueAsArcGISSublayer(long handle);

  private static native long nativeGetValueAsArray(long handle);

  private static native long nativeGetValueAsAttachment(long handle);

  private static native long nativeGetValueAsAttributeParameterValue(long handle);

  private static native long nativeGetValueAsBookmark(long handle);

  /**
   * Returns the boolean directly, with no handle involved.
   */
  private static native boolean nativeGetValueAsBool(long handle);

  /**
   * Returns the array that asBuffer hands back unchanged.
   */
  private static native byte[] nativeGetValueAsBuffer(long handle);

  private static native long nativeGetValueAsClassBreak(long handle);

  private static native long nativeGetValueAsClosestFacilityParameters(long handle);

  private static native long nativeGetValueAsClosestFacilityResult(long handle);

  private static native long nativeGetValueAsClosestFacilityRoute(long handle);

  private static native long nativeGetValueAsCodedValue(long handle);

  private static native long nativeGetValueAsContingency(long handle);

  private static native long nativeGetValueAsContingencyConstraintViolation(long handle);

  private static native long nativeGetValueAsContingentValue(long handle);

  private static native long nativeGetValueAsCostAttribute(long handle);

  private static native long nativeGetValueAsDateTime(long handle);

  private static native long nativeGetValueAsDatumTransformation(long handle);

  private static native long nativeGetValueAsDictionary(long handle);

  private static native long nativeGetValueAsDictionarySymbolStyleConfiguration(long handle);

  private static native long nativeGetValueAsDirectionEvent(long handle);

  private static native long nativeGetValueAsDirectionManeuver(long handle);

  private static native long nativeGetValueAsDirectionMessage(long handle);

  private static native long nativeGetValueAsDisplayFilter(long handle);

  private static native long nativeGetValueAsDistanceSymbolRange(long handle);

  private static native long nativeGetValueAsDomain(long handle);

  private static native long nativeGetValueAsDownloadPreplannedOfflineMapParameters(long handle);

  private static native long nativeGetValueAsENCDataset(long handle);

  private static native long nativeGetValueAsENCFeature(long handle);

  private static native long nativeGetValueAsEditResult(long handle);

  private static native long nativeGetValueAsElevationSource(long handle);

  private static native long nativeGetValueAsError(long handle);

  private static native long nativeGetValueAsEstimateTileCacheSizeResult(long handle);

  private static native long nativeGetValueAsExportTileCacheParameters(long handle);

  private static native long nativeGetValueAsExportVectorTilesParameters(long handle);

  private static native long nativeGetValueAsExtensionLicense(long handle);

  private static native long nativeGetValueAsFacility(long handle);

  private static native long nativeGetValueAsFeature(long handle);

  private static native long nativeGetValueAsFeatureCollectionTable(long handle);

  private static native long nativeGetValueAsFeatureEditResult(long handle);

  private static native long nativeGetValueAsFeatureQueryResult(long handle);

  private static native long nativeGetValueAsFeatureSubtype(long handle);

  private static native long nativeGetValueAsFeatureTable(long handle);

  private static native long nativeGetValueAsFeatureTableEditResult(long handle);

  private static native long nativeGetValueAsFeatureTemplate(long handle);

  private static native long nativeGetValueAsFeatureType(long handle);

  private static native long nativeGetValueAsField(long handle);

  private static native long nativeGetValueAsFieldGroup(long handle);

  /**
   * Returns the float directly.
   */
  private static native float nativeGetValueAsFloat32(long handle);

  /**
   * Returns the double directly.
   */
  private static native double nativeGetValueAsFloat64(long handle);

  private static native long nativeGetValueAsFloorFacility(long handle);

  private static native long nativeGetValueAsFloorLevel(long handle);

  private static native long nativeGetValueAsFloorSite(long handle);

  private static native long nativeGetValueAsGUID(long handle);

  private static native long nativeGetValueAsGenerateGeodatabaseParameters(long handle);

  private static native long nativeGetValueAsGenerateLayerOption(long handle);

  private static native long nativeGetValueAsGenerateOfflineMapParameterOverrides(long handle);

  private static native long nativeGetValueAsGenerateOfflineMapParameters(long handle);

  private static native long nativeGetValueAsGeoPackageFeatureTable(long handle);

  private static native long nativeGetValueAsGeoPackageRaster(long handle);

  private static native long nativeGetValueAsGeocodeResult(long handle);

  private static native long nativeGetValueAsGeodatabase(long handle);

  private static native long nativeGetValueAsGeodatabaseDeltaInfo(long handle);

  private static native long nativeGetValueAsGeodatabaseFeatureTable(long handle);

  private static native long nativeGetValueAsGeographicTransformationStep(long handle);

  private static native long nativeGetValueAsGeometricEffect(long handle);

  private static native long nativeGetValueAsGeometry(long handle);

  private static native long nativeGetValueAsGeoprocessingFeatureSet(long handle);

  private static native long nativeGetValueAsGeoprocessingParameter(long handle);

  private static native long nativeGetValueAsGeoprocessingParameterInfo(long handle);

  private static native long nativeGetValueAsGeoprocessingParameters(long handle);

  private static native long nativeGetValueAsGraphic(long handle);

  private static native long nativeGetValueAsGraphicsOverlay(long handle);

  private static native long nativeGetValueAsHorizontalVerticalTransformationStep(long handle);

  private static native long nativeGetValueAsIdInfo(long handle);

  private static native long nativeGetValueAsIdentifyGraphicsOverlayResult(long handle);

  private static native long nativeGetValueAsIdentifyLayerResult(long handle);

  private static native long nativeGetValueAsImage(long handle);

  private static native long nativeGetValueAsImageFrame(long handle);

  private static native long nativeGetValueAsImageOverlay(long handle);

  private static native long nativeGetValueAsIncident(long handle);

  /**
   * Returns the signed 16-bit value directly.
   */
  private static native short nativeGetValueAsInt16(long handle);

  /**
   * Returns the signed 32-bit value directly.
   */
  private static native int nativeGetValueAsInt32(long handle);

  /**
   * Returns the 64-bit value, not a handle, even though its type matches the handle-returning
   * getters.
   */
  private static native long nativeGetValueAsInt64(long handle);

  /**
   * Returns the signed 8-bit value directly.
   */
  private static native byte nativeGetValueAsInt8(long handle);

  private static native long nativeGetValueAsItemResourceCache(long handle);

  private static native long nativeGetValueAsJob(long handle);

  private static native long nativeGetValueAsJobMessage(long handle);

  private static native long nativeGetValueAsKMLGeometry(long handle);

  private static native long nativeGetValueAsKMLNode(long handle);

  private static native long nativeGetValueAsLabelDefinition(long handle);

  private static native long nativeGetValueAsLabelStackSeparator(long handle);

  private static native long nativeGetValueAsLabelingInfo(long handle);

  private static native long nativeGetValueAsLayer(long handle);

  private static native long nativeGetValueAsLegendInfo(long handle);

  private static native long nativeGetValueAsLevelOfDetail(long handle);

  private static native long nativeGetValueAsLicenseInfo(long handle);

  private static native long nativeGetValueAsLocalFeatureEdit(long handle);

  private static native long nativeGetValueAsLocalFeatureEditsResult(long handle);

  private static native long nativeGetValueAsLocation(long handle);

  private static native long nativeGetValueAsLocatorAttribute(long handle);

  private static native long nativeGetValueAsMap(long handle);

  /**
   * Returns the int code that MapServiceImageFormat.fromValue converts.
   */
  private static native int nativeGetValueAsMapServiceImageFormat(long handle);

  private static native long nativeGetValueAsNMEASatelliteInfo(long handle);

  private static native long nativeGetValueAsOGCFeatureCollectionInfo(long handle);

  private static native long nativeGetValueAsOGCFeatureCollectionTable(long handle);

  private static native long nativeGetValueAsOfflineCapability(long handle);

  private static native long nativeGetValueAsOfflineMapCapabilities(long handle);

  private static native long nativeGetValueAsOfflineMapParametersKey(long handle);

  private static native long nativeGetValueAsOfflineMapSyncLayerResult(long handle);

  private static native long nativeGetValueAsOfflineMapSyncParameters(long handle);

  private static native long nativeGetValueAsOfflineMapUpdatesInfo(long handle);

  private static native long nativeGetValueAsOrderBy(long handle);

  private static native long nativeGetValueAsPointBarrier(long handle);

  private static native long nativeGetValueAsPolygonBarrier(long handle);

  private static native long nativeGetValueAsPolylineBarrier(long handle);

  private static native long nativeGetValueAsPopup(long handle);

  private static native long nativeGetValueAsPopupExpression(long handle);

  private static native long nativeGetValueAsPopupExpressionEvaluation(long handle);

  private static native long nativeGetValueAsPopupField(long handle);

  private static native long nativeGetValueAsPopupMedia(long handle);

  private static native long nativeGetValueAsPopupRelatedFeaturesSortOrder(long handle);

  private static native long nativeGetValueAsPortal(long handle);

  private static native long nativeGetValueAsPortalItem(long handle);

  private static native long nativeGetValueAsPreplannedMapArea(long handle);

  private static native long nativeGetValueAsQueryParameters(long handle);

  private static native long nativeGetValueAsRasterCell(long handle);

  private static native long nativeGetValueAsRelatedFeatureQueryResult(long handle);

  /**
   * Returns the int code that RelationshipConstraintViolationType.fromValue converts.
   */
  private static native int nativeGetValueAsRelationshipConstraintViolation(long handle);

  private static native long nativeGetValueAsRelationshipInfo(long handle);

  private static native long nativeGetValueAsRenderingRuleInfo(long handle);

  private static native long nativeGetValueAsRequestAttachment(long handle);

  private static native long nativeGetValueAsRestrictionAttribute(long handle);

  private static native long nativeGetValueAsRoute(long handle);

  private static native long nativeGetValueAsRouteParameters(long handle);

  private static native long nativeGetValueAsRouteResult(long handle);

  private static native long nativeGetValueAsScaleRangeDisplayFilter(long handle);

  private static native long nativeGetValueAsScene(long handle);

  private static native long nativeGetValueAsServiceAreaFacility(long handle);

  private static native long nativeGetValueAsServiceAreaParameters(long handle);

  private static native long nativeGetValueAsServiceAreaPolygon(long handle);

  private static native long nativeGetValueAsServiceAreaPolyline(long handle);

  private static native long nativeGetValueAsServiceAreaResult(long handle);

  private static native long nativeGetValueAsServiceFeatureTable(long handle);

  private static native long nativeGetValueAsServiceVersionInfo(long handle);

  private static native long nativeGetValueAsSpatialReference(long handle);

  private static native long nativeGetValueAsStatisticDefinition(long handle);

  private static native long nativeGetValueAsStatisticRecord(long handle);

  private static native long nativeGetValueAsStatisticsQueryParameters(long handle);

  private static native long nativeGetValueAsStatisticsQueryResult(long handle);

  private static native long nativeGetValueAsStop(long handle);

  /**
   * Returns bytes rather than a String, and asString decodes them as UTF-8. A null array leads
   * asString to return null.
   */
  private static native byte[] nativeGetValueAsString(long handle);

  private static native long nativeGetValueAsSubtypeSublayer(long handle);

  private static native long nativeGetValueAsSuggestResult(long handle);

  private static native long nativeGetValueAsSymbol(long handle);

  private static native long nativeGetValueAsSymbolLayer(long handle);

  private static native long nativeGetValueAsSymbolStyle(long handle);

  private static native long nativeGetValueAsSymbolStyleSearchParameters(long handle);

  private static native long nativeGetValueAsSymbolStyleSearchResult(long handle);

  private static native long nativeGetValueAsSyncGeodatabaseParameters(long handle);

  private static native long nativeGetValueAsSyncLayerOption(long handle);

  private static native long nativeGetValueAsSyncLayerResult(long handle);

  private static native long nativeGetValueAsTileCache(long handle);

  /**
   * Returns the int code that TileImageFormat.fromValue converts.
   */
  private static native int nativeGetValueAsTileImageFormat(long handle);

  private static native long nativeGetValueAsTransportationNetworkDataset(long handle);

  private static native long nativeGetValueAsTravelMode(long handle);

  /**
   * Declared as int so that the unsigned 16-bit range fits.
   */
  private static native int nativeGetValueAsUInt16(long handle);

  /**
   * Declared as long so that the unsigned 32-bit range fits.
   */
  private static native long nativeGetValueAsUInt32(long handle);

  /**
   * The unsigned 64-bit value arrives in a signed long of the same width.
   */
  private static native long nativeGetValueAsUInt64(long handle);

  /**
   * Declared as short so that the unsigned 8-bit range fits.
   */
  private static native short nativeGetValueAsUInt8(long handle);

  private static native long nativeGetValueAsUniqueValue(long handle);

  private static native long nativeGetValueAsUtilityAssetGroup(long handle);

  private static native long nativeGetValueAsUtilityAssetType(long handle);

  private static native long nativeGetValueAsUtilityAssociation(long handle);

  private static native long nativeGetValueAsUtilityCategory(long handle);

  private static native long nativeGetValueAsUtilityDomainNetwork(long handle);

  private static native long nativeGetValueAsUtilityElement(long handle);

  private static native long nativeGetValueAsUtilityFunctionTraceResult(long handle);

  private static native long nativeGetValueAsUtilityGeometryTraceResult(long handle);

  private static native long nativeGetValueAsUtilityNamedTraceConfiguration(long handle);

  private static native long nativeGetValueAsUtilityNetwork(long handle);

  private static native long nativeGetValueAsUtilityNetworkAttribute(long handle);

  private static native long nativeGetValueAsUtilityNetworkSource(long handle);

  private static native long nativeGetValueAsUtilityPropagator(long handle);

  private static native long nativeGetValueAsUtilityTerminal(long handle);

  private static native long nativeGetValueAsUtilityTerminalConfiguration(long handle);

  private static native long nativeGetValueAsUtilityTerminalConfigurationPath(long handle);

  private static native long nativeGetValueAsUtilityTerminalPath(long handle);

  private static native long nativeGetValueAsUtilityTier(long handle);

  private static native long nativeGetValueAsUtilityTierGroup(long handle);

  private static native long nativeGetValueAsUtilityTraceFunction(long handle);

  private static native long nativeGetValueAsUtilityTraceFunctionBarrier(long handle);

  private static native long nativeGetValueAsUtilityTraceFunctionOutput(long handle);

  private static native long nativeGetValueAsUtilityTraceResult(long handle);

  /**
   * Returns the int code that UtilityTraceResultType.fromValue converts.
   */
  private static native int nativeGetValueAsUtilityTraceResultType(long handle);

  private static native long nativeGetValueAsVectorMarkerSymbolElement(long handle);

  private static native long nativeGetValueAsVectorTileCache(long handle);

  private static native long nativeGetValueAsWFSFeatureTable(long handle);

  private static native long nativeGetValueAsWFSLayerInfo(long handle);

  private static native long nativeGetValueAsWMSFeature(long handle);

  private static native long nativeGetValueAsWMSLayerInfo(long handle);

  private static native long nativeGetValueAsWMSSublayer(long handle);

  private static native long nativeGetValueAsWMTSLayerInfo(long handle);

  private static native long nativeGetValueAsWMTSTileMatrix(long handle);

  private static native long nativeGetValueAsWMTSTileMatrixSet(long handle);
}
