/*
 * Checks the plugin's conversion rules through the shared CordovaHost: levels to parameter values
 * and back, band-group averages, the program reported after the fifth memory, progress stage
 * counts, partial saves, event handling after a dropped link, and the failure answers for bad
 * input or a missing device. Several tests read the device first so the plugin holds a Product,
 * then set or read its parameters directly through findParameter and buildProgramJson. Each test
 * uses its own device id, so state kept for one device cannot affect another in the shared host.
 */
package com.veldetra.on71xx;

import static com.veldetra.on71xx.CordovaHost.await;
import static com.veldetra.on71xx.CordovaHost.exec;
import static com.veldetra.on71xx.CordovaHost.plugin;
import static com.veldetra.on71xx.On71ControlTest.answer;
import static com.veldetra.on71xx.On71ControlTest.args;
import static com.veldetra.on71xx.On71ControlTest.connect;
import static com.veldetra.on71xx.On71ControlTest.onVolumeChange;
import static com.veldetra.on71xx.On71ControlTest.program;
import static com.veldetra.on71xx.On71ControlTest.reconnect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.quarivik.Product;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: level mappings, band averaging, program slots, stages, fail paths. */
@RunWith(RobolectricTestRunner.class)
public class On71ControlRulesTest {

    /**
     * Gives every named parameter the same value, with the same second argument 0 that this file's
     * other findParameter calls use, so a read-back sees a uniform group.
     */
    static void setAll(On71Control plugin, Product product, List<String> names, int value) {
        for (String name : names) {
            plugin.findParameter(product, 0, name).setValue(value);
        }
    }

    /** Connects and reads the device, so that the plugin holds its product. */
    static Product readProduct(String id) throws Exception {
        // Waits for the "connected" answer first; the read that follows is what leaves the plugin
        // holding this device's product.
        connect(id);
        answer("readCommand", args(id));
        return plugin().getProduct(id);
    }

    @Test
    public void levelsMapToDepthsAndLimitsAndBack() throws Exception {
        Product product = readProduct("rule-levels");
        On71Control plugin = plugin();
        // Level n maps to entry n-1 of both tables, e.g. level 3 sets depth 9 and output limit 56.
        int[] depths = {0, 6, 9, 15};
        int[] limits = {60, 58, 56, 54};
        for (int level = 1; level <= 4; level++) {
            plugin.setNoiseReduction("rule-levels", level);
            plugin.setCompression("rule-levels", level);
            // Only one member of each group is checked, [48] for the depth and [15] for the limit.
            assertEquals(depths[level - 1], plugin.findParameter(product, 0, "X_NR_MaxDepth[48]").getValue());
            assertEquals(limits[level - 1], plugin.findParameter(product, 0, "X_WDRC_ChannelOutputLimit[15]").getValue());
        }
        // The expected read-back levels for each depth: 5 gives 1, 6 to 8 give 2, 9 to 13 give 3,
        // and 14 gives 4.
        int[][] depthLevels = {{5, 1}, {6, 2}, {8, 2}, {9, 3}, {13, 3}, {14, 4}};
        for (int[] depthLevel : depthLevels) {
            setAll(plugin, product, On71Control.noiseReductionDepths, depthLevel[0]);
            assertEquals(depthLevel[1], plugin.buildProgramJson("rule-levels", 0).getInt("noiseReduction"));
        }
        // Lower output limits read back as higher levels: 59 gives 1, 58 and 57 give 2, 56 and 55
        // give 3, and 54 gives 4.
        int[][] limitLevels = {{59, 1}, {58, 2}, {57, 2}, {56, 3}, {55, 3}, {54, 4}};
        for (int[] limitLevel : limitLevels) {
            setAll(plugin, product, On71Control.wdrcOutputLimits, limitLevel[0]);
            assertEquals(limitLevel[1], plugin.buildProgramJson("rule-levels", 0).getInt("compression"));
        }
    }

    @Test
    public void bandGroupsAverageTowardZero() throws Exception {
        Product product = readProduct("rule-bands");
        On71Control plugin = plugin();
        // Only the first three members of each group are set, to 3, 4 and 4 in group 0 and to
        // their negatives in group 1. The expected 3 and -2 fix how the plugin reduces each group
        // to one band value.
        int[] gains = {3, 4, 4};
        for (int i = 0; i < 3; i++) {
            plugin.findParameter(product, 0, On71Control.eqGainGroup0.get(i)).setValue(gains[i]);
            plugin.findParameter(product, 0, On71Control.eqGainGroup1.get(i)).setValue(-gains[i]);
        }
        JSONArray bands = plugin.buildProgramJson("rule-bands", 0).getJSONArray("bands");
        assertEquals(3, bands.getInt(0));
        assertEquals(-2, bands.getInt(1));
    }

    @Test
    public void deviceOnTheFifthMemoryConnectsAsProgramOne() throws Exception {
        // Registered before connecting, so the volume callback hears every program change from the
        // start.
        String volume = onVolumeChange("rule-fifth");
        String connected = connect("rule-fifth");
        answer("prepareForToneCommand", args("rule-fifth"));
        // After prepareForTone the device reports program 5.
        assertNotNull(await(volume, a -> a.optInt("program") == 5, 1));
        // Reconnecting while the device is still on the fifth memory; the second "connected"
        // answer must then report program 1, and so must the volume stream.
        reconnect("rule-fifth", connected);
        assertEquals(1, await(connected, "connected", 2).getInt("program"));
        assertNotNull(await(volume, a -> a.optInt("program") == 1, 1));
    }

    @Test
    public void cachedStepsAreLeftOutOfTheStageCount() throws Exception {
        // Registered before connecting, so every progress report of this device is captured.
        String progress = exec("onProgressCommand", args("rule-stages"));
        connect("rule-stages");
        answer("readCommand", args("rule-stages"));
        // The expected strings fix both stage numbers and totals; three readParam stages follow
        // the earlier readCommand.
        assertEquals("[readParam 0/3, readParam 1/3, readParam 2/3]",
                stagesOf(progress, "readAllCommand", args("rule-stages")));
        JSONArray programs = new JSONArray();
        for (int i = 0; i < 4; i++) {
            // All four programs are identical: seven zero bands, levels 1, envClassifier 1 and
            // volume 4.
            programs.put(program(new int[7], 1, 1, 1).put("envClassifier", 1).put("volume", 4));
        }
        // From the first write on, stage plus totalStage stays at 11, e.g. 1/10, 2/9, up to 5/6.
        assertEquals("[readParam 0/10, writeParam 1/10, writeParam 2/9, writeParam 3/8, writeParam 4/7, writeParam 5/6]",
                stagesOf(progress, "saveProgramsCommand", args("rule-stages", programs)));
    }

    @Test
    public void saveAppliesThePresentFieldsAndKeepsTheVolume() throws Exception {
        connect("rule-partial");
        // Each program gives only bands and compression, with no feedbackCancel or noiseReduction;
        // the same object is added four times.
        JSONObject noFeedbackCancel = new JSONObject().put("bands", new JSONArray(new int[7])).put("compression", 4);
        JSONArray programs = new JSONArray();
        for (int i = 0; i < 4; i++) {
            programs.put(noFeedbackCancel);
        }
        assertEquals("success", answer("saveProgramsCommand", args("rule-partial", programs)).getString("status"));
        JSONObject read = answer("readCommand", args("rule-partial")).getJSONObject("params");
        assertEquals(4, read.getInt("compression"));
        // The volume stays at 8, the value a fresh device reports on connect, because the programs
        // carry no volume.
        assertEquals(8, read.getInt("volume"));
    }

    @Test
    public void eventsAreHandledAfterOneThatFails() throws Exception {
        String connected = connect("rule-drop");
        // The second argument 0 is passed as every disconnect in these tests passes it.
        exec("disconnectCommand", args("rule-drop", 0));
        assertNotNull(await(connected, "disconnected"));
        // The link comes up and drops before its connection event is handled.
        plugin().connectAdaptor("rule-drop");
        exec("disconnectCommand", args("rule-drop", 0));
        // The connect callback stays open, so the second disconnect shows up as its second
        // "disconnected" answer.
        assertNotNull(await(connected, "disconnected", 2));
        exec("connectSilentlyCommand", args("rule-drop"));
        // A later connect must still be handled, so the same callback gets its second "connected".
        assertNotNull(await(connected, "connected", 2));
    }

    /** The distinct progress stages that the action reports. */
    static String stagesOf(String progress, String action, String args) throws Exception {
        // Counts the reports already present so that only this action's reports are kept. distinct
        // folds repeated reports of one stage into one entry, and a report without a stage shows
        // as 0.
        int before = CordovaHost.answers(progress).size();
        answer(action, args);
        List<JSONObject> reports = CordovaHost.answers(progress);
        return reports.subList(before, reports.size()).stream()
                .map(a -> a.optString("action") + " " + a.optInt("stage") + "/" + a.optInt("totalStage"))
                .distinct().collect(Collectors.toList()).toString();
    }

    @Test
    public void mistakesAnswerFail() throws Exception {
        // A device id that was never connected.
        assertEquals("fail", answer("readCommand", args("rule-never")).getString("status"));

        String connected = connect("rule-fail");
        JSONObject noHz = new JSONObject().put("db", 60);
        // A tone without "hz" fails.
        assertEquals("fail", answer("playToneCommand", args("rule-fail", noHz)).getString("status"));
        JSONArray sixBands = new JSONArray().put(program(new int[6], 1, 2, 2));
        // Six bands instead of seven fail, and the read that follows still shows volume 8.
        assertEquals("fail", answer("saveProgramsCommand", args("rule-fail", sixBands)).getString("status"));
        assertEquals(8, answer("readCommand", args("rule-fail")).getJSONObject("params").getInt("volume"));
        JSONObject notANumber = new JSONObject().put("endOfToneFlag", true);
        // A boolean endOfToneFlag fails, while the numeric 1 in On71ControlTest succeeds.
        assertEquals("fail", answer("stopToneCommand", args("rule-fail", notANumber)).getString("status"));

        exec("disconnectCommand", args("rule-fail", 0));
        assertNotNull(await(connected, "disconnected"));
        JSONObject band = new JSONObject().put("name", "band").put("index", 0).put("value", 1);
        // After a disconnect, setParam on that device fails.
        assertEquals("fail", answer("setParamCommand", args("rule-fail", band)).getString("status"));
    }
}
