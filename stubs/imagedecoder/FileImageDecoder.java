package imagedecoder;

import android.graphics.ImageDecoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Stand-in for the device's image decoder reading a file. Robolectric's default graphics decode
 * images from bytes and streams but not from a file descriptor, which ImageDecoder uses for a
 * file (so for ThumbnailUtils): this reads the file and hands its bytes to that decoder.
 * Registered in robolectric.properties.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false)
public class FileImageDecoder extends ShadowImageDecoder {
    @Implementation
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(fd);
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) data.write(buf, 0, n);
        return nCreate(data.toByteArray(), 0, data.size(), preferAnimation, src);
    }
}
