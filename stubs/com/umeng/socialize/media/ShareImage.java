// Stands in for umeng's share image (the type of media.c.d() and media.i.n()): a local image file.
package com.umeng.socialize.media;

import java.io.File;

public class ShareImage {
    final File file;

    public ShareImage(File file) {
        this.file = file;
    }

    /** The local file of the image, null when there is none. */
    public Object k() {
        return file;
    }
}
