/*
 * Pins the behaviour of static helpers in DateTools, StringTools, StringHashTools, ListTools,
 * ArrayTools, MathTools, Percentage, ImageTools and ZipTools with fixed inputs and expected
 * results. The image and zip tests write into temporary directories.
 */
package org.op.tools.misc;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.op.tools.numbers.MathTools;
import org.op.tools.numbers.Percentage;

/** Date, string, list, array, colour, image, maths and zip tools. */
public class MiscToolsTest {

    /**
     * Takes a 1-based month; GregorianCalendar counts months from 0, hence m - 1. The time is
     * local midnight.
     */
    private static Date d(int y, int m, int day) {
        return new GregorianCalendar(y, m - 1, day).getTime();
    }

    @Test
    public void datesStringsListsArraysAndMaths() {
        // Month 4 here is May, since this constructor counts months from 0: 15 May 2023, 13:30.
        GregorianCalendar c = new GregorianCalendar(2023, 4, 15, 13, 30);
        assertEquals(d(2023, 4, 1), DateTools.goToBeginningOfInterval(c.getTime(), 1, DateTools.DETAIL_QUARTERLY));
        assertEquals(d(2024, 1, 1), DateTools.goToBeginningOfInterval(c.getTime(), 1, DateTools.DETAIL_YEARLY));
        // End of February 2023 is one millisecond before 1 March, that is 28 February,
        // 23:59:59.999.
        assertEquals(new Date(d(2023, 3, 1).getTime() - 1), DateTools.setToEndOfMonth(d(2023, 2, 10)));
        // From 15 January to 10 March the bounds are the start, each month start in between, and
        // the end: four dates.
        assertArrayEquals(new Date[] { d(2023, 1, 15), d(2023, 2, 1), d(2023, 3, 1), d(2023, 3, 10) },
                DateTools.getIntervalBounds(DateTools.DETAIL_MONTHLY, d(2023, 1, 15), d(2023, 3, 10)));
        // A null argument is skipped rather than treated as the earliest.
        assertEquals(d(2023, 1, 1), DateTools.earliest(null, d(2023, 1, 1)));
        assertEquals(d(2023, 1, 1), DateTools.min(d(2023, 2, 1), d(2023, 1, 1)));

        // 3723004 ms is 1 h, 2 min, 3 s and 4 ms.
        assertEquals("01:02:03.004", StringTools.getMsToTimeString(3723004));
        // 3725 s is 1 h, 2 min and 5 s.
        assertEquals("1h:02m:05s", StringTools.getSecToTimeString(3725));
        assertEquals("1234.50", StringTools.toString(1234.5, 2));
        Rectangle r = new Rectangle(1, 2, 30, 40);
        assertEquals(r, StringTools.parseRectangle(StringTools.toString(r)));
        assertNull(StringTools.parseRectangle("1,2"));
        assertEquals(2, StringTools.getOccurences("abab", "ab"));
        // Entries are compared trimmed and without case: A is removed by a, and " B" and b
        // collapse into one b.
        assertEquals(Arrays.asList("b", "c"), StringTools.getStringsInL1AndNotInL2(Arrays.asList("A ", " B", "c", "b"), Arrays.asList("a")));
        assertEquals("a.b-c", StringTools.replaceLast("a.b.c", ".", "-"));
        // The expected value is the well-known SHA-1 digest of abc in upper-case hex.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", StringHashTools.hash("abc"));

        // Duplicates are dropped, keeping the order in which values are first seen.
        assertEquals(Arrays.asList("b", "a"), ListTools.getUniqueValues(Arrays.asList("b", "a", "b")));
        java.util.List<String> l = new java.util.ArrayList<>(Arrays.asList("b", "C", "a"));
        ListTools.sort(l);
        // Sorting ignores case, so C comes after b.
        assertEquals(Arrays.asList("a", "b", "C"), l);
        assertEquals(1, ArrayTools.getIndex(new String[] { "x", "y" }, "y"));
        // A null array gives false instead of an exception.
        assertFalse(ArrayTools.contains(null, "y"));
        assertEquals(7, ArrayTools.getMax(new long[] { -3, 7, 2 }));

        assertEquals(5, MathTools.clamp(7, 5, 0));
        // 3 is 2 away from 1 and 1 away from 4, so 4 is returned.
        assertEquals(4.0, MathTools.nearest(3, 1, 4), 0);
        assertTrue(MathTools.equals(1.0, 1.0005));
        Percentage nan = new Percentage(Double.NaN);
        // NaN sorts below any number, even a negative one.
        assertTrue(nan.compareTo(new Percentage(-5)) < 0);
        assertTrue(new Percentage(0.2).compareTo(new Percentage(0.1)) > 0);
    }

    @Test
    public void imagesConvertResizeAndSave() throws IOException {
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 100);
        g.dispose();
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, ImageTools.convert(img, BufferedImage.TYPE_BYTE_GRAY).getType());

        // 200 × 100 scaled into 100 × 100 becomes 100 × 50 centred, with white bars above and
        // below: (50, 10) lies in a bar, (50, 50) in the image.
        BufferedImage res = ImageTools.resize(img, 100, 100, ImageTools.RESIZE_OUTPUT_CENTER);
        assertEquals(100, res.getHeight());
        assertEquals(Color.WHITE.getRGB(), res.getRGB(50, 10));
        assertEquals(Color.RED.getRGB(), res.getRGB(50, 50));
        // Cropping to the image's own shape gives 100 × 50 with no bars.
        assertEquals(50, ImageTools.resize(img, 100, 100, ImageTools.RESIZE_OUTPUT_CROP_TO_IMG_DIMENSION).getHeight());

        File dir = Files.createTempDirectory("imgs").toFile();
        String jpg = new File(dir, "a.jpg").getPath();
        ImageTools.writeJpegToFile(img, jpg, 0.9f);
        BufferedImage back = ImageTools.loadJpeg(jpg);
        assertEquals(200, back.getWidth());
        // JPEG is lossy, so red is checked above 240 rather than for an exact value.
        assertTrue(new Color(back.getRGB(100, 50)).getRed() > 240);
        // an unreadable file gives a copy of the error placeholder
        BufferedImage err = ImageTools.loadJpeg(new File(dir, "missing.jpg").getPath());
        // The placeholder comes from the classpath resource; matching widths shows the missing
        // file was replaced by it.
        BufferedImage placeholder = javax.imageio.ImageIO.read(ImageTools.class.getResource("/org/op/tools/res/img_proc_err.jpg"));
        assertEquals(placeholder.getWidth(), err.getWidth());
    }

    @Test
    public void unzipCreatesMissingFoldersAndRefusesEscapes() throws IOException {
        File dir = Files.createTempDirectory("zips").toFile();
        File zip = new File(dir, "a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("sub/deeper/f.txt"));
            z.write("deep".getBytes());
            z.putNextEntry(new ZipEntry("top.txt"));
            z.write("top".getBytes());
        }
        // out/x does not exist yet; unzip must create it along with sub/deeper.
        File out = new File(dir, "out/x");
        ZipTools.unzip(zip.getPath(), out.getPath());
        assertEquals("deep", new String(Files.readAllBytes(new File(out, "sub/deeper/f.txt").toPath())));
        assertEquals("top", new String(Files.readAllBytes(new File(out, "top.txt").toPath())));

        File evil = new File(dir, "evil.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(evil))) {
            // A ../ entry would resolve outside the target folder.
            z.putNextEntry(new ZipEntry("../escaped.txt"));
            z.write("x".getBytes());
        }
        try {
            ZipTools.unzip(evil.getPath(), out.getPath());
            fail("entry outside the target was accepted");
        } catch (IOException e) {
            // The IOException alone is not enough: no file may have been written outside the
            // target.
            assertFalse(new File(dir, "out/escaped.txt").exists());
        }
    }
}
