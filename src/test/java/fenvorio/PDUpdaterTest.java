/*
 * Exercises the updater end to end in a child JVM, fed by a local HTTP server whose handlers each
 * test registers before starting the child. The arguments are entries of the form
 * "url##name##dir/", joined by "##_##", followed by a "touch" callback command. Each test waits
 * for exit status 0, then checks which files landed in a fresh temporary folder and that the
 * callback created "called back". Tests of the window start WindowDriver instead, and closing the
 * child's standard input tells it to act.
 */
package fenvorio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/*
 * Runs the program in a child JVM, as it is started, since it ends with System.exit.
 */
public class PDUpdaterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    /**
     * Reassigned by every start call, so it holds the merged output of the latest child only.
     */
    private File output;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system choose a free loopback port, and url() reads it back, so no fixed
        // port can clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, final byte[] body) {
        server.createContext(path, exchange -> {
            // The declared length equals the body length, so a client can read the whole body and
            // see it end cleanly.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Process start(String mainClass, String... args) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        output = folder.newFile();
        // Standard error is merged into the same temp file that the last test searches.
        return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    }

    private void assertExits(Process process) throws Exception {
        assertTrue("the program did not end", process.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, process.exitValue());
    }

    /* The callback's argument holds a space: it creates "called back" in dir. */
    private String callBack(File dir) {
        return "touch##" + dir + "/called#_SPACE_#back";
    }

    private void assertCalledBack(File dir) throws InterruptedException {
        File calledBack = new File(dir, "called back");
        // Polls up to 50 times at 100 ms, about 5 seconds, because the touch command can finish
        // after the updater itself exits.
        for (int i = 0; i < 50 && !calledBack.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue("the callback did not run with its argument whole", calledBack.exists());
    }

    @Test
    public void updateSavesEachFileThenRunsTheCallBack() throws Exception {
        byte[] small = "first file".getBytes("UTF-8");
        byte[] large = new byte[200 * 1024];
        // Seed 1 makes the 200 KiB body the same on every run.
        new Random(1).nextBytes(large);
        serve("/a.txt", small);
        serve("/b.bin", large);
        File dir = folder.newFolder();

        assertExits(start("fenvorio.PDUpdater",
                url("/a.txt") + "##a.txt##" + dir + "/##_##" + url("/b.bin") + "##b#_SPACE_#file.bin##" + dir + "/",
                callBack(dir)));

        assertCalledBack(dir);
        assertArrayEquals(small, Files.readAllBytes(new File(dir, "a.txt").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(dir, "b file.bin").toPath()));
    }

    @Test
    public void aFailedFileStopsTheUpdateAndRunsTheCallBack() throws Exception {
        serve("/a.txt", "first file".getBytes("UTF-8"));
        // Binding and then closing a socket yields a port with no listener, so the request for
        // down.txt is refused.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String down = "http://127.0.0.1:" + closed.getLocalPort() + "/down.txt";
        closed.close();
        server.createContext("/cut.txt", exchange -> {
            // Declares 100 bytes but sends only 10 before closing, so the download is cut short.
            exchange.sendResponseHeaders(200, 100);
            exchange.getResponseBody().write(new byte[10]);
            exchange.close();
        });
        // Covers four failing first entries: a refused connection, an entry lacking its third "##"
        // field, a path with no handler (which gets a 404), and a truncated body. In each case the
        // good a.txt entry after it must not be saved.
        String[] firstEntries = {down + "##down.txt##", url("/a.txt") + "##a.txt", url("/missing.txt") + "##missing.txt##",
                url("/cut.txt") + "##cut.txt##"};

        for (String firstEntry : firstEntries) {
            File dir = folder.newFolder();
            assertExits(start("fenvorio.PDUpdater",
                    firstEntry + dir + "/##_##" + url("/a.txt") + "##a.txt##" + dir + "/", callBack(dir)));

            assertCalledBack(dir);
            List<String> saved = new ArrayList<>(Arrays.asList(dir.list()));
            saved.remove("cut.txt"); // a cut download stays partial, as a cancelled one does
            assertEquals(Arrays.asList("called back"), saved);
        }
    }

    @Test
    public void cancelStopsTheDownloadAndRunsTheCallBack() throws Exception {
        final CountDownLatch requested = new CountDownLatch(1);
        // The handler waits on this latch, holding the response open at 1000 of 1000000 bytes
        // until the child has exited.
        final CountDownLatch finished = new CountDownLatch(1);
        server.createContext("/stall.bin", exchange -> {
            exchange.sendResponseHeaders(200, 1000000);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[1000]);
            body.flush();
            requested.countDown();
            try {
                finished.await(30, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
            exchange.close();
        });
        File dir = folder.newFolder();

        Process process = start("fenvorio.WindowDriver", "Cancel",
                url("/stall.bin") + "##stall.bin##" + dir + "/", callBack(dir));
        assertTrue("the download did not start", requested.await(30, TimeUnit.SECONDS));
        // Reaching end of input lets WindowDriver go on to click Cancel while the download stalls.
        process.getOutputStream().close();
        assertExits(process);
        finished.countDown();

        assertCalledBack(dir);
        // A file shorter than the declared length shows that the download stopped early.
        assertTrue(new File(dir, "stall.bin").length() < 1000000);
    }

    @Test
    public void withoutArgumentsShowsNoUpdatesUntilClosed() throws Exception {
        // No arguments follow the label text, so PDUpdater gets an empty array. The window titled
        // "Updater" is expected to show this label.
        Process process = start("fenvorio.WindowDriver", "No Updates Found.");
        process.getOutputStream().close();
        assertExits(process);

        assertTrue(new String(Files.readAllBytes(output.toPath()), "UTF-8").contains("found in window: Updater"));
    }
}
