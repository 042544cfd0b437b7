/*
 * Presents one set of playback calls over either the platform's MediaPlayerControl or this
 * package's MediaController.MediaPlayerControl. Each constructor stores one controller and tags
 * which kind it is. Every method then switches on that tag and forwards the call to the stored
 * controller, passing its result back. Where the two interfaces differ in numeric type, values are
 * cast to int on the way through.
 */
package tv.danmaku.ijk.media.widget;

class MediaControllerAdapter {
    private android.widget.MediaController.MediaPlayerControl mAndroidController;
    private MediaController.MediaPlayerControl mIJKController;
    /**
     * Set only by the constructors and never changed afterwards. It picks which controller field
     * is live; the other field stays null, so only the matching switch branch may dereference its
     * field.
     */
    private int controller_type;
    private static final int CONTROLLER_TYPE_ANDROID = 1;
    private static final int CONTROLLER_TYPE_IJK = 2;

    /**
     * Stores the platform controller, so every later call goes to the CONTROLLER_TYPE_ANDROID
     * branch.
     */
    MediaControllerAdapter(android.widget.MediaController.MediaPlayerControl controller) {
        super();
        this.mAndroidController = controller;
        controller_type = CONTROLLER_TYPE_ANDROID;
    }

    /**
     * Stores the package's own controller, so every later call goes to the CONTROLLER_TYPE_IJK
     * branch.
     */
    MediaControllerAdapter(MediaController.MediaPlayerControl controller) {
        this.mIJKController = controller;
        controller_type = CONTROLLER_TYPE_IJK;
    }

    void start() {
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                mAndroidController.start();
                break;
            case CONTROLLER_TYPE_IJK:
                mIJKController.start();
                break;
        }
    }

    void pause() {
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                mAndroidController.pause();
                break;
            case CONTROLLER_TYPE_IJK:
                mIJKController.pause();
                break;
        }
    }

    int getDuration() {
        // Stays 0 only if the tag matches neither case, which the shown constructors never allow.
        int length = 0;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                length = mAndroidController.getDuration();
                break;
            case CONTROLLER_TYPE_IJK:
                // The cast keeps the low 32 bits, so a value past int range wraps instead of
                // clamping: 2147483648 comes back as -2147483648.
                length = (int) mIJKController.getDuration();
                break;
        }
        return length;
    }

    int getCurrentPosition() {
        int position = 0;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                position = mAndroidController.getCurrentPosition();
                break;
            case CONTROLLER_TYPE_IJK:
                // Same narrowing as getDuration, so a position past int range wraps to a negative
                // number.
                position = (int) mIJKController.getCurrentPosition();
                break;
        }
        return position;
    }

    void seekTo(long pos) {
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                // The platform seekTo takes an int, so pos is narrowed here and can wrap the same
                // way the getters do. The package controller takes the long unchanged.
                mAndroidController.seekTo((int) pos);
                break;
            case CONTROLLER_TYPE_IJK:
                mIJKController.seekTo(pos);
                break;
        }
    }

    boolean isPlaying() {
        // The false default only survives when neither branch runs.
        boolean playing = false;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                playing =  mAndroidController.isPlaying();
                break;
            case CONTROLLER_TYPE_IJK:
                playing = mIJKController.isPlaying();
                break;
        }
        return playing;
    }

    int getBufferPercentage() {
        // The percentage is passed through unchanged from either controller, without any range
        // check.
        int percent = 0;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                percent =  mAndroidController.getBufferPercentage();
                break;
            case CONTROLLER_TYPE_IJK:
                percent =  mIJKController.getBufferPercentage();
                break;
        }
        return percent;
    }

    boolean canPause() {
        boolean can = false;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                can =  mAndroidController.canPause();
                break;
            case CONTROLLER_TYPE_IJK:
                can =  mIJKController.canPause();
                break;
        }
        return can;
    }

    public boolean canSeekBackward() {
        // The false defaults in this and the other capability checks only survive when neither
        // branch runs.
        boolean can = false;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                can =  mAndroidController.canSeekBackward();
                break;
            case CONTROLLER_TYPE_IJK:
                can =  mIJKController.canSeekBackward();
                break;
        }
        return can;
    }

    public boolean canSeekForward() {
        boolean can = false;
        switch (controller_type){
            case CONTROLLER_TYPE_ANDROID:
                can =  mAndroidController.canSeekForward();
                break;
            case CONTROLLER_TYPE_IJK:
                can =  mIJKController.canSeekForward();
                break;
        }
        return can;
    }
}
