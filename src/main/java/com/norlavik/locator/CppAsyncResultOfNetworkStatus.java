/*
 * Wraps a handle to an asynchronous result slot for a NetworkStatus, with set as its only
 * operation. It follows the same owning-handle lifecycle as the other wrappers.
 */
package com.norlavik.locator;

public class CppAsyncResultOfNetworkStatus {
	private transient long cPtr;
	protected transient boolean swigCMemOwn;

	protected CppAsyncResultOfNetworkStatus(long cPtr,
			boolean cMemoryOwn) {
		swigCMemOwn = cMemoryOwn;
		this.cPtr = cPtr;
	}

	protected static long getCPtr(CppAsyncResultOfNetworkStatus obj) {
		return (obj == null) ? 0 : obj.cPtr;
	}

	protected void finalize() {
		delete();
	}

	/**
	 * Flag cleared before release and handle zeroed regardless, so repeated calls release nothing
	 * more.
	 */
	public synchronized void delete() {
		if (cPtr != 0) {
			if (swigCMemOwn) {
				swigCMemOwn = false;
				indoorslocatorJNI
						.delete_CppAsyncResultOfNetworkStatus(cPtr);
			}
			cPtr = 0;
		}
	}

	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj instanceof CppAsyncResultOfNetworkStatus)
			equal = ((CppAsyncResultOfNetworkStatus) obj).cPtr == this.cPtr;
		return equal;
	}

	public int hashCode() {
		return (int) cPtr;
	}

	/**
	 * Sends the constant's int from swigValue(), so a null result throws NullPointerException
	 * here.
	 */
	public void set(NetworkStatus result) {
		indoorslocatorJNI.CppAsyncResultOfNetworkStatus_set(cPtr, this,
				result.swigValue());
	}
}
