package com.allenia.vektorvpn;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import unnamed.CallData;
import unnamed.Reply;
import unnamed.ShadowVpnBuilder;
import unnamed.WgState;
import unnamed.WireGuardEngine;

/**
 * MainActivity under Robolectric with the Dart side of its three channels, VPN consent given, and
 * the services it starts run the way Android runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String APPS = "com.allenia.vektorvpn/apps";
    static final String VPN = "com.allenia.vektorvpn/vpn";
    static final String UPDATE = "com.allenia.vektorvpn/update";
    static final String INI = "[Interface]\nPrivateKey = a2V5\nAddress = 10.7.0.2/32\n"
            + "[Peer]\nPublicKey = cHVi\nEndpoint = 127.0.0.1:51820\n";
    final Application app = RuntimeEnvironment.getApplication();
    /** The running services by class name; a service that stopped itself is destroyed before the next start. */
    final Map<String, ServiceController<?>> services = new HashMap<>();
    /** What the app sent to Dart. */
    final List<CallData> toDart = new CopyOnWriteArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** A channel reply as the Dart side receives it. */
    static final class Answer implements Reply {
        int count;
        Object value;
        String code;
        String message;

        @Override
        public void success(Object result) {
            count++;
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object details) {
            count++;
            code = errorCode;
            message = errorMessage;
        }

        @Override
        public void notImplemented() {
            count++;
            code = "notImplemented";
        }
    }

    @Before
    public void launch() {
        XrayVpnService.lastError = null;
        XrayVpnService.activeServer = "";
        WgState.fallbackError = null;
        ShadowVpnBuilder.last = null;
        app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        ShadowVpnService.setPrepareResult(null);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.engine.executor.messenger.dartSide = (channel, call) -> toDart.add(call);
    }

    @After
    public void stopTunnels() {
        services.values().forEach(ServiceController::destroy);
        WireGuardEngine.down();
        WgState.active = false;
        awaitThreads("kill-switch|wg-start|apk-.*");
    }

    Answer call(String channel, String method, Object arguments) {
        Answer answer = new Answer();
        activity.engine.executor.messenger.send(channel, new CallData(method, arguments), answer);
        return answer;
    }

    /** Calls and waits for the reply that a worker thread sends through the main looper. */
    Answer reply(String channel, String method, Object arguments) {
        Answer answer = call(channel, method, arguments);
        until(() -> answer.count > 0);
        return answer;
    }

    Map<?, ?> status() {
        return (Map<?, ?>) call(VPN, "status", null).value;
    }

    /** A VLESS config as the Dart side sends it; pairs of key and value are added or replace. */
    static Map<String, Object> vless(Object... settings) {
        Map<String, Object> config = new LinkedHashMap<>(Map.of("uuid", "7f1c-uuid", "address", "vpn.example.org", "port", 8443));
        for (int i = 0; i < settings.length; i += 2) {
            config.put((String) settings[i], settings[i + 1]);
        }
        return config;
    }

    /** "connect" on the VPN channel and XrayVpnService run as Android starts it; the reply comes 1.5 s later. */
    Answer connect(Map<String, Object> config) throws Exception {
        Answer answer = call(VPN, "connect", config);
        runStartedServices();
        return answer;
    }

    void disconnect() throws Exception {
        call(VPN, "disconnect", null);
        runStartedServices();
    }

    void runStartedServices() throws Exception {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<?> service = services.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    void withholdConsent() {
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
    }

    /** Lets that much time pass on the main looper. */
    void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    void until(BooleanSupplier condition) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            boolean done = condition.getAsBoolean();
            shadowOf(Looper.getMainLooper()).idle();
            if (done) {
                return;
            }
            if (System.nanoTime() > deadline) {
                fail("timed out");
            }
            LockSupport.parkNanos(20_000_000L);
        }
    }

    void awaitThreads(String names) {
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().matches(names)));
    }
}
