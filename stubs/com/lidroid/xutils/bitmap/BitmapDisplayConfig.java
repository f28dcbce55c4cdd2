// Stand-in for xUtils' BitmapDisplayConfig, handed to the load callback (no settings are read).
package com.lidroid.xutils.bitmap;

public class BitmapDisplayConfig {
}
