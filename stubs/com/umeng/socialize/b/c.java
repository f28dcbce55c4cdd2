// Stands in for umeng's obfuscated platform enum of the QQ package (com.umeng.socialize.b.c).
package com.umeng.socialize.b;

public enum c {
    QQ, QZONE
}
