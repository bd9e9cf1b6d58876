// Stand-in for the support library's exifinterface (com.android.support:exifinterface), which Maven Central does not
// serve and which Picasso 2.71828 reads a local file's rotation with; the AndroidX class underneath.
package android.support.media;

import java.io.IOException;

/** The Exif tags of an image file. */
public class ExifInterface {

    private final androidx.exifinterface.media.ExifInterface exif;

    public ExifInterface(String filename) throws IOException {
        exif = new androidx.exifinterface.media.ExifInterface(filename);
    }

    public int getAttributeInt(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
