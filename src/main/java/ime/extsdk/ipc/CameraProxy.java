/*
 * Receives raw preview frames for the main and rear cameras from local socket servers and hands
 * them to one registered callback on a dedicated looper thread. Each DataTransferClient has a
 * reader thread that calls onFrame. invokeDataCallBack copies the frame and posts it to the
 * Handler created by the inner HandlerThread, which calls the static CameraDataCallBack. Callers
 * get the singleton, register the callback, optionally set frame sizes, and then connect.
 */
package ime.extsdk.ipc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import ime.extsdk.ImePreviewDataManager;
import ime.extsdk.utils.Logger;

public class CameraProxy {

    private static final Logger LOGGER = new Logger(CameraProxy.class);
    static final String TAG = "SOCKET_DATA";
    String SP_MAIN_CAMERA = "com.ime.service.point.camera.main";
    String SP_REAR_CAMERA = "com.ime.service.point.camera.rear";
    /**
     * Expected bytes per frame, width times height times 3 / 2: 1280×720 gives 1,382,400 and
     * 640×480 gives 460,800. A frame is delivered only after exactly this many bytes arrive, so
     * the value must equal what the server writes per frame.
     */
    int FRAME_SIZE_MAIN_CAMERA = 1280 * 720 * 3 / 2;
    int FRAME_SIZE_REAR_CAMERA = 640 * 480 * 3 / 2;
    /**
     * Static, so it is shared by every instance; while it is null, frames are still copied and
     * posted but then dropped.
     */
    private static CameraDataCallBack mCameraDataCallBack;
    private int previewCounter = 0;
    private long lastTime = -1;
    private Handler mHandler = null;
    private HandlerThread mHandlerThread;
    private static CameraProxy instance;
    private Context mContext;

    private CameraProxy(Context context) {
        mContext = context;
        mHandlerThread = new HandlerThread();
        mHandlerThread.start();
        // Field initializers run before this constructor body, so the clients were built with a
        // null context; this supplies the real context that requestPriority needs in order to
        // broadcast.
        mMainCamera.updateContext(mContext);
        mRearCamera.updateContext(mContext);
    }

    public static CameraProxy getCameraProxyInstance(Context context) {
        // Only the first call's context is kept; later calls return the existing instance whatever
        // context they pass.
        synchronized (CameraProxy.class) {
            if (instance == null) {
                instance = new CameraProxy(context);
            }
        }
        return instance;
    }

    DataTransferClient mMainCamera = new DataTransferClient(SP_MAIN_CAMERA, new IFrameHandler() {
        @Override
        public void onFrame(final byte[] frame, final long size) {
            // 统计帧率
            previewCounter++;
            // Frames are counted over windows longer than one second: 31 frames over 1,030 ms
            // gives 31 × 1000 / 1030 ≈ 30.1, which is logged as 30, and then both the count and
            // the window restart.
            if (lastTime == -1) {
                lastTime = System.currentTimeMillis();
            }
            long currentTime = System.currentTimeMillis();
            if ((currentTime - lastTime) > 1000) {
                double fps = (previewCounter * 1000 * 1.0) / (currentTime - lastTime);
                LOGGER.info("receive main camera preview data and fps is " + (int) fps);
                previewCounter = 0;
                lastTime = currentTime;
            }

            invokeDataCallBack(frame, size);
        }
    }, FRAME_SIZE_MAIN_CAMERA, mContext);
    DataTransferClient mRearCamera = new DataTransferClient(SP_REAR_CAMERA, new IFrameHandler() {
        @Override
        public void onFrame(final byte[] frame, final long size) {
            invokeDataCallBack(frame, size);
        }
    }, FRAME_SIZE_REAR_CAMERA, mContext);

    /**
     * 在回调线程中分发数据；回调线程已退出时重新启动该线程
     */
    private void invokeDataCallBack(final byte[] frame, final long size) {
        if (mHandlerThread.isAlive()) {
            // mHandler is assigned on the looper thread once that thread runs, so frames that
            // arrive before then are dropped rather than queued.
            if (mHandler != null) {
                // 读取线程会复用 frame 缓冲区，交给回调线程的是一份拷贝
                final byte[] data = frame.clone();
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mCameraDataCallBack != null) {
                            mCameraDataCallBack.onDataBack(data, size);
                        }
                    }
                });
            }
        } else {
            // The looper thread has ended. The current frame is discarded, the old references are
            // cleared, and a new thread is started whose Handler serves later frames.
            if (mHandlerThread != null) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(HandlerThread.HANDLER_EXIT_THREAD);
                }
                mHandlerThread = null;
                mHandler = null;
            }
            mHandlerThread = new HandlerThread();
            mHandlerThread.start();
            Log.i(TAG, "HandlerThread.restart...");
        }

    }

    /**
     * 更新预览数据的大小
     *
     * @param cameraId 0 为主摄像头，其他为后置摄像头
     * @param size     每帧数据的大小
     */
    public void updateCameraFrameSize(int cameraId, int size) {
        // The client allocates its frame buffer from this size after it connects, so a new size
        // applies to the next connection.
        if (cameraId == ImePreviewDataManager.MAIN_CAM_ID) {
            FRAME_SIZE_MAIN_CAMERA = size;
            mMainCamera.updateFixSize(FRAME_SIZE_MAIN_CAMERA);
        } else {
            FRAME_SIZE_REAR_CAMERA = size;
            mRearCamera.updateFixSize(FRAME_SIZE_REAR_CAMERA);
        }
    }

    /**
     * 准备启动
     */
    public void connect() {
        mMainCamera.start();
        mRearCamera.start();
    }

    /**
     * 启动指定摄像头的数据连接
     *
     * @param cameraId 0 为主摄像头，其他为后置摄像头
     */
    public void connect(int cameraId) {
        if (cameraId == ImePreviewDataManager.MAIN_CAM_ID) {
            mMainCamera.start();
        } else {
            mRearCamera.start();
        }
    }

    public void stopPreview(int cameraId) {
        if (cameraId == ImePreviewDataManager.MAIN_CAM_ID) {
            // stop() ends the reader; cmd_stop is written only if the reader thread has not yet
            // closed and cleared the socket.
            mMainCamera.stop();
            mMainCamera.pauseTransfer();
        } else {
            mRearCamera.stop();
            mRearCamera.pauseTransfer();
        }

    }

    public void setCameraDataCallBack(CameraDataCallBack dataCallBack) {
        mCameraDataCallBack = dataCallBack;
    }

    class HandlerThread extends Thread {

        public static final int HANDLER_EXIT_THREAD = 0;

        @Override
        public void run() {
            Looper.prepare();
            // The Handler is bound to this thread's looper, so posted Runnables and the exit
            // message run here. HANDLER_EXIT_THREAD quits the looper, which ends run() and makes
            // isAlive() false.
            mHandler = new Handler(Looper.myLooper()) {

                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case HANDLER_EXIT_THREAD:
                            mHandler.getLooper().quit();
                            Log.i(TAG, "HandlerThread.exit...");
                            break;
                        default:
                            break;
                    }
                }

            };
            Looper.loop();
        }
    }

    /**
     * @Description: 车机摄像头视频数据回调
     */
    public interface CameraDataCallBack {

        void onDataBack(byte[] data, long size);
    }
}
