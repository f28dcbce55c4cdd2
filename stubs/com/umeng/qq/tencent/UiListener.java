// Stands in for Tencent's QQ SDK result listener (IUiListener).
package com.umeng.qq.tencent;

public interface UiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
