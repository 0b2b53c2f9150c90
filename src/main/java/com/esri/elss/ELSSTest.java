/*
 * Builds a Coordinate from (100, 100, 3) and reads its z field back; testFunction logs the value
 * and testFloor returns it.
 */
package com.esri.elss;

import android.util.Log;

import com.norlavik.shared.Coordinate;

public class ELSSTest {

	public void testFunction() {
		Coordinate coordinate = new Coordinate(100, 100, 3);
		Log.i("testFunction", "Level is "+coordinate.z);
	}
	
	public Integer testFloor() {
		Coordinate coordinate = new Coordinate(100, 100, 3);
		return coordinate.z;
	}
}
