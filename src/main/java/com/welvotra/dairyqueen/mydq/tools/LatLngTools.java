/*
 * Computes an approximate square bounding box, in degrees, around a point for a given half side in
 * meters, using the WGS-84 Earth radius at that latitude. Degrees are converted to radians, the
 * meter offset is divided by the local radius for latitude and by the parallel's radius for
 * longitude, and the corners are turned back into degrees as a Bounds pair of LatLng points.
 */
package com.welvotra.dairyqueen.mydq.tools;

import com.google.android.gms.maps.model.LatLng;

public class LatLngTools {
    // WGS84 Ellipsoid

    private static final double WGS84_A = 6378137.0;      // major axis
    private static final double WGS84_B = 6356752.3;      // minor axis

    private static double deg2rad(double degrees) {
        return Math.PI * degrees / 180.0;
    }

    private static double rad2deg(double radians) {
        return 180.0 * radians / Math.PI;
    }

    // Earth radius at a given latitude, according to the WGS-84 ellipsoid [m]
    private static double WGS84EarthRadius(double lat) {
        // Expects latitude in radians and weights the two semi-axes by its cosine and sine; at the
        // equator Bd is 0 and the result reduces to WGS84_A, 6378137 m.
        final double Ad = WGS84_A * Math.cos(lat);
        final double Bd = WGS84_B * Math.sin(lat);
        final double An = Ad * WGS84_A;
        final double Bn = Bd * WGS84_B;

        return Math.sqrt((An * An + Bn * Bn) / (Ad * Ad + Bd * Bd));
    }

    public static Bounds getBounds(double latitudeInDegrees, double longitudeInDegrees, double halfSideMeters) {
        final double lat = deg2rad(latitudeInDegrees);
        final double lon = deg2rad(longitudeInDegrees);
        final double halfSide = halfSideMeters;

        // Radius of Earth at given latitude
        final double radius = WGS84EarthRadius(lat);
        // Radius of the parallel at given latitude
        final double pradius = radius * Math.cos(lat);

        // Arc length over radius gives the angle in radians; e.g. at latitude 0 a half side of
        // 1000 m gives 1000 / 6378137 ≈ 1.568e-4 rad, about 0.00898°. Longitude divides by the
        // smaller parallel radius, so its span widens as latitude grows.
        final double latMin = lat - halfSide / radius;
        final double latMax = lat + halfSide / radius;
        final double lonMin = lon - halfSide / pradius;
        final double lonMax = lon + halfSide / pradius;

        return new Bounds(rad2deg(latMin), rad2deg(lonMin), rad2deg(latMax), rad2deg(lonMax));
    }

    public static Bounds getBounds(LatLng point, double halfSideMeters) {
        return getBounds(point.latitude, point.longitude, halfSideMeters);
    }

    public static class Bounds {

        private final LatLng minPoint;
        private final LatLng maxPoint;

        public Bounds(double minLatitude, double minLongitude, double maxLatitude, double maxLongitude) {
            minPoint = new LatLng(minLatitude, minLongitude);
            maxPoint = new LatLng(maxLatitude, maxLongitude);
        }

        public LatLng getMinPoint() {
            return minPoint;
        }

        public LatLng getMaxPoint() {
            return maxPoint;
        }
    }
}
