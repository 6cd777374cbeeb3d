/*
 * Measures the ground distance between two latitude/longitude pairs in degrees, each way returning
 * kilometres: haversine and the law of cosines on a sphere of mean radius, an equirectangular
 * approximation, and Vincenty's iteration on the WGS-84 ellipsoid, which falls back to haversine
 * when it does not converge. The last method only multiplies time by speed. Only constants are
 * kept, so one instance can serve any caller.
 */
package com.garbenor.chauffeurdrive.driver.computedistance;

/**
 * Distances between two points given in degrees, in kilometres.
 */
public class DistanceComputeImpl implements DistanceComputeInterface {
    /** Mean earth radius, km. */
    private static final double EARTH_RADIUS = 6371.0088;
    /** WGS-84 ellipsoid: semi-major axis (km) and flattening. */
    private static final double WGS84_A = 6378.137;
    /**
     * With WGS84_A this gives the polar radius b = a(1 − f), about 6356.752 km, used by the
     * ellipsoid method.
     */
    private static final double WGS84_F = 1 / 298.257223563;

    /**
     * Haversine formula on the sphere.
     */
    @Override
    public double getDistance(double startLat, double startLng, double currentLat, double currentLng) {
        double dLat = Math.toRadians(currentLat - startLat);
        double dLng = Math.toRadians(currentLng - startLng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(startLat))
                * Math.cos(Math.toRadians(currentLat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Clamping sqrt(a) to 1 keeps rounding from handing asin a value above 1, which would give
        // NaN. Example: one degree of latitude gives sqrt(a) ≈ 0.0087265, and 2 × 6371.0088 ×
        // 0.0087265 ≈ 111.19 km.
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * Vincenty's inverse formula on the WGS-84 ellipsoid; the haversine distance where it does
     * not converge (nearly antipodal points).
     */
    @Override
    public double getAccurancyDistance(double startLat, double startLng, double currentLat, double currentLng) {
        double b = WGS84_A * (1 - WGS84_F);
        double l = Math.toRadians(currentLng - startLng);
        // Reduced latitudes on the auxiliary sphere.
        double u1 = Math.atan((1 - WGS84_F) * Math.tan(Math.toRadians(startLat)));
        double u2 = Math.atan((1 - WGS84_F) * Math.tan(Math.toRadians(currentLat)));
        double sinU1 = Math.sin(u1), cosU1 = Math.cos(u1), sinU2 = Math.sin(u2), cosU2 = Math.cos(u2);
        double lambda = l, sinSigma, cosSigma, sigma, cos2Alpha, cos2SigmaM;
        // Each round refines the longitude difference lambda; 200 rounds bound the loop when it
        // does not settle.
        for (int i = 0; i < 200; i++) {
            double sinLambda = Math.sin(lambda), cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt(Math.pow(cosU2 * sinLambda, 2)
                    + Math.pow(cosU1 * sinU2 - sinU1 * cosU2 * cosLambda, 2));
            // A zero sinSigma returns 0 at once, which also avoids dividing by it below.
            if (sinSigma == 0) return 0;
            cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda;
            sigma = Math.atan2(sinSigma, cosSigma);
            double sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cos2Alpha = 1 - sinAlpha * sinAlpha;
            // cos2Alpha is 0 for a line along the equator; cos2SigmaM is then set to 0 instead of
            // dividing by zero.
            cos2SigmaM = cos2Alpha == 0 ? 0 : cosSigma - 2 * sinU1 * sinU2 / cos2Alpha;
            double c = WGS84_F / 16 * cos2Alpha * (4 + WGS84_F * (4 - 3 * cos2Alpha));
            double previous = lambda;
            lambda = l + (1 - c) * WGS84_F * sinAlpha
                    * (sigma + c * sinSigma * (cos2SigmaM + c * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)));
            // Converged when lambda moves less than 1e-12 radians; the series below then turns the
            // angle sigma into kilometres on the ellipsoid.
            if (Math.abs(lambda - previous) < 1e-12) {
                double uSq = cos2Alpha * (WGS84_A * WGS84_A - b * b) / (b * b);
                double bigA = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)));
                double bigB = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)));
                double deltaSigma = bigB * sinSigma * (cos2SigmaM + bigB / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM)
                        - bigB / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM * cos2SigmaM)));
                return b * bigA * (sigma - deltaSigma);
            }
        }
        // Reached only after 200 rounds without convergence.
        return getDistance(startLat, startLng, currentLat, currentLng);
    }

    /**
     * Equirectangular approximation: good for short distances.
     */
    @Override
    public double getShortDistance(double startLat, double startLng, double currentLat, double currentLng) {
        // The longitude difference is shrunk by the cosine of the mean latitude, so x and y become
        // comparable before Pythagoras.
        double x = Math.toRadians(currentLng - startLng) * Math.cos(Math.toRadians((startLat + currentLat) / 2));
        double y = Math.toRadians(currentLat - startLat);
        return EARTH_RADIUS * Math.sqrt(x * x + y * y);
    }

    /**
     * Spherical law of cosines: good for long distances.
     */
    @Override
    public double getLongDistance(double startLat, double startLng, double currentLat, double currentLng) {
        double p1 = Math.toRadians(startLat), p2 = Math.toRadians(currentLat);
        double cos = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(Math.toRadians(currentLng - startLng));
        // Rounding can push cos just past ±1, where acos gives NaN; the clamp keeps identical
        // points at 0 km.
        return EARTH_RADIUS * Math.acos(Math.max(-1, Math.min(1, cos)));
    }

    /**
     * Distance covered in the given time at the given speed, in the units of both.
     */
    @Override
    public double getDistanceBySpeed(double time, double speed) {
        return time * speed;
    }
}
