/*
 * Serves files from a temporary folder through the stub vendor server and downloads them with
 * FileDownloader, checking content, MD5 handling, progress and zip unpacking. setUp writes a byte
 * pattern as data.bin and as the only entry, tool.bin, of tool.zip. The download helper registers
 * progress and finished observers, starts the asynchronous download and waits up to 30 seconds. It
 * returns the exception the finished observer got, where null means success. Progress values pile
 * up in one field across all downloads of a test.
 */
package org.op.tools.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.VendorServer;

public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private File files;
    private File out;
    /**
     * 250 * 1024 = 256000 bytes.
     */
    private final byte[] data = new byte[250 * 1024];
    /**
     * Copy-on-write because progress observers add from the download thread while the test thread
     * reads.
     */
    private final List<Double> progress = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        files = tmp.newFolder("files");
        out = tmp.newFolder("out");
        for (int i = 0; i < data.length; i++) {
            // i * 31 mod 251 gives a repeating pattern of values 0 to 250, for example 28 at i =
            // 9, so a shifted or truncated copy fails the comparison.
            data[i] = (byte) (i * 31 % 251);
        }
        Files.write(new File(files, "data.bin").toPath(), data);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(files, "tool.zip")))) {
            zos.putNextEntry(new ZipEntry("tool.bin"));
            zos.write(data);
            zos.closeEntry();
        }
        server = VendorServer.start(0, files, tmp.newFolder("reports"), "1.0.0", "0.9.0");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files/" + name;
    }

    /** runs a download and answers what the finished observers got (null = OK) */
    private Exception download(String url, String path, String md5) throws Exception {
        FileDownloader downloader = new FileDownloader();
        // The array lets the lambda store its result; countDown before await makes that write
        // visible to the test thread.
        Exception[] result = new Exception[1];
        CountDownLatch done = new CountDownLatch(1);
        downloader.observerProgress.add(progress::add);
        downloader.observerFinished.add(ex -> {
            result[0] = ex;
            done.countDown();
        });
        downloader.beginDownload(url, path, md5);
        assertTrue("download did not finish", done.await(30, TimeUnit.SECONDS));
        return result[0];
    }

    @Test
    public void downloadsWithMd5CheckAndReportsAMismatch() throws Exception {
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        File target = new File(out, "data.bin");

        // The digest is upper case while HexFormat writes lower case, so the check must ignore
        // case.
        assertNull(download(url("data.bin"), target.getPath(), md5.toUpperCase()));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // progress is a fraction of the announced length, ending at 1
        assertTrue(progress.size() > 1);
        assertTrue(progress.stream().allMatch(p -> p > 0 && p <= 1));
        assertEquals(1.0, progress.get(progress.size() - 1), 1e-9);

        // A digest that differs from the data's reaches the finished observer as
        // DownloadMd5MismatchException.
        Exception wrong = download(url("data.bin"), target.getPath(), "00000000000000000000000000000000");
        assertTrue(wrong instanceof DownloadMd5MismatchException);

        // A file the server lacks reaches the observer as an IOException.
        Exception missing = download(url("nothere.bin"), new File(out, "nothere.bin").getPath(), null);
        assertTrue(missing instanceof java.io.IOException);
    }

    @Test
    public void unpacksAZipDownload() throws Exception {
        String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        File target = new File(out, "tool.bin");

        // The MD5 is that of the unpacked entry, not of the zip, and the target path names the
        // entry.
        assertNull(download(url("tool.zip"), target.getPath(), md5));
        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
        // After unpacking, no file named tool.bin.zip may be left in the output folder.
        assertFalse(new File(out, "tool.bin.zip").exists());
    }
}
