// Stand-in for Umpay's quick-pay SDK: the payer's details (none are read).
package com.umpay.quickpay;

public class UmpPayInfoBean {
}
