/*
 * Boots a Robolectric Activity, parses plugin.xml into Cordova's config and builds a web view
 * whose sendPluginResult is intercepted, so every plugin answer is stored as JSON under its
 * callback id. exec passes actions to the PluginManager with generated ids. await and settle block
 * on the shared answers map, and record notifies that map on each new answer. All state is static
 * and start returns early once built, so every test and the calls-file runner share one host.
 */
package com.veldetra.on71xx;

import android.app.Activity;
import android.util.Xml;

import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

/**
 * The host app, as Cordova runs it: an Activity, CordovaInterfaceImpl, the real web view with its
 * engine and PluginManager, and the plugin entry of plugin.xml. The plugin's event loop never
 * returns and its state is static, so a JVM hosts one plugin, as an app does: the host is built
 * once and shared. It records every answer per callback id.
 *
 * The start: mvn -q test -Dtest=CordovaHost -Dcalls=FILE runs each line of FILE
 * ("action JSON-args") in order and prints every answer as it arrives, with its action.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaHost {

    private static Activity activity;
    private static CordovaWebViewImpl webView;
    /**
     * Guarded by its own monitor: record appends and notifies, while answers, await and settle
     * read under the same lock.
     */
    private static final Map<String, List<JSONObject>> answers = new HashMap<>();
    /**
     * Maps a callback id to its action name; it is read only when printing answers.
     */
    private static final Map<String, String> actions = new HashMap<>();
    /**
     * exec pre-increments this, so the first callback id is On71Control1.
     */
    private static int calls;
    private static boolean print;
    /**
     * The time of the latest answer; settle measures its three quiet seconds from here.
     */
    private static long lastAnswer;

    /**
     * The method is synchronized and checks webView, so repeated or concurrent calls build the
     * host exactly once.
     */
    public static synchronized void start() throws Exception {
        if (webView != null) {
            return;
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The relative path resolves against the working directory, so runs must start where
        // plugin.xml lies.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, config.getPreferences())) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // The answer is recorded before it is forwarded, so waiters are woken before the
                // engine handles the result.
                record(result, callbackId);
                super.sendPluginResult(result, callbackId);
            }
        };
        webView.init(cordova, config.getPluginEntries(), config.getPreferences());
        // The PluginManager passed here comes from the web view and is only there after init, so
        // this call must follow it.
        cordova.onCordovaInit(webView.getPluginManager());
    }

    private static void record(PluginResult result, String callbackId) {
        JSONObject answer;
        try {
            // JSON messages are parsed as they stand. Other types are wrapped as pluginStatus and
            // message, so awaiting by "status" matches only JSON answers that carry that field.
            answer = result.getMessageType() == PluginResult.MESSAGE_TYPE_JSON
                    ? new JSONObject(result.getMessage())
                    : new JSONObject().put("pluginStatus", result.getStatus()).put("message", result.getMessage());
        } catch (Exception e) {
            // A message that is not valid JSON fails on the sending thread and is not recorded.
            throw new IllegalStateException(e);
        }
        synchronized (answers) {
            answers.computeIfAbsent(callbackId, k -> new ArrayList<>()).add(answer);
            // Restarts settle's quiet window on every answer.
            lastAnswer = System.currentTimeMillis();
            answers.notifyAll();
            if (print) {
                System.out.println(actions.get(callbackId) + " -> " + answer);
            }
        }
    }

    public static Activity activity() throws Exception {
        start();
        return activity;
    }

    public static On71Control plugin() throws Exception {
        start();
        return (On71Control) webView.getPluginManager().getPlugin("On71Control");
    }

    /** Runs an action as cordova.exec does; returns its callback id. */
    public static String exec(String action, String argsJson) throws Exception {
        start();
        String callbackId = "On71Control" + (++calls);
        actions.put(callbackId, action);
        webView.getPluginManager().exec("On71Control", action, callbackId, argsJson);
        return callbackId;
    }

    public static List<JSONObject> answers(String callbackId) {
        synchronized (answers) {
            // Returns a copy, so callers can iterate while record keeps appending; an unknown id
            // gives an empty list.
            return new ArrayList<>(answers.getOrDefault(callbackId, new ArrayList<>()));
        }
    }

    /** Waits for the callback's n-th answer that matches (within a minute); null when none came. */
    public static JSONObject await(String callbackId, Predicate<JSONObject> match, int n) throws Exception {
        // The deadline is fixed once, so wake-ups for other callbacks only shorten the remaining
        // wait. n counts from 1, e.g. n=2 returns the second matching answer.
        long end = System.currentTimeMillis() + 60000;
        synchronized (answers) {
            while (true) {
                // answers() takes the same monitor again, which Java's reentrant locks allow while
                // it is already held here.
                List<JSONObject> matching = answers(callbackId).stream().filter(match).collect(Collectors.toList());
                long left = end - System.currentTimeMillis();
                if (matching.size() >= n || left <= 0) {
                    return matching.size() >= n ? matching.get(n - 1) : null;
                }
                // wait releases the lock so that record can append; it returns on notifyAll or
                // when time runs out.
                answers.wait(left);
            }
        }
    }

    public static JSONObject await(String callbackId, String status, int n) throws Exception {
        // optString gives an empty string when "status" is absent, so such answers never match.
        return await(callbackId, a -> status.equals(a.optString("status")), n);
    }

    public static JSONObject await(String callbackId, String status) throws Exception {
        return await(callbackId, status, 1);
    }

    /** Waits for the callback's own answer, or until no answer has come for three seconds. */
    private static void settle(String callbackId) throws Exception {
        synchronized (answers) {
            // Resetting the clock here gives each call at least three seconds before silence
            // counts as settled.
            lastAnswer = System.currentTimeMillis();
            // A null id, used for the last call, waits only for quiet. Otherwise waiting ends once
            // any answer is not "progress". An empty list keeps waiting because allMatch on no
            // elements is true, e.g. progress, progress, success ends at success.
            while (callbackId == null || answers(callbackId).stream().allMatch(a -> "progress".equals(a.optString("status")))) {
                // Each new answer moves lastAnswer forward, which stretches the window.
                long left = lastAnswer + 3000 - System.currentTimeMillis();
                if (left <= 0) {
                    return;
                }
                answers.wait(left);
            }
        }
    }

    @Test
    public void run() throws Exception {
        String file = System.getProperty("calls");
        if (file == null || file.isEmpty()) {
            throw new IllegalArgumentException("give a calls file: -Dcalls=FILE");
        }
        print = true;
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The line splits at its first space: readCommand ["a"] gives the action readCommand
            // with args ["a"]; a bare action gets [].
            int space = line.indexOf(' ');
            String action = space < 0 ? line : line.substring(0, space);
            String args = space < 0 ? "[]" : line.substring(space + 1).trim();
            System.out.println("call " + action + " " + args);
            // Settling after each line keeps the calls in file order and prints their answers
            // before the next call.
            settle(exec(action, args));
        }
        // A final quiet wait lets late answers, such as events, print before the test ends.
        settle(null);
    }
}
