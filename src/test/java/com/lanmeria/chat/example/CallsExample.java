/*
 * Runs a script of JS calls against the plug-in's registered module and prints what each call
 * leaves behind. run gets the module once from registeredModule and reuses it for every line. Each
 * line either hands an invite to the engine or is dispatched by reflection in callJs. After every
 * line the main looper runs ten seconds of simulated time, and then printState reports. The module
 * instance, the engine's single held call and any posted notifications all carry over from one
 * line to the next.
 */
package com.lanmeria.chat.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.netease.yunxin.kit.call.p2p.NECallEngine;
import com.netease.yunxin.nertc.ui.CallKitUI;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The start, run by {@code mvn -q -Pexample test -Dcalls=FILE}: it does the uni-app host's part
 * under Robolectric and no more. The module is found through the plug-in's registration file and
 * bound to the application; each line of FILE is a JS call {@code method [argument]}, after which
 * the main looper's pending work runs and the callback, the incoming-call notification and the
 * activities started are printed. A line {@code invite CALLID CHANNELID} is the call kit logging in
 * and the engine receiving that invite from the call server.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsExample {

    /**
     * Shared by every step: a notification posted on one line is still listed by later printouts
     * until something cancels it, while started activities are drained by each printout.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        UniModule module = registeredModule();
        // The calls property must be set; without -Dcalls, Paths.get receives null and the run
        // fails before any line executes.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            // The test runs on the trimmed line, so indented blank lines and indented # comments
            // are skipped as well.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of two keeps the argument whole, spaces included: "showIncomingCall {"a":
            // 1}" yields the name showIncomingCall and the argument {"a": 1}.
            String[] words = line.split("\\s+", 2);
            String argument = words.length > 1 ? words[1] : null;
            if ("invite".equals(words[0])) {
                // An invite line needs both ids. With "invite c1" alone, ids has one element and
                // ids[1] throws; a bare "invite" leaves argument null and split throws; either way
                // the run stops.
                String[] ids = argument.split("\\s+");
                CallKitUI.INSTANCE.init();
                NECallEngine.sharedInstance().receiveInvite(ids[0], ids[1]);
            } else {
                callJs(module, words[0], argument);
            }
            // Every main-looper task due within the next ten seconds of simulated time runs here,
            // so delayed work that a line posted inside that window has fired before the printout.
            // Anything due later waits for the next line's idle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            printState();
        }
    }

    /**
     * Walks nativePlugins[].plugins[] in the registration asset and instantiates the first entry
     * whose type is "module". Component entries and any later modules are ignored. The named class
     * needs a public no-argument constructor, and an asset with no module entry ends the run with
     * IllegalStateException.
     */
    private UniModule registeredModule() throws Exception {
        String text;
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (Object group : JSON.parseObject(text).getJSONArray("nativePlugins")) {
            for (Object entry : ((JSONObject) group).getJSONArray("plugins")) {
                JSONObject plugin = (JSONObject) entry;
                if ("module".equals(plugin.getString("type"))) {
                    System.out.println("module " + plugin.getString("name") + ": " + plugin.getString("class"));
                    UniModule module = (UniModule) Class.forName(plugin.getString("class"))
                            .getDeclaredConstructor().newInstance();
                    // This is the binding the host performs. The module tests show that a module
                    // without an instance answers 400 "context unavailable".
                    module.mUniSDKInstance = new UniSDKInstance(app);
                    return module;
                }
            }
        }
        throw new IllegalStateException("no module registered");
    }

    private void callJs(UniModule module, String name, String argument) throws Exception {
        // Whatever the module passes back is printed as JSON on an indented "callback" line, so a
        // method that never calls back prints nothing here.
        UniJSCallback callback = data -> System.out.println("  callback " + JSON.toJSONString(data));
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (types.length == 1) {
                method.invoke(module, callback);
            } else if (types[0] == JSONObject.class) {
                method.invoke(module, JSON.parseObject(argument), callback);
            } else {
                method.invoke(module, argument, callback);
            }
            // Stopping at the first match means a second overload with the same name is never
            // tried.
            return;
        }
        // An unknown name, or a public method without the annotation, only prints this notice; the
        // script continues with the next line.
        System.out.println("  no JS method " + name);
    }

    private void printState() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        if (shadowOf(manager).getAllNotifications().isEmpty()) {
            System.out.println("  notification: none");
        }
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            System.out.println("  notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        // Robolectric hands the started activities back newest first.
        Deque<String> started = new ArrayDeque<>();
        Intent intent;
        // Each push puts the entry just taken in front, which turns the newest-first order into
        // launch order for the loop below. Because the queue is emptied, each printout lists only
        // the activities started since the previous one.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            started.push(intent.getComponent().getClassName());
        }
        for (String name : started) {
            System.out.println("  activity started: " + name);
        }
    }
}
