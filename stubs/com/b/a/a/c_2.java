// Stand-in for xUtils (obfuscated com.b.a.*): BitmapDisplayConfig, handed to the load callback (no settings are read).
package com.b.a.a;

public class c_2 {
}
