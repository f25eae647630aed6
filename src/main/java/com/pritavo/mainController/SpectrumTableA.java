/*
 * Models per-channel emission spectra as Gaussian bells sampled every 1 nm from 380 to 759 nm.
 * table is the three-channel set, and its last three rows are all zero. bell and white also supply
 * the rows of CoefficientTables.
 */
package com.pritavo.mainController;

/**
 * Spectrum of the three-channel model (a018-3) for LightChartView: one row per channel in
 * PritaVo.colorTable order, column = wavelength - 380 nm. No measured spectra ship with the app:
 * each row is modelled as a bell curve at its LED colour (white: a blue bell plus a phosphor
 * bell), heights about 100.
 */
public class SpectrumTableA {

    public static final float[][] table = {
            white(),
            bell(455, 12),
            bell(475, 12),
            new float[380],
            new float[380],
            new float[380]
    };

    /** A bell curve of height 100 centred at peak nm with the given width in nm. */
    static float[] bell(int peak, float width) {
        float[] row = new float[380];
        for (int i = 0; i < 380; i++) {
            // d is the distance from the peak measured in widths. At index 75 (455 nm) with peak
            // 455, d is 0 and the value is 100; one width away the value is about 60.7.
            float d = (i + 380 - peak) / width;
            row[i] = (float) (100 * Math.exp(-d * d / 2));
        }
        return row;
    }

    /** White LED: a blue bell with a wide, lower phosphor bell. */
    static float[] white() {
        float[] blue = bell(450, 10);
        float[] phosphor = bell(570, 50);
        for (int i = 0; i < 380; i++) {
            // Adds the phosphor bell at 70 percent in place. At 450 nm the phosphor value is about
            // 5.6, so the blue peak becomes about 103.9.
            blue[i] += 0.7f * phosphor[i];
        }
        return blue;
    }
}
