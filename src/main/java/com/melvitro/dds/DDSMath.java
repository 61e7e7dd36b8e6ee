/*
 * Geographic helpers for mock GPS routes: distance gives the great-circle distance between two
 * coordinates by the spherical law of cosines, and interpolate densifies a waypoint list into
 * GPS-provider Locations, spacing them with a flat-earth approximation of each segment's length.
 */
package com.melvitro.dds;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

public final class DDSMath {

	private static final int METERS_IN_LATITUDE = 111111; // value for 1 deg of lat
	/**
	 * Cap on interpolated points; at this size the loops stop adding intermediate points.
	 */
	private static final int MAX_PTS = 100000;

    /**
    * Compute shortest distance between two points on the earth
    *
    * @param double lat1
    * @param double lon1
    * @param double lat2
    * @param double lon2
    * @param char unit
    * @return double
    */
	public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math
                .cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        dist = Math.acos(Math.min(dist, 1.0)); // rounding can push the cosine of a zero arc above 1
        dist = Math.toDegrees(dist);
        // Degrees of arc times 60 nautical miles per degree times 1.1515 gives statute miles,
        // returned for any unit but 'K' or 'N'; points 1 degree apart on one meridian give 69.09
        // miles, or 111.19 with 'K'.
        dist = dist * 60 * 1.1515;
        if (unit == 'K') {
            dist = dist * 1.609344;
        } else if (unit == 'N') {
            dist = dist * 0.8684;
        }
        return (dist);
	}
	
	/*
    * Interpolate the distance in between two points
    * 
    * @param List<Location> path
    * @param double spacing
    * @return List<Location>
	*/
	public static List<Location> interpolate(List<Location> path, double spacing) {
		
		
        // Each consecutive pair is one segment, so fewer than two points return an empty list;
        // intermediate points are linear in degrees, at j/n of the way along, starting at the
        // segment's first point.
        double lat1, lng1, lat2, lng2;
        List<Location> interpolatedPath = new ArrayList();
		for (int i = 0; i < path.size() - 1; i++) {
            lat1 = path.get(i).getLatitude();
            lng1 = path.get(i).getLongitude();
            lat2 = path.get(i + 1).getLatitude();
            lng2 = path.get(i + 1).getLongitude();
            double cosLat = Math.cos(lat1 * Math.PI / 180);
            double x = lat2 - lat1;
            double y = lng2 - lng1;
            // longitude degrees shrink with the cosine of the latitude
            double d = Math.sqrt(x * x + cosLat * cosLat * y * y) * METERS_IN_LATITUDE;
            double t = Math.abs(Math.atan2(y, x) * 180 / Math.PI);
            // E.g. 0.001 degrees of latitude apart at one longitude gives d near 111 m, so spacing
            // 10 yields n = 11; a segment shorter than spacing adds nothing.
            int n = (int) (d / spacing);
            // The first segment and the last three (only the last one for paths of four points or
            // fewer) are sampled every 4 m instead and also add their endpoint; with 10 points
            // these are segments 0 and 6 to 8.
            int maxSize = (path.size() - 4 > 0) ? path.size() - 4 : path.size() - 2;
            if (i >= maxSize || i == 0) {
                n = (int) (d / 4);
                for (int j = 0; j < n; j++) {
                    if (interpolatedPath.size() < MAX_PTS) {
                        Location loc = new Location(LocationManager.GPS_PROVIDER);
                        loc.setLatitude((((lat2 - lat1) * j) / n) + lat1);
                        loc.setLongitude(((((lng2 - lng1) * j) / n) + lng1));
                        loc.setAccuracy(1.0F);
                        interpolatedPath.add(loc);
                    }
                }
                Location l = new Location(LocationManager.GPS_PROVIDER);
                l.setLatitude(lat2);
                l.setLongitude(lng2);
                l.setAccuracy(1.0F);
                interpolatedPath.add(l);
                continue;
            }
            for (int j = 0; j < n; j++) {
                if (interpolatedPath.size() < MAX_PTS) {
                    Location loc = new Location(LocationManager.GPS_PROVIDER);
                    loc.setLatitude((((lat2 - lat1) * j) / n) + lat1);
                    loc.setLongitude(((((lng2 - lng1) * j) / n) + lng1));
                    loc.setAccuracy(1.0F);
                    interpolatedPath.add(loc);
                }
            }
        }
        return interpolatedPath;
	}
            
}
