/*
 * Extends Coordinate2D with a floor number. It keeps its own handle in cPtr2 while the base class
 * holds the upcast one, so inherited calls use the base handle and floor calls use cPtr2.
 */
package com.norlavik.locator;

public class Coordinate3D extends Coordinate2D {
	/**
	 * Zeroed by delete, after which floor calls pass 0.
	 */
	private transient long cPtr2;

	protected Coordinate3D(long cPtr2, boolean cMemoryOwn) {
		super(indoorslocatorJNI.Coordinate3D_SWIGUpcast(cPtr2),
				cMemoryOwn);
		this.cPtr2 = cPtr2;
	}

	protected static long getCPtr(Coordinate3D obj) {
		return (obj == null) ? 0 : obj.cPtr2;
	}

	protected void finalize() {
		delete();
	}

	/**
	 * Shares the swigCMemOwn flag declared in Coordinate2D. The flag is cleared once
	 * delete_Coordinate3D runs, so the following super.delete() only zeroes the base handle and
	 * never calls delete_Coordinate2D.
	 */
	public synchronized void delete() {
		if (cPtr2 != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				indoorslocatorJNI.delete_Coordinate3D(cPtr2);
			}
			cPtr2 = 0;
		}
		super.delete();
	}

	/**
	 * Matches only Coordinate3D instances, comparing their cPtr2 handles.
	 */
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof Coordinate3D)
			equal = ((Coordinate3D) obj).cPtr2 == this.cPtr2;
		return equal;
	}

	public int hashCode() {
		return (int) cPtr2;
	}

	public void setFloor(int value) {
		indoorslocatorJNI.Coordinate3D_floor_set(cPtr2, this, value);
	}

	public int getFloor() {
		return indoorslocatorJNI.Coordinate3D_floor_get(cPtr2, this);
	}

	public Coordinate3D() {
		this(indoorslocatorJNI.new_Coordinate3D__SWIG_0(), true);
	}

	public Coordinate3D(double x, double y, int floor, DistanceUnit unit) {
		this(indoorslocatorJNI.new_Coordinate3D__SWIG_1(x, y, floor,
				unit.swigValue()), true);
	}

	public Coordinate3D(Distance x, Distance y, int floor) {
		this(indoorslocatorJNI.new_Coordinate3D__SWIG_2(
				Distance.getCPtr(x), x, Distance.getCPtr(y), y, floor), true);
	}

	public boolean equals(Coordinate3D other) {
		return indoorslocatorJNI.Coordinate3D_equals(cPtr2, this,
				Coordinate3D.getCPtr(other), other);
	}

	public static Coordinate3D zero() {
		return new Coordinate3D(indoorslocatorJNI.Coordinate3D_zero(),
				true);
	}

	public static Coordinate3D nan() {
		return new Coordinate3D(indoorslocatorJNI.Coordinate3D_nan(), true);
	}
}
