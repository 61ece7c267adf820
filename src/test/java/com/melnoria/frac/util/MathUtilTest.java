/*
 * Pins MathUtil's gcd, statistics and angle helpers to hand-worked values, including the guard
 * results for short or zero-spread input.
 */
package com.melnoria.frac.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class MathUtilTest {

    private static final double EPS = 1e-9;

    @ParameterizedTest(name = "gcd({0}, {1}) = {2}")
    @CsvSource({
            "0, 5, 5",       // a zero argument returns the other one
            "-3, 0, -3",     // ... sign included
            "-12, 18, 6",    // abs applied otherwise
            "0.3, 0.2, 0.1"  // floating remainder never hits 0: stops at 1e-10, approximate
    })
    void gcdOfTwo(double a, double b, double expected) {
        assertEquals(expected, MathUtil.gcd(a, b), 1e-9);
    }

    @Test
    void gcdOfMany() {
        assertEquals(0.0, MathUtil.gcd(new double[0]));
        assertEquals(-0.4, MathUtil.gcd(new double[] {-0.4}), "a single value is returned as is");
        // 0.45 and 0.3 are 3 and 2 times 0.15, so 0.15 is the common divisor.
        assertEquals(0.15, MathUtil.gcd(new double[] {0.45, 0.3, 0.15}), 1e-9);
    }

    @Test
    void meanVarianceIsBesselCorrectedAndStandardDeviation() {
        // Sum 40 over 8 gives mean 5; squared deviations 9+1+1+1+0+0+4+16 = 32, divided by n - 1 =
        // 7.
        List<Integer> v = List.of(2, 4, 4, 4, 5, 5, 7, 9);
        assertEquals(5.0, MathUtil.mean(v), EPS);
        assertEquals(32.0 / 7, MathUtil.variance(v), EPS);
        assertEquals(Math.sqrt(32.0 / 7), MathUtil.standardDeviation(v), EPS);
        assertEquals(0.0, MathUtil.mean(List.of()));
        assertEquals(0.0, MathUtil.variance(List.of(7)), "fewer than two samples");
    }

    @Test
    void kurtosisAndSkewnessWithTheirGuards() {
        // mean 0.75, sample std 1.5: z = -0.5 x3, 1.5; moments divide by n = 4
        List<Integer> v = List.of(0, 0, 0, 3);
        // z^4 sums to 3 x 0.0625 + 5.0625 = 5.25; over 4, minus 3, gives excess kurtosis -1.6875.
        assertEquals(5.25 / 4 - 3.0, MathUtil.kurtosis(v), EPS);
        // z^3 sums to 3 x -0.125 + 3.375 = 3.0, and over 4 that is 0.75.
        assertEquals(3.0 / 4, MathUtil.skewness(v), EPS);
        assertEquals(0.0, MathUtil.kurtosis(List.of(1, 2, 3)), "fewer than four samples");
        assertEquals(0.0, MathUtil.kurtosis(List.of(2, 2, 2, 2)), "zero spread");
        assertEquals(0.0, MathUtil.skewness(List.of(2, 2, 2)), "zero spread");
    }

    @Test
    void consistencyAndCoefficientOfVariation() {
        List<Integer> v = List.of(8, 12); // mean 10, std sqrt(8)
        // Deviations of +-2 give variance 8 / 1, so cv = sqrt(8) / 10 ~ 0.283 and consistency = 1
        // - cv ~ 0.717.
        assertEquals(1.0 - Math.sqrt(8) / 10, MathUtil.consistency(v), EPS);
        assertEquals(Math.sqrt(8) / 10, MathUtil.coefficientOfVariation(v), EPS);
        // Mean 50.5 and std ~ 70.0 give cv ~ 1.39, so 1 - cv is negative and is clamped to 0.
        assertEquals(0.0, MathUtil.consistency(List.of(1, 100)), "cv above 1 floors at 0");
        assertEquals(0.0, MathUtil.consistency(List.of(-1, 1)), "zero mean");
        assertEquals(0.0, MathUtil.coefficientOfVariation(List.of(-1, 1)), "zero mean");
    }

    @Test
    void medianOfEvenAndOddSamples() {
        // Sorted 1, 2, 3, 4: the middle pair averages to 2.5.
        assertEquals(2.5, MathUtil.median(List.of(4, 1, 3, 2)));
        assertEquals(2.0, MathUtil.median(List.of(3, 1, 2)));
    }

    @Test
    void outlierRatioUsesTukeyFencesOnIndexQuartiles() {
        // q1 = sorted[2] = 3, q3 = sorted[6] = 7, fences -3 and 13: only 100 lies outside
        assertEquals(0.125, MathUtil.outlierRatio(List.of(100, 1, 2, 3, 4, 5, 6, 7)), EPS);
        assertEquals(0.0, MathUtil.outlierRatio(List.of(1, 2, 100)), "fewer than four samples");
    }

    @ParameterizedTest(name = "wrapAngle({0}) = {1}")
    @CsvSource({"540, 180", "-190, 170", "190, -170", "-540, -180", "90, 90"})
    void wrapAngle(float yaw, float expected) {
        // 540 minus 360 gives 180 and -540 plus 360 gives -180, so both ends of the range are
        // reached, each keeping the input's sign.
        assertEquals(expected, MathUtil.wrapAngle(yaw), 1e-4);
    }

    @ParameterizedTest(name = "angleDifference({0}, {1}) = {2}")
    @CsvSource({"170, -170, 20", "10, 30, 20", "0, 180, 180"})
    void angleDifference(float a, float b, float expected) {
        // 170 and -170 are 20 apart across the +-180 seam, not 340.
        assertEquals(expected, MathUtil.angleDifference(a, b), 1e-4);
    }
}
