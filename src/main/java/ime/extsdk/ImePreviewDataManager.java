/*
 * Connects to a remote recorder service over AIDL and uses it, together with CameraProxy, to run a
 * camera preview for one of two camera ids. A single instance binds at construction and keeps
 * retrying through a Handler until the ServiceConnection delivers mIImeRecorder, which every
 * preview method needs. Callers pick the camera with initCamId, install a frame callback with
 * setPreviewDataCallback, then call startPreview. stopPreview closes the preview and drops the
 * callback, so the callback must be set again before the next start.
 */
package ime.extsdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ime.aidl.IImeRecorder;

import ime.extsdk.ipc.CameraProxy;
import ime.extsdk.utils.Logger;

public class ImePreviewDataManager {
	private static final Logger LOGGER = new Logger(ImePreviewDataManager.class);
	private Context mContext;
	private IImeRecorder mIImeRecorder;
	private static ImePreviewDataManager mImePreviewDataManager;
	private CameraProxy mCameraProxy;
	/**
	 * Stays -1 until initCamId runs, so preview calls made earlier pass -1 to the remote service
	 * and to the proxy.
	 */
	private int mCurCamId = -1;
	private PreviewSize mPreviewSize;
	private int mPreviewWidth;
	private int mPreviewHeight;
	
	private static final int HANDLE_REINIT_REMOTESERVICE = 1;
	private static final int HANDLE_CHECK_BIND_SERVICE_CONNECT_SUCCESS = 2;
	
	CameraProxy.CameraDataCallBack mPreviewCallBack;
	public static final int MAIN_CAM_ID = 0;
	public static final int SUB_CAM_ID = 1;
	
	public static class PreviewSize{
		int width;
		int height;
		
		public PreviewSize(int width, int height) {
			super();
			this.width = width;
			this.height = height;
		}
		
		public int getWidth() {
			return width;
		}
		
		public void setWidth(int width) {
			this.width = width;
		}
		
		public int getHeight() {
			return height;
		}
		
		public void setHeight(int height) {
			this.height = height;
		}
		
	}
	
	/**
	 * Field initializers have already created mHandler and mServiceConnection by the time this
	 * body runs, so bindIImeService can bind and post retries from here.
	 */
	private ImePreviewDataManager(Context context) {
		mContext = context;
		mCameraProxy = CameraProxy.getCameraProxyInstance(context);
		bindIImeService();
		LOGGER.info("-------------->ImePreviewDataManager..");
	}
	
	/**
	 * Creation is guarded by the class lock; only the first caller's context is kept, and later
	 * context arguments are ignored.
	 */
	public static ImePreviewDataManager getImePreviewDataManager(Context context){
		synchronized (ImePreviewDataManager.class) {
			if(mImePreviewDataManager == null){
				mImePreviewDataManager = new ImePreviewDataManager(context);
			}
		}
		return mImePreviewDataManager;
	}
	
	/**
	 * This is the retry loop. If the recorder process is not running, it checks again in 2000 ms.
	 * If bindService fails, it retries in 500 ms. If bindService succeeds, it checks after 2000 ms
	 * that onServiceConnected actually arrived. It does nothing once mIImeRecorder is set.
	 */
	private void bindIImeService(){
		if(mIImeRecorder == null){
			if(!checkRecordIsAlive()){
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_BIND_SERVICE_CONNECT_SUCCESS, 2000);
				return;
			}
			Intent intent = new Intent();
			intent.setClassName("com.ime.smartdrivingrecorder", "com.ime.smartdriving.recorder.service.SmartDrivingRecorderService");
			boolean bindResult = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			if(!bindResult){
				mHandler.sendEmptyMessageDelayed(HANDLE_REINIT_REMOTESERVICE, 500);
			} else {
				mHandler.sendEmptyMessageDelayed(HANDLE_CHECK_BIND_SERVICE_CONNECT_SUCCESS, 2000);
			}
			LOGGER.info("bindIImeService .... bindResult : " + bindResult);
		}
	}
	
	/**
	 * Scans the running app processes for an exact process-name match with the recorder package;
	 * binding is attempted only once that process shows up.
	 */
	private boolean checkRecordIsAlive(){
		boolean result = false;
		ActivityManager activityManager = (ActivityManager)mContext.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
	    for(ActivityManager.RunningAppProcessInfo i : activityManager.getRunningAppProcesses()){
	        if ("com.ime.smartdrivingrecorder".equals(i.processName)){
	            result = true;
	            break;
	        }
	    }
	    LOGGER.info("checkRecordIsAlive..................result : " + result);
		return result;
	}
	
	/**
	 * Only MAIN_CAM_ID (0) and SUB_CAM_ID (1) are accepted; anything else throws before mCurCamId
	 * changes.
	 */
	public void initCamId(final int id){
		if(id != MAIN_CAM_ID && id != SUB_CAM_ID){
			throw new IllegalArgumentException("camera id " + id + "is wrong");
		}
		mCurCamId = id;
		LOGGER.info("initCamId id : " + id);
	}
	
	public void setPreviewSize(PreviewSize size){
		mPreviewSize = size;
		// mPreviewSize is stored before the remote call, so it keeps the new value even when the
		// call fails. Any failure, including mIImeRecorder still being null, surfaces as
		// NullPointerException.
		try {
			mIImeRecorder.setPreviewSize(mCurCamId, mPreviewSize.width, mPreviewSize.height);
		} catch (Exception e) {
			throw new NullPointerException("setPreviewSize mIImeRecorder not init finish");
		}
		LOGGER.info("setPreviewSize width : " + size.getWidth() + ", height : " + size.getHeight());
	}
	
	public void setPreviewDataCallback(CameraProxy.CameraDataCallBack callBack){
		mPreviewCallBack = callBack;
		LOGGER.info("setPreviewDataCallback...callBack != null is " + (callBack != null));
	}
	
	/**
	 * Queries the remote side on every call instead of returning the cached size, and replaces
	 * mPreviewSize with the service's current width and height.
	 */
	public PreviewSize getPreviewSize(){
		try {
			mPreviewWidth = mIImeRecorder.getPreviewWidth(mCurCamId);
			mPreviewHeight = mIImeRecorder.getPreviewHeight(mCurCamId);
			mPreviewSize = new PreviewSize(mPreviewWidth, mPreviewHeight);
		} catch (Exception e) {
			throw new NullPointerException("getPreviewSize mIImeRecorder not init finish " + e.getMessage());
		}
		return mPreviewSize;
	}
	
	public void startPreview(){
		try {
			mPreviewWidth = mIImeRecorder.getPreviewWidth(mCurCamId);
			mPreviewHeight = mIImeRecorder.getPreviewHeight(mCurCamId);
			mIImeRecorder.switchCameraPreview(mCurCamId);
		} catch (Exception e) {
			throw new NullPointerException("startPreview mIImeRecorder not init finish and " + e.getMessage());
		}
		// The frame size handed to the proxy is width*height*3/2, computed in int; for example,
		// 1280x720 gives 921600*3/2 = 1382400.
		mCameraProxy.updateCameraFrameSize(mCurCamId, (mPreviewWidth * mPreviewHeight) * 3 / 2);
		mCameraProxy.connect(mCurCamId);
		// The proxy is already connected when a missing callback throws here, so set the callback
		// before calling startPreview.
		if(mPreviewCallBack != null){
			mCameraProxy.setCameraDataCallBack(mPreviewCallBack);
		} else {
			throw new NullPointerException("startPreview mPreviewCallBack == null");
		}
		LOGGER.info("startPreview and camId is " + mCurCamId);
	}
	
	public void stopPreview(){
		// The proxy side is stopped and its callback cleared before the remote preview is closed,
		// so the local state is reset even if closeCameraPreview then throws.
		mCameraProxy.stopPreview(mCurCamId);
		mCameraProxy.setCameraDataCallBack(null);
		mPreviewCallBack = null;
		mPreviewSize = null;
		try {
			mIImeRecorder.closeCameraPreview(mCurCamId);
		} catch (Exception e) {
			throw new NullPointerException("stopPreview execption and msg is " + e.getMessage());
		}
		LOGGER.info("stopPreview and camId is " + mCurCamId);
	}
	
	/**
	 * Callers can poll this before the preview calls, since those throw while the service is not
	 * yet connected.
	 */
	public boolean checkPreviewDataManagerInitSuccess(){
		return mIImeRecorder != null;
	  }
	
	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the stale proxy and rebinds at once, which re-enters the retry loop in
			// bindIImeService.
			mIImeRecorder = null;
			bindIImeService();
			LOGGER.info("onServiceDisconnected....");
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mIImeRecorder = IImeRecorder.Stub.asInterface(service);
			LOGGER.info("IImeService onServiceConnected");
		}
	};
	
	/**
	 * A Handler built without a Looper argument uses the looper of the thread that constructs the
	 * singleton, so all retries run on that thread.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
				case HANDLE_REINIT_REMOTESERVICE:
					bindIImeService();
					break;
				case HANDLE_CHECK_BIND_SERVICE_CONNECT_SUCCESS:
					// Removing pending copies first keeps overlapping check messages from
					// triggering repeated rebinds.
					mHandler.removeMessages(HANDLE_CHECK_BIND_SERVICE_CONNECT_SUCCESS);
					if(mIImeRecorder == null){
						bindIImeService();
						LOGGER.info("onServiceConnected not invoke and rebind.... ");
					}
					break;
			}
		};
	};
}
