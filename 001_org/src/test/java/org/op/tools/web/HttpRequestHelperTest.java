/*
 * Runs HttpRequestHelper, HttpRequestHelperValidating and HttpImageDownloader against a stub
 * vendor server on a free port that serves files from a temporary folder. setUp writes page.txt
 * and starts the server, and tearDown stops it. The tests check three things. A body comes back on
 * success, and null comes back on a missing file or a closed port. The validating helper retries
 * while its validator throws. Images download directly and through observers, even after fifty
 * failing asynchronous downloads.
 */
package org.op.tools.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.op.tools.threading.ThreadTools;

import com.sun.net.httpserver.HttpServer;

import stubs.VendorServer;

public class HttpRequestHelperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        File files = tmp.newFolder("files");
        Files.writeString(new File(files, "page.txt").toPath(), "hello web");
        server = VendorServer.start(0, files, tmp.newFolder("reports"), "1.0.0", "0.9.0");
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void returnsTheBodyOrNullOnAnErrorStatus() {
        HttpRequestHelper helper = new HttpRequestHelper();
        assertEquals("hello web", helper.executeGetRequest(base + "/files/page.txt"));
        assertNull(helper.executeGetRequest(base + "/files/missing.txt"));
        // nothing listens on the port any more
        server.stop(0);
        // With the server stopped, the request gets no answer and the helper returns null instead
        // of throwing.
        assertNull(helper.executeGetRequest(base + "/files/page.txt"));
    }

    @Test
    public void validatingHelperRetriesWhileTheValidatorRejects() {
        AtomicInteger calls = new AtomicInteger();
        // rejects the first answer, accepts the second
        HttpRequestHelperValidating helper = new HttpRequestHelperValidating((request, response, text) -> {
            // Call 1 gives 1 < 2 and is rejected, call 2 gives 2 and passes, so two calls happen
            // within the three attempts.
            if (calls.incrementAndGet() < 2) {
                throw new HttpResponseValidateException("rejected " + text);
            }
        });
        String url = base + "/files/page.txt";
        assertEquals("hello web", helper.executeRequest(helper.getClient(), helper.GetRequest(url, false), 3));
        assertEquals(2, calls.get());

        // always rejected: null once the attempts are used up
        calls.set(-10);
        assertNull(helper.executeRequest(helper.getClient(), helper.GetRequest(url, false), 2));
        assertEquals(-8, calls.get());
    }

    @Test
    public void downloadsImages() throws Exception {
        // Written into the folder the server serves, so it is reachable as /files/pic.png.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", new File(tmp.getRoot(), "files/pic.png"));
        String url = base + "/files/pic.png";
        HttpImageDownloader downloader = new HttpImageDownloader();
        assertEquals(30, downloader.getImageFromUrl(url).getWidth());
        // as many downloads as the pool has clients, failing at once (no image for the observer) and retrying,
        // leave clients for the next one
        for (int i = 0; i < 50; i++) {
            HttpImageDownloader failing = new HttpImageDownloader();
            failing.ImageDownloadedObservers.add(image -> {
                ThreadTools.sleep(300);
                image.getWidth();
            });
            failing.beginGetImageFromUrl("http://127.0.0.1:1/pic.png");
        }
        BlockingQueue<BufferedImage> got = new LinkedBlockingQueue<>();
        downloader.ImageDownloadedObservers.add(got::add);
        downloader.beginGetImageFromUrl(url);
        // Waits up to 10 seconds for the observer. If nothing arrives, img is null and the next
        // line fails.
        BufferedImage img = got.poll(10, TimeUnit.SECONDS);
        assertEquals(20, img.getHeight());
        // Encoding to bytes and decoding again keeps the width of 30.
        assertEquals(30, ImageByteArray.getImage(ImageByteArray.getBytes(img)).getWidth());
    }
}
