/*
 * Runs one test per plugin action, each driving the plugin through CordovaHost.exec as a page
 * would and asserting on the recorded JSON answers. Every test uses its own device id, because the
 * plugin and host are shared for the whole JVM and this keeps one device's state away from
 * another's. The static helpers here build argument arrays, connect and reconnect devices and
 * compare programs; On71ControlRulesTest reuses them. Actions such as setProgram and setVolume are
 * checked through the volume-change callback, and others through a later read, rather than through
 * their own answer.
 */
package com.veldetra.on71xx;

import static com.veldetra.on71xx.CordovaHost.await;
import static com.veldetra.on71xx.CordovaHost.exec;
import static com.veldetra.on71xx.CordovaHost.plugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;

import arklib.core.MemorySlot;

import com.quarivik.Product;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job of the plugin, each run through Cordova as an app runs it, on its own device. */
@RunWith(RobolectricTestRunner.class)
public class On71ControlTest {

    /**
     * The device id always comes first, e.g. args("a", 1) gives ["a",1].
     */
    static String args(String id, Object... more) {
        JSONArray args = new JSONArray().put(id);
        for (Object value : more) {
            args.put(value);
        }
        return args.toString();
    }

    /** Connects the device; returns the connect callback. */
    static String connect(String id) throws Exception {
        // The connect callback stays open after this: later disconnects and reconnects answer on
        // it, which is why other tests await its second "connected".
        String callback = exec("connectCommand", args(id));
        assertNotNull(await(callback, "connected"));
        return callback;
    }

    static String onVolumeChange(String id) throws Exception {
        // Returns without waiting; the callback stays open and collects every program and volume
        // report for the device.
        return exec("onVolumeChangeCommand", args(id));
    }

    static JSONObject answer(String action, String args) throws Exception {
        // Takes the first answer of any kind, so it suits actions that answer once; it fails with
        // the action's name if nothing comes within a minute.
        JSONObject answer = await(exec(action, args), a -> true, 1);
        assertNotNull(action + " answered", answer);
        return answer;
    }

    /** Disconnects the device and reconnects the stored adaptor. */
    static void reconnect(String id, String connected) throws Exception {
        exec("disconnectCommand", args(id, 0));
        assertNotNull(await(connected, "disconnected"));
        exec("connectSilentlyCommand", args(id));
        // This waits for the second "connected" because the first one came from the original
        // connect.
        assertNotNull(await(connected, "connected", 2));
    }

    /**
     * Builds the program shape used by save and read answers: a bands array plus three levels.
     */
    static JSONObject program(int[] bands, int feedbackCancel, int noiseReduction, int compression) throws Exception {
        return new JSONObject().put("bands", new JSONArray(bands)).put("feedbackCancel", feedbackCancel)
                .put("noiseReduction", noiseReduction).put("compression", compression);
    }

    /**
     * Only the three levels and the bands are compared, so volume, program and envClassifier are
     * ignored. Bands are compared as JSON text, so their length and order must match.
     */
    static void assertProgram(JSONObject expected, JSONObject actual) throws Exception {
        for (String key : new String[] {"feedbackCancel", "noiseReduction", "compression"}) {
            assertEquals(key, expected.getInt(key), actual.getInt(key));
        }
        assertEquals(expected.getJSONArray("bands").toString(), actual.getJSONArray("bands").toString());
    }

    @Test
    public void pluginStartsFromPluginXml() throws Exception {
        On71Control plugin = plugin();
        assertNotNull(plugin);
        // These static fields are set once the plugin has started, which plugin() triggers through
        // the host.
        assertNotNull(On71Control.productManager);
        assertNotNull(On71Control.eventHandler);
        // Seven band groups, one for each of the seven bands used everywhere in these tests.
        assertEquals(7, plugin.bandGroups.size());
        CountDownLatch ran = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor; if the event loop held it, this task would
        // never run and the latch would time out after ten seconds.
        AsyncTask.execute(ran::countDown);
        assertTrue("the event loop leaves the serial executor free", ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectAnswersTheDeviceState() throws Exception {
        JSONObject connected = await(connect("job-connect"), "connected");
        assertEquals("job-connect", connected.getString("deviceId"));
        // A fresh device reports volume 8, program 1 and battery 95, and the other tests rely on
        // these values.
        assertEquals(8, connected.getInt("volume"));
        assertEquals(1, connected.getInt("program"));
        assertEquals(95, connected.getInt("battery"));
    }

    @Test
    public void disconnectAndConnectSilently() throws Exception {
        String connected = connect("job-silent");
        reconnect("job-silent", connected);
        assertEquals("success", answer("readCommand", args("job-silent")).getString("status"));
    }

    @Test
    public void disconnectResetsTheDevice() throws Exception {
        String connected = connect("job-disconnect");
        exec("disconnectCommand", args("job-disconnect", 0));
        assertNotNull(await(connected, "disconnected"));
        // After a disconnect the plugin no longer serves the device, so a read fails.
        assertEquals("fail", answer("readCommand", args("job-disconnect")).getString("status"));
    }

    @Test
    public void clearBondPutsTheDeviceInPairingMode() throws Exception {
        String connected = connect("job-bond");
        // clearBond answers on the connect callback with "disconnected", and a fresh connect
        // afterwards must still succeed.
        exec("clearBondCommand", args("job-bond"));
        assertNotNull(await(connected, "disconnected"));
        connect("job-bond");
    }

    @Test
    public void readAnswersTheCurrentProgram() throws Exception {
        connect("job-read");
        JSONObject read = answer("readCommand", args("job-read"));
        assertEquals("success", read.getString("status"));
        assertEquals(95, read.getInt("battery"));
        JSONObject params = read.getJSONObject("params");
        // The default program: seven zero bands, feedbackCancel 1, noiseReduction 2 and
        // compression 2.
        assertProgram(program(new int[7], 1, 2, 2), params);
        assertEquals(8, params.getInt("volume"));
        assertEquals(1, params.getInt("program"));
    }

    @Test
    public void readAllAnswersFourPrograms() throws Exception {
        connect("job-readall");
        JSONArray all = answer("readAllCommand", args("job-readall")).getJSONArray("allParams");
        assertEquals(4, all.length());
        for (int i = 0; i < 4; i++) {
            assertProgram(program(new int[7], 1, 2, 2), all.getJSONObject(i));
            // Program numbers start at 1, so entry 0 is program 1.
            assertEquals(i + 1, all.getJSONObject(i).getInt("program"));
        }
    }

    @Test
    public void writeStoresTheProgramInTheDevice() throws Exception {
        String connected = connect("job-write");
        // The read comes first, so the plugin holds the product that setParam changes.
        answer("readCommand", args("job-write"));
        JSONObject band = new JSONObject().put("name", "band").put("index", 2).put("value", 4);
        assertEquals("success", answer("setParamCommand", args("job-write", band)).getString("status"));
        JSONObject written = answer("writeCommand", args("job-write", 1));
        assertEquals("success", written.getString("status"));
        assertEquals(1, written.getInt("program"));
        reconnect("job-write", connected);
        JSONObject read = answer("readCommand", args("job-write"));
        // After a reconnect, band 2 still reads 4, so the write outlasted the link.
        assertEquals(4, read.getJSONObject("params").getJSONArray("bands").getInt(2));
    }

    @Test
    public void setParamIsLiveInTheActiveMemory() throws Exception {
        connect("job-param");
        answer("readCommand", args("job-param"));
        JSONObject noise = new JSONObject().put("name", "noiseReduction").put("value", 3);
        assertEquals("success", answer("setParamCommand", args("job-param", noise)).getString("status"));
        On71Control plugin = plugin();
        Product product = plugin.getProduct("job-param");
        // Rereads the active memory into the product, so the check sees the device's value. Noise
        // level 3 gives depth 9, as in the levels table of On71ControlRulesTest.
        product.beginReadParameters(MemorySlot.kActiveMemory).getResult();
        assertEquals(9, plugin.findParameter(product, 0, "X_NR_MaxDepth[20]").getValue());
    }

    @Test
    public void saveProgramsStoresEveryProgram() throws Exception {
        String connected = connect("job-save");
        JSONArray programs = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // The bands differ per program, e.g. i=2 gives {2,-2,4,3,-3,8,-8} with feedbackCancel
            // 0, noiseReduction 3 and compression 2.
            int[] bands = {i, -i, 2 * i, 3, -3, 10 - i, i - 10};
            programs.put(program(bands, i % 2, i + 1, 4 - i).put("envClassifier", 0).put("volume", 6));
        }
        JSONObject saved = answer("saveProgramsCommand", args("job-save", programs));
        assertEquals("success", saved.getString("status"));
        // Besides "status", the answer carries a numeric "success" of 1.
        assertEquals(1, saved.getInt("success"));

        reconnect("job-save", connected);
        JSONObject read = answer("readAllCommand", args("job-save"));
        for (int i = 0; i < 4; i++) {
            assertProgram(programs.getJSONObject(i), read.getJSONArray("allParams").getJSONObject(i));
        }
        assertEquals(6, read.getJSONArray("allParams").getJSONObject(0).getInt("volume"));
        On71Control plugin = plugin();
        Product product = plugin.getProduct("job-save");
        // Reads the system NVM memory, where saving envClassifier 0 must leave
        // X_EC_AutomaticMemory at 0; this lookup uses -2 as findParameter's second argument.
        product.beginReadParameters(MemorySlot.kSystemNvmMemory).getResult();
        assertEquals(0, plugin.findParameter(product, -2, "X_EC_AutomaticMemory").getValue());
    }

    @Test
    public void setProgramIsHeardOnVolumeChange() throws Exception {
        String volume = onVolumeChange("job-program");
        connect("job-program");
        exec("setProgramCommand", args("job-program", 3));
        // setProgram's own answer is not awaited; the change is seen on the volume callback and in
        // a later read.
        assertNotNull(await(volume, a -> a.optInt("program") == 3, 1));
        assertEquals(3, answer("readCommand", args("job-program")).getJSONObject("params").getInt("program"));
    }

    @Test
    public void setVolumeIsHeardOnVolumeChange() throws Exception {
        String volume = onVolumeChange("job-volume");
        connect("job-volume");
        exec("setVolumeCommand", args("job-volume", 5));
        // The default of -1 keeps reports that carry no volume from matching.
        assertNotNull(await(volume, a -> a.optInt("volume", -1) == 5, 1));
    }

    @Test
    public void prepareForToneSwitchesToTheFifthMemory() throws Exception {
        String volume = onVolumeChange("job-prepare");
        connect("job-prepare");
        assertEquals("success", answer("prepareForToneCommand", args("job-prepare")).getString("status"));
        assertNotNull(await(volume, a -> a.optInt("program") == 5, 1));
    }

    @Test
    public void playToneAnswersItsTone() throws Exception {
        connect("job-tone");
        answer("prepareForToneCommand", args("job-tone"));
        JSONObject tone = answer("playToneCommand", args("job-tone", new JSONObject().put("hz", 1000).put("db", 60)));
        assertEquals("success", tone.getString("status"));
        assertEquals(1000, tone.getInt("hz"));
        assertEquals(60, tone.getInt("db"));
    }

    @Test
    public void stopToneRestoresTheCachedProgram() throws Exception {
        String volume = onVolumeChange("job-stop");
        connect("job-stop");
        exec("setProgramCommand", args("job-stop", 3));
        assertNotNull(await(volume, a -> a.optInt("program") == 3, 1));
        answer("prepareForToneCommand", args("job-stop"));
        assertNotNull(await(volume, a -> a.optInt("program") == 5, 1));
        JSONObject flag = new JSONObject().put("endOfToneFlag", 1);
        assertEquals("success", answer("stopToneCommand", args("job-stop", flag)).getString("status"));
        // n=2, because the first program-3 report came from the earlier setProgram.
        assertNotNull(await(volume, a -> a.optInt("program") == 3, 2));
    }

    @Test
    public void onProgressReportsTheSteps() throws Exception {
        String progress = exec("onProgressCommand", args("job-progress"));
        connect("job-progress");
        answer("readCommand", args("job-progress"));
        // Initialize is reported at stage 0 and readParam at stage 1, with progressStep never past
        // totalStep.
        JSONObject init = await(progress, a -> "initialize".equals(a.optString("action")), 1);
        JSONObject read = await(progress, a -> "readParam".equals(a.optString("action")), 1);
        assertEquals(0, init.getInt("stage"));
        assertEquals(1, read.getInt("stage"));
        assertTrue(read.getInt("progressStep") <= read.getInt("totalStep"));
    }

    @Test
    public void destroyReleasesEveryDevice() throws Exception {
        connect("job-destroy-1");
        connect("job-destroy-2");
        // destroy takes no device id and is not awaited; the reads that follow must fail for both
        // devices.
        exec("destroyCommand", "[]");
        assertEquals("fail", answer("readCommand", args("job-destroy-1")).getString("status"));
        assertEquals("fail", answer("readCommand", args("job-destroy-2")).getString("status"));
    }

    @Test
    public void moveToBackSendsTheActivityBack() throws Exception {
        exec("moveToBackCommand", "[]");
        // Robolectric's shadow records moveTaskToBack on the host's Activity.
        assertTrue(shadowOf(CordovaHost.activity()).isTaskMovedToBack());
    }
}
