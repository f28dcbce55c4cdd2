// Stand-in for Glide: a load's priority (loads here all start at once).
package com.bumptech.glide;

public enum Priority {
    NORMAL
}
