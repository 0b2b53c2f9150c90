/*
 * Wraps one route query as a Callable so it can run on an executor. It builds millimetre start and
 * end coordinates from each point's x and y and its floor level, asks the helper's locator for a
 * path, and copies the native coordinate vector into a Java list.
 */
package com.norlavik.tasks;

import com.norlavik.locator.Coordinate3D;
import com.norlavik.locator.CppVectorOfCoordinate3D;
import com.norlavik.locator.DistanceUnit;
import com.norlavik.model.Floor;
import com.norlavik.model.MapPoint;
import com.norlavik.service.helpers.LocatorHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class PathTask implements Callable {

    @Override
    public Object call() {
        return computePath();
    }

    private MapPoint start, end;
    private Floor startFloor, endFloor;
    private LocatorHelper helper;

    public PathTask(MapPoint start, MapPoint end, Floor startFloor, Floor endFloor, LocatorHelper helper) {
        this.start = start;
        this.end = end;
        this.startFloor = startFloor;
        this.endFloor = endFloor;
        this.helper = helper;
    }

    public List<Coordinate3D> computePath() {
        // Both endpoints use millimetre units, and the floor level becomes the third coordinate.
        CppVectorOfCoordinate3D cpppath = helper.getLocator().calculatePath(
                new Coordinate3D(start.getX(), start.getY(), startFloor.getLevel(), DistanceUnit.mm),
                new Coordinate3D(end.getX(), end.getY(), endFloor.getLevel(), DistanceUnit.mm));

        List<Coordinate3D> path = new ArrayList<Coordinate3D>();
        long size = cpppath.size();
        // The native vector's size is a long, but each element is read by an int index in order,
        // so the list keeps the vector's sequence.
        for(int x=0; x< size; x++){
            path.add(x, cpppath.get(x));
        }

        return path;
    }

}
