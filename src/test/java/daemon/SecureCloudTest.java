/*
 * Runs an Android debug session with TLS on, using a self-signed key pair in a fresh PKCS12 file
 * that serves as both the key store and the trust store.
 */
package daemon;

import static org.junit.Assert.assertEquals;
import static support.TestNet.adb;
import static support.TestNet.command;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import support.TestNet;

public class SecureCloudTest {

    @Test
    public void startsOverHttpsWithSecuredTunnels() throws Exception {
        File keyStore = new File(Files.createTempDirectory("tls").toFile(), "cloud.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cloud",
            "-keyalg", "RSA", "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        // These must be set before startCloud, which picks https when javax.net.ssl.keyStore is
        // set, as CloudStandIn does.
        System.setProperty("javax.net.ssl.keyStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");

        String cloud = TestNet.startCloud("key1", 600, "U1:android");
        int port = TestNet.freePort();
        Daemon.main(new String[] {String.valueOf(port), "true"});
        assertEquals("200 ", command(port, "start&type=android&udid=U1&url=" + cloud + "&accessKey=key1"));
        assertEquals("OKAYOKAYsecure\n", adb(5037, "host:transport:U1", "shell:echo secure"));
        assertEquals("200 ", command(port, "stop&udid=U1"));
    }
}
