/*
 * Tests DMDExif.copyExif on JPEGs built in memory with ImageIO and tagged through ExifInterface on
 * a temp file. The merged result must keep the destination's pixels and size tags and its own
 * destination-only tags, while taking the source's other tags. It must be null when the
 * destination bytes are not a JPEG.
 */
package com.welletor.dmd_lib;

import android.content.Context;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** DMDExif.copyExif. */
@RunWith(RobolectricTestRunner.class)
public class DMDExifTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void copyExifGivesDestinationPixelsWithSourceTagsButNotSizeTags() throws Exception {
        // The source is red and claims 4000x3000; orientation 6 is set to check that it carries
        // over.
        byte[] src = jpeg(64, 48, 0xff0000, "Make", "SrcMake", "Model", "SrcModel", "Orientation", "6",
                "PixelXDimension", "4000", "PixelYDimension", "3000");
        // The destination is blue and smaller, with its own Make and an Artist tag that the source
        // lacks.
        byte[] dst = jpeg(32, 16, 0x0000ff, "Make", "DstMake", "Artist", "DstArtist", "PixelXDimension", "32",
                "PixelYDimension", "16");

        byte[] result = DMDExif.copyExif(context, src, dst);

        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(result));
        assertEquals("SrcMake", exif.getAttribute("Make"));
        assertEquals("SrcModel", exif.getAttribute("Model"));
        assertEquals(6, exif.getAttributeInt("Orientation", 0));
        assertEquals("DstArtist", exif.getAttribute("Artist"));
        // Width and length come from the destination's 32x16 pixels, not from the source's tags.
        assertEquals(32, exif.getAttributeInt("ImageWidth", 0));
        assertEquals(16, exif.getAttributeInt("ImageLength", 0));
        assertEquals(32, exif.getAttributeInt("PixelXDimension", 0));
        assertEquals(16, exif.getAttributeInt("PixelYDimension", 0));
        // Samples the centre pixel: red near 0 and blue near 255, within 16 for JPEG rounding,
        // shows that the blue destination image survived.
        int rgb = ImageIO.read(new ByteArrayInputStream(result)).getRGB(16, 8);
        assertEquals(0, rgb >> 16 & 0xff, 16);
        assertEquals(255, rgb & 0xff, 16);
    }

    @Test
    public void copyExifReturnsNullWhenDestinationIsNoJpeg() throws Exception {
        assertNull(DMDExif.copyExif(context, jpeg(8, 8, 0, "Make", "SrcMake"), "not a jpeg".getBytes()));
    }

    /**
     * saveAttributes needs a file-backed ExifInterface, so each image is written to a temp file,
     * tagged there and read back as bytes.
     */
    private byte[] jpeg(int width, int height, int rgb, String... tags) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        File file = File.createTempFile("exif", ".jpg");
        file.deleteOnExit();
        Files.write(file.toPath(), out.toByteArray());
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        // Tags come as name-value pairs.
        for (int i = 0; i < tags.length; i += 2) exif.setAttribute(tags[i], tags[i + 1]);
        exif.saveAttributes();
        return Files.readAllBytes(file.toPath());
    }
}
