/*
 * Wraps a handle to a two-dimensional coordinate whose x and y are Distance values. Construction,
 * comparison, distance, rotation and polar conversion all go through indoorslocatorJNI. New
 * coordinates and distances come back in owning wrappers, while getX and getY return non-owning
 * ones.
 */
package com.norlavik.locator;

public class Coordinate2D {
	private transient long cPtr;
	protected transient boolean swigCMemOwn;

	protected Coordinate2D(long cPtr, boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(Coordinate2D obj) {
		return (obj == null) ? 0 : obj.cPtr;
	}

	protected void finalize() {
		delete();
	}

	/**
	 * Only an owning wrapper releases the coordinate; the flag is cleared and the handle zeroed,
	 * so a later call, including from finalize, does nothing.
	 */
	public synchronized void delete() {
		if (cPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				indoorslocatorJNI.delete_Coordinate2D(cPtr);
			}
			cPtr = 0;
		}
	}

	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof Coordinate2D)
			equal = ((Coordinate2D) obj).cPtr == this.cPtr;
		return equal;
	}

	public int hashCode() {
		return (int) cPtr;
	}

	public void setX(Distance value) {
		indoorslocatorJNI.Coordinate2D_x_set(cPtr, this,
				Distance.getCPtr(value), value);
	}

	/**
	 * The local cPtr shadows the field, hence this.cPtr as the argument. A 0 reply gives null, and
	 * any other reply gives a non-owning Distance whose delete never releases it.
	 */
	public Distance getX() {
		long cPtr = indoorslocatorJNI.Coordinate2D_x_get(this.cPtr, this);
		return (cPtr == 0) ? null : new Distance(cPtr, false);
	}

	public void setY(Distance value) {
		indoorslocatorJNI.Coordinate2D_y_set(cPtr, this,
				Distance.getCPtr(value), value);
	}

	public Distance getY() {
		long cPtr = indoorslocatorJNI.Coordinate2D_y_get(this.cPtr, this);
		return (cPtr == 0) ? null : new Distance(cPtr, false);
	}

	public Coordinate2D() {
		this(indoorslocatorJNI.new_Coordinate2D__SWIG_0(), true);
	}

	/**
	 * unit is converted with swigValue(), so a null unit throws NullPointerException before any
	 * call is made.
	 */
	public Coordinate2D(double x, double y, DistanceUnit unit) {
		this(indoorslocatorJNI.new_Coordinate2D__SWIG_1(x, y,
				unit.swigValue()), true);
	}

	public Coordinate2D(Distance x, Distance y) {
		this(indoorslocatorJNI.new_Coordinate2D__SWIG_2(
				Distance.getCPtr(x), x, Distance.getCPtr(y), y), true);
	}

	/**
	 * Chosen when the argument's static type is Coordinate2D or a subclass, and compares through
	 * indoorslocatorJNI; equals(Object) compares handles only.
	 */
	public boolean equals(Coordinate2D other) {
		return indoorslocatorJNI.Coordinate2D_equals(cPtr, this,
				Coordinate2D.getCPtr(other), other);
	}

	public static Coordinate2D zero() {
		return new Coordinate2D(indoorslocatorJNI.Coordinate2D_zero(),
				true);
	}

	public static Coordinate2D nan() {
		return new Coordinate2D(indoorslocatorJNI.Coordinate2D_nan(), true);
	}

	public Distance distance(Coordinate2D coordinate) {
		return new Distance(indoorslocatorJNI.Coordinate2D_distance(cPtr,
				this, Coordinate2D.getCPtr(coordinate), coordinate), true);
	}

	public Coordinate2D rotate(double radians) {
		return new Coordinate2D(indoorslocatorJNI.Coordinate2D_rotate(cPtr,
				this, radians), true);
	}

	/**
	 * Writes into the caller-supplied PolarCoordinate2D rather than returning a new object.
	 */
	public void toPolarCoordinate(PolarCoordinate2D polarCoordinate) {
		indoorslocatorJNI.Coordinate2D_toPolarCoordinate(cPtr, this,
				PolarCoordinate2D.getCPtr(polarCoordinate), polarCoordinate);
	}
}
