// Stands in for Tencent's QQ SDK error (UiError): the message of a failed request.
package com.umeng.qq.tencent;

public class UiError {
    public String errorMessage;
}
