package commonutil;

import java.math.BigDecimal;

public class NumberUtil {

    /**
     * Rounds half up to two decimals, e.g. 1.005f gives 1.01f.
     */
    public static float formatNumber(float value) {
        return formatNumber(value, 2);
    }

    public static float formatNumber(double value) {
        return formatNumber((float) value, 2);
    }

    public static float formatNumber(float value, int digits) {
        return new BigDecimal(Float.toString(value)).setScale(digits, BigDecimal.ROUND_HALF_UP).floatValue();
    }
}
