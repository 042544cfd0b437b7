package com.dalrorio.IPCameraManager;

import android.content.Context;

import com.dalrorio.config.DeviceConfig;
import com.dalrorio.testing.DroneTestSupport;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import standin.drone.DroneStandIn;

/** Runs a drone with the given camera and starts the commander the app picks for it. */
abstract class CameraTestBase {
    @Rule
    public TemporaryFolder mMedia = new TemporaryFolder();

    final Context mContext = RuntimeEnvironment.getApplication();
    final Replies mReplies = new Replies();
    private final DroneStandIn.Camera mKind;
    DroneStandIn mDrone;
    CameraCommandFactory.CameraCommand mCamera;

    CameraTestBase(DroneStandIn.Camera kind) {
        mKind = kind;
    }

    @Before
    public void setUp() throws Exception {
        mDrone = DroneTestSupport.startDrone(mKind, mMedia.getRoot());
        mCamera = DeviceConfig.getCurrentDevices(mContext).getCameraCommander();
        startCamera();
    }

    @After
    public void tearDown() {
        mCamera.stop();
        mDrone.stop();
    }

    /**
     * The MR100 commander reads the camera's parameters again on a thread of its own; until that
     * thread runs, it answers from its last reading.
     */
    void startCamera() throws InterruptedException {
        mCamera.start(mContext);
        Thread.sleep(200);
    }

    File file(String path) {
        return new File(mMedia.getRoot(), path);
    }
}
