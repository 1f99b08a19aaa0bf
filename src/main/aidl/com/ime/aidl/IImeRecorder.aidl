package com.ime.aidl;

interface IImeRecorder {
    void setPreviewSize(int camId, int width, int height);
    int getPreviewWidth(int camId);
    int getPreviewHeight(int camId);
    void switchCameraPreview(int camId);
    void closeCameraPreview(int camId);
}
