// Stand-in for ijkplayer's IMediaPlayer (a native video decoder and renderer, not rebuilt): the
// listener types that the app's IJK player wrapper implements.
package tv.danmaku.ijk.media.player;

public interface IMediaPlayer {

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnFrameListener {
        void onFrame(IMediaPlayer mp, int width, int height, byte[] data);
    }
}
