/*
 * Wraps one UHF RFID reader behind a process-wide singleton. init powers the module, opens the
 * serial port, and starts a background inventory thread and a scan-key receiver; close tears these
 * down. The inventory thread polls the reader only while the volatile startFlag is true.
 * JavaScript's inventoryRealTime sets that flag, and the scan keys toggle it. Tag reads and log
 * lines go to the one kept-alive callback as {event, data} objects. Configuration and tag-memory
 * commands answer their own callback once with the reader's return value, and byte fields cross
 * the bridge as hex strings.
 */
package cn.alralio.uhfmagicrf.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.magicrf.uhfreader.UhfReaderDevice;
import com.magicrf.uhfreaderlib.reader.Tools;
import com.magicrf.uhfreaderlib.reader.UhfReader;
import com.znht.iodev2.PowerCtl;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UhfManager {
    private static final String TAG = "UhfManager";
    /**
     * Created lazily under the class lock in getInstance; every module call shares it.
     */
    private static UhfManager ins;

    public static synchronized UhfManager getInstance() {
        if (ins == null) {
            ins = new UhfManager();
        }
        return ins;
    }

    /**
     * Default serial device; init replaces it when param carries serialPortPath, and the new value
     * stays for later inits.
     */
    private String serialPortPath = "/dev/ttysWK2";
    /**
     * Set by setCallback; callBack sends every event through it and drops events while it is null.
     */
    private UniJSCallback callback;

    private UhfReader uhfReader;
    private UhfReaderDevice readerDevice;

    /**
     * Read by the inventory thread on each pass, and written from the JavaScript side and from the
     * key receiver, hence volatile.
     */
    private volatile boolean startFlag = false;

    /**
     * Replaced on each init; an old thread is only told to stop through its runFlag, not joined.
     */
    InventoryThread inventoryThread;
    private KeyReceiver keyReceiver;
    /**
     * The context the current receiver was registered with, kept so unregisterReceiver uses that
     * same context.
     */
    private Context keyContext;

    /**
     * A single worker thread, so inventoryOnce requests queue and run one after another.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    private PowerCtl powerCtl;

    private UhfManager() {
    }

    /**
     * Steps run in order: power the module, open the port, set output power, start the inventory
     * thread, listen to the scan keys. Each step catches its own errors, so a failed power step
     * does not stop the port from opening.
     */
    public void init(Context context, JSONObject param) {
        // param must be non-null; this step and each later step read it.
        log("init " + context + " param " + param.toString());

        try {
            powerCtl = new PowerCtl();
            // Sets the three power control lines to 1; close sets the same three to 0.
            powerCtl.identity_uhf_power(1);
            powerCtl.identity_ctl(1);
            powerCtl.uhf_ctl(1);
        } catch (Throwable e) {
            log("powerCtl:" + e.toString());
            e.printStackTrace();
        }

        try {
            if (param.containsKey("serialPortPath")) {
                serialPortPath = param.getString("serialPortPath");
            }
            UhfReader.setPortPath(serialPortPath);
            uhfReader = UhfReader.getInstance();
            readerDevice = UhfReaderDevice.getInstance();

            // A null reader ends init here, so the power, thread and key-receiver steps below are
            // skipped.
            if (uhfReader == null) {
                log("init uhfReader is init fail!");
                return;
            }
            // A null readerDevice is only logged; init continues, and close later skips its
            // powerOff.
            if (readerDevice == null) {
                log("init readerDevice is init fail!");
            }
            // Waits 100 ms before the output power command below is sent.
            Thread.sleep(100);
        } catch (Throwable e) {
            e.printStackTrace();
            log(e.toString());
        }

        //初始化功率
        try {
            // Defaults to 26 when param has no power key; for example {power: 30} sends 30 to
            // setOutputPower.
            int power = 26;
            if (param.containsKey("power")) {
               power = param.getInteger("power");
            }
            Log.d(TAG,"power" + power);
            uhfReader.setOutputPower(power);
        } catch (Throwable e) {
            log(e.toString());
            e.printStackTrace();
        }

        // Stops a thread left by an earlier init, so the old loop ends after its current pass
        // instead of polling alongside the new one.
        if (inventoryThread != null) {
            inventoryThread.runFlag = false;
        }
        inventoryThread = new InventoryThread();
        inventoryThread.start();

        // The scan keys: a re-init replaces the receiver, so one press toggles once.
        unregisterReceiver(keyContext);
        // The old receiver is removed with the stored old context before that context is replaced;
        // on the first init keyReceiver is null, so the null keyContext is never used.
        keyContext = context;
        registerReceiver(context);

        log("init end");
    }


    public void setCallback(UniJSCallback callback) {
        log("setCallback " + callback);
        // Replaces any earlier callback; log and tag events from now on go to this one only.
        this.callback = callback;
    }


    //获取硬件版本
    public void getFirmware(UniJSCallback callback) {
        log("getFirmware " + callback);
        // Stays empty when reading the firmware throws, so the callback still fires, with an empty
        // string.
        String firmware = "";
        try {
            // The bytes are decoded with the platform default charset.
            firmware = new String(uhfReader.getFirmware());
        } catch (Exception e) {
            log(Log.getStackTraceString(e));
        }
        callback.invoke(firmware);
    }

    //设置功率
    public void setOutputPower(int dbm,UniJSCallback callback) {
        log("setOutputPower " + dbm + callback);
        callback.invoke(uhfReader.setOutputPower(dbm));
    }

    public void inventoryRealTime(boolean flag) {
        log("inventoryRealTime " + flag);
        // Only sets the flag; the inventory thread sees it on its next pass, and while it is false
        // the thread keeps looping without calling the reader.
        startFlag = flag;
    }

    /**
     * Queues a task that reads again every 40 ms until one read returns at least one tag, then
     * sends those tags once as onInventoryOnce.
     */
    public void inventoryOnce(){
        service.execute(new Runnable() {
            @Override
            public void run() {
               while (true){
                   List<byte[]> list = uhfReader.inventoryRealTime();
                   JSONArray array = null;
                   if (list != null && !list.isEmpty()) {
                       Util.play();
                       array = new JSONArray();
                        for (byte[] bytes : list) {
                            if (bytes != null) {
                                array.add(Tools.Bytes2HexString(bytes, bytes.length));
                            }
                        }
                       callBack("onInventoryOnce", array);
                       list.clear();
                   }
                   try {
                       Thread.sleep(40);
                   } catch (InterruptedException e) {
                       e.printStackTrace();
                   }
                   // array is set only when tags were read, so it is the exit test; a null or
                   // empty read leads to another try.
                   if(array != null){
                       break;
                   }
               }
            }
        });
    }

    /**
     * Each scan-key press flips startFlag: false to true starts the thread's reads, and the next
     * press stops them.
     */
    private void inventory() {
        log("inventory");
        inventoryRealTime(!startFlag);
    }

    public void selectEPC(String epc){
        log("selectEPC " + epc);
        // Expects a hex string in the form sent by onEpc events, converted back to bytes.
        uhfReader.selectEpc(Tools.HexString2Bytes(epc));
    }

    //6C读取
    public void readFrom6C(JSONObject params, UniJSCallback callback) {
        log("readFrom6C " + params + " " + callback);
        // Missing keys default to 0, and a missing password to an empty byte array.
        int memBank = 0, startAddr = 0, length = 0;
        byte[] accessPassword = new byte[0];
        if (params.containsKey("memBank")) {
            memBank = params.getInteger("memBank");
        }
        if (params.containsKey("startAddr")) {
            startAddr = params.getInteger("startAddr");
        }
        if (params.containsKey("length")) {
            length = params.getInteger("length");
        }
        if (params.containsKey("accessPassword")) {
            accessPassword = Tools.HexString2Bytes(params.getString("accessPassword"));
        }
        byte[] bytes = uhfReader.readFrom6C(memBank, startAddr, length, accessPassword);
        // The bytes read go back to JavaScript as one hex string.
        callback.invoke(Tools.Bytes2HexString(bytes, bytes.length));
    }

    //6c写入
    public void writeTo6C(JSONObject params, UniJSCallback callback) {
        log("writeTo6C " + params + " " + callback);
        // Missing keys default to 0 or to empty byte arrays; password and data are hex strings.
        int dataLen = 0, startAddr = 0, memBank = 0;
        byte[] password = new byte[0], data = new byte[0];
        if (params.containsKey("password")) {
            password = Tools.HexString2Bytes(params.getString("password"));
        }
        if (params.containsKey("memBank")) {
            memBank = params.getInteger("memBank");
        }
        if (params.containsKey("startAddr")) {
            startAddr = params.getInteger("startAddr");
        }
        if (params.containsKey("dataLen")) {
            dataLen = params.getInteger("dataLen");
        }
        if (params.containsKey("data")) {
            data = Tools.HexString2Bytes(params.getString("data"));
        }

        callback.invoke(uhfReader.writeTo6C(password, memBank, startAddr, data.length, data));
    }

    //设置工作区域
    public void setWorkArea(int area, UniJSCallback callback) {
        log("setWorkArea " + area + " " + callback);
        callback.invoke(uhfReader.setWorkArea(area));
    }

    //查询ROF频率
    public void getFrequency(UniJSCallback callback) {
        log("getFrequency " + callback);
        callback.invoke(uhfReader.getFrequency());
    }

    //设置UHF频率
    public void setFrequency(JSONObject param, UniJSCallback callback) {
        log("setFrequency " + param + callback);
        // Each missing key sends 0; the JSON keys read are startFrequency, freqSpace and
        // freqQuality.
        int startFrequency = 0, freSpace = 0, freQuality = 0;
        if (param.containsKey("startFrequency")) {
            startFrequency = param.getInteger("startFrequency");
        }
        if (param.containsKey("freqSpace")) {
            freSpace = param.getInteger("freqSpace");
        }
        if (param.containsKey("freqQuality")) {
            freQuality = param.getInteger("freqQuality");
        }
        callback.invoke(uhfReader.setFrequency(startFrequency, freSpace, freQuality));
    }

    //6C锁定
    public void lock6C(JSONObject params, UniJSCallback callback) {
        log("lock6C " + params + callback);
        // Missing keys default to an empty password and to 0 for memBank and lockType.
        byte[] password = new byte[0];
        int memBank = 0, lockType = 0;
        if (params.containsKey("password")) {
            password = Tools.HexString2Bytes(params.getString("password"));
        }
        if (params.containsKey("memBank")) {
            memBank = params.getInteger("memBank");
        }
        if (params.containsKey("lockType")) {
            lockType = params.getInteger("lockType");
        }
        callback.invoke(uhfReader.lock6C(password, memBank, lockType));
    }

    public void kill6c(String password, UniJSCallback callback) {
        // The password is a hex string, like the other commands' passwords.
        byte[] bytes = Tools.HexString2Bytes(password);
        callback.invoke(uhfReader.kill6C(bytes));
    }

    /**
     * Stops the thread, closes the port, powers the reader off, stops listening to the scan keys,
     * then drops the power lines.
     */
    public void close() {
        log("close");
        // The thread exits at its next loop check and is not restarted until init runs again.
        if (inventoryThread != null) {
            inventoryThread.runFlag = false;
        }
        if (uhfReader != null) {
            uhfReader.close();
        }
        if (readerDevice != null) {
            readerDevice.powerOff();
        }
        // Leaves keyContext in place; the next init's unregister call then finds keyReceiver null
        // and does nothing.
        unregisterReceiver(keyContext);

        // Skipped when init never created powerCtl.
        if (powerCtl != null) {
            powerCtl.identity_uhf_power(0);
            powerCtl.identity_ctl(0);
            powerCtl.uhf_ctl(0);
        }
    }

    public void setSensitivity(int param){
        log("setSensitivity " + param);
        uhfReader.setSensitivity(param);
    }

    private void registerReceiver(Context context) {
        // Listens for both FUN_KEY action names; Android delivers each broadcast to KeyReceiver on
        // the main thread.
        keyReceiver = new KeyReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.rfid.FUN_KEY");
        filter.addAction("android.intent.action.FUN_KEY");
        context.registerReceiver(keyReceiver, filter);
    }

    /**
     * Does nothing while no receiver is registered.
     */
    private void unregisterReceiver(Context context) {
        if (keyReceiver != null) {
            // Clearing the field makes a later call, as in close followed by init, do nothing.
            context.unregisterReceiver(keyReceiver);
            keyReceiver = null;
        }
    }

    /**
     * Each line goes to logcat and, when a callback is set, to JavaScript as a log event.
     */
    private void log(String msg) {
        Log.d(TAG, msg);
        callBack("log", msg);
    }

    private void callBack(String event, Object data) {
        if (callback != null) {
            JSONObject o = new JSONObject();
            o.put("event", event);
            // For a log line the result is for example {event: "log", data: "init end"}, and for
            // tags data is an array of hex strings.
            o.put("data", JSON.toJSON(data));
            // Keeps the callback usable for later events, unlike the single invoke used by the
            // per-command callbacks.
            callback.invokeAndKeepAlive(o);
        }
    }

    /**
     * Polls the reader every 40 ms while startFlag is true, and leaves its loop for good once
     * runFlag is false.
     */
    class InventoryThread extends Thread {

        /**
         * Each thread has its own stop flag, so stopping an old thread leaves the new one running.
         */
        private volatile boolean runFlag = true;

        private List<byte[]> epcList;

        @Override
        public void run() {
            super.run();
            while (runFlag) {
                if (startFlag) {
                    // No tags are filtered here, so a tag seen again on the next pass is sent
                    // again.
                    epcList = uhfReader.inventoryRealTime();
                    if (epcList != null && !epcList.isEmpty()) {
                        //播放提示音
                        Util.play();
                        JSONArray array = new JSONArray();

                        for (byte[] epc : epcList) {
                            if (epc != null) {
                                String strEPC = Tools.Bytes2HexString(epc, epc.length);
                                array.add(strEPC);
                            }
                        }
                        callBack("onEpc", array);
                    }
                    epcList = null;
                    try {
                        Thread.sleep(40);
                    } catch (InterruptedException e) {

                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private class KeyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The key code comes from the keyCode extra, or from keycode when the first is missing
            // or 0.
            int keyCode = intent.getIntExtra("keyCode", 0);

            if (keyCode == 0) {
                keyCode = intent.getIntExtra("keycode", 0);
            }

            // Only key-down broadcasts act, so one press and release toggles scanning once.
            boolean keyDown = intent.getBooleanExtra("keydown", false);
            if (keyDown) {
                // F1 to F5 all toggle scanning; every other code is ignored.
                switch (keyCode) {
                    case KeyEvent.KEYCODE_F5: {
                        inventory();
                        break;
                    }
                    case KeyEvent.KEYCODE_F1: {
                        inventory();
                        break;
                    }
                    case KeyEvent.KEYCODE_F2: {
                        inventory();
                        break;
                    }
                    case KeyEvent.KEYCODE_F3: {
                        inventory();
                        break;
                    }
                    case KeyEvent.KEYCODE_F4: {
                        inventory();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
