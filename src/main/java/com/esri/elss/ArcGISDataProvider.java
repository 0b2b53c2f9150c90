/*
 * Converts the module's PointInfo and EnvelopeInfo values to and from ArcGIS Runtime geometries,
 * all in the WKID 4326 (WGS 84 longitude/latitude) spatial reference created once in the
 * constructor. Longitude maps to x, latitude to y and floor level to z, and the geodesic helpers
 * measure and offset in meters.
 */
package com.esri.elss;

import android.util.Log;

import com.esri.arcgisruntime.geometry.AngularUnit;
import com.esri.arcgisruntime.geometry.AngularUnitId;
import com.esri.arcgisruntime.geometry.Envelope;
import com.esri.arcgisruntime.geometry.GeodeticCurveType;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.PolylineBuilder;
import com.esri.arcgisruntime.geometry.SpatialReference;

public class ArcGISDataProvider {
	private static final String TAG = "ArcGISDataProvider";
	/**
	 * Square root of two, used to turn a square's side length into its half-diagonal.
	 */
	private static final double sqrt2 = 1.41421356237;
	private final SpatialReference spatialReference;

	public ArcGISDataProvider() {
		spatialReference = SpatialReference.create(4326);
	}
	
	public SpatialReference getSpatialReference() {
		return spatialReference;
	}
	
	public Point toPoint(PointInfo pointInfo) {
		return new Point(pointInfo.getLongitude(), pointInfo.getLatitude(), pointInfo.getFloorLevel(), spatialReference);
	}

	public Envelope toEnvelope(EnvelopeInfo envelopeInfo) {
		return new Envelope(envelopeInfo.getxMin(), envelopeInfo.getyMin(), envelopeInfo.getxMax(), envelopeInfo.getyMax(), spatialReference);
	}

	/**
	 * A point in another spatial reference is projected to WKID 4326 first, and the floor level
	 * comes from the argument rather than from the point's z.
	 */
	public PointInfo toPointInfo(Point p, int floorLevel) {
		if (p.getSpatialReference().getWkid() != spatialReference.getWkid()) {
			p = (Point) GeometryEngine.project(p, spatialReference);
		}
		return new PointInfo(p.getX(), p.getY(), floorLevel);
	}
	
	public double distance(Point p1, Point p2) {
		PolylineBuilder pb = new PolylineBuilder(spatialReference);
		pb.addPoint(p1);
		pb.addPoint(p2);
		// Geodesic length in meters of the two-point line; a negative result is only logged and is
		// still returned to the caller.
		double d = GeometryEngine.lengthGeodetic(pb.toGeometry(),  new LinearUnit(LinearUnitId.METERS), GeodeticCurveType.GEODESIC);
		if (d < 0) {
			Log.e(TAG, "error calculating distance between points");
		}
		return d;
	}
	
	/**
	 * Moves the center half a diagonal (0.5 · radius · √2) along bearings -45 and 135 degrees to
	 * get two opposite corners; for radius 10 each corner lies about 7.07 m away, which gives a
	 * box roughly 10 m on a side.
	 */
	public Envelope createEnvelope(PointInfo pi, double radius) {
		Point p = toPoint(pi);
		Point ne = GeometryEngine.moveGeodetic(p, 0.5 * radius * sqrt2,  new LinearUnit(LinearUnitId.METERS), -45, new AngularUnit(AngularUnitId.DEGREES), GeodeticCurveType.GEODESIC);
		Point sw = GeometryEngine.moveGeodetic(p, 0.5 * radius * sqrt2,  new LinearUnit(LinearUnitId.METERS), 135, new AngularUnit(AngularUnitId.DEGREES), GeodeticCurveType.GEODESIC);
		return new Envelope(ne, sw);
	}
}
