package com.ime.smartdriving.recorder.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ime.aidl.IImeRecorder;

import java.util.Arrays;

import ime.extsdk.ipc.CameraDataService;

/**
 * Stand-in for the recorder app's service: keeps a preview size per camera and, from switchCameraPreview until
 * closeCameraPreview, pushes about 20 frames a second of width*height*3/2 bytes, each filled with its number, through
 * the SDK's own CameraDataService (started once, as the recorder process keeps it).
 */
public class SmartDrivingRecorderService extends Service {
    private static CameraDataService sCameraDataService;
    private final int[][] mSizes = { { 1280, 720 }, { 640, 480 } };
    private final Thread[] mPushers = new Thread[2];

    private final IImeRecorder.Stub mBinder = new IImeRecorder.Stub() {
        @Override
        public void setPreviewSize(int camId, int width, int height) {
            mSizes[camId] = new int[] { width, height };
        }

        @Override
        public int getPreviewWidth(int camId) {
            return mSizes[camId][0];
        }

        @Override
        public int getPreviewHeight(int camId) {
            return mSizes[camId][1];
        }

        @Override
        public synchronized void switchCameraPreview(final int camId) {
            if (sCameraDataService == null) {
                sCameraDataService = new CameraDataService();
                sCameraDataService.startServer();
            }
            closeCameraPreview(camId);
            final int frameSize = mSizes[camId][0] * mSizes[camId][1] * 3 / 2;
            mPushers[camId] = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int number = 0; !Thread.interrupted(); number++) {
                        byte[] frame = new byte[frameSize];
                        Arrays.fill(frame, (byte) number);
                        if (camId == 0) {
                            sCameraDataService.transferMainCamera(frame);
                        } else {
                            sCameraDataService.transferRearCamera(frame);
                        }
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            });
            mPushers[camId].start();
        }

        @Override
        public synchronized void closeCameraPreview(int camId) {
            if (mPushers[camId] != null) {
                mPushers[camId].interrupt();
                mPushers[camId] = null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
