package com.belmerex.contract;

/**
 * 公用接口<br>
 */
public interface BaseContract {
}
