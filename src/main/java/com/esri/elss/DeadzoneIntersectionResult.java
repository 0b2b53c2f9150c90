/*
 * Mutable result of a deadzone test: whether a point lies inside, what kind of edge point was
 * found, and that point. The defaults are outside, undefined, and a null edge point until one is
 * set.
 */
package com.esri.elss;

public class DeadzoneIntersectionResult {
	boolean isInsideDeadzone = false;
	EdgePointType edgePointType = EdgePointType.undefined;
	PointInfo edgePoint;
	
	public enum EdgePointType {
		undefined,
		Intersection,
		Projection
	}
	
	public boolean isInsideDeadzone() {
		return isInsideDeadzone;
	}
	public void setInsideDeadzone(boolean isInsideDeadzone) {
		this.isInsideDeadzone = isInsideDeadzone;
	}
	public EdgePointType getEdgePointType() {
		return edgePointType;
	}
	public void setEdgePointType(EdgePointType edgePointType) {
		this.edgePointType = edgePointType;
	}
	public PointInfo getEdgePoint() {
		return edgePoint;
	}
	public void setEdgePoint(PointInfo edgePoint) {
		this.edgePoint = edgePoint;
	}
}
