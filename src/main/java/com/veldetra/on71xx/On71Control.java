/*
 * Bridges Cordova JavaScript commands to Bluetooth devices through the quarivik and arklib SDK.
 * execute hands most actions to a CommandTask on AsyncTask's thread pool, which finds the device's
 * JSONObject in deviceStore and calls the matching connection, read, save, parameter or tone
 * method. deviceStore holds, for each device id, the adaptor, wireless control, product,
 * manufacturing object, pending AsyncResult, the registered callbacks, the current program index
 * and flags for memories already read. A background loop started in pluginInitialize takes SDK
 * events and updates that same state: it marks devices connected or releases them, tracks the
 * current program and answers the connection and volume callbacks. Reads, saves and parameter
 * changes need a prior connection event, because they depend on the deviceStatus and curMemIndex
 * that event sets; the long device steps block their worker thread while they poll an AsyncResult
 * and report progress.
 */
package com.veldetra.on71xx;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import arklib.core.ArkException;
import arklib.core.EventType;
import arklib.core.MemorySlot;
import arklib.support.product.loader.ArkFactory;

import com.quarivik.AsyncResult;
import com.quarivik.CommunicationAdaptor;
import com.quarivik.DeviceInfo;
import com.quarivik.Event;
import com.quarivik.EventHandler;
import com.quarivik.Manufacturing;
import com.quarivik.Parameter;
import com.quarivik.ParameterMemory;
import com.quarivik.ParameterMemoryList;
import com.quarivik.Product;
import com.quarivik.ProductManager;
import com.quarivik.WirelessControl;
import com.onsemi.androidble.BleUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every PluginResult in this class, including failures and progress reports, is sent with status
 * OK and keepCallback true, so one JavaScript callback can take many messages; the payload's
 * status field ("connected", "success", "fail", "progress") tells them apart.
 */
public class On71Control extends CordovaPlugin {

    public static final String TAG = "com.veldetra.on71xx.On71Control";

    /**
     * Seven groups of EQ channel gain names, built in pluginInitialize. A group's position in the
     * list is the band index used by setBandGain and by the bands arrays, and the groups cover
     * channels 0 to 32 once each, in widths of 3, 4, 4, 4, 4, 5 and 9 channels.
     */
    public List<List<String>> bandGroups;
    public static final List<String> eqGainGroup0 = Arrays.asList("X_EQ_ChannelGain_dB[0]", "X_EQ_ChannelGain_dB[1]", "X_EQ_ChannelGain_dB[2]");
    public static final List<String> eqGainGroup1 = Arrays.asList("X_EQ_ChannelGain_dB[3]", "X_EQ_ChannelGain_dB[4]", "X_EQ_ChannelGain_dB[5]", "X_EQ_ChannelGain_dB[6]");
    public static final List<String> eqGainGroup2 = Arrays.asList("X_EQ_ChannelGain_dB[7]", "X_EQ_ChannelGain_dB[8]", "X_EQ_ChannelGain_dB[9]", "X_EQ_ChannelGain_dB[10]");
    public static final List<String> eqGainGroup3 = Arrays.asList("X_EQ_ChannelGain_dB[11]", "X_EQ_ChannelGain_dB[12]", "X_EQ_ChannelGain_dB[13]", "X_EQ_ChannelGain_dB[14]");
    public static final List<String> eqGainGroup4 = Arrays.asList("X_EQ_ChannelGain_dB[15]", "X_EQ_ChannelGain_dB[16]", "X_EQ_ChannelGain_dB[17]", "X_EQ_ChannelGain_dB[18]");
    public static final List<String> eqGainGroup5 = Arrays.asList("X_EQ_ChannelGain_dB[19]", "X_EQ_ChannelGain_dB[20]", "X_EQ_ChannelGain_dB[21]", "X_EQ_ChannelGain_dB[22]", "X_EQ_ChannelGain_dB[23]");
    public static final List<String> eqGainGroup6 = Arrays.asList("X_EQ_ChannelGain_dB[24]", "X_EQ_ChannelGain_dB[25]", "X_EQ_ChannelGain_dB[26]", "X_EQ_ChannelGain_dB[27]", "X_EQ_ChannelGain_dB[28]", "X_EQ_ChannelGain_dB[29]", "X_EQ_ChannelGain_dB[30]", "X_EQ_ChannelGain_dB[31]", "X_EQ_ChannelGain_dB[32]");
    /**
     * All 49 noise reduction depth entries, 0 to 48. The level setters write one value to every
     * entry, and buildProgramJson averages them back into a level.
     */
    public static final List<String> noiseReductionDepths = Arrays.asList("X_NR_MaxDepth[0]", "X_NR_MaxDepth[1]", "X_NR_MaxDepth[2]", "X_NR_MaxDepth[3]", "X_NR_MaxDepth[4]", "X_NR_MaxDepth[5]", "X_NR_MaxDepth[6]", "X_NR_MaxDepth[7]", "X_NR_MaxDepth[8]", "X_NR_MaxDepth[9]", "X_NR_MaxDepth[10]", "X_NR_MaxDepth[11]", "X_NR_MaxDepth[12]", "X_NR_MaxDepth[13]", "X_NR_MaxDepth[14]", "X_NR_MaxDepth[15]", "X_NR_MaxDepth[16]", "X_NR_MaxDepth[17]", "X_NR_MaxDepth[18]", "X_NR_MaxDepth[19]", "X_NR_MaxDepth[20]", "X_NR_MaxDepth[21]", "X_NR_MaxDepth[22]", "X_NR_MaxDepth[23]", "X_NR_MaxDepth[24]", "X_NR_MaxDepth[25]", "X_NR_MaxDepth[26]", "X_NR_MaxDepth[27]", "X_NR_MaxDepth[28]", "X_NR_MaxDepth[29]", "X_NR_MaxDepth[30]", "X_NR_MaxDepth[31]", "X_NR_MaxDepth[32]", "X_NR_MaxDepth[33]", "X_NR_MaxDepth[34]", "X_NR_MaxDepth[35]", "X_NR_MaxDepth[36]", "X_NR_MaxDepth[37]", "X_NR_MaxDepth[38]", "X_NR_MaxDepth[39]", "X_NR_MaxDepth[40]", "X_NR_MaxDepth[41]", "X_NR_MaxDepth[42]", "X_NR_MaxDepth[43]", "X_NR_MaxDepth[44]", "X_NR_MaxDepth[45]", "X_NR_MaxDepth[46]", "X_NR_MaxDepth[47]", "X_NR_MaxDepth[48]");
    /**
     * All 16 WDRC channel output limits, 0 to 15, written and averaged the same way to express
     * compression as a level.
     */
    public static final List<String> wdrcOutputLimits = Arrays.asList("X_WDRC_ChannelOutputLimit[0]", "X_WDRC_ChannelOutputLimit[1]", "X_WDRC_ChannelOutputLimit[2]", "X_WDRC_ChannelOutputLimit[3]", "X_WDRC_ChannelOutputLimit[4]", "X_WDRC_ChannelOutputLimit[5]", "X_WDRC_ChannelOutputLimit[6]", "X_WDRC_ChannelOutputLimit[7]", "X_WDRC_ChannelOutputLimit[8]", "X_WDRC_ChannelOutputLimit[9]", "X_WDRC_ChannelOutputLimit[10]", "X_WDRC_ChannelOutputLimit[11]", "X_WDRC_ChannelOutputLimit[12]", "X_WDRC_ChannelOutputLimit[13]", "X_WDRC_ChannelOutputLimit[14]", "X_WDRC_ChannelOutputLimit[15]");


    /**
     * Static, so every plugin instance shares it; set in pluginInitialize and read only by the
     * event loop.
     */
    public static EventHandler eventHandler;
    /**
     * Static and set in pluginInitialize; connectDevice and getManufacturing take adaptors,
     * wireless controls, event handlers and manufacturing objects from it.
     */
    public static ProductManager productManager;
    /**
     * Keyed by device id. Each value is a JSONObject used as a container for live SDK objects,
     * callbacks and integer flags, not as JSON data. org.json removes a key whose value is put as
     * null, so readControlField then returns null for it.
     */
    public JSONObject deviceStore;

    /**
     * Starts the one consumer of SDK events. Each handler reads the device id from the event's
     * first element and uses the per-device entry and the callbacks that connectDevice and
     * setVolumeChangeCallback stored there.
     */
    public void startEventLoop() {
        final On71Control control = this;
        // This loop never returns on its own, so it runs on the thread pool, not on the shared
        // serial executor of AsyncTask.execute. An exception from one event skips that event only.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            public void run() {
                JSONArray data;
                do {
                    try {
                        Event e = eventHandler.getEvent();
                        EventType type = e.getType();

                        Log.i(TAG, e.getType().name());
                        Log.i(TAG, e.getData());

                        JSONObject json = new JSONObject(e.getData());
                        data = json.getJSONArray("Event"); //data 为JSONArray， 0号为 device json数据，1号为事件具体数据

                        json = data.getJSONObject(0);
                        switch (type) {
                            case kConnectionEvent:
                                try {
                                    // One thread handles every event, so this one-second wait also
                                    // holds up all events queued behind this one; battery and
                                    // attenuation events wait the same way.
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                final int connectState = data.getJSONObject(1).getInt("ConnectionState");
                                // ConnectionState comes from the event's second element. State 3
                                // is handled as connected and state 1 as disconnected; any other
                                // state is ignored.
                                if (3 == connectState) {
                                    String uuid = json.getString("DeviceID");
                                    JSONObject deviceObj = control.getDeviceObj(uuid);
                                    
                                    // detectDevice runs before deviceStatus is set. An entry with
                                    // no adaptor therefore throws here, the outer catch logs it,
                                    // and the device is not marked connected.
                                    final CommunicationAdaptor adaptor = (CommunicationAdaptor) control.readControlField(deviceObj, "comAdaptor");
                                    adaptor.detectDevice();
                                    Log.i(TAG, "connected:" + uuid);
                                    if (deviceObj != null) {
                                        try {
                                            deviceObj.put("deviceStatus", "connected");
                                                    
                                            CallbackContext callbackContext = (CallbackContext) control.readControlField(deviceObj, "connectStateCallback");
                                            if (null != callbackContext) {
                                                JSONObject resultJson = new JSONObject();
                                                resultJson.put("deviceId", uuid);
                                                resultJson.put("status", "connected");
                                                final WirelessControl wirelessCtrl = (WirelessControl) control.readControlField(deviceObj, "wirelessCtrl");
                                                resultJson.put("volume", wirelessCtrl.getVolume());
                                                // The current memory's ordinal minus 4 gives the
                                                // 0-based program index. For example, ordinal 9
                                                // gives 5, which is above 3, so program index 0 is
                                                // selected on the device and reported to JavaScript
                                                // as program 1.
                                                int index = wirelessCtrl.getCurrentMemory().ordinal();
                                                index -= 4;
                                                if (3 < index) {
                                                    index = 0;
                                                    wirelessCtrl.setCurrentMemory(MemorySlot.kNvmMemory0);
                                                }
                                                resultJson.put("program", index + 1); 
                                                // curMemIndex is stored here, only when a
                                                // connectStateCallback is registered, and on each
                                                // memory event. Every later read, write and
                                                // parameter change casts it directly, so a device
                                                // must have connected this way first.
                                                deviceObj.put("curMemIndex", index);

                                                resultJson.put("battery", wirelessCtrl.getBatteryLevel());
                                                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                                                r.setKeepCallback(true);
                                                callbackContext.sendPluginResult(r);
                                                Log.i(TAG, "done connect");
                                            }
                                        
                                        } catch (ArkException err) {
                                            Log.e(TAG, "ark error: " + err.getMessage());
                                        }
                                    }
                                } else if (1 == connectState) {
                                    String uuid = json.getString("DeviceID");
                                    JSONObject deviceObj = control.getDeviceObj(uuid);
                                    if (deviceObj == null) { break; }

                                    // The release comes before the callback, so JavaScript hears
                                    // "disconnected" only after the adaptor is closed and the
                                    // cached product and read flags are cleared.
                                    control.releaseDevice(deviceObj);
                                    
                                    CallbackContext callbackContext = (CallbackContext) control.readControlField(deviceObj, "connectStateCallback");
                                    if (null != callbackContext) {
                                        JSONObject resultJson = new JSONObject();
                                        resultJson.put("deviceId", uuid);
                                        resultJson.put("status", "disconnected");
                                        final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                                        r.setKeepCallback(true);
                                        callbackContext.sendPluginResult(r);
                                    }
                                }
                                break;
                            // Battery and auxiliary or microphone attenuation events are only
                            // delayed; nothing from them reaches JavaScript.
                            case kBatteryEvent:
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }

                                break;
                            case kAuxAttenuationEvent:
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                
                                break;
                            case kMicAttenuationEvent:
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                
                                break;
                            case kVolumeEvent: //音量变化时触发
                            {
                                String uuid = json.getString("DeviceID");
                                JSONObject deviceObj = control.getDeviceObj(uuid);
                                if (deviceObj != null) {
                                    // Volume changes go to the callback registered by
                                    // onVolumeChangeCommand, carrying the level from the event's
                                    // VolumeLevel field.
                                    CallbackContext callbackContext = (CallbackContext) control.readControlField(deviceObj, "onVolumeChangeCallback");
                                    if (null != callbackContext) {
                                        JSONObject resultJson = new JSONObject();
                                        resultJson.put("deviceId", uuid);
                                        resultJson.put("volume", data.getJSONObject(1).getInt("VolumeLevel"));
                                        final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                                        r.setKeepCallback(true);
                                        callbackContext.sendPluginResult(r);
                                    } 
                                }
                            }
                                break;
                            case kMemoryEvent: //程序编号更改后被触发
                            {
                                String uuid = json.getString("DeviceID");
                                JSONObject deviceObj = control.getDeviceObj(uuid);
                                if (deviceObj != null) {
                                    // Every switch, by command or on the device, moves the
                                    // program that later edits, reads and saves use.
                                    deviceObj.put("curMemIndex", data.getJSONObject(1).getInt("CurrentMemory"));
                                    // Program changes use the same callback as volume changes, so
                                    // the receiver tells them apart by the "program" key.
                                    // CurrentMemory is taken as a 0-based program index and
                                    // reported 1-based; for example, 2 is sent as program 3.
                                    CallbackContext callbackContext = (CallbackContext) control.readControlField(deviceObj, "onVolumeChangeCallback");
                                    if (null != callbackContext) {
                                        JSONObject resultJson = new JSONObject();
                                        resultJson.put("deviceId", uuid);
                                        int index = data.getJSONObject(1).getInt("CurrentMemory");
                                        resultJson.put("program", index + 1);
                                        final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                                        r.setKeepCallback(true);
                                        callbackContext.sendPluginResult(r);
                                    }
                                }
                            }
                            default:
                                break;
                        }

                    } catch (ArkException e) {
                        Log.e(TAG, "ark error out: " + e.getMessage() );
                    } catch (JSONException e) {
                        Log.e(TAG, e.getMessage() );
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage() );
                    }
                } while (true);
            }
        });
    }

    public static String getTag(){
        return TAG;
    }


    @Override
    public void pluginInitialize() {
        // bandGroups and deviceStore are filled here before the event loop starts, since the loop
        // and every command read them.
        bandGroups = Arrays.asList(eqGainGroup0, eqGainGroup1, eqGainGroup2, eqGainGroup3, eqGainGroup4, eqGainGroup5, eqGainGroup6);
        deviceStore = new JSONObject();

        // The BLE manager is initialised with the application context before the SDK product
        // manager is fetched; onDestroy releases it.
        BleUtil.BleManager_Init(cordova.getActivity().getApplicationContext());
        productManager = ArkFactory.getInstance().getProductManager();
        // If the event handler cannot be obtained, the loop never starts. Connection events are
        // then never handled, and no device reaches "connected" status.
        try {
            eventHandler = productManager.getEventHandler();
            startEventLoop();
        } catch (ArkException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() { 
        BleUtil.BleManager_DeInit();
        Log.i(TAG, "On71Ctrl Destroy");
    }

    /**
     * Releases what a device's link holds: the pending operation, product, manufacturing and
     * adaptor, and resets its cached state.
     */
    public void releaseDevice(JSONObject deviceObj) throws JSONException {
        AsyncResult asyncRes = null;
        // An entry with no asyncRes makes get throw, which is ignored, so asyncRes stays null.
        try {
            asyncRes = (AsyncResult) deviceObj.get("asyncRes");
        } catch (Exception ex) {}
        if (asyncRes != null) {
            // Cancelling ends the polling in awaitAsyncResult on a command thread, which checks
            // isIsCanceled on each pass.
            asyncRes.cancel();
            deviceObj.put("asyncRes", null);
        }

        // The entry must hold an adaptor, or the closeDevice call below throws; destroy checks for
        // one before it calls this method.
        final CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
        deviceObj.put("manufacturing", null);
        deviceObj.put("product", null);
        adaptor.closeDevice();
        adaptor.close();
        deviceObj.put("deviceStatus", "disconnected");
        // These flags are reset together with the product, so the next read or save after a
        // reconnect loads a new product, initialises the device and reads each memory again.
        deviceObj.put("inited", 0);
        deviceObj.put("systemNvmRead", 0);
        deviceObj.put("paramNvmRead0", 0);
        deviceObj.put("paramNvmRead1", 0);
        deviceObj.put("paramNvmRead2", 0);
        deviceObj.put("paramNvmRead3", 0);
    }

    /**
     * Releases every device that has an adaptor, as the disconnect event releases one.
     */
    public void destroy() {
        try {
            JSONArray ids = deviceStore.names();
            // names() returns null for an empty store, and the loop guard covers that case.
            for (int i = 0; ids != null && i < ids.length(); i++) {
                JSONObject deviceObj = getDeviceObj(ids.getString(i));
                if (readControlField(deviceObj, "comAdaptor") != null) {
                    releaseDevice(deviceObj);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArkException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        // These two actions run at once on the calling thread and never answer their callback.
        // Every other action, an unknown one included, goes to a CommandTask, and true is returned
        // before any device work starts.
        if (action.equals("destroyCommand")) {
            this.destroy();
            return true;
        } else if (action.equals("moveToBackCommand")) {
            cordova.getActivity().moveTaskToBack(false);
            return true;
        } 
        
        // 用线程池来存放 AsyncTask
        new CommandTask(this, action, args, callbackContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return true;
    }

    /**
     * 在后台线程中执行 cordova plugin 的指令
     */
    public class CommandTask extends AsyncTask<Void, Integer, Void> {
    
        public On71Control control;
        public CallbackContext callback;
        public JSONArray args;
        public String command;

        public CommandTask(On71Control control, String command, JSONArray args, CallbackContext callback) {
            this.control = control;
            this.command = command;
            this.args = args;
            this.callback = callback;
        }

        @Override
        public Void doInBackground(Void... voids) {
            try {
                // Every background command expects the device id at args[0]. If it is absent, or a
                // command throws, the callback is answered with a failure.
                String deviceId = args.getString(0);
                if (command.equals("readCommand")) {
                    control.readParams(deviceId, callback);
                } else if (command.equals("writeCommand")) {
                    int index = args.getInt(1);
                    control.writeProgram(deviceId, index, callback);
                } else if (command.equals("setParamCommand")) {
                    JSONObject params = args.getJSONObject(1);
                    control.setParam(deviceId, params, callback);
                } else if (command.equals("prepareForToneCommand")) {
                    control.prepareForTone(deviceId, callback);
                } else if (command.equals("playToneCommand")) {
                    JSONObject params = args.getJSONObject(1);
                    control.playTone(deviceId, params, callback);
                } else if (command.equals("stopToneCommand")) {
                    JSONObject params = args.getJSONObject(1);
                    control.stopTone(deviceId, params, callback);
                } else if (command.equals("saveProgramsCommand")) {
                    JSONArray params = args.getJSONArray(1);
                    control.saveParams(deviceId, params, callback);
                } else if (command.equals("readAllCommand")) {
                    control.readAllParams(deviceId, callback);
                } else if (command.equals("setProgramCommand")) {
                    // setProgram, setVolume, connectSilently, disconnect and clearBond send no
                    // reply of their own; their callback hears only of an exception that reaches
                    // the catch below.
                    int index = args.getInt(1);
                    control.setProgram(deviceId, index);
                } else if (command.equals("setVolumeCommand")) {
                    int volume = args.getInt(1);
                    control.setVolume(deviceId, volume);
                } else if (command.equals("connectCommand")) {
                    control.connectDevice(deviceId, callback);
                } else if (command.equals("connectSilentlyCommand")) {
                    // This creates the entry if it is missing. connectAdaptor then reuses the
                    // adaptor stored by an earlier connectCommand; with none stored, the null
                    // adaptor throws and CommandTask answers with a failure.
                    On71Control.this.getDeviceObj(deviceId);
                    control.connectAdaptor(deviceId);
                } else if (command.equals("disconnectCommand")) {
                    Log.i(TAG, "On71Ctrl disconnect");
                    Integer mode = args.getInt(1);
                    control.disconnectDevice(deviceId, mode);
                } else if (command.equals("clearBondCommand")) {
                    control.clearBonds(deviceId);
                } else if (command.equals("onProgressCommand")) {
                    // awaitAsyncResult reads this callback once, when each operation starts, so a
                    // callback registered during an operation is used from the next one on.
                    control.setProgressCallback(deviceId, callback);
                } else if (command.equals("onVolumeChangeCommand")) {
                    control.setVolumeChangeCallback(deviceId, callback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                sendCommandFailure();
            } catch (Exception e) {
                e.printStackTrace();
                sendCommandFailure();
            }
            return null;
        }

        /** Answers a command that threw as the commands answer their own failures. */
        public void sendCommandFailure() {
            try {
                JSONObject resultJson = new JSONObject();
                // opt returns null when args[0] is missing, so this line cannot throw; deviceId is
                // then left out of the reply.
                resultJson.put("deviceId", args.opt(0));
                resultJson.put("status", "fail");
                resultJson.put("success", 0);
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                callback.sendPluginResult(r);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
  
        @Override
        public void onPreExecute() {
            super.onPreExecute();
        }
  
        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
  
        @Override
        public void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Stored for the device; awaitAsyncResult sends it progress for initialise, read and write
     * steps.
     */
    public void setProgressCallback(String deviceID, CallbackContext callbackContext) {
        try {
            JSONObject deviceObj = this.getDeviceObj(deviceID);
            deviceObj.put("onProgressCallback", callbackContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * This callback also receives program changes from the memory event, not only volume changes.
     */
    public void setVolumeChangeCallback(String deviceID, CallbackContext callbackContext) {
        try {
            JSONObject deviceObj = this.getDeviceObj(deviceID);
            deviceObj.put("onVolumeChangeCallback", callbackContext);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The bond table is cleared before pairing mode is entered, both through the adaptor stored at
     * connect. A device never connected has no adaptor, and the null dereference reaches
     * CommandTask's failure reply.
     */
    public void clearBonds(String uuid) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
            adaptor.clearBondTableOnDevice();
            adaptor.enterPairingMode();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArkException e) {
            e.printStackTrace();
        }
    }

    /**
     * This only asks the adaptor to disconnect. The event loop's disconnect branch later releases
     * the device and answers connectStateCallback.
     */
    public void disconnectDevice(String uuid, Integer mode) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
            adaptor.disconnect();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArkException e) {
            e.printStackTrace();
        }
    }

    /**
     * This reconnects with the stored adaptor. The resulting connection event follows the same
     * path as after connectDevice and answers whichever connectStateCallback is already stored.
     */
    public void connectAdaptor(String uuid) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
            adaptor.connect();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArkException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The entry is created on first use, so this never returns null. Every device id seen by any
     * command gets an entry. Commands run on a thread pool, so this is synchronized: two first
     * commands for one id share one entry.
     */
    public synchronized JSONObject getDeviceObj(String deviceID) throws JSONException {
        JSONObject deviceObj = null;
        try {
            // A missing id makes getJSONObject throw, which leaves deviceObj null so that a new
            // entry is created below.
            deviceObj = deviceStore.getJSONObject(deviceID);
        } catch (JSONException e) {
            
        } 

        if (deviceObj == null) {
            deviceObj = new JSONObject();
            deviceStore.put(deviceID, deviceObj);
        }

        return deviceObj;
    }

    /**
     * 连接设备
     * 
     * @param uuid
     * @param resCallback
     */
    public void connectDevice(String uuid, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            deviceObj.put("asyncRes", null);

            // Nothing is sent from here on success. The event loop's connection handler answers
            // this callback once the connection event arrives.
            deviceObj.put("connectStateCallback", resCallback);

            CommunicationAdaptor adaptor = productManager.createWirelessCommunicationInterface(uuid);
            // These settings apply to every later read and write on this adaptor: NVM writes are
            // verified and the device is muted during communication.
            adaptor.setVerifyNvmWrites(true);
            adaptor.setMuteDuringCommunication(true);
            deviceObj.put("comAdaptor", adaptor);
            // The adaptor reports through an event handler from the product manager, the same
            // source the event loop took its handler from; this is how connection events for this
            // device reach startEventLoop.
            adaptor.setEventHandler(productManager.getEventHandler());
            WirelessControl wirelessControl = productManager.getWirelessControl();
            wirelessControl.setCommunicationAdaptor(adaptor);

            deviceObj.put("wirelessCtrl", wirelessControl);

            // deviceStatus is set only by the connection event, so commands that check it fail
            // until that event has been handled.
            adaptor.connect();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ArkException e) {
            e.printStackTrace();
        }
    }

    /**
     * 环境自动分类开关，设置系统 memory 的 X_EC_AutomaticMemory 并写入
     * 
     * @param uuid
     * @param value
     */
    public void setAutomaticMemory(String uuid, int value) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        Product p = this.getProduct(uuid);
        
        // The value goes into the system NVM parameter set but is written to the system active
        // memory. writeMemory then clears systemNvmRead, so a later save re-reads the system NVM
        // before writing it.
        Parameter param = findParameter(p, 
                    MemorySlot.kSystemNvmMemory.ordinal() - 4, "X_EC_AutomaticMemory");
        param.setValue(value);
        this.writeMemory(uuid, MemorySlot.kSystemActiveMemory.ordinal() - 4, 0, 1);
    }
    
    /**
     * 反馈消除调整
     * @param uuid
     * @param value
     */
    public void setFeedbackCancel(String uuid, int value) throws JSONException {
        int memIndex = (Integer) readControlField(this.getDeviceObj(uuid), "curMemIndex");
        Product p = this.getProduct(uuid);
        // This edits the current program's cached parameter and writes it to active memory. That
        // clears the program's read flag, so the next read or save fetches that program from the
        // device again.
        Parameter param = findParameter(p, memIndex, "X_FBC_Enable");
        param.setValue(value);
        this.writeMemory(uuid, MemorySlot.kActiveMemory.ordinal() - 4, 0, 1);
    }

    /**
     * 频带调整，同时设置该频带组内的每一个 EQ 通道增益
     * 
     * @param uuid
     * @param index
     * @param value
     */
    public void setBandGain(String uuid, int index, int value) throws JSONException {
        int memIndex = (Integer) readControlField(this.getDeviceObj(uuid), "curMemIndex");
        Product p = this.getProduct(uuid);
        Parameter param = findParameter(p, memIndex, "X_EQ_Enable");
        // index picks one of the seven bandGroups, 0 to 6, and every channel in the group gets the
        // same value; for example, index 5 sets channels 19 to 23. Any other index throws, and
        // setParam answers with a failure.
        List<String> bandGroup = bandGroups.get(index);
        for (int i = 0, len = bandGroup.size(); i < len; i++) {
            param = findParameter(p, memIndex, bandGroup.get(i));
            param.setValue(value);
        }
        this.writeMemory(uuid, MemorySlot.kActiveMemory.ordinal() - 4, 0, 1);
    }

    /**
     * 噪音抑制调整
     * @param uuid
     * @param level 1-4 级
     */
    public void setNoiseReduction(String uuid, int level) throws JSONException {
        int memIndex = (Integer) readControlField(this.getDeviceObj(uuid), "curMemIndex");
        Product p = this.getProduct(uuid);
        
        Parameter param;
        // Each level sets one depth for all 49 entries: 1 gives 0, 2 gives 6, 3 gives 9, and 4 or
        // more gives 15. buildProgramJson maps the average back to the level. A level below 1
        // changes nothing but still writes active memory.
        if (1 == level) { //关闭
            for (int i = 0, len = noiseReductionDepths.size(); i < len; i++) {
                param = findParameter(p, memIndex, noiseReductionDepths.get(i));
                param.setValue(0);
            }
            param = findParameter(p, memIndex, "X_NR_Enable");

        } else if (2 == level) {
            param = findParameter(p, memIndex, "X_NR_Enable");
            for (int i = 0, len = noiseReductionDepths.size(); i < len; i++) {
                param = findParameter(p, memIndex, noiseReductionDepths.get(i));
                param.setValue(6);
            }
        } else if (3 == level) {
            param = findParameter(p, memIndex, "X_NR_Enable");
            for (int i = 0, len = noiseReductionDepths.size(); i < len; i++) {
                param = findParameter(p, memIndex, noiseReductionDepths.get(i));
                param.setValue(9);
            }
        } else if (4 <= level){
            param = findParameter(p, memIndex, "X_NR_Enable");
            for (int i = 0, len = noiseReductionDepths.size(); i < len; i++) {
                param = findParameter(p, memIndex, noiseReductionDepths.get(i));
                param.setValue(15);
            }
        }
        this.writeMemory(uuid, MemorySlot.kActiveMemory.ordinal() - 4, 0, 1);
    }

     /**
     * 压缩
     * @param uuid
     * @param level
     */
    public void setCompression(String uuid, int level) throws JSONException {
        int memIndex = (Integer) readControlField(this.getDeviceObj(uuid), "curMemIndex");
        Product p = this.getProduct(uuid);
        
        Parameter param;
        // Each level sets every WDRC output limit: 1 gives 60, 2 gives 58, 3 gives 56, and 4 or
        // more gives 54. As with noise reduction, a level below 1 only rewrites active memory.
        if (1 == level) { //宽
            for (int i = 0, len = wdrcOutputLimits.size(); i < len; i++) {
                param = findParameter(p, memIndex, wdrcOutputLimits.get(i));
                param.setValue(60);
            }
            param = findParameter(p, memIndex, "X_WDRC_Enable");
        } else if (2 == level) { //中
            param = findParameter(p, memIndex, "X_WDRC_Enable");
            for (int i = 0, len = wdrcOutputLimits.size(); i < len; i++) {
                param = findParameter(p, memIndex, wdrcOutputLimits.get(i));
                param.setValue(58);
            }
        } else if (3 == level) { //较窄
            param = findParameter(p, memIndex, "X_WDRC_Enable");
            for (int i = 0, len = wdrcOutputLimits.size(); i < len; i++) {
                param = findParameter(p, memIndex, wdrcOutputLimits.get(i));
                param.setValue(56);
            }
        } else if (4 <= level){ //窄
            param = findParameter(p, memIndex, "X_WDRC_Enable");
            for (int i = 0, len = wdrcOutputLimits.size(); i < len; i++) {
                param = findParameter(p, memIndex, wdrcOutputLimits.get(i));
                param.setValue(54);
            }
        }
        this.writeMemory(uuid, MemorySlot.kActiveMemory.ordinal() - 4, 0, 1);
    }

    /**
     * 播放音效，无需写入参数
     * @param uuid
     * @param input hz 为频率，db 为电平
     * @param resCallback
     */
    public void playTone(String uuid, JSONObject input, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            String status = (String) readControlField(deviceObj, "deviceStatus");
            deviceObj.put("playToneCallback", resCallback);
            int freq = input.getInt("hz");
            int lev = input.getInt("db");
            // The status comparison here tolerates null, so a device that never connected gets a
            // failure reply rather than an exception.
            if ("connected".equals(status)) {
                Manufacturing manufacturing = this.getManufacturing(uuid);
                // Level is passed before frequency. The manufacturing object is created and
                // initialised with the adaptor on first use, which prepareForTone normally does
                // beforehand.
                manufacturing.generateTone(lev, freq);
                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "success");
                resultJson.put("hz", freq);
                resultJson.put("db", lev);
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                resCallback.sendPluginResult(r);
            } else {
                sendFailure(uuid, "playToneCallback", false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            sendFailure(uuid, "playToneCallback", false);
        } catch (ArkException e) {
            e.printStackTrace();
            sendFailure(uuid, "playToneCallback", false);
        }
    }

    public void stopTone(String uuid, JSONObject input, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            String status = (String) readControlField(deviceObj, "deviceStatus");
            deviceObj.put("stopToneCallback", resCallback);
            // endOfToneFlag is required: a missing key throws JSONException, answered below as a
            // failure, and a value that is not an Integer throws ClassCastException, which reaches
            // CommandTask's failure reply.
            Integer endOfToneFlag = (Integer)input.get("endOfToneFlag");
            if ("connected".equals(status)) {
                final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
                Manufacturing manufacturing = this.getManufacturing(uuid);
                manufacturing.stopTone();
                // Only a stop flagged 1 switches the device back from the tone program; other
                // stops leave it on that program.
                if (null!=endOfToneFlag && 1 == endOfToneFlag.intValue()) {
                    Integer cachedActiveMemory = (Integer) readControlField(deviceObj, "cachedActiveMemory");
                    int index = 0;
                    // The cached program is restored; with none cached, program index 0.
                    if (null != cachedActiveMemory) {
                        index = cachedActiveMemory.intValue();
                    }
                    wirelessCtrl.setCurrentMemory(MemorySlot.values()[index + 4]);
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "success");
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                resCallback.sendPluginResult(r);
            } else {
                sendFailure(uuid, "stopToneCallback", false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            sendFailure(uuid, "stopToneCallback", false);
        } catch (ArkException e) {
            e.printStackTrace();
            sendFailure(uuid, "stopToneCallback", false);
        }
    }

    /**
     * 播放音效前准备，切换到 nvm4
     *
     * @param uuid
     * @param resCallback
     */
    public void prepareForTone(String uuid, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            String status = (String) readControlField(deviceObj, "deviceStatus");
            deviceObj.put("prepareForToneCallback", resCallback);
            // A null status, as for a device never connected, throws here and the catch below
            // answers with a failure.
            if (status.equals("connected")) {
                final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
                int curMemIndex = (Integer) readControlField(deviceObj, "curMemIndex");
                // getProduct and getManufacturing are called only to load and cache these objects
                // for the device before any tone is played.
                this.getProduct(uuid);

                // The program in use is cached only when the device leaves it for kNvmMemory4. A
                // second prepare while already on that program keeps the program cached first.
                if (curMemIndex != MemorySlot.kNvmMemory4.ordinal() - 4) {
                    deviceObj.put("cachedActiveMemory", curMemIndex);
                    wirelessCtrl.setCurrentMemory(MemorySlot.kNvmMemory4);
                }
                this.getManufacturing(uuid);

                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "success");
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                resCallback.sendPluginResult(r);
            } else {
                sendFailure(uuid, "prepareForToneCallback", false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(uuid, "prepareForToneCallback", false);
        }
    }

    /**
     * 读取 on7112 全部程序的配置参数
     * @param uuid
     * @param resCallback
     */
    public void readAllParams(String uuid, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            deviceObj.put("readAllCallback", resCallback);
            final String status = (String) readControlField(deviceObj, "deviceStatus");
            final CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
            if (!status.equals("connected") || adaptor == null) {
                sendFailure(uuid, "readAllCallback", false);
                return;
            }

            this.getProduct(uuid);
            // The device is detected and checked before any read; a failed check answers with a
            // failure and leaves the cached flags as they were.
            adaptor.detectDevice();
            if (!adaptor.checkDevice()) {
                sendFailure(uuid, "readAllCallback", false);
                return;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // totalStage 6 drops by one at once in readAllMemories, leaving 5: initialise plus
            // four program reads, each lowered further when skipped.
            this.readAllMemories(uuid, 0, 6);
        } catch (JSONException e) {
            e.printStackTrace();
            sendFailure(uuid, "readAllCallback", false);
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(uuid, "readAllCallback", false);
        }
    }

    /**
     * 读取 on7112 当前程序的配置参数
     * @param uuid
     * @param resCallback
     */
    public void readParams(String uuid, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            deviceObj.put("readCallback", resCallback);
            final String status = (String) readControlField(deviceObj, "deviceStatus");
            final CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
            if (!status.equals("connected") || adaptor == null) {
                sendFailure(uuid, "readCallback", false);
                return;
            }

            this.getProduct(uuid);
            adaptor.detectDevice();
            if (!adaptor.checkDevice()) {
                sendFailure(uuid, "readCallback", false);
                return;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            // readCurrentMemory lowers totalStage 3 to 2, for initialise plus one read, and to 1
            // when the device is already initialised.
            readCurrentMemory(uuid,0, 3);
        } catch(Exception e) {
            LOG.i(TAG, "read param exception!!!");
            e.printStackTrace();
            sendFailure(uuid, "readCallback", false);
        }
    }

    public void saveParams(final String uuid, final JSONArray params, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            deviceObj.put("saveParamsCallback", resCallback);
            final String status = (String) readControlField(deviceObj, "deviceStatus");
            final CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");
            if (!status.equals("connected") || adaptor == null) {
                sendFailure(uuid, "saveParamsCallback", false);
                return;
            }

            // The product is loaded here so that applyParams' parameter lookups have a product
            // even on the first save after connecting.
            this.getProduct(uuid);
            adaptor.detectDevice();
            if (!adaptor.checkDevice()) {
                sendFailure(uuid, "saveParamsCallback", false);
                return;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // A full save has 11 stages: initialise, read and write the system memory, then read
            // and write each of the four programs. applyParams lowers it for each step it skips.
            final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
            final int volume = wirelessCtrl.getVolume();
            try {
                applyParams(uuid, params, 0, 11);
            } catch (Exception e) {
                // A save that fails partway gives back the volume that applyParams set to 0.
                wirelessCtrl.setVolume(volume);
                throw e;
            }
        } catch(Exception e) {
            e.printStackTrace();
            sendFailure(uuid, "saveParamsCallback", false);
        }
    }

    /**
     * Writes each entry of params, where array index equals program index, to the device with the
     * current program last, then reselects that program and answers saveParamsCallback. stage
     * counts up through each initialise, read and write performed, and a skipped initialise or
     * read lowers totalStage by one instead. params must hold an object at curMemIndex, or the
     * last pass throws.
     */
    public final void applyParams (String uuid, JSONArray params, int stage, int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
        // Volume is forced to 0 before any memory is written. It is restored after the current
        // program is written: to that program's "volume", or else to the volume it had.
        int savedVolume = wirelessCtrl.getVolume();
        wirelessCtrl.setVolume(0);

        try {
            Thread.sleep(200);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }


        int curMemIndex = (Integer) readControlField(deviceObj, "curMemIndex");

        int initedFlag = getInitedFlag(deviceObj);
        if (1 != initedFlag) {
            this.initializeDevice(uuid, stage++, totalStage);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else { totalStage--; }
        Product p = this.getProduct(uuid);

        deviceObj.put("setParamsCallback", null);
        
        int len = params.length();
        boolean firstLoop = true;
        // 当前程序放在最后写入
        for (int i = 0; i <= len; i++) {
            // For example, with four entries and curMemIndex 2, programs are written in the order
            // 0, 1, 3, then 2 on the extra pass where i equals len.
            if (i == curMemIndex) { continue; }
            int idx = i;
            if (i == len) {
                idx = curMemIndex;
            }
            JSONObject json = params.getJSONObject(idx);
            Log.i(TAG, "set params for uuid:" + uuid);
            Log.i(TAG, json.toString());

            JSONArray bands = null;
            Integer noiseReduction = null;
            Integer compression = null;
            Integer feedbackCancel = null;
            Integer automaticMemory = null;
            Integer volume = null;
            // An absent field stays null and is not applied; the others are. A value that is not
            // an Integer throws ClassCastException, which is not caught here.
            try {
                feedbackCancel = (Integer)json.opt("feedbackCancel");
                noiseReduction = (Integer) json.opt("noiseReduction");
                compression = (Integer) json.opt("compression");
                automaticMemory = (Integer) json.opt("envClassifier");
                volume = (Integer) json.opt("volume");
                bands = json.getJSONArray("bands");
            } catch (JSONException e) {
            
            }

            // System memory is handled once, before the first program written, and only when that
            // first program's entry has envClassifier; later entries are not checked for it.
            if (firstLoop) {
                if (automaticMemory != null) {
                    int sys_init = getSystemNvmReadFlag(deviceObj);
                    if (1 != sys_init) {
                        readMemoryFromDevice(uuid, MemorySlot.kSystemNvmMemory.ordinal() - 4, stage++, totalStage);
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    } else { totalStage--; }

                    Parameter param = findParameter(p, 
                        MemorySlot.kSystemNvmMemory.ordinal() - 4, "X_EC_AutomaticMemory");
                    // Any non-zero value enables the classifier. The system NVM is written
                    // directly, which sets systemNvmRead.
                    param.setValue(automaticMemory == 0?0:1);
                    this.writeMemory(uuid, MemorySlot.kSystemNvmMemory.ordinal() - 4, stage++, totalStage);
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                firstLoop = false;
            }

            // Each program is read from the device before it is edited unless its flag marks it
            // cached, so fields missing from the entry keep the device's values when the whole
            // memory is written back.
            int paramInited = getParamNvmRead(deviceObj, idx);
            if (1 != paramInited) {
                readMemoryFromDevice(uuid, idx, stage++, totalStage);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            } else { totalStage--; }

            if (bands != null) {
                for (int bi = 0, bSize = bandGroups.size(); bi < bSize; bi++) {
                    // bands must hold at least seven integers, one per group, or getInt throws;
                    // the save then fails, and saveParams restores the volume.
                    int bGain = bands.getInt(bi);
                    List<String> bandGroup = bandGroups.get(bi);
                    for (int j = 0, len2 = bandGroup.size(); j < len2; j++) {
                        Parameter param = findParameter(p, idx, bandGroup.get(j));
                        param.setValue(bGain);
                    }
                }
            }

            if (feedbackCancel != null) {
                Parameter param = findParameter(p, idx, "X_FBC_Enable");
                // Zero disables feedback cancellation and any other value enables it.
                param.setValue(feedbackCancel == 0?0:1);
            }
            
            if (noiseReduction != null) {
                Parameter param;
                // Uses the same level-to-depth mapping as setNoiseReduction, applied to program
                // idx rather than to the current program.
                int level = noiseReduction;
                if (1 == level) { //关闭
                    for (int s = 0, len2 = noiseReductionDepths.size(); s < len2; s++) {
                        param = findParameter(p, idx, noiseReductionDepths.get(s));
                        param.setValue(0);
                    }
                    param = findParameter(p, idx, "X_NR_Enable");
                } else if (2 == level) {
                    param = findParameter(p, idx, "X_NR_Enable");
                    for (int s = 0, len2 = noiseReductionDepths.size(); s < len2; s++) {
                        param = findParameter(p, idx, noiseReductionDepths.get(s));
                        param.setValue(6);
                    }
                } else if (3 == level) {
                    param = findParameter(p, idx, "X_NR_Enable");
                    for (int s = 0, len2 = noiseReductionDepths.size(); s < len2; s++) {
                        param = findParameter(p, idx, noiseReductionDepths.get(s));
                        param.setValue(9);
                    }
                } else if (4 <= level){
                    param = findParameter(p, idx, "X_NR_Enable");
                    for (int s = 0, len2 = noiseReductionDepths.size(); s < len2; s++) {
                        param = findParameter(p, idx, noiseReductionDepths.get(s));
                        param.setValue(15);
                    }
                }
            }
            //压缩
            if (compression != null) {
                Parameter param;
                // Uses the same level-to-limit mapping as setCompression, applied to program idx.
                int level = compression;
                if (1 == level) { //宽
                    for (int s = 0, len2 = wdrcOutputLimits.size(); s < len2; s++) {
                        param = findParameter(p, idx, wdrcOutputLimits.get(s));
                        param.setValue(60);
                    }
                    param = findParameter(p, idx, "X_WDRC_Enable");
                } else if (2 == level) { //中
                    param = findParameter(p, idx, "X_WDRC_Enable");
                    for (int s = 0, len2 = wdrcOutputLimits.size(); s < len2; s++) {
                        param = findParameter(p, idx, wdrcOutputLimits.get(s));
                        param.setValue(58);
                    }
                } else if (3 == level) { //较窄
                    param = findParameter(p, idx, "X_WDRC_Enable");
                    for (int s = 0, len2 = wdrcOutputLimits.size(); s < len2; s++) {
                        param = findParameter(p, idx, wdrcOutputLimits.get(s));
                        param.setValue(56);
                    }
                } else if (4 <= level){ //窄
                    param = findParameter(p, idx, "X_WDRC_Enable");
                    for (int s = 0, len2 = wdrcOutputLimits.size(); s < len2; s++) {
                        param = findParameter(p, idx, wdrcOutputLimits.get(s));
                        param.setValue(54);
                    }
                }
            }
            
            //更新状态
            this.writeMemory(uuid, idx, stage++, totalStage);

            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }

            // set volume
            if (idx == curMemIndex) {
                wirelessCtrl.setVolume(volume != null ? volume : savedVolume);
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }

        // The device is set back to the program that was current when the save began, given as
        // ordinal curMemIndex + 4.
        wirelessCtrl.setCurrentMemory(MemorySlot.values()[curMemIndex + 4]);
        // Success is sent only when saveParamsCallback is set. applyParams sends no failures
        // itself; those come from saveParams' catch.
        CallbackContext callbackContext = (CallbackContext) readControlField(deviceObj, "saveParamsCallback");
        if (null != callbackContext) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", uuid);
            resultJson.put("status", "success");
            resultJson.put("success", 1);
            final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
            Log.i(TAG, "save programs successed!!" + uuid);
        }
    }

    /**
     * index is 1-based, so program 1 writes memory index 0. Per writeMemory, the program's read
     * flag is set only when it is the current program.
     */
    public void writeProgram(String uuid, int index, CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            String status = (String) readControlField(deviceObj, "deviceStatus");
            deviceObj.put("writeCallback", resCallback);
            if (status.equals("connected")) {
                this.writeMemory(uuid, index - 1, 0, 1);
                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "success");
                resultJson.put("program", index);
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                resCallback.sendPluginResult(r);
            } else {
                sendFailure(uuid, "writeCallback", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(uuid, "writeCallback", false);
        }
    }

    /**
     * 设置程序
     * @param uuid
     * @param index 程序编号，从 1 开始
     */
    public synchronized void setProgram(String uuid, int index) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);

            final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
            try {
                wirelessCtrl.setCurrentMemory(MemorySlot.values()[index - 1 + 4]);
            } catch (ArkException e) {
                e.printStackTrace();
            }
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

     /**
     * 设置音量，对device的状态进行更改，非单纯语法
     *
     * @param uuid
     * @param value
     */
    public synchronized void setVolume(String uuid, int value) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
            try {
                wirelessCtrl.setVolume(value);
            } catch (ArkException e) {
                e.printStackTrace();
            }
        
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置参数
     *
     * @param uuid
     * @param params
     */
    public void setParam(String uuid, JSONObject params,CallbackContext resCallback) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            final String status = (String) readControlField(deviceObj, "deviceStatus");
            deviceObj.put("setParamsCallback", resCallback);
            if (status.equals("connected")) {
                String name = params.getString("name");
                // One setting is applied per call. An unknown name changes nothing yet is still
                // answered with success.
                if (name.equals("band")) {
                    int index = params.getInt("index");
                    int value = params.getInt("value");
                    this.setBandGain(uuid, index, value);
                } else if(name.equals("compression")) {
                    int value = params.getInt("value");
                    this.setCompression(uuid, value);
                } else if(name.equals("feedbackCancel")) {
                    int value = params.getInt("value");
                    this.setFeedbackCancel(uuid, value);
                } else if(name.equals("noiseReduction")) {
                    int value = params.getInt("value");
                    this.setNoiseReduction(uuid, value);
                } else if (name.equals("envClassifier")) {
                    int value = params.getInt("value");
                    this.setAutomaticMemory(uuid, value);
                }
                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "success");
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                resCallback.sendPluginResult(r);
                // The callback is removed after success, and sendFailure's true flag removes it
                // after a failure, so each setParam call is answered once.
                deviceObj.put("setParamsCallback", null);
            } else {
                sendFailure(uuid, "setParamsCallback", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendFailure(uuid, "setParamsCallback", true);
        }
    }

    /**
     * The product is built from the library and product ids the device reports and is cached only
     * when creation succeeds. A null product makes callers fail on first use, and the next call
     * tries again.
     */
    public Product loadProduct(String uuid) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");

        final DeviceInfo deviceInfo = adaptor.detectDevice();
        final int libId = deviceInfo.getLibraryId();
        final int prdId = deviceInfo.getProductId();
        
        Context ctx = cordova.getActivity().getApplicationContext();
        Product p = ArkFactory.getInstance().createProduct(ctx, libId, prdId);
        if (p != null) {
            deviceObj.put("product", p);
        }

        return p;
    }

    /**
     * Initialises the device if needed, reads the current program unless it is cached, turns it
     * into JSON and answers readCallback with it and the battery level. totalStage is lowered once
     * in every case and again when initialise is skipped; a skipped read is not subtracted.
     */
    public final void readCurrentMemory(String uuid, int stage, int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        //读取设备init
        int initedFlag = getInitedFlag(deviceObj);
        if (1 != initedFlag) {
            this.initializeDevice(uuid, stage++, totalStage);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else { totalStage--;}

        final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
        int curMemIndex = (Integer) readControlField(deviceObj, "curMemIndex");

        totalStage--;
        
        int paramInited = getParamNvmRead(deviceObj, curMemIndex);
        if (1 != paramInited) {
            this.readMemoryFromDevice(uuid, curMemIndex, stage++, totalStage);
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JSONObject allJson = this.buildProgramJson(uuid, curMemIndex);
        Product p = this.getProduct(uuid);
        // The product's current memory is set to the program just read, after its JSON has been
        // built.
        p.setCurrentMemory(curMemIndex);
        
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        CallbackContext callbackContext = (CallbackContext) readControlField(deviceObj, "readCallback");
        if (null != callbackContext) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", uuid);
            resultJson.put("status", "success");
            resultJson.put("params", allJson);

            resultJson.put("battery", wirelessCtrl.getBatteryLevel());
            final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
    }

    /**
     * Reads programs 0 to 3 in turn, each only when its flag does not mark it cached, and answers
     * readAllCallback with an array of the four program JSONs at indexes 0 to 3, plus the battery
     * level.
     */
    public final void readAllMemories (String uuid, int stage, int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        //读取设备init
        int initedFlag = getInitedFlag(deviceObj);
        if (1 != initedFlag) {
            this.initializeDevice(uuid, stage++, totalStage);
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else { totalStage--; }

        final WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
        
        totalStage--;

        int paramInited = getParamNvmRead(deviceObj, 0);
        if (1 != paramInited) {
            this.readMemoryFromDevice(uuid, 0, stage++, totalStage);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else { totalStage--; }
        JSONObject mem0 = this.buildProgramJson(uuid, 0);
        
        paramInited = getParamNvmRead(deviceObj, 1);
        if (1 != paramInited) {
            this.readMemoryFromDevice(uuid, 1, stage++, totalStage);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else { totalStage--; }
        JSONObject mem1 = this.buildProgramJson(uuid, 1);
       
        paramInited = getParamNvmRead(deviceObj, 2);
        if (1 != paramInited) {
            this.readMemoryFromDevice(uuid, 2, stage++, totalStage);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        } else { totalStage--; }
        JSONObject mem2 = this.buildProgramJson(uuid, 2);

        paramInited = getParamNvmRead(deviceObj, 3);
        if (1 != paramInited) {
            this.readMemoryFromDevice(uuid, 3, stage++, totalStage);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
        }
        JSONObject mem3 = this.buildProgramJson(uuid, 3);

        CallbackContext callbackContext = (CallbackContext) readControlField(deviceObj, "readAllCallback");

        if (null != callbackContext) {
            JSONObject resultJson = new JSONObject();
            JSONArray all = new JSONArray();
            all.put(0, mem0);
            all.put(1, mem1);
            all.put(2, mem2);
            all.put(3, mem3);

            resultJson.put("deviceId", uuid);
            resultJson.put("status", "success");
            resultJson.put("allParams", all);

            resultJson.put("battery", wirelessCtrl.getBatteryLevel());
            final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
    }

    /**
     * An absent flag counts as 0, so a new or released entry reads as not initialised.
     */
    public final int getInitedFlag(JSONObject deviceObj) {
        int ret = 0;
        Integer res = (Integer)readControlField(deviceObj, "inited");
        if (null != res) {
            ret = res.intValue();
        }

        return ret;
    }

    public final int getSystemNvmReadFlag(JSONObject deviceObj) {
        int ret = 0;
        Integer res = (Integer)readControlField(deviceObj, "systemNvmRead");
        if (null != res) {
            ret = res.intValue();
        }

        return ret;
    }

    /**
     * The key is built from the index; for example, idx 2 reads paramNvmRead2. releaseDevice
     * resets indexes 0 to 3.
     */
    public final int getParamNvmRead(JSONObject deviceObj, int idx) {
        int ret = 0;
        Integer res = (Integer)readControlField(deviceObj, "paramNvmRead" + idx);
        if (null != res) {
            ret = res.intValue();
        }

        return ret;
    }

    /**
     * get throws for a missing key, and that becomes null here. Most per-device reads go through
     * this method, so callers see absent keys and keys removed by putting null the same way.
     */
    public final Object readControlField(JSONObject deviceObj, String name) {
        Object res = null;
        try {
            res = deviceObj.get(name);
        } catch (JSONException e) {
            
        }
        
        return res;
    }

    /**
     * initialize
     * @param uuid
     * @throws JSONException
     */
    public final void initializeDevice(String uuid, int stage, int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        final CommunicationAdaptor adaptor = (CommunicationAdaptor) readControlField(deviceObj, "comAdaptor");

        Product p = this.getProduct(uuid);
        AsyncResult asyncRes = p.beginInitializeDevice(adaptor);
        this.awaitAsyncResult(asyncRes, uuid, "initialize", stage, totalStage);

        // The flag is set only after awaitAsyncResult returns, so if it throws, the device stays
        // marked uninitialised and is initialised again next time.
        deviceObj.put("inited", 1);


    }

    /**
     * 从设备读取指定 memory 的参数
     * 
     * @param uuid
     * @throws JSONException
     */
    public final void readMemoryFromDevice(String uuid, int index, int stage, int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);

        Product p = this.getProduct(uuid);
        AsyncResult asyncRes = p.beginReadParameters(MemorySlot.values()[index + 4]);
        this.awaitAsyncResult(asyncRes, uuid, "readParam", stage, totalStage);
        // Program indexes set paramNvmRead<index>; the system NVM index sets systemNvmRead
        // instead. For example, index 1 reads MemorySlot.values()[5] and sets paramNvmRead1.
        if ((index + 4) == MemorySlot.kSystemNvmMemory.ordinal()) {
            deviceObj.put( "systemNvmRead", 1);

        } else {
            deviceObj.put( "paramNvmRead" + index, 1);
        }
    }

    /**
     * 写入memory
     * @param uuid
     * @param index
     * @throws JSONException
     */
    public final void writeMemory(String uuid, int index, int stage, int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);

        Product p = this.getProduct(uuid);
        AsyncResult asyncRes = p.beginWriteParameters(MemorySlot.values()[index + 4]);
        this.awaitAsyncResult(asyncRes, uuid, "writeParam", stage, totalStage);

        // handle the memory write success to update the cached init flags
        if ((index + 4) == MemorySlot.kSystemActiveMemory.ordinal()) {
            deviceObj.put("systemNvmRead", 0);
        } else if ((index + 4) == MemorySlot.kSystemNvmMemory.ordinal()) {
            deviceObj.put("systemNvmRead", 1);
        } else if ((index + 4) == MemorySlot.kActiveMemory.ordinal()) {
            Integer memCurIndexObj = (Integer)readControlField(deviceObj, "curMemIndex");
            int memCurIndex = memCurIndexObj.intValue();
            deviceObj.put("paramNvmRead" + memCurIndex, 0);
        } else {
            Integer memCurIndexObj = (Integer)readControlField(deviceObj, "curMemIndex");
            int memCurIndex = memCurIndexObj.intValue();
            if (index == memCurIndex) {
                deviceObj.put("paramNvmRead" + memCurIndex, 1);
            }
            
        }
    }

    /**
     * 查找参数，active / system active / unspecified memory 没有参数，返回 null
     * @param p
     * @param index
     * @param name
     * @return
     */
    public Parameter findParameter(Product p, int index, String name) {
        Parameter param = null;
        do {
            // Program index i maps to ordinal i + 4. The system NVM index is looked up in the
            // system memory and any other index among the product's memories, with null returned
            // when the list or the item is missing; break jumps straight to the return.
            if ((index + 4) == MemorySlot.kActiveMemory.ordinal()
                || (index + 4) == MemorySlot.kSystemActiveMemory.ordinal() 
                || (index + 4) == MemorySlot.kUnspecifiedMemory.ordinal()) {
                    break; 
            }
            
            if ((index + 4) == MemorySlot.kSystemNvmMemory.ordinal()) {
                param = p.getSystemMemory().getParameters().getById(name);
            } else {
                ParameterMemoryList pmList = p.getMemories();
                ParameterMemory pm;
                if (pmList != null) {
                    pm = pmList.getItem(index);
                    if (pm != null) {
                        param = pm.getParameters().getById(name);
                    }
                }
            }
        } while (false);

        
        return param;
    }


    /**
     * 把指定程序的参数整理成 JSON
     * @param uuid
     * @param index
     * @return
     * @throws JSONException
     */
    public final JSONObject buildProgramJson(String uuid, int index) throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject deviceObj = this.getDeviceObj(uuid);
        Product p = this.getProduct(uuid);

        WirelessControl wirelessCtrl = (WirelessControl) readControlField(deviceObj, "wirelessCtrl");
        //音量
        int volume = wirelessCtrl.getVolume();
        //均衡
        int bandLen = bandGroups.size();
        List<Integer> bands = new ArrayList<Integer>();
        int sum = 0, len;
        for (int i = 0; i < bandLen; i++) {
            List<String> bandGroup = bandGroups.get(i);
            sum = 0;
            for (int j = 0, len2 = bandGroup.size(); j < len2; j++) {
                // Every band parameter of this memory must exist, or getValue on a null parameter
                // throws; callers read the memory before building its JSON.
                sum += findParameter(p, index, bandGroup.get(j)).getValue();
            }

            // Each band is its group's average by integer division, truncated before Math.round
            // sees it: gains 5, 4 and 4 sum to 13 and give 4.
            bands.add(Math.round(sum / bandGroup.size()));
        }

        //反馈消除调整
        Parameter param = findParameter(p, index, "X_FBC_Enable");
        int feedbackCancel = param.getValue();
        //噪音抑制调整
        param = findParameter(p, index, "X_NR_Enable");
        int noiseReductionLevel = param.getValue(); //don't care
        sum = 0; len = noiseReductionDepths.size();
        for (int i = 0; i < len; i++) {
            param = findParameter(p, index, noiseReductionDepths.get(i));
            sum += param.getValue();
        }

        sum = Math.round( sum / noiseReductionDepths.size());
        
        // An average depth above 13 gives level 4, 9 to 13 gives 3, 6 to 8 gives 2, and anything
        // lower gives 1. The depths 0, 6, 9 and 15 that the setters write read back as levels 1,
        // 2, 3 and 4.
        int noiseReduction = 1;
        if (13 < sum) {
            noiseReduction = 4;
        } else if (8 < sum) {
            noiseReduction = 3;
        } else if (5 < sum) {
            noiseReduction = 2;
        }

        //压缩
        param = findParameter(p, index, "X_WDRC_Enable");
        int compressionLevel = param.getValue();
        sum = 0; len = wdrcOutputLimits.size();
        for (int i = 0; i < len; i++) {
            param = findParameter(p, index, wdrcOutputLimits.get(i));
            sum += param.getValue();
        }

        int compression = 2;//默认值
        
        sum = Math.round(sum / wdrcOutputLimits.size());
        // An average limit of 54 or less gives 4, 55 or 56 gives 3, and 59 or more gives 1, while
        // 57 or 58 keeps the default 2. The limits 60, 58, 56 and 54 written by the setters read
        // back as 1, 2, 3 and 4.
        if (54 >= sum) {
            compression = 4;
        } else if (56 >= sum) {
            compression = 3;
        } else if (58 < sum) {
            compression = 1;
        } 
        len = bands.size();
        JSONArray temp = new JSONArray();
        for (int i = 0; i < len; i++) {
            temp.put(i, bands.get(i).intValue());
        }
        // envClassifier is not part of the result, although applyParams accepts it.
        json.put("bands", temp);
        json.put("volume", volume);
        json.put("program", index + 1);
        json.put("feedbackCancel", feedbackCancel);
        json.put("compression", compression);
        json.put("noiseReduction", noiseReduction);
        

        return json;
    }

    /**
     * With no callback stored under callbackName, nothing is sent. A true removeFlag drops the
     * callback after the reply so that it is not answered twice.
     */
    public final void sendFailure(String uuid, String callbackName, Boolean removeFlag) {
        try {
            JSONObject deviceObj = this.getDeviceObj(uuid);
            CallbackContext callbackContext = (CallbackContext) readControlField(deviceObj, callbackName);

            if (null != callbackContext) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "fail");
                resultJson.put("success", 0);
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);

                if (removeFlag) {
                    deviceObj.put(callbackName, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Created once per connection: releaseDevice clears it, and the next call initialises a new
     * one with the adaptor then stored.
     */
    public final Manufacturing getManufacturing(String uuid) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        Manufacturing manufacturing = (Manufacturing) readControlField(deviceObj, "manufacturing");
        if (manufacturing == null) {
            manufacturing = productManager.getManufacturing();
            manufacturing.initializeDevice((CommunicationAdaptor)readControlField(deviceObj, "comAdaptor"));
            deviceObj.put("manufacturing", manufacturing);
        }

        return manufacturing;
    }

    /**
     * Loaded on first use after each connection; releaseDevice clears it so that a reconnect loads
     * a new product.
     */
    public final Product getProduct(String uuid) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        Product p = (Product) readControlField(deviceObj, "product");
        if (p == null) {
            p = loadProduct(uuid);
        }

        return p;
    }

    /**
     * 等待异步操作结束，期间通过 onProgress 回调上报进度
     */
    public final void awaitAsyncResult(final AsyncResult asyncRes, final String uuid, final String action, 
                                    final int stage, final int totalStage) throws JSONException {
        JSONObject deviceObj = this.getDeviceObj(uuid);
        // Stored so that releaseDevice, run from the event loop thread, can cancel the operation
        // while this thread waits.
        deviceObj.put("asyncRes", asyncRes);

        // Read once before the loop, so a callback registered during the wait takes effect from
        // the next operation.
        CallbackContext callbackContext = (CallbackContext) readControlField(deviceObj, "onProgressCallback");
        while (!asyncRes.isIsFinished() && !asyncRes.isIsCanceled()) {
            try {
                Thread.sleep(200);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (null != callbackContext) {
                JSONObject resultJson = new JSONObject();
                resultJson.put("deviceId", uuid);
                resultJson.put("status", "progress");
                resultJson.put("action", action);
                resultJson.put("progressStep", asyncRes.getProgressValue());
                resultJson.put("totalStep", asyncRes.getProgressMaximum());
                resultJson.put("stage", stage);
                resultJson.put("totalStage", totalStage);
                final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
                r.setKeepCallback(true);
                callbackContext.sendPluginResult(r);
            }
        }

        try {
            Thread.sleep(500);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }

        asyncRes.getResult();
        deviceObj.put("asyncRes", null);

        if (null != callbackContext) {
            JSONObject resultJson = new JSONObject();
            resultJson.put("deviceId", uuid);
            resultJson.put("status", "progress");
            resultJson.put("action", action);
            resultJson.put("progressStep", asyncRes.getProgressMaximum());
            resultJson.put("totalStep", asyncRes.getProgressMaximum());
            resultJson.put("stage", stage);
            resultJson.put("totalStage", totalStage);
            final PluginResult r = new PluginResult(PluginResult.Status.OK, resultJson);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        }
    }
}
