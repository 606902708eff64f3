// Stand-in for ijkplayer's ISurfaceTextureHolder (tv.danmaku.ijk, not served by any registry): a
// player that keeps the SurfaceTexture it renders into, as GLTextureRenderView checks for.
package tv.danmaku.ijk.media.player;

import android.graphics.SurfaceTexture;

public interface ISurfaceTextureHolder {

    void setSurfaceTexture(SurfaceTexture surfaceTexture);

    SurfaceTexture getSurfaceTexture();

    void setSurfaceTextureHost(ISurfaceTextureHost surfaceTextureHost);
}
