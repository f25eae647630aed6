/*
 * Builds two six-row spectrum tables from the modelled curves in SpectrumTableA. The two tables
 * differ only in row 2: lowBandTable has a 475 nm bell there and highBandTable a 405 nm bell.
 */
package com.pritavo.mainController;

/**
 * Spectra of the six-channel models for LightChartView (lowBandTable: a018-6, highBandTable:
 * k003-6), one row per channel in PritaVo.colorTable order, column = wavelength - 380 nm. No
 * measured spectra ship with the app: each row is modelled as a bell curve at its LED colour,
 * heights about 100 (see SpectrumTableA).
 */
public class CoefficientTables {

    /**
     * Each row has 380 entries covering 380 to 759 nm, and a peak at p nm sits at index p - 380.
     * For example, the 660 nm bell peaks at index 280.
     */
    public static final float[][] lowBandTable = {
            SpectrumTableA.white(),
            SpectrumTableA.bell(455, 12),
            SpectrumTableA.bell(475, 12),
            SpectrumTableA.bell(420, 10),
            SpectrumTableA.bell(660, 12),
            SpectrumTableA.bell(520, 15)
    };

    public static final float[][] highBandTable = {
            SpectrumTableA.white(),
            SpectrumTableA.bell(455, 12),
            SpectrumTableA.bell(405, 10),
            SpectrumTableA.bell(420, 10),
            SpectrumTableA.bell(660, 12),
            SpectrumTableA.bell(520, 15)
    };
}
