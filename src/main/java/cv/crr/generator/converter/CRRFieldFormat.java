package cv.crr.generator.converter;

/**
 * Represents CRR possible field formats.
 *
 */
public enum CRRFieldFormat {
    /**
     * Reordering or inserting constants changes the ordinal() and values() order that callers may
     * rely on.
     */
    DATE, DATETIME, DATETIME_SECOND, DATETIME_T, ALPHA, NUM, N2V4, S4V4, S4V5, S12V0, S16V2, S5V9;
}
