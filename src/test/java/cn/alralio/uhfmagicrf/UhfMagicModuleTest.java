/*
 * Runs UhfMagicModule under Robolectric against the simulated reader. Before each test, the app
 * proxy starts, a page opens, and the module is attached to it and initialised on a temporary port
 * file that holds firmware text and two tags; after each test, any inventory is stopped and the
 * module closed. Direct results come back through answer(), which passes a one-shot Recorder and
 * takes its first invoke value. Pushed events collect in the shared events Recorder and are picked
 * out by event name. Key presses go out as broadcasts followed by a main-looper idle, and the
 * inventory checks poll with sleeps because events arrive after the call returns.
 */
package cn.alralio.uhfmagicrf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.view.KeyEvent;

import cn.alralio.uhfmagicrf.api.UhfManager;
import cn.alralio.uhfmagicrf.api.Util;
import cn.alralio.uhfmagicrf.sound.SoundManager;
import cn.alralio.uhfmagicrf.sound.SoundModule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.magicrf.uhfreaderlib.reader.UhfReader;
import com.znht.iodev2.PowerCtl;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UhfMagicModuleTest {
    /**
     * These match the first token on the port file's second and third lines, so they are the EPCs
     * the simulated reader reports, in that order.
     */
    private static final String EPC1 = "E28011700000020A1B2C3D01", EPC2 = "E28011700000020A1B2C3D02";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects every event the module pushes during the whole test; assertInventory empties it, so
     * only later events count there.
     */
    private final Recorder events = new Recorder();
    private Activity page;
    private UhfMagicModule module;
    private File port;

    @Before
    public void startAppAndInit() throws Exception {
        // Reset before the app starts, so the sound checks look at the SoundPool set up in this
        // test rather than one kept in the static from an earlier test.
        Util.sp = null;
        new UHFMagicAppProxy().onCreate(RuntimeEnvironment.getApplication());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        module = attach(new UhfMagicModule());
        module.setCallback(events);
        port = folder.newFile();
        // Line one is the firmware text; each further line is one tag: EPC1 followed by a TID,
        // then EPC2 with none.
        Files.write(port.toPath(), Arrays.asList("UHF-TEST 1.0", EPC1 + " E2801170200010A1B2C30001", EPC2));
        module.init(json("{serialPortPath:'" + port + "'}"));
    }

    @After
    public void close() {
        // Inventory is stopped before close so no events keep coming into the next test.
        module.inventoryRealTime(false);
        module.close();
    }

    @Test
    public void appStartLoadsTheBeep() {
        Util.play();
        assertTrue(shadowOf(Util.sp).wasResourcePlayed(R.raw.msg));
    }

    @Test
    public void initPowersTheModuleAndSetsDefaultPower() throws Exception {
        // Each power line reads 1 after init; closeStopsEverything expects all three back at 0
        // after close.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(PowerCtl.uhfPower, PowerCtl.identity, PowerCtl.uhf));
        // Reads the stub's private power field by reflection, since the stub offers no getter for
        // it.
        assertEquals(26, field(UhfReader.getInstance(), "power"));
        assertEquals("UHF-TEST 1.0", answer(module::getFirmware));
    }

    @Test
    public void portThatWontOpenFailsInit() {
        // Closing first drops the reader, so this init must open the port anew; the stub's
        // getInstance fails to read the missing file and returns null, which the module reports
        // through a log event and a blank firmware.
        module.close();
        module.init(json("{serialPortPath:'" + port + ".missing'}"));
        assertTrue(events.data("log").contains("init uhfReader is init fail!"));
        assertEquals("", answer(module::getFirmware));
    }

    @Test
    public void inventoryOnceSendsOneEventWithTheEpcs() throws Exception {
        module.inventoryOnce();
        await("onInventoryOnce");
        // Waits past the first event so that a second onInventoryOnce, had one followed, would
        // appear in the list checked below.
        Thread.sleep(200);
        // Exactly one event whose data is both EPCs, in port-file order.
        assertEquals(Arrays.asList(Arrays.asList(EPC1, EPC2)), events.data("onInventoryOnce"));
        assertFalse(events.data("log").isEmpty());
    }

    @Test
    public void continuousInventoryAfterIdleUntilStopped() throws Exception {
        // Two idle seconds pass after init before starting, so continuous inventory is checked
        // after the module has sat unused.
        Thread.sleep(2000);
        module.inventoryRealTime(true);
        assertInventory(true);
        // The first onEpc event carries both EPCs, in file order.
        assertEquals(Arrays.asList(EPC1, EPC2), events.data("onEpc").get(0));
        assertTrue(shadowOf(Util.sp).wasResourcePlayed(R.raw.msg));
        module.inventoryRealTime(false);
        assertInventory(false);
    }

    @Test
    public void eachFKeyPressTogglesInventoryAlsoAfterReinit() throws Exception {
        // A second init on the already open module; if a press were then handled twice, the two
        // toggles would cancel and the first assert would fail.
        module.init(json("{serialPortPath:'" + port + "'}"));
        press(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", KeyEvent.KEYCODE_F1));
        assertInventory(true);
        press(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", KeyEvent.KEYCODE_F1));
        assertInventory(false);
    }

    @Test
    public void onlyFKeysGoingDownAct() throws Exception {
        // A non-F key on the android.intent.action.FUN_KEY action must leave inventory off.
        press(new Intent("android.intent.action.FUN_KEY").putExtra("keyCode", KeyEvent.KEYCODE_A));
        // Sent without press, so keydown is false: an F key going up must be ignored.
        send(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", KeyEvent.KEYCODE_F2).putExtra("keydown", false));
        assertInventory(false);
        // Uses the other action and the lower-case extra name keycode; the assert after it shows
        // the module accepts this spelling too.
        press(new Intent("android.intent.action.FUN_KEY").putExtra("keycode", KeyEvent.KEYCODE_F5));
        assertInventory(true);
    }

    @Test
    public void selectedTagIsWrittenAndReadBack() {
        // Writes 4 bytes from word 1 of EPC2's USER bank, filling words 1 and 2, so reading 3
        // words from word 0 gives 0000 then CAFE then 0001.
        module.selectEPC(EPC2);
        assertEquals(true, answer(cb -> module.writeTo6C(json("{memBank:3,startAddr:1,data:'CAFE0001'}"), cb)));
        assertEquals("0000CAFE0001", answer(cb -> module.readFrom6C(json("{memBank:3,startAddr:0,length:3}"), cb)));
        // EPC1's USER bank reads all zeros, so the write reached only the selected tag.
        module.selectEPC(EPC1);
        assertEquals("000000000000", answer(cb -> module.readFrom6C(json("{memBank:3,startAddr:0,length:3}"), cb)));
    }

    @Test
    public void lockedBankNeedsTheAccessPassword() {
        assertEquals(true, answer(cb -> module.lock6C(json("{password:'00000000',memBank:3,lockType:1}"), cb)));
        // Once USER is locked, a read without the access password answers an empty string and a
        // write without it answers false.
        assertEquals("", answer(cb -> module.readFrom6C(json("{memBank:3,startAddr:0,length:1}"), cb)));
        assertEquals(false, answer(cb -> module.writeTo6C(json("{memBank:3,startAddr:0,data:'BEEF'}"), cb)));
        // The password goes under password for a write but under accessPassword for a read; with
        // it, both succeed.
        assertEquals(true, answer(cb -> module.writeTo6C(json("{password:'00000000',memBank:3,startAddr:0,data:'BEEF'}"), cb)));
        assertEquals("BEEF", answer(cb -> module.readFrom6C(json("{memBank:3,startAddr:0,length:1,accessPassword:'00000000'}"), cb)));
    }

    @Test
    public void killNeedsTheTagsKillPasswordAndRemovesTheTag() throws Exception {
        assertEquals(false, answer(cb -> module.kill6c("", cb)));
        // No tag is selected, so this goes to the first live tag, EPC1, setting the first two
        // reserved words, its kill password.
        assertEquals(true, answer(cb -> module.writeTo6C(json("{memBank:0,startAddr:0,data:'12345678'}"), cb)));
        assertEquals(false, answer(cb -> module.kill6c("87654321", cb)));
        assertEquals(true, answer(cb -> module.kill6c("12345678", cb)));
        module.inventoryOnce();
        await("onInventoryOnce");
        // After the kill, only EPC2 is left in the field.
        assertEquals(Arrays.asList(EPC2), events.data("onInventoryOnce").get(0));
    }

    @Test
    public void readerSettingsReachTheReader() throws Exception {
        assertEquals(true, answer(cb -> module.setOutputPower(20, cb)));
        // Area 3 takes the stub's third frequency plan, which getFrequency answers as the array
        // below.
        assertEquals(true, answer(cb -> module.setWorkArea(3, cb)));
        assertEquals(20, field(UhfReader.getInstance(), "power"));
        assertEquals("[865700,600,4]", JSON.toJSONString(answer(module::getFrequency)));
        // An explicit plan replaces the area's plan field by field.
        assertEquals(true, answer(cb -> module.setFrequency(json("{startFrequency:920625,freqSpace:250,freqQuality:16}"), cb)));
        assertEquals("[920625,250,16]", JSON.toJSONString(answer(module::getFrequency)));
        // setSensitivity takes no callback, so the result is checked in the reader field instead.
        module.setSensitivity(3);
        assertEquals(3, field(UhfReader.getInstance(), "sensitivity"));
    }

    @Test
    public void closeStopsEverything() throws Exception {
        // Kept so that the reader obtained after close can be compared with it.
        UhfReader reader = UhfReader.getInstance();
        module.inventoryRealTime(true);
        module.close();
        assertEquals(Arrays.asList(0, 0, 0), Arrays.asList(PowerCtl.uhfPower, PowerCtl.identity, PowerCtl.uhf));
        // The stub's getInstance makes a new reader only after its close(), so a different object
        // shows the module closed the reader.
        assertNotSame(reader, UhfReader.getInstance());
        // After close, an F key must not start inventory.
        press(new Intent("android.rfid.FUN_KEY").putExtra("keyCode", KeyEvent.KEYCODE_F1));
        assertInventory(false);
        // A fresh manager, as when a page closes before init.
        Field ins = UhfManager.class.getDeclaredField("ins");
        ins.setAccessible(true);
        // With the static ins cleared, the second close must not throw; @After then closes once
        // more.
        ins.set(null, null);
        module.close();
    }

    @Test
    public void soundModuleBeeps() throws Exception {
        SoundModule sound = attach(new SoundModule());
        // The module's SoundManager pool is read by reflection so its played resources can be
        // checked.
        SoundPool pool = (SoundPool) field(SoundManager.getInstance(page), "mSoundPool");
        sound.playSuccess();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.msg));
        // Cleared so the next assert sees only what playError played.
        shadowOf(pool).clearPlayed();
        sound.playError();
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.msg));
    }

    /**
     * Sets both instance fields to one page instance, as the host does, so the module can reach
     * the page's context.
     */
    private <T extends UniModule> T attach(T module) {
        module.mUniSDKInstance = new UniSDKInstance(page);
        module.mWXSDKInstance = module.mUniSDKInstance;
        return module;
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    /**
     * Passes a fresh Recorder and returns its first invoke value; it throws
     * IndexOutOfBoundsException if the call has not answered by the time it returns.
     */
    private static Object answer(Consumer<UniJSCallback> call) {
        Recorder callback = new Recorder();
        call.accept(callback);
        return callback.answers.get(0);
    }

    /**
     * Looks only in the owner's own class, not its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private void press(Intent key) {
        send(key.putExtra("keydown", true));
    }

    /**
     * Idling the main looper runs the registered receivers before this returns.
     */
    private void send(Intent intent) {
        page.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls every 50 ms, up to 100 times (about 5 s), then fails with the event name.
     */
    private void await(String event) throws InterruptedException {
        for (int i = 0; i < 100 && events.data(event).isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertFalse(event + " never came", events.data(event).isEmpty());
    }

    /** Whether onEpc events keep coming, once what was under way has passed. */
    private void assertInventory(boolean running) throws InterruptedException {
        // The first pause lets events already on their way arrive before the clear; after that,
        // 300 ms of listening must bring at least one onEpc if inventory runs, and none if it
        // stopped.
        Thread.sleep(150);
        events.events.clear();
        Thread.sleep(300);
        assertEquals(running, !events.data("onEpc").isEmpty());
    }

    /**
     * One-shot answers from invoke and kept-alive events from invokeAndKeepAlive go to separate
     * lists.
     */
    private static class Recorder implements UniJSCallback {
        final List<Object> answers = new ArrayList<>();
        /**
         * A copy-on-write list, so events can be added while data() iterates or a test clears it.
         */
        final List<JSONObject> events = new CopyOnWriteArrayList<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            events.add((JSONObject) data);
        }

        /**
         * Returns the data of each event with that name, in arrival order; it is empty when none
         * came.
         */
        List<Object> data(String event) {
            List<Object> data = new ArrayList<>();
            for (JSONObject o : events) {
                if (event.equals(o.getString("event"))) {
                    data.add(o.get("data"));
                }
            }
            return data;
        }
    }
}
