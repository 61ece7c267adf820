package com.melnoria.frac.util;

import java.util.Collection;

/**
 * Math helpers used by the statistical checks.
 *
 * <p>Includes sample statistics (mean, variance, std, kurtosis, skewness),
 * cadence helpers (gcd, GCD-of-many), and a few standard helpers
 * (clamp, angle wrapping, sum/min/max).
 */
public final class MathUtil {

    private MathUtil() {}

    /** Greatest common divisor of two doubles with a tolerance and an iteration cap. */
    public static double gcd(double a, double b) {
        // A zero argument returns the other one unchanged, sign included, because abs is applied
        // only after these checks.
        if (a == 0.0) return b;
        if (b == 0.0) return a;
        a = Math.abs(a);
        b = Math.abs(b);
        double epsilon = 1e-10;
        int maxIter = 100;
        int iter = 0;
        // A floating-point remainder rarely reaches exactly zero, so the loop stops once b drops
        // to 1e-10 or after 100 steps, and the result is approximate.
        while (b > epsilon && iter < maxIter) {
            double tmp = b;
            b = a % b;
            a = tmp;
            iter++;
        }
        return a;
    }

    /** Computes the GCD over an array of doubles. */
    public static double gcd(double[] values) {
        if (values == null || values.length == 0) return 0.0;
        // A single value is returned as is, without abs.
        if (values.length == 1) return values[0];
        double g = values[0];
        for (int i = 1; i < values.length; i++) g = gcd(g, values[i]);
        return g;
    }

    /** Computes the arithmetic mean of a collection of numbers. */
    public static double mean(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        double sum = 0.0;
        for (Number n : values) sum += n.doubleValue();
        return sum / values.size();
    }

    /** Computes the sample variance (Bessel-corrected). */
    public static double variance(Collection<? extends Number> values) {
        // The n - 1 divisor needs at least two samples; fewer returns 0.
        if (values == null || values.size() < 2) return 0.0;
        double mean = mean(values);
        double sum = 0.0;
        for (Number n : values) {
            double diff = n.doubleValue() - mean;
            sum += diff * diff;
        }
        return sum / (values.size() - 1);
    }

    /** Computes the sample standard deviation. */
    public static double standardDeviation(Collection<? extends Number> values) {
        return Math.sqrt(variance(values));
    }

    /** Computes the excess kurtosis — value of 0 = normal distribution. */
    public static double kurtosis(Collection<? extends Number> values) {
        // The z-scores use the sample deviation from standardDeviation, and the moment divides by
        // n. Fewer than four samples or zero spread return 0.
        if (values == null || values.size() < 4) return 0.0;
        double mean = mean(values);
        double std = standardDeviation(values);
        if (std == 0.0) return 0.0;
        double n = values.size();
        double sum4 = 0.0;
        for (Number v : values) {
            double z = (v.doubleValue() - mean) / std;
            sum4 += Math.pow(z, 4);
        }
        return (sum4 / n) - 3.0;
    }

    /** Computes the skewness of the sample. */
    public static double skewness(Collection<? extends Number> values) {
        // Fewer than three samples or zero spread return 0, the same as a perfectly symmetric
        // sample.
        if (values == null || values.size() < 3) return 0.0;
        double mean = mean(values);
        double std = standardDeviation(values);
        if (std == 0.0) return 0.0;
        double n = values.size();
        double sum3 = 0.0;
        for (Number v : values) {
            double z = (v.doubleValue() - mean) / std;
            sum3 += Math.pow(z, 3);
        }
        return sum3 / n;
    }

    /**
     * Consistency = 1 - (std / |mean|), floored at 0. Closer to 1 means highly
     * consistent, closer to 0 means scattered.
     */
    public static double consistency(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        double mean = mean(values);
        // A zero mean would divide by zero, so it returns 0, which reads as fully scattered.
        if (mean == 0.0) return 0.0;
        double std = standardDeviation(values);
        double cv = std / Math.abs(mean);
        // E.g. mean 10 and std 2 give cv 0.2 and consistency 0.8; any cv above 1 floors at 0.
        return Math.max(0.0, 1.0 - cv);
    }

    /** Computes the coefficient of variation (std/|mean|). */
    public static double coefficientOfVariation(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        double mean = mean(values);
        // A zero mean returns 0, the same value a perfectly constant sample gives.
        if (mean == 0.0) return 0.0;
        double std = standardDeviation(values);
        return std / Math.abs(mean);
    }

    /** Computes the median of a sample. */
    public static double median(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        double[] sorted = values.stream()
                .mapToDouble(Number::doubleValue)
                .sorted()
                .toArray();
        int mid = sorted.length / 2;
        if (sorted.length % 2 == 0) {
            // Even-length samples average the two middle values; e.g. {1, 2, 3, 4} gives 2.5.
            return (sorted[mid - 1] + sorted[mid]) / 2.0;
        }
        return sorted[mid];
    }

    /** Fraction of values lying outside 1.5×IQR (Tukey fences). */
    public static double outlierRatio(Collection<? extends Number> values) {
        if (values == null || values.size() < 4) return 0.0;
        double[] sorted = values.stream()
                .mapToDouble(Number::doubleValue)
                .sorted()
                .toArray();
        int n = sorted.length;
        // Quartiles are picked by index without interpolation; e.g. n = 8 uses sorted[2] and
        // sorted[6].
        double q1 = sorted[n / 4];
        double q3 = sorted[3 * n / 4];
        double iqr = q3 - q1;
        double lower = q1 - 1.5 * iqr;
        double upper = q3 + 1.5 * iqr;
        int outliers = 0;
        for (double v : sorted) {
            if (v < lower || v > upper) outliers++;
        }
        // This is a fraction of all values, so the result lies between 0 and 1.
        return (double) outliers / n;
    }

    /** Clamps value between [min, max]. */
    public static double clamp(double value, double min, double max) {
        // If min exceeds max, min wins.
        return Math.max(min, Math.min(max, value));
    }

    /** Returns true if two doubles are within `tolerance` of each other. */
    public static boolean approximatelyEqual(double a, double b, double tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    /** Wraps a yaw angle into the [-180, 180] range. */
    public static float wrapAngle(float yaw) {
        // Java's % keeps the dividend's sign, so the value lies in (-360, 360) before the folds
        // below; e.g. 540 becomes 180 and -190 becomes 170.
        yaw %= 360.0f;
        if (yaw > 180.0f) yaw -= 360.0f;
        if (yaw < -180.0f) yaw += 360.0f;
        return yaw;
    }

    /** Returns the absolute angular difference between two yaws (0–180 range). */
    public static float angleDifference(float a, float b) {
        float diff = Math.abs(a - b);
        // Folds only once, so the inputs must lie within one turn of each other; e.g. 170 and -170
        // give 340, folded to 20.
        if (diff > 180.0f) diff = 360.0f - diff;
        return diff;
    }

    /** Sums a collection of numbers. */
    public static double sum(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        return values.stream().mapToDouble(Number::doubleValue).sum();
    }

    /** Returns the maximum (or 0 if empty). */
    public static double max(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        return values.stream().mapToDouble(Number::doubleValue).max().orElse(0.0);
    }

    /** Returns the minimum (or 0 if empty). */
    public static double min(Collection<? extends Number> values) {
        if (values == null || values.isEmpty()) return 0.0;
        return values.stream().mapToDouble(Number::doubleValue).min().orElse(0.0);
    }
}
