/*
 * Tests SSHTunnel end to end. Each test gets a MINA SSHD on loopback and an echo server. The SSHD
 * accepts the password "secret" or the key held in acceptedKey. options() builds start arguments
 * whose remotes all point at the echo server. The helpers start the plug-in and read the returned
 * localPorts, then check that each port echoes a byte or refuses connections. tearDown stops the
 * plug-in before shutting down both servers.
 */
package de.garderel.cordova;

import static de.garderel.cordova.SSHTunnelExample.exec;
import static de.garderel.cordova.SSHTunnelExample.send;
import static org.junit.Assert.*;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.PublicKey;
import java.util.concurrent.BlockingQueue;

import org.apache.cordova.PluginResult;
import org.apache.cordova.PluginResult.Status;
import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// SSHTunnel run as Cordova runs it, against MINA SSHD and an echo service on 127.0.0.1
@RunWith(RobolectricTestRunner.class)
public class SSHTunnelTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh plug-in and server.
     */
    private SSHTunnel plugin = SSHTunnelExample.plugin();
    private SshServer sshd = SshServer.setUpDefaultServer();
    private ServerSocket echo;
    /**
     * Stays null in the tests that only use password auth.
     */
    private PublicKey acceptedKey;

    @Before
    public void setUp() throws Exception {
        sshd.setHost("127.0.0.1");
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user name is accepted; only the password is checked.
        sshd.setPasswordAuthenticator((user, password, session) -> "secret".equals(password));
        sshd.setPublickeyAuthenticator((user, key, session) -> KeyUtils.compareKeys(key, acceptedKey));
        // Lets the server open the forwarded connections the tunnels need to reach the echo
        // service.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        // Port 0 picks a free port, read back later through getLocalPort().
        echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            // The loop ends once tearDown closes the socket: accept() throws, the exception is
            // swallowed, and isClosed() is then true.
            while (!echo.isClosed()) {
                try (Socket client = echo.accept()) {
                    // Clients are served one at a time, and each connection is echoed until the
                    // client closes its side.
                    client.getInputStream().transferTo(client.getOutputStream());
                } catch (IOException e) {
                }
            }
        }).start();
    }

    @After
    public void tearDown() throws Exception {
        // Stopping first closes the tunnels while their server still runs; this also runs after a
        // failed test.
        exec(plugin, "stop", "[]");
        sshd.stop(true);
        echo.close();
    }

    // Password auth, each remote on the echo service
    private JSONObject options(int remotes) throws Exception {
        JSONArray remote = new JSONArray();

        for (int i = 0; i < remotes; i++)
            remote.put(new JSONObject().put("host", "127.0.0.1").put("port", echo.getLocalPort()));
        return new JSONObject().put("host", "127.0.0.1").put("port", sshd.getPort()).put("user", "tester")
                .put("authType", "password").put("password", "secret").put("privateKeyNotProtected", true)
                .put("remote", remote);
    }

    private PluginResult start(JSONObject options, Status expected) throws Exception {
        PluginResult result = exec(plugin, "start", "[" + options + "]");

        // The plug-in's message is the assertion text, so a failure shows why start answered as it
        // did.
        assertEquals(result.getMessage(), expected.ordinal(), result.getStatus());
        return result;
    }

    private JSONArray localPorts(JSONObject options) throws Exception {
        // An OK answer carries JSON text whose localPorts array holds one port for each remote.
        return new JSONObject(start(options, Status.OK).getMessage()).getJSONArray("localPorts");
    }

    private void assertEchoes(int port) throws IOException {
        try (Socket s = new Socket("127.0.0.1", port)) {
            // The byte travels through the tunnel and the SSH server to the echo service and back,
            // and read() blocks until it returns.
            s.getOutputStream().write(42);
            assertEquals(42, s.getInputStream().read());
        }
    }

    // A closed ServerSocket listens until its thread leaves accept()
    private void assertRefused(int port) throws Exception {
        // Tries up to 20 times, 100 ms apart, which gives about two seconds for the listener to
        // close; the first refusal passes at once.
        for (int i = 0; i < 20; i++) {
            try {
                new Socket("127.0.0.1", port).close();
            } catch (IOException refused) {
                return;
            }
            Thread.sleep(100);
        }
        fail("port " + port + " is still open");
    }

    @Test
    public void tunnelsCarryDataUntilTheNextStartOrStop() throws Exception {
        // Two remotes give two local ports, and both must echo.
        JSONArray first = localPorts(options(2));
        assertEchoes(first.getInt(0));
        assertEchoes(first.getInt(1));

        int second = localPorts(options(1)).getInt(0);
        assertEchoes(second);
        // A port that the second start happened to reuse is skipped, since it now belongs to the
        // live tunnel.
        for (int i = 0; i < 2; i++)
            if (first.getInt(i) != second)
                assertRefused(first.getInt(i));

        // A stop sent during start answers after it and closes its tunnel
        BlockingQueue<PluginResult> started = send(plugin, "start", "[" + options(1) + "]");
        assertEquals(Status.OK.ordinal(), exec(plugin, "stop", "[]").getStatus());
        // poll() does not wait, so this relies on the start result already being in the queue.
        assertRefused(new JSONObject(started.poll().getMessage()).getJSONArray("localPorts").getInt(0));
    }

    @Test
    public void privateKeyWithAndWithoutPassphrase() throws Exception {
        // One RSA key is written three ways: the public half in authorized-keys form, then the
        // private half both unencrypted and encrypted with "passphrase".
        KeyPair key = KeyPair.genKeyPair(new JSch(), KeyPair.RSA, 2048);
        ByteArrayOutputStream pub = new ByteArrayOutputStream(), plain = new ByteArrayOutputStream(),
                locked = new ByteArrayOutputStream();

        key.writePublicKey(pub, "test");
        key.writePrivateKey(plain);
        key.writePrivateKey(locked, "passphrase".getBytes());
        // The public key is parsed back, so the server's authenticator accepts exactly this key.
        acceptedKey = AuthorizedKeyEntry.parseAuthorizedKeyEntry(pub.toString()).resolvePublicKey(null, null, null);

        JSONObject options = options(1).put("authType", "privateKey").put("privKey", plain.toString()).put("privKeyPassword", "");
        assertEchoes(localPorts(options).getInt(0));

        // The same options object is changed in place, so host, port and remote carry over.
        options.put("privateKeyNotProtected", false).put("privKey", locked.toString()).put("privKeyPassword", "passphrase");
        assertEchoes(localPorts(options).getInt(0));

        options.put("privKeyPassword", "wrong");
        // A wrong passphrase must come back as an ERROR with this exact message.
        assertEquals("Incorrect passphrase provided.", start(options, Status.ERROR).getStrMessage());
    }

    @Test
    public void errorsAnswerTheirMessageAndUnknownActionsAreRefused() throws Exception {
        JSONObject options = options(1).put("password", "wrong");
        // A rejected password comes back as an error whose text starts with "Auth fail".
        assertTrue(start(options, Status.ERROR).getStrMessage().startsWith("Auth fail"));

        options.remove("host");
        // A missing host is reported with the JSONException text as the error message.
        assertTrue(start(options, Status.ERROR).getStrMessage().startsWith("org.json.JSONException: No value for host"));

        // Unknown actions make execute return false, so exec gives null and no result is awaited.
        assertNull(exec(plugin, "restart", "[]"));
    }
}
