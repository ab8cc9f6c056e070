package com.belsato.vh.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowService;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stands in for the Android system's part in running the hub, on Robolectric (the app runs as
 * it is; the host only does what Android would do around it):
 * <ul>
 * <li>{@link #broadcast(String)} / {@link #deliver(Intent)}: sends a system or parent-app
 * broadcast; the manifest routes it to the app's receivers, which run on the main looper.</li>
 * <li>{@link #settle()}: runs the app until nothing more happens: each service the app starts
 * (startService / an alarm's PendingIntent) is created once and given onStartCommand
 * ({@code Robolectric.buildService}); an IntentService works on its own worker thread as on a
 * device. A service that stops itself (stopSelf with its last start id) or is stopped by the app
 * (stopService) is destroyed. Alarms that are due fire.</li>
 * <li>{@link #run(long)}: moves the clock on alarm by alarm, settling after each. Robolectric
 * moves elapsed time (SystemClock) but here not the wall clock the app reads
 * (System.currentTimeMillis stays the machine's): wall-clock (RTC) alarms fall due on the host's
 * moved time, while the app's own date checks still read the machine's time.</li>
 * <li>{@link #shutdown()}: the process ends; every running service is destroyed.</li>
 * </ul>
 * Everything that happens (broadcasts delivered and sent, services started, stopped and
 * destroyed, alarms set and fired) is printed with the prefix "[host]".
 * <p>
 * Input ({@link #input()}): the file named by -Dhub.input (Java properties), overlaid by -Dhub.*
 * options. The host reads hub.bluetooth (on/off, default on), hub.network (on/off, default on)
 * and hub.log (true: the app's log lines go to stdout). hub.parts names classes implementing
 * {@link Part}: each is attached before anything is delivered and takes its own keys (device
 * stand-ins, the server stand-in's address, ...) from the same input.
 */
public final class HubHost {

    /** A stand-in (device, server, ...) joined to the host; see the class comment. */
    public interface Part {
        void attach(HubHost host) throws Exception;
    }

    /** Real time an IntentService or service thread gets before the app counts as quiet. */
    private static final long QUIET_MS = 400;

    private final Application app;
    private final Properties input;
    private final AlarmManager alarmManager;
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private final Map<String, Integer> lastStartId = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final Map<BroadcastReceiver, Boolean> manifestReceivers = new LinkedHashMap<>();
    private final Map<String, List<String>> actionsSeen = new LinkedHashMap<>();
    private final List<Intent> delivered = new ArrayList<>();
    private int startId = 0;
    private long movedBy = 0;
    private int broadcastsSeen = 0;
    private List<ScheduledAlarm> alarmsSeen = new ArrayList<>();
    private final List<PendingIntent> fired = new ArrayList<>();

    public HubHost(Application app) {
        this.app = app;
        this.input = readInput();
        this.alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Element manifest = readManifest();
        installProviders(manifest);
        registerReceivers(manifest);
        if ("true".equals(input.getProperty("hub.log"))) {
            ShadowLog.stream = System.out;
        }
        setBluetooth(!"off".equals(input.getProperty("hub.bluetooth", "on")));
        setNetwork(!"off".equals(input.getProperty("hub.network", "on")));
    }

    public Application app() {
        return app;
    }

    public Properties input() {
        return input;
    }

    /** Every line printed so far, for tests that check what happened. */
    public List<String> events() {
        return events;
    }

    /** Attaches the parts named by hub.parts. */
    public void attachParts() throws Exception {
        for (String name : input.getProperty("hub.parts", "").split(",")) {
            if (!name.trim().isEmpty()) {
                log("attach " + name.trim());
                ((Part) Class.forName(name.trim()).getDeclaredConstructor().newInstance()).attach(this);
            }
        }
    }

    /**
     * Installs the providers the manifest declares, as Android does when the app starts.
     * Robolectric runs without a packaged APK here: it reads the manifest's receivers but installs
     * no provider, and the app's package name is its default one, which stands in the authorities
     * for the manifest's package (as ${applicationId} would on a build).
     */
    private void installProviders(Element manifest) {
        try {
            NodeList providers = manifest.getElementsByTagName("provider");
            for (int i = 0; i < providers.getLength(); i++) {
                Element provider = (Element) providers.item(i);
                String authorities = provider.getAttribute("android:authorities")
                        .replace(manifest.getAttribute("package"), app.getPackageName());
                if (app.getContentResolver().acquireContentProviderClient(authorities.split(";")[0]) == null) {
                    Robolectric.buildContentProvider(Class.forName(provider.getAttribute("android:name"))
                            .asSubclass(ContentProvider.class)).create(authorities);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("installing the manifest's providers", e);
        }
    }

    /**
     * Robolectric registers the manifest's receivers with their actions only (no data scheme, all
     * filters of a receiver merged into one) and delivers to them even when disabled. The host
     * registers each with its own filters instead; {@link #deliver(Intent)} leaves out the
     * disabled ones (the manifest's android:enabled, then the app's setComponentEnabledSetting).
     */
    private void registerReceivers(Element manifest) {
        Map<String, BroadcastReceiver> instances = new LinkedHashMap<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            instances.put(wrapper.getBroadcastReceiver().getClass().getName(), wrapper.getBroadcastReceiver());
        }
        NodeList receivers = manifest.getElementsByTagName("receiver");
        for (int i = 0; i < receivers.getLength(); i++) {
            Element receiver = (Element) receivers.item(i);
            BroadcastReceiver instance = instances.get(receiver.getAttribute("android:name"));
            if (instance == null) {
                continue;
            }
            app.unregisterReceiver(instance);
            manifestReceivers.put(instance, !"false".equals(receiver.getAttribute("android:enabled")));
            NodeList filters = receiver.getElementsByTagName("intent-filter");
            for (int f = 0; f < filters.getLength(); f++) {
                IntentFilter filter = new IntentFilter();
                Element element = (Element) filters.item(f);
                NodeList actions = element.getElementsByTagName("action");
                for (int a = 0; a < actions.getLength(); a++) {
                    filter.addAction(((Element) actions.item(a)).getAttribute("android:name"));
                }
                NodeList data = element.getElementsByTagName("data");
                for (int d = 0; d < data.getLength(); d++) {
                    filter.addDataScheme(((Element) data.item(d)).getAttribute("android:scheme"));
                }
                app.registerReceiver(instance, filter, Context.RECEIVER_EXPORTED);
            }
        }
    }

    private boolean isEnabled(BroadcastReceiver receiver) {
        int setting = app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, receiver.getClass()));
        return setting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                ? manifestReceivers.get(receiver) : setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private static Element readManifest() {
        try (InputStream config = HubHost.class.getResourceAsStream("/com/android/tools/test_config.properties")) {
            Properties testConfig = new Properties();
            testConfig.load(config);
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(testConfig.getProperty("android_merged_manifest"))).getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("reading the manifest", e);
        }
    }

    // ---- what Android sends ----------------------------------------------------------------

    /**
     * Delivers a broadcast by name, as Android (or the parent app) would send it: BOOT_COMPLETED,
     * TIME_SET, TIMEZONE_CHANGED, MY_PACKAGE_REPLACED, PACKAGE_REPLACED, CONNECTIVITY_CHANGE,
     * BT_ON, BT_OFF, and the parent app's START_SERVICES, STOP_SERVICES, RESET_AUTHENTICATION.
     */
    public void broadcast(String name) {
        switch (name) {
            case "BOOT_COMPLETED":
                deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
                break;
            case "TIME_SET":
                deliver(new Intent(Intent.ACTION_TIME_CHANGED));
                break;
            case "TIMEZONE_CHANGED":
                deliver(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
                break;
            case "MY_PACKAGE_REPLACED":
                deliver(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
                break;
            case "PACKAGE_REPLACED":
                deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
                break;
            case "CONNECTIVITY_CHANGE":
                setNetwork(true);
                deliver(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
                break;
            case "BT_ON":
                setBluetooth(true);
                deliver(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
                break;
            case "BT_OFF":
                deliver(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
                setBluetooth(false);
                break;
            case "START_SERVICES":
            case "STOP_SERVICES":
            case "RESET_AUTHENTICATION":
                // sent by the parent app
                deliver(new Intent("com.belsato.vh.action." + name));
                break;
            default:
                throw new IllegalArgumentException("unknown broadcast " + name);
        }
    }

    /** Sends the intent to the app's receivers and settles. */
    public void deliver(Intent intent) {
        log("deliver " + describe(intent) + extras(intent));
        delivered.add(intent);
        // a disabled receiver is left out: off the list while this broadcast is delivered
        List<ShadowApplication.Wrapper> held = new ArrayList<>();
        Set<BroadcastReceiver> disabled = new LinkedHashSet<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            BroadcastReceiver receiver = wrapper.getBroadcastReceiver();
            if (manifestReceivers.containsKey(receiver) && !isEnabled(receiver)) {
                held.add(wrapper);
                disabled.add(receiver);
            }
        }
        for (BroadcastReceiver receiver : disabled) {
            app.unregisterReceiver(receiver);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper wrapper : held) {
            app.registerReceiver(wrapper.getBroadcastReceiver(), wrapper.getIntentFilter(), Context.RECEIVER_EXPORTED);
        }
        settle();
    }

    public void setBluetooth(boolean on) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(on);
        shadowOf(adapter).setState(on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF);
    }

    @SuppressWarnings("deprecation")
    public void setNetwork(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (on) {
            shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                    android.net.NetworkInfo.State.CONNECTED));
        } else {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    // ---- the host loop ----------------------------------------------------------------------

    /** Runs started services, stops, due alarms and main-looper work until the app is quiet. */
    public void settle() {
        long quietSince = System.nanoTime();
        while ((System.nanoTime() - quietSince) / 1000000L < QUIET_MS) {
            if (step()) {
                quietSince = System.nanoTime();
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** Moves the clock on by ms, firing each alarm when it falls due. */
    public void run(long ms) {
        long end = SystemClock.elapsedRealtime() + ms;
        settle();
        while (true) {
            long next = Long.MAX_VALUE;
            for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
                next = Math.min(next, SystemClock.elapsedRealtime() + untilDue(alarm));
            }
            long to = Math.min(next, end);
            long by = to - SystemClock.elapsedRealtime();
            if (by > 0) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(by));
                movedBy += by;
            }
            settle();
            if (to >= end) {
                return;
            }
        }
    }

    /** One pass; true when something happened. */
    private boolean step() {
        boolean acted = false;
        shadowOf(Looper.getMainLooper()).idle();
        acted |= reportBroadcasts();
        acted |= reportAlarms();
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            if (alarm.operation != null && untilDue(alarm) <= 0) {
                log("alarm fires: " + describe(shadowOf(alarm.operation).getSavedIntent()));
                shadowOf(alarmManager).fireAlarm(alarm);
                // a fired alarm is gone; a repeating one comes back for its next time
                alarmsSeen.remove(alarm);
                fired.add(alarm.operation);
                acted = true;
            }
        }
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
            log("stopService " + describe(stopped));
            destroy(stopped.getComponent().getClassName());
            acted = true;
        }
        acted |= reapStoppedBySelf();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            reapStoppedBySelf();
            start(started);
            acted = true;
        }
        acted |= reapStoppedBySelf();
        shadowOf(Looper.getMainLooper()).idle();
        return acted;
    }

    /** stopSelf() or stopSelf(id) with the last start id ends a service at once, as on Android. */
    private boolean reapStoppedBySelf() {
        boolean any = false;
        for (String name : new ArrayList<>(running.keySet())) {
            ShadowService shadow = shadowOf(running.get(name).get());
            if (shadow.isStoppedBySelf()
                    && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
                log("stopSelf " + name);
                destroy(name);
                any = true;
            }
        }
        return any;
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        try {
            if (controller == null) {
                Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
                log("create " + name);
                controller = Robolectric.buildService(type, intent).create();
                running.put(name, controller);
            }
            int id = ++startId;
            lastStartId.put(name, id);
            log("startService " + describe(intent));
            controller.withIntent(intent).startCommand(0, id);
        } catch (Throwable t) {
            // Android would crash the app's process; the host reports it and carries on.
            log("service " + name + " failed: " + t);
            t.printStackTrace(System.out);
        }
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        lastStartId.remove(name);
        if (controller != null) {
            log("destroy " + name);
            try {
                controller.destroy();
            } catch (Throwable t) {
                log("service " + name + " failed in onDestroy: " + t);
                t.printStackTrace(System.out);
            }
        }
    }

    /** The process ends: every running service is destroyed (tests call it when they finish). */
    public void shutdown() {
        for (String name : new ArrayList<>(running.keySet())) {
            destroy(name);
        }
        settle();
    }

    /** Names of the services created and not yet destroyed. */
    public List<String> runningServices() {
        return new ArrayList<>(running.keySet());
    }

    private long untilDue(ScheduledAlarm alarm) {
        boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
        long now = wallClock ? System.currentTimeMillis() + movedBy : SystemClock.elapsedRealtime();
        return alarm.triggerAtTime - now;
    }

    private boolean reportBroadcasts() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        boolean any = false;
        for (; broadcastsSeen < sent.size(); broadcastsSeen++) {
            Intent intent = sent.get(broadcastsSeen);
            if (!removeDelivered(intent)) {
                log("app broadcast " + describe(intent) + extras(intent));
                any = true;
            }
        }
        return any;
    }

    private boolean reportAlarms() {
        boolean any = false;
        List<ScheduledAlarm> now = shadowOf(alarmManager).getScheduledAlarms();
        for (ScheduledAlarm alarm : now) {
            if (alarm.operation != null && !alarmsSeen.contains(alarm)) {
                any = true;
                log((fired.remove(alarm.operation) ? "alarm repeats" : "alarm set") + ": type " + alarm.type
                        + " in " + untilDue(alarm) / 1000 + " s"
                        + (alarm.interval > 0 ? " every " + alarm.interval / 1000 + " s" : "")
                        + ": " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        for (ScheduledAlarm alarm : alarmsSeen) {
            // an alarm set again with an equal PendingIntent replaces the earlier one
            if (!now.contains(alarm) && now.stream().noneMatch(a -> alarm.operation.equals(a.operation))) {
                any = true;
                log("alarm cancelled: " + describe(shadowOf(alarm.operation).getSavedIntent()));
            }
        }
        fired.clear();
        alarmsSeen = new ArrayList<>(now);
        return any;
    }

    /**
     * A broadcast is shown with its action. A service intent is shown with its class and the
     * number of its action among those seen for that class ("action 1", "action 2", ...): many
     * service actions are hidden strings, which the host does not print.
     */
    private String describe(Intent intent) {
        if (intent.getComponent() == null) {
            return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData());
        }
        String name = intent.getComponent().getClassName();
        List<String> actions = actionsSeen.computeIfAbsent(name, k -> new ArrayList<>());
        if (!actions.contains(intent.getAction())) {
            actions.add(intent.getAction());
        }
        return name.substring(name.lastIndexOf('.') + 1)
                + (intent.getAction() == null ? "" : " (action " + (actions.indexOf(intent.getAction()) + 1) + ")");
    }

    private boolean removeDelivered(Intent intent) {
        for (Intent sent : delivered) {
            if (sent.filterEquals(intent)) {
                delivered.remove(sent);
                return true;
            }
        }
        return false;
    }

    private static String extras(Intent intent) {
        if (intent.getExtras() == null) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (String key : new java.util.TreeSet<>(intent.getExtras().keySet())) {
            text.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(intent.getExtras().get(key));
        }
        return text.toString();
    }

    public void log(String line) {
        events.add(line);
        System.out.println("[host] " + line);
    }

    private static Properties readInput() {
        Properties p = new Properties();
        String file = System.getProperty("hub.input");
        if (file != null) {
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new IllegalArgumentException("hub.input " + file, e);
            }
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("hub.")) {
                p.setProperty(key, System.getProperty(key));
            }
        }
        return p;
    }
}
