/*
 * Holds static library facts and the decode-mode enums that other classes turn into native integer
 * codes. createHandle hands a DecodeType's code to native code and returns the resulting handle,
 * which Converter passes to its VideoFunction. DecodeType maps between constants and codes in both
 * directions, and Rgb565Format supplies the pixel-format value that Converter passes to the native
 * conversion.
 */
package telvezo.owlift;

/**
 * 
 * <p>Static information about the OWLIFT library: version, key and decode types</p>
 *
 */
public class OwliftInfo {

    public static long createHandle(OwliftInfo.DecodeType t) {
        return OwliftUsbJNI.createHandle(t.getCode());
    }

    public static byte[] getKey() {
        // Returns the array itself, so a change made through it is seen by every later caller.
        return KEY;
    }

    private static final String VERSION = "1.3.0.0";

    private static byte[] KEY = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    public static String getVersion() {
        return VERSION;
    }

    /**
     * Each palette uses a block of codes: 60s for gray, 70s for blue-orange and 80s for rainbow.
     * The last digit is 0 for the plain mode and 1 or 2 for the non-linear or linear AGC variant
     * named by the constant.
     */
    public enum DecodeType {
        /**
         * Unknown decode type
         */
        OWDECODETYPE_UNKNOWN(-1),
        /**
         * Gradational 16-Steps Monochrome Mode
         */
        OWDECODETYPE_GRAY_16(60),
        OWDECODETYPE_NON_LINEAR_AGC_GRAY_16(61),
        OWDECODETYPE_LINEAR_AGC_GRAY_16(62),
        /**
         * Blue-Orange Mode
         */
        OWDECODETYPE_BLUE_ORANGE_16(70),
        OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16(71),
        OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16(72),
        /**
         * Rainbow 16-Steps Mode
         */
        OWDECODETYPE_RAINBOW_16(80),
        OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16(81),
        OWDECODETYPE_LINEAR_AGC_RAINBOW_16(82);

        private int code;

        private DecodeType(int code) {
            this.code = code;
        }

        /**
         * get the native code of the enum value
         * @return value
         */
        public int getCode() {
            return code;
        }

        /**
         * get DecodeType value from code
         * @param code - native code of the enum value
         * @return DecodeType value
         */
        public static OwliftInfo.DecodeType fromCode(final int code) {
            // Defaults to UNKNOWN, so an unlisted code such as 65 gives the same result as -1.
            OwliftInfo.DecodeType ret = OWDECODETYPE_UNKNOWN;
            // Compares against each constant's code in turn; a new constant needs its own branch
            // here, or fromCode will never return it.
            if (code == OwliftInfo.DecodeType.OWDECODETYPE_UNKNOWN.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_UNKNOWN;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_GRAY_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_GRAY_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_GRAY_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_GRAY_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_BLUE_ORANGE_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_BLUE_ORANGE_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_BLUE_ORANGE_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_BLUE_ORANGE_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_RAINBOW_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_RAINBOW_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_NON_LINEAR_AGC_RAINBOW_16;
            } else if (code == OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16.getCode()) {
                ret = OwliftInfo.DecodeType.OWDECODETYPE_LINEAR_AGC_RAINBOW_16;
            }
            return ret;
        }
    }

    public static enum Rgb565Format {
        /**
         * RGB565 pixel format
         */
        RGB565(1);

        private int value;

        private Rgb565Format(int value) {
            this.value = value;
        }

        /**
         * Protected on a nested enum, so code in the same package can reach it; e.g.
         * Converter.convert passes this value, 1, to the native conversion.
         */
        protected int getValue() {
            return value;
        }
    }
}
