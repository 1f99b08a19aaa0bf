/*
 * Tests the preview manager and the camera proxy against the recorder service from stubs/, bound
 * in-process through Robolectric. Each test clears the manager's static instance and rebinds the
 * service in setUp. Connection is steered by editing ActivityManager's running-process list, and
 * the main looper must be idled before a connection can happen. Frames arrive on threads other
 * than the test thread, so the frame tests collect them in thread-safe collections, poll with
 * sleeps and carry 60 s timeouts.
 */
package ime.extsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.ime.aidl.IImeRecorder;

import com.ime.smartdriving.recorder.service.SmartDrivingRecorderService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ime.extsdk.ImePreviewDataManager.PreviewSize;
import ime.extsdk.ipc.CameraProxy;

@RunWith(RobolectricTestRunner.class)
public class ImePreviewDataManagerTest {
    private static final String RECORDER = "com.ime.smartdrivingrecorder";
    private Application app;
    private IImeRecorder recorder;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Reflection on a private static field: renaming mImePreviewDataManager in the manager
        // makes every test here fail with NoSuchFieldException.
        Field instance = ImePreviewDataManager.class.getDeclaredField("mImePreviewDataManager");
        instance.setAccessible(true);
        instance.set(null, null); // kept for the process; each test starts as a new process does
        Intent intent = new Intent().setClassName(RECORDER, SmartDrivingRecorderService.class.getName());
        IBinder binder = Robolectric.setupService(SmartDrivingRecorderService.class).onBind(intent);
        // Any bind to the recorder's component now gets this binder; the same binder is wrapped
        // below, so tests can also drive the recorder directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        recorder = IImeRecorder.Stub.asInterface(binder);
    }

    private void setRecorderRunning(boolean running) {
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // The app's own process is always listed and only the recorder's entry toggles;
        // setProcesses replaces the whole list, so passing false removes the recorder.
        processes.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null));
        if (running) {
            processes.add(new ActivityManager.RunningAppProcessInfo(RECORDER, 2, null));
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    private ImePreviewDataManager connectedManager() {
        setRecorderRunning(true);
        ImePreviewDataManager manager = ImePreviewDataManager.getImePreviewDataManager(app);
        // Two seconds of simulated looper time; connectsOnceTheRecorderRuns expects the manager to
        // connect within such a wait once the recorder is listed, with no further call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return manager;
    }

    @Test
    public void connectsOnceTheRecorderRuns() {
        setRecorderRunning(false);
        ImePreviewDataManager manager = ImePreviewDataManager.getImePreviewDataManager(app);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no recorder process listed, the manager must still be unconnected after idling.
        assertFalse(manager.checkPreviewDataManagerInitSuccess());

        setRecorderRunning(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(manager.checkPreviewDataManagerInitSuccess());
        // A second get must not bind again: exactly one service connection is expected afterwards.
        ImePreviewDataManager.getImePreviewDataManager(app);
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void previewSizeIsKeptByTheRecorderPerCamera() {
        setRecorderRunning(false);
        ImePreviewDataManager unconnected = ImePreviewDataManager.getImePreviewDataManager(app);
        // While unconnected, the size calls are expected to throw NullPointerException, and camera
        // id 2 is refused with IllegalArgumentException.
        assertThrows(NullPointerException.class, () -> unconnected.setPreviewSize(new PreviewSize(320, 240)));
        assertThrows(NullPointerException.class, unconnected::getPreviewSize);
        assertThrows(IllegalArgumentException.class, () -> unconnected.initCamId(2));

        ImePreviewDataManager manager = connectedManager();
        manager.initCamId(ImePreviewDataManager.MAIN_CAM_ID);
        manager.setPreviewSize(new PreviewSize(320, 240));
        manager.initCamId(ImePreviewDataManager.SUB_CAM_ID);
        // The sub camera keeps its own size, which here is the recorder service's default height
        // of 480, untouched by the main camera's 320x240.
        assertEquals(480, manager.getPreviewSize().getHeight());
        manager.initCamId(ImePreviewDataManager.MAIN_CAM_ID);
        PreviewSize size = manager.getPreviewSize();
        assertEquals(320, size.getWidth());
        assertEquals(240, size.getHeight());
    }

    @Test(timeout = 60000)
    public void previewDeliversFramesOfEachCameraAndStartsAgain() throws Exception {
        ImePreviewDataManager manager = connectedManager();
        // Main, then sub, then main again checks that preview restarts after a stop and that each
        // camera's own size reaches the callback.
        assertFrames(manager, ImePreviewDataManager.MAIN_CAM_ID, 64, 48);
        assertFrames(manager, ImePreviewDataManager.SUB_CAM_ID, 32, 24);
        assertFrames(manager, ImePreviewDataManager.MAIN_CAM_ID, 64, 48);

        manager.initCamId(ImePreviewDataManager.MAIN_CAM_ID);
        // The test expects startPreview to throw NullPointerException here; stopPreview afterwards
        // must still not throw.
        assertThrows(NullPointerException.class, manager::startPreview);
        manager.stopPreview();
    }

    /**
     * Selects a camera and size, then collects frames until three arrive or 400 x 50 ms = 20 s
     * pass. It then checks the frame lengths and their order, and that stopPreview really ends
     * delivery.
     */
    private void assertFrames(ImePreviewDataManager manager, int camId, int width, int height) throws Exception {
        List<byte[]> frames = Collections.synchronizedList(new ArrayList<>());
        manager.initCamId(camId);
        manager.setPreviewSize(new PreviewSize(width, height));
        manager.setPreviewDataCallback((data, size) -> {
            // 64x48 gives 64*48*3/2 = 4608 bytes, and 32x24 gives 1152 bytes.
            assertEquals(width * height * 3 / 2, size);
            try {
                Thread.sleep(frames.isEmpty() ? 150 : 0); // a slow callback: the next frames arrive meanwhile
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // A copy is kept, so the checks below see this frame's bytes even if the caller reuses
            // the array.
            frames.add(data.clone());
        });
        manager.startPreview();
        for (int i = 0; i < 400 && frames.size() < 3; i++) {
            Thread.sleep(50);
        }
        manager.stopPreview();
        assertTrue("frames of camera " + camId, frames.size() >= 3);
        for (int i = 1; i < 3; i++) {
            assertEquals(width * height * 3 / 2, frames.get(i).length);
            // The recorder service fills each frame with its sequence number, so consecutive first
            // bytes must differ by one, even though frames 1 and 2 arrived during the 150 ms first
            // callback. The byte cast lets 127 followed by -128 pass as well.
            assertEquals((byte) (frames.get(i - 1)[0] + 1), frames.get(i)[0]);
        }
        int count = frames.size();
        // After the stop, 200 ms (four periods of the recorder's 50 ms pacing) must bring no
        // further frame.
        Thread.sleep(200);
        assertEquals(count, frames.size());
    }

    @Test(timeout = 60000)
    public void cameraProxyConnectStartsBothCameras() throws Exception {
        // A concurrent set, because the callback runs on threads other than the test thread.
        Set<Long> sizes = ConcurrentHashMap.newKeySet();
        // Drives the recorder directly, without the manager: it sets the sizes and then starts
        // both pushers, so frames are already flowing when the proxy connects.
        recorder.setPreviewSize(0, 64, 48);
        recorder.setPreviewSize(1, 32, 24);
        recorder.switchCameraPreview(0);
        recorder.switchCameraPreview(1);
        CameraProxy proxy = CameraProxy.getCameraProxyInstance(app);
        // The proxy is told each camera's frame length, 4608 and 1152 bytes, which match what the
        // recorder pushes.
        proxy.updateCameraFrameSize(0, 64 * 48 * 3 / 2);
        proxy.updateCameraFrameSize(1, 32 * 24 * 3 / 2);
        proxy.setCameraDataCallBack((data, size) -> sizes.add(size));
        proxy.connect();
        for (int i = 0; i < 400 && sizes.size() < 2; i++) {
            Thread.sleep(50);
        }
        // Cleanup runs before the assertion, so the pusher threads are stopped even when the
        // assertion fails.
        proxy.stopPreview(0);
        proxy.stopPreview(1);
        proxy.setCameraDataCallBack(null);
        recorder.closeCameraPreview(0);
        recorder.closeCameraPreview(1);
        // Long literals are needed because the set holds Long sizes; Integer values would never
        // equal its elements.
        assertEquals(Set.of(64L * 48 * 3 / 2, 32L * 24 * 3 / 2), sizes);
    }
}
