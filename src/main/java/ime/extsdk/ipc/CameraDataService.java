/*
 * Serves camera frames over two local socket endpoints, one for the main camera and one for the
 * rear camera, each backed by its own DataTransferServer. startServer must run first so that each
 * listener thread can accept a client. The transfer methods then push a buffer to whichever client
 * is connected, and the frame is dropped when no client is connected or sending has been paused.
 */
package ime.extsdk.ipc;

public class CameraDataService {

    static final String TAG = "SOCKET_DATA";
    String SP_MAIN_CAMERA = "com.ime.service.point.camera.main";
    String SP_REAR_CAMERA = "com.ime.service.point.camera.rear";
    static final long FRAME_SIZE_MAIN_CAMERA = 1024 * 1024;
    static final long FRAME_SIZE_REAR_CAMERA = 1024 * 1024;

    /**
     * Client commands are ignored here; the server itself still toggles sending on cmd_start and
     * cmd_stop.
     */
    DataTransferServer mMainCameraServer = new DataTransferServer(SP_MAIN_CAMERA,
            new DataTransferServer.IMessageHandler() {
                @Override
                public void onMessage(String message) {
                }
            }, FRAME_SIZE_MAIN_CAMERA);
    DataTransferServer mRearCameraServer = new DataTransferServer(SP_REAR_CAMERA,
            new DataTransferServer.IMessageHandler() {
                @Override
                public void onMessage(String message) {
                }
            }, FRAME_SIZE_REAR_CAMERA);

    public void startServer() {
        mMainCameraServer.start();
        mRearCameraServer.start();
    }

    public void transferMainCamera(byte[] buffer) {
        mMainCameraServer.writeFrame(buffer);
    }

    public void transferRearCamera(byte[] buffer) {
        mRearCameraServer.writeFrame(buffer);
    }

}
