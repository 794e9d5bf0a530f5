/*
 * Converts measurements between metric and imperial for four measurement kinds, rounding each
 * result to a given number of decimal places. toMetrics handles input entered in imperial, and
 * fromMetrics handles display of stored metric values. Both functions go through round.
 * Metric-to-metric calls only round the value. An unknown unit system or measurement type is
 * logged and gives NaN.
 */
package com.taltara.divelog.provider;

import android.util.Log;

public class UnitConverter {

    private static final String TAG = "UnitConverter";

    // Unit systems ****************************************************************************
    public final static int METRIC_UNITS = 0;
    /**
     * These two codes are the values stored in the unit-system preference that callers read.
     */
    public final static int IMPERIAL_UNITS = 1;
    // *****************************************************************************************

    // Conversion factors **********************************************************************
    private final static double FT_TO_M_FACTOR = 0.3048;
    /**
     * Each pair is used one way only: the FT/LB/PSI factors in toMetrics and the M/KG/BAR factors
     * in fromMetrics, so a round trip can differ slightly from the input.
     */
    private final static double M_TO_FT_FACTOR = 3.28083;
    private final static double LB_TO_KG_FACTOR = 0.45359;
    private final static double KG_TO_LB_FACTOR = 2.20462;
    private final static double PSI_TO_BAR_FACTOR = 0.0689475728;
    private final static double BAR_TO_PSI_FACTOR = 14.5037738007;
    // *****************************************************************************************

    // Measurement types ***********************************************************************
    public final static int LENGTH = 0;
    /**
     * Chooses the conversion branch. Temperature uses an offset formula instead of a factor.
     */
    public final static int WEIGHT = 1;
    public final static int PRESSURE = 2;
    public final static int TEMPERATURE = 3;
    // *****************************************************************************************

    private UnitConverter() {

    }

    /**
     * Returns the metric equivalent of value given in fromUnitSystem, rounded to decimalPlaces.
     * For example, 100 ft becomes 100 × 0.3048 = 30.48 m.
     */
    public static double toMetrics(int fromUnitSystem, int measureType, double value, int decimalPlaces) {
        // NaN stays the result whenever neither switch assigns a value, so callers get NaN instead
        // of an exception for bad codes.
        double metrics = Double.NaN;
        // Unit systems
        switch (fromUnitSystem) {
            case METRIC_UNITS:
                // Doesn't need conversion
                metrics = round(value, decimalPlaces);
                break;
            case IMPERIAL_UNITS:
                switch (measureType) {
                    case LENGTH:
                        // feet to meters
                        metrics = round((value * FT_TO_M_FACTOR), decimalPlaces);
                        break;
                    case WEIGHT:
                        // lbs to kg
                        metrics = round((value * LB_TO_KG_FACTOR), decimalPlaces);
                        break;
                    case PRESSURE:
                        // psi to bar
                        metrics = round((value * PSI_TO_BAR_FACTOR), decimalPlaces);
                        break;
                    case TEMPERATURE:
                        // fahrenheit to celsius
                        metrics = round((((5.0 / 9.0) * (value - 32))), decimalPlaces);
                        break;
                    default:
                        Log.e(TAG, "Unkown measurement type specified to convert to metrics!");
                        break;
                }
                break;
            default:
                Log.e(TAG, "Unkown unit system specified to convert to metrics!");
                break;
        }

        return metrics;
    }


    /**
     * Mirrors toMetrics: it converts a metric value into toUnitSystem and rounds it. For example,
     * 200 bar becomes 200 × 14.5037738007 ≈ 2900.75 psi.
     */
    public static double fromMetrics(int toUnitSystem, int measureType, double value, int decimalPlaces) {
        double converted = Double.NaN;
        // Unit systems
        switch (toUnitSystem) {
            case METRIC_UNITS:
                // Doesn't need conversion
                converted = round(value, decimalPlaces);
                break;
            case IMPERIAL_UNITS:
                switch (measureType) {
                    case LENGTH:
                        // meters to feet
                        converted = round((value * M_TO_FT_FACTOR), decimalPlaces);
                        break;
                    case WEIGHT:
                        // kg to lbs
                        converted = round((value * KG_TO_LB_FACTOR), decimalPlaces);
                        break;
                    case PRESSURE:
                        // bar to psi
                        converted = round((value * BAR_TO_PSI_FACTOR), decimalPlaces);
                        break;
                    case TEMPERATURE:
                        // celsius to fahrenheit
                        converted = round(((9 * value / 5) + 32), decimalPlaces);
                        break;
                    default:
                        Log.e(TAG, "Unkown measurement type specified to convert metric value to!");
                        break;
                }
                break;
            default:
                Log.e(TAG, "Unkown unit system specified to convert metric value to!");
                break;
        }

        return converted;
    }

    /**
     * Scales by 10^places, rounds to the nearest whole number and scales back. round(1.2345, 2)
     * gives 123.45, which rounds to 123, giving 1.23. With places 0 it rounds to a whole number.
     */
    public static double round(double value, int places) {
        double scaleFactor = Math.pow(10, places);
        // Math.round returns a long, and dividing by the double scale factor turns the result back
        // into a double with the wanted number of decimals.
        return Math.round(value * scaleFactor) / scaleFactor;
    }

}
