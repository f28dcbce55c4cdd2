/*
 * Formats price text with BigDecimal; text that is not a number throws NumberFormatException.
 */
package com.belmerex.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 价格显示：最多两位小数，去掉末尾的0，如"12.50"→"12.5"，"12.00"→"12"，空→"0"
 */
public class PriceFormatter {

    public static String format(String price) {
        if (price == null || price.length() == 0) {
            return "0";
        }
        // toPlainString keeps 100 from printing as 1E+2 after the trailing zeros are stripped.
        return new BigDecimal(price).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
