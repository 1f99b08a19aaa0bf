/*
 * Tests the settings manager against an in-memory settings provider and Robolectric's record of
 * sent broadcasts. setUp registers the provider under DbUtils' authority and clears the manager's
 * static instance. As a result, each test and each forgetManager call behaves like a fresh process
 * that reads stored values anew. Device commands are checked as the ordered list of intents the
 * application sent. Changes made outside the manager are written straight through the content
 * resolver.
 */
package ime.extsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;

import com.ime.settings.SettingsStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import ime.extsdk.utils.AdbShellUtils;
import ime.extsdk.utils.DbUtils;

@RunWith(RobolectricTestRunner.class)
public class ImeSettingsManagerTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Registered before any manager exists, so the first reads find an empty store and the
        // defaults checked below apply.
        Robolectric.setupContentProvider(SettingsStoreProvider.class, DbUtils.CONTENT_URI.getAuthority());
        forgetManager();
    }

    /** The manager is kept for the process; a test starts as a new process does. */
    private static void forgetManager() throws Exception {
        // Reflection on a private static field: a rename of mInstance in the manager breaks every
        // test here with NoSuchFieldException.
        Field instance = ImeSettingsManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private List<Intent> broadcasts() {
        // Robolectric records every broadcast the app sends, in sending order, whether or not a
        // receiver matched; the tests index into this list.
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void settingsAreKeptInTheDeviceStore() throws Exception {
        ImeSettingsManager manager = ImeSettingsManager.getImeSettingsManager(app);
        assertEquals(0, manager.getGuardState());
        assertEquals(0, manager.getEdogState());
        assertEquals(0, manager.getSensorLevel());
        // These are the defaults for an empty store: 0 for the three states and 12345678 as the AP
        // password.
        assertEquals("12345678", manager.getWifiApPwd());

        manager.setGuardState(1);
        manager.setEdogState(1);
        manager.setSensorLevel(20);
        manager.setWifiApPwd("abcdefgh");
        manager.setSensorLevel(0);

        // A new manager is forced, so the values below must come from the store, not from fields
        // of the old object.
        forgetManager();
        ImeSettingsManager again = ImeSettingsManager.getImeSettingsManager(app);
        assertEquals(1, again.getGuardState());
        assertEquals(1, again.getEdogState());
        assertEquals(0, again.getSensorLevel());
        assertEquals("abcdefgh", again.getWifiApPwd());
    }

    @Test
    public void outOfRangeSettingsAreRefused() throws Exception {
        ImeSettingsManager manager = ImeSettingsManager.getImeSettingsManager(app);
        // 7 is accepted, while 21 and -1 fall outside the range whose ends, 0 and 20, the test
        // above accepts. A 7-character or null password is refused too, and the refused calls must
        // leave the stored 7 and the default password unchanged.
        manager.setSensorLevel(7);
        assertThrows(IllegalArgumentException.class, () -> manager.setSensorLevel(21));
        assertThrows(IllegalArgumentException.class, () -> manager.setSensorLevel(-1));
        assertThrows(IllegalArgumentException.class, () -> manager.setWifiApPwd("1234567"));
        assertThrows(IllegalArgumentException.class, () -> manager.setWifiApPwd(null));
        forgetManager();
        ImeSettingsManager again = ImeSettingsManager.getImeSettingsManager(app);
        assertEquals(7, again.getSensorLevel());
        assertEquals("12345678", again.getWifiApPwd());
    }

    @Test
    public void edogChangedElsewhereReachesTheCallBack() {
        List<Integer> notified = new ArrayList<>();
        ImeSettingsManager manager = ImeSettingsManager.getImeSettingsManager(app);
        // The callback receives the new edog value; the test expects no call for the manager's own
        // write and exactly one call for the outside write below.
        manager.registerSettingsChangeCallBack(notified::add);

        manager.setEdogState(1);
        assertEquals(0, notified.size());
        ImeSettingsManager.getImeSettingsManager(app); // a second get adds no second observer

        ContentValues values = new ContentValues();
        values.put("value", 0);
        // An update written straight through the resolver, as another app would write it. The
        // check right after, with no looper idle, expects notification before update returns.
        app.getContentResolver().update(DbUtils.CONTENT_URI, values, "name=?", new String[] { "edog" });
        assertEquals(List.of(0), notified);
        assertEquals(0, manager.getEdogState());
    }

    @Test
    public void deviceCommandsAreBroadcast() {
        List<Intent> apnReceived = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                apnReceived.add(intent);
            }
        }, new IntentFilter("ime.intent.action.ACTION_IME_SET_APN"));
        ImeSettingsManager manager = ImeSettingsManager.getImeSettingsManager(app);
        // Four calls are expected to yield five broadcasts, in the order checked below;
        // rebootDevice sends two.
        manager.formatSdcard("/storage/sdcard1");
        manager.setApn("net", "cmnet", "00", "460", "user", "secret");
        manager.factoryReset();
        manager.rebootDevice();

        List<Intent> sent = broadcasts();
        assertEquals("ime.service.intent.action.ACTION_FORMAT_SDCARD_EX", sent.get(0).getAction());
        assertEquals("/storage/sdcard1", sent.get(0).getStringExtra("path"));
        Intent apn = sent.get(1);
        assertEquals("ime.intent.action.ACTION_IME_SET_APN", apn.getAction());
        // Joining the six extras compares them in one assertion; a missing extra would appear as
        // null in the joined text.
        assertEquals("net,cmnet,00,460,user,secret", String.join(",", apn.getStringExtra("name"), apn.getStringExtra("apn"),
                apn.getStringExtra("mnc"), apn.getStringExtra("mcc"), apn.getStringExtra("user"), apn.getStringExtra("password")));
        assertEquals("ime.service.intent.action.ACTION_FORCE_RESTORE_FACTORY", sent.get(2).getAction());
        assertEquals("ime.service.intent.action.ACTION_REBOOT_SYSTEM", sent.get(3).getAction());
        assertEquals("com.ime.service.intent.ACTION_REBOOT_IMMEDIATELY", sent.get(4).getAction());

        // the APN's credentials reach only a receiver that may write APN settings
        shadowOf(Looper.getMainLooper()).idle();
        // Broadcasts reach registered receivers only when the main looper runs, hence the idle
        // before each check.
        assertEquals(0, apnReceived.size());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_APN_SETTINGS);
        manager.setApn("net", "cmnet", "00", "460", "user", "secret");
        shadowOf(Looper.getMainLooper()).idle();
        // get(0) is the second setApn's intent, since the first one never reached this receiver.
        assertEquals("secret", apnReceived.get(0).getStringExtra("password"));
    }

    @Test
    public void roamingStartsFromTheSystemSettingAndIsBroadcast() {
        // The system roaming flag is written before the manager is created, so its initial roam
        // state must come from this setting.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 1);
        ImeSettingsManager manager = ImeSettingsManager.getImeSettingsManager(app);
        assertEquals(1, manager.getRoamState());

        manager.setRoamState(0);
        Intent intent = broadcasts().get(0);
        assertEquals("ime.service.intent.action.ACTION_SET_DATA_ROAMING", intent.getAction());
        // A default of -1 tells a missing extra apart from the expected 0.
        assertEquals(0, intent.getIntExtra("state", -1));
        assertEquals(0, manager.getRoamState());
    }

    @Test
    public void mtklogStateComesFromTheDevicePropertyAndIsSentToTheLogger() throws Exception {
        // Runtime.exec runs setprop on the machine running the tests, not inside Robolectric, so
        // these checks need setprop and getprop commands there.
        AdbShellUtils.exec("setprop debug.MB.running 1");
        assertEquals(1, managerAfterItsStart().getMtklogState());
        AdbShellUtils.exec("setprop debug.MB.running 0");
        ImeSettingsManager manager = managerAfterItsStart();
        assertEquals(0, manager.getMtklogState());

        // Resetting the property first shows that setMtklogState(1) itself writes internal_sd.
        AdbShellUtils.exec("setprop persist.mtklog.log2sd.path none");
        manager.setMtklogState(1);
        assertEquals("internal_sd\n", AdbShellUtils.exec("getprop persist.mtklog.log2sd.path"));
        manager.setMtklogState(0);
        assertEquals(0, manager.getMtklogState());
        List<String> commands = new ArrayList<>();
        // Every broadcast sent in this test must be a logger command with cmd_target 1, so
        // creating the managers is expected to broadcast nothing.
        for (Intent intent : broadcasts()) {
            assertEquals("com.mediatek.mtklogger.ADB_CMD", intent.getAction());
            assertEquals(1, intent.getIntExtra("cmd_target", 0));
            commands.add(intent.getStringExtra("cmd_name"));
        }
        // Each setMtklogState is expected to send two commands, the auto-start setting first and
        // then start or stop.
        assertEquals(List.of("set_auto_start_1", "start", "set_auto_start_0", "stop"), commands);
    }

    private ImeSettingsManager managerAfterItsStart() throws Exception {
        forgetManager();
        ImeSettingsManager manager = ImeSettingsManager.getImeSettingsManager(app);
        // A real-time sleep, not looper time: the test reads the mtklog state only a second after
        // the manager's creation.
        Thread.sleep(1000);
        return manager;
    }

    @Test
    public void speechIsBroadcastAsMenuText() {
        ImeTTS.speakerText(app, "前方测速");
        Intent intent = broadcasts().get(0);
        assertEquals("ime.service.intent.action.TTS_SPEACK", intent.getAction());
        // The text goes through unchanged as the second element of the param array, after menu.
        assertArrayEquals(new String[] { "menu", "前方测速" }, intent.getStringArrayExtra("param"));
    }
}
