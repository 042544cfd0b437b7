// Stand-in for ijkplayer's video player screen (a player with native decoding, not rebuilt): a
// plain Activity that takes the video's URI and shows nothing.
package tv.danmaku.ijk.media.player;

import android.app.Activity;

public class VideoPlayerActivity extends Activity {
}
