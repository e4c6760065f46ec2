/*
 * Runs SSHTunnel through the entry points Cordova uses, with no web view. plugin() builds and
 * initializes the plug-in on a Robolectric activity. send() passes an action with a callback that
 * queues every PluginResult, and exec() waits for the first one. run() starts a tunnel from a
 * system property, holds it for a while, then stops it and prints both answers.
 */
package de.garderel.cordova;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The README's example: start with -Doptions, hold -DholdSeconds, then stop
@RunWith(RobolectricTestRunner.class)
public class SSHTunnelExample {

    // Creates the plug-in as Cordova's PluginManager does
    static SSHTunnel plugin() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        SSHTunnel plugin = new SSHTunnel();

        plugin.privateInitialize("SSHTunnel", new CordovaInterfaceImpl(activity), null, new CordovaPreferences());
        return plugin;
    }

    // Sends an action as PluginManager.exec does; null when the plug-in refuses it
    static BlockingQueue<PluginResult> send(SSHTunnel plugin, String action, String rawArgs) throws Exception {
        final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
        // Results are queued rather than delivered to a web view, and a blocking queue lets
        // another thread add them while the caller waits.
        CallbackContext callback = new CallbackContext("SSHTunnel", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result);
            }
        };

        // A false return from execute means the action was not taken, so null separates a refusal
        // from a pending answer.
        return plugin.execute(action, rawArgs, callback) ? results : null;
    }

    static PluginResult exec(SSHTunnel plugin, String action, String rawArgs) throws Exception {
        BlockingQueue<PluginResult> results = send(plugin, action, rawArgs);
        // Only the first result is taken; the answer is also null when 60 seconds pass without a
        // result.
        return results == null ? null : results.poll(60, TimeUnit.SECONDS);
    }

    static void print(String action, PluginResult result) {
        // getStatus() is an ordinal, so indexing values() turns it back into a name such as OK.
        System.out.println(action + ": " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
    }

    @Test
    public void run() throws Exception {
        SSHTunnel plugin = plugin();

        // The property is pasted raw into the array, so it must hold JSON object text; when it is
        // unset, "[null]" is sent.
        print("start", exec(plugin, "start", "[" + System.getProperty("options") + "]"));
        // The default of 0 makes stop follow at once; -DholdSeconds=30 sleeps 30000 ms.
        Thread.sleep(Long.getLong("holdSeconds", 0) * 1000);
        print("stop", exec(plugin, "stop", "[]"));
    }
}
