/*
 * Sends the daemon's non-debugging commands over its HTTP interface and checks the exact answers.
 * These include the iOS symbol commands, run against folders under a temporary directory.
 */
package daemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static support.TestNet.command;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;

import support.TestNet;

public class DaemonCommandsTest {
    private static int port;

    @BeforeClass
    public static void startDaemon() throws Exception {
        port = TestNet.freePort();
        Daemon.main(new String[] {String.valueOf(port)});
    }

    private static String encode(File file) {
        // Paths travel in the query string, so they are URL-encoded; the space in "iOS
        // DeviceSupport" needs it.
        return URLEncoder.encode(file.getPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void answersAsTheSwitchSays() throws Exception {
        assertEquals("200 Connection to website is now approved in your browser!", command(port, "test"));
        assertEquals("200 ALIVE", command(port, "is_alive"));
        assertEquals("200 1.0.0", command(port, "get_version"));
        assertEquals("400 Unknown Command", command(port, "no_such_command"));
    }

    @Test
    public void generatesChecksUploadsAndDeletesSymbols() throws Exception {
        File root = Files.createTempDirectory("symbols").toFile();
        // The symbols folder ends in the Xcode DeviceSupport layout under the temporary root; the
        // root itself is rejected as a destination below.
        File symbols = new File(root, "Library/Developer/Xcode/iOS DeviceSupport");
        String dest = encode(symbols);

        assertEquals("200 ", command(port, "generate_symbols&version=17.0&xcodeVersion=15.1&dest=" + dest));
        File version = new File(symbols, "17.0");
        // Generating writes a version folder whose Info.plist holds the given xcodeVersion as
        // Version, plus a .finalized marker.
        NSDictionary plist = (NSDictionary) PropertyListParser.parse(new File(version, "Info.plist"));
        assertEquals("15.1", plist.get("Version").toJavaObject());
        assertTrue(new File(version, ".finalized").exists());
        assertTrue(command(port, "generate_symbols&version=17.0&xcodeVersion=15.1&dest=" + dest)
            .startsWith("400 GENERATE_IOS_SYMBOLS: symbols already exist"));
        assertTrue(command(port, "generate_symbols&version=17.0&xcodeVersion=15.1&dest=" + encode(root))
            .contains("Destination path is not valid"));

        assertEquals("200 {\"path\":\"" + symbols.getPath() + "\",\"exists\":true}",
            command(port, "check_symbols&version=17.0&path=" + dest));
        // Without a path the answer is an empty JSON list.
        assertEquals("200 []", command(port, "check_symbols&version=17.0"));
        assertEquals("400 Missing parameter in CHECK_IOS_SYMBOLS command", command(port, "check_symbols&path=" + dest));

        File upload = new File(root, "upload/16.4");
        Files.createDirectories(upload.toPath());
        Files.writeString(new File(upload, "Info.plist").toPath(), "x");
        // src is the upload folder that holds the 16.4 version folder, which arrives as
        // symbols/16.4/Info.plist.
        assertEquals("200 ", command(port, "upload_symbols&src=" + encode(upload.getParentFile()) + "&dest=" + dest));
        assertTrue(new File(symbols, "16.4/Info.plist").exists());

        assertEquals("200 ", command(port, "delete_symbols&version=17.0&dir=" + dest));
        assertFalse(version.exists());
        // version is required for delete, as it is for check_symbols.
        assertEquals("400 Missing parameter in DELETE_IOS_SYMBOLS command", command(port, "delete_symbols&dir=" + dest));
    }
}
