/*
 * Opens SSH connections from a Cordova app and forwards local ports through them to remote
 * host:port pairs. execute sends "start" and "stop" to methods that queue their work on a
 * single-thread executor, so jobs run one at a time in arrival order. A start job disconnects any
 * open sessions, reads the options object, and opens one session per "remote" entry. Each session
 * forwards a system-chosen local port, and the job replies with those ports. A stop job
 * disconnects everything and replies OK; both jobs replace the shared sessions list after
 * teardown.
 */
package de.garderel.cordova;

import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.spongycastle.jce.provider.BouncyCastleProvider;

public class SSHTunnel extends CordovaPlugin {

    // Plugin namespace
    static final String LOG_TAG = "SSHTunnel";

    /**
     * One JSch instance serves every start; its identities are cleared at the beginning of each
     * start job.
     */
    private JSch jsch;
    /**
     * Holds the sessions from the latest start; read and replaced only inside executor jobs.
     */
    private List<Session> sessions;
    // Runs start and stop in turn
    private static final ExecutorService jobs = Executors.newSingleThreadExecutor();

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        this.sessions = new ArrayList<Session>();
        jsch = new JSch();

        // Position 1 gives this provider the highest preference in JCA lookups.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    public boolean execute (String action, JSONArray args, CallbackContext callback) throws JSONException {
        // The return value only tells Cordova whether the action was recognized; start and stop
        // send their results later through the callback.
        boolean rc = true;

        if ("start".equalsIgnoreCase(action)) {
            start(args, callback);

        } else if ("stop".equalsIgnoreCase(action)) {
            stop(callback);

        } else {
            rc = false;
        }

        return rc;
    }

    private void start (final JSONArray args, final CallbackContext command) {
        jobs.execute(new Runnable() {
            public void run() {
                int i;

                // Tearing down first keeps a repeated start from leaving earlier forwards open.
                for (i = 0; i < sessions.size(); i++) {
                    doStop(sessions.get(i));
                }

                sessions = new ArrayList<Session>();

                try {
                    // Missing or mistyped required keys throw JSONException, which is reported
                    // below as an ERROR result carrying the stack trace text.
                    JSONObject options       = args.getJSONObject(0);

                    String host              = options.getString("host");
                    int port                 = options.getInt("port");
                    String user              = options.getString("user");
                    String authType          = options.getString("authType");
                    String password          = "";
                    String privKey           = "";
                    String privKeyPassword   = "";
                    // Required for both auth types, so a missing key fails the whole start.
                    Boolean privateKeyNotProtected = options.getBoolean("privateKeyNotProtected");

                    // Any authType other than "privateKey" reads "password" instead.
                    if (authType.equals("privateKey")) {
                        privKey = options.getString("privKey");
                        privKeyPassword = options.getString("privKeyPassword");
                    } else {
                        password = options.getString("password");
                    }
                    JSONArray remote         = options.getJSONArray("remote");
                    JSONArray assignedPorts  = new JSONArray();

                    // Keeps keys loaded by an earlier start from being offered again.
                    jsch.removeAllIdentity();
                    // Each entry gets its own connection to the same SSH host, e.g. two entries
                    // give two sessions and two local ports.
                    for (i = 0; i < remote.length(); i++) {
                        JSONObject remote_  = remote.getJSONObject(i);
                        String host_        = remote_.getString("host");
                        int port_           = remote_.getInt("port");
                        Session session;
                        int assigned_port;
                        //write it to a temporary file

                        Context context = cordova.getActivity().getApplicationContext();
                        // The same cache file name is rewritten on every iteration; a write
                        // failure is only printed.
                        File file = new File(context.getCacheDir(), File.separator + "key");
                        String filepath = file.getAbsolutePath();

                        try {
                            FileWriter fileWriter = new FileWriter(file);
                            fileWriter.write(privKey);
                            fileWriter.close();
                        }
                        catch(IOException e) {
                            System.out.println(e);
                        }
                        try {
                            if (authType.equals("privateKey")) {
                                if (privateKeyNotProtected)
                                    jsch.addIdentity(filepath);
                                else
                                    jsch.addIdentity(filepath, privKeyPassword);
                            }
                        } finally {
                            // Runs in finally so the key file is removed even when addIdentity
                            // throws.
                            file.delete();
                        }

                        session = jsch.getSession(user, host, port);

                        // getInt throws when the key is absent or not a number; the catch leaves
                        // JSch's default timeout in place.
                        try {
                            // Adding timeout option just before connect
                            int connect_timeout = options.getInt("connectTimeoutMs");
                            session.setTimeout(connect_timeout);
                        } catch (Exception ex) {
                            // Just continue on with the default value if the option is not provided
                        }

                        MyUserInfo ui  = new MyUserInfo();

                        // Only "password" sets a password; other auth types leave it null.
                        if (authType.equals("password"))
                            ui.setPassword(password);
                        session.setUserInfo(ui);

                        // On failure the JSchException skips the rest of the loop, but sessions
                        // added in earlier iterations stay in the list until the next start or
                        // stop disconnects them.
                        session.connect();

                        // Port 0 asks for any free local port; the port actually bound is
                        // returned.
                        assigned_port = session.setPortForwardingL(0, host_, port_);

                        System.out.println("localhost:" + assigned_port + " -> " + host_ + ":" + port_);

                        // The ports in localPorts follow the order of the remote entries.
                        assignedPorts.put(assigned_port);
                        sessions.add(session);
                    }

                    JSONObject response = new JSONObject();

                    response.put("localPorts", assignedPorts);

                    System.out.println(response);
                    command.sendPluginResult(
                            new PluginResult(PluginResult.Status.OK, response));

                } catch (JSONException e) {
                    StringWriter errors = new StringWriter();

                    e.printStackTrace(new PrintWriter(errors));

                    command.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, errors.toString()));

                } catch (JSchException e) {
                    // Connection and forwarding errors report only the exception message.
                    command.sendPluginResult(new PluginResult(
                            PluginResult.Status.ERROR, e.getMessage()));
                }
            }
        });
    }

    private void stop (final CallbackContext command) {
        jobs.execute(new Runnable() {
            public void run() {
                // With no sessions this loop does nothing and the job still replies OK.
                for (int i = 0; i < sessions.size(); i++) {
                    doStop(sessions.get(i));
                }

                sessions = new ArrayList<Session>();

                command.sendPluginResult(new PluginResult(PluginResult.Status.OK));
            }
        });
    }

    private void doStop (Session session) {
        session.disconnect();
    }

    /**
     * Gives JSch the stored password and answers yes to each of its yes/no, password and
     * passphrase prompts; a key passphrase is instead passed to addIdentity.
     */
    public static class MyUserInfo implements UserInfo, UIKeyboardInteractive {
        String passwd;

        public String getPassword() { return passwd; }
        public String getPassphrase() { return null; }
        public boolean promptYesNo(String message) { return true; }
        public boolean promptPassphrase(String message) { return true; }
        public boolean promptPassword(String message) { return true; }
        public void setPassword(String passwd) { this.passwd = passwd; }
        public void showMessage(String message) {}


        @Override
        public String[] promptKeyboardInteractive(String destination,
                                                  String name,
                                                  String instruction,
                                                  String[] prompt,
                                                  boolean[] echo) {
            // Supplies no answers to keyboard-interactive prompts.
            return null;
        }
    }
}
