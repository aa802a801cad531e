/*
 * Reads each line of the calls file, matches it against CALL, prints it and parses its argument
 * text as a JSON array. key and wait are handled in place; anything else goes to invoke, which
 * finds the module method by reflection. An exception is printed and the run goes on with the next
 * line. The main looper is idled after every line, so broadcasts and posted work run before the
 * next call.
 */
package cn.alralio.uhfmagicrf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import cn.alralio.uhfmagicrf.sound.SoundModule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The uni-app host's part, and no more: starts the app, opens a page, and runs a file of JS calls
 * (system property calls, default stubs/calls.txt) against the modules, one call a line:
 * Module.method(json arguments), key(keyCode) for a scan-key press of the terminal, wait(ms).
 * Started by `mvn -B test -Dtest=UniHost [-Dcalls=FILE]`; not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHost {
    /**
     * Group 1 is the optional module name, group 2 the method, group 3 the raw argument text. For
     * example, UhfMagicModule.setOutputPower(20) gives UhfMagicModule, setOutputPower, 20, and
     * wait(500) gives null, wait, 500.
     */
    private static final Pattern CALL = Pattern.compile("(?:(\\w+)\\.)?(\\w+)\\((.*)\\)");

    /**
     * Handed to every callback parameter; it prints one-shot answers after => and kept-alive
     * events after event.
     */
    private final UniJSCallback printer = new UniJSCallback() {
        @Override
        public void invoke(Object data) {
            System.out.println("  => " + JSON.toJSONString(data));
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            System.out.println("  event " + JSON.toJSONString(data));
        }
    };

    @Test
    public void run() throws Exception {
        new UHFMagicAppProxy().onCreate(RuntimeEnvironment.getApplication());
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // Keyed by the names the calls file uses before the dot.
        Map<String, UniModule> modules = new HashMap<>();
        modules.put("UhfMagicModule", new UhfMagicModule());
        modules.put("SoundModule", new SoundModule());
        for (UniModule module : modules.values()) {
            module.mUniSDKInstance = new UniSDKInstance(page);
            module.mWXSDKInstance = module.mUniSDKInstance;
        }

        // The default path is relative to the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "stubs/calls.txt")))) {
            Matcher call = CALL.matcher(line.trim());
            // Lines that are not a call, such as blank or comment lines, are skipped without
            // output.
            if (!call.matches()) {
                continue;
            }
            System.out.println(line.trim());
            // Wrapping in brackets turns the argument list into an array: {a:1} gives one element,
            // 20, 3 gives two, and empty parentheses give none.
            JSONArray args = JSON.parseArray("[" + call.group(3) + "]");
            try {
                // key and wait count only without a module prefix; with one, the name goes to
                // invoke.
                if (call.group(1) == null && call.group(2).equals("key")) {
                    page.sendBroadcast(new Intent("android.rfid.FUN_KEY")
                            .putExtra("keyCode", args.getIntValue(0)).putExtra("keydown", true));
                } else if (call.group(1) == null && call.group(2).equals("wait")) {
                    Thread.sleep(args.getLongValue(0));
                } else {
                    // An unknown module name gives null here, so invoke throws, and that exception
                    // is printed below.
                    invoke(modules.get(call.group(1)), call.group(2), args);
                }
            } catch (InvocationTargetException e) {
                // Unwrapped so the module's own exception is printed, not the reflection wrapper.
                System.out.println("  threw " + e.getCause());
            } catch (Exception e) {
                System.out.println("  threw " + e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Calls the module's JS method of that name, a printing callback where it takes one. */
    private void invoke(UniModule module, String name, JSONArray args) throws Exception {
        // The first annotated method with the name wins, in getMethods order.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    // A callback parameter gets printer; any other takes the argument at the same
                    // index, so callback positions use up an index too. For example,
                    // setOutputPower(20) with an int and a callback gets 20 and printer.
                    values[i] = types[i] == UniJSCallback.class ? printer : args.getObject(i, types[i]);
                }
                method.invoke(module, values);
                return;
            }
        }
        // Reached when no annotated method has the name; the caller prints it.
        throw new NoSuchMethodException(name);
    }
}
