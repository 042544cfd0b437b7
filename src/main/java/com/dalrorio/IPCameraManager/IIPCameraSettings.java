/*
 * Int-valued setters for camera image parameters and camera selection. All of them return void, so
 * no success or failure reaches the caller through this interface.
 */
package com.dalrorio.IPCameraManager;

public interface IIPCameraSettings {
    void setAutoFocus(int type);
    void setExposure(int mode);
    void setISO(int iso);
    void setWhiteBalance(int wbType);
    void setSharpness(int value);
    void setContrast(int value);
    void setSaturation(int value);
    void setBrightness(int value);
    void setHue(int value);
    void setFrameRate(int value);
    void setResolution(int value);
    void setGain(int value);
    void switchCamera(int camera);
}
