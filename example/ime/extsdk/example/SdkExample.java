/*
 * Drives the settings and preview managers end to end inside one Robolectric test, printing
 * results instead of asserting them. The host setup runs first, so that the settings provider, the
 * process list and the service binding already exist when the managers are obtained. After that
 * setup, the test writes a sensor level and reads it back, then sends a speech request. It then
 * connects the preview, selects the main camera at 640x360 and counts the frames delivered in
 * about one second.
 */
package ime.extsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.ime.settings.SettingsStoreProvider;
import com.ime.smartdriving.recorder.service.SmartDrivingRecorderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import ime.extsdk.ImePreviewDataManager;
import ime.extsdk.ImeSettingsManager;
import ime.extsdk.ImeTTS;
import ime.extsdk.utils.DbUtils;

/**
 * The SDK as an app on the dash-cam uses it, with Robolectric as the device and the stand-ins of stubs/ as the
 * recorder app and the settings store. Run it with:
 * mvn -q test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        // The host's part: the settings store, the recorder's process and its service, the SDK's log on stdout.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider under CONTENT_URI's authority, so content-resolver calls to that
        // URI reach its table in this process.
        Robolectric.setupContentProvider(SettingsStoreProvider.class, DbUtils.CONTENT_URI.getAuthority());
        // The recorder's package must be listed as running; ImePreviewDataManagerTest expects no
        // connection while it is missing.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(
                new ActivityManager.RunningAppProcessInfo("com.ime.smartdrivingrecorder", 2, null)));
        Intent intent = new Intent().setClassName("com.ime.smartdrivingrecorder", SmartDrivingRecorderService.class.getName());
        // From now on, a bindService for this intent is answered with the binder returned by the
        // recorder service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(SmartDrivingRecorderService.class).onBind(intent));

        // The app's part.
        ImeSettingsManager settings = ImeSettingsManager.getImeSettingsManager(app);
        System.out.println("sensor level " + settings.getSensorLevel() + ", AP password " + settings.getWifiApPwd());
        settings.setSensorLevel(5);
        System.out.println("sensor level now " + ImeSettingsManager.getImeSettingsManager(app).getSensorLevel());
        ImeTTS.speakerText(app, "hello");

        ImePreviewDataManager preview = ImePreviewDataManager.getImePreviewDataManager(app);
        // Runs the main-looper tasks queued so far, which is where Robolectric delivers service
        // connections; the connection check below comes only after this.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("connected to the recorder: " + preview.checkPreviewDataManagerInitSuccess());
        preview.initCamId(ImePreviewDataManager.MAIN_CAM_ID);
        // 640x360 makes each frame 640*360*3/2 = 345600 bytes, which is the length the recorder
        // service fills per frame.
        preview.setPreviewSize(new ImePreviewDataManager.PreviewSize(640, 360));
        AtomicInteger frames = new AtomicInteger();
        AtomicLong frameSize = new AtomicLong();
        // The counters are atomic because the loop below reads them while the callback runs, and
        // the callback need not run on this thread.
        preview.setPreviewDataCallback((data, size) -> {
            frames.incrementAndGet();
            frameSize.set(size);
        });
        preview.startPreview();
        // Waits up to 100 x 100 ms = 10 s for the first frame and leaves as soon as one arrives,
        // so a slow start does not eat into the measured second.
        for (int i = 0; i < 100 && frames.get() == 0; i++) {
            Thread.sleep(100);
        }
        // Counting restarts after the first frame, so only the next second is measured; at the
        // recorder service's 50 ms pacing that comes to about 20 frames.
        frames.set(0);
        Thread.sleep(1000);
        preview.stopPreview();
        System.out.println(frames.get() + " frames of " + frameSize.get() + " bytes in about a second");
    }
}
