// Stand-in for ijkplayer's ISurfaceTextureHost (tv.danmaku.ijk, not served by any registry): the
// owner that a player hands its SurfaceTexture back to.
package tv.danmaku.ijk.media.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHost {

    void releaseSurfaceTexture(SurfaceTexture surfaceTexture);
}
