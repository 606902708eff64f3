// Stand-in for the com.yang.firework particle-effect layer; the app only passes it to
// GLTextureRenderView.setParticleSystem, which ignores it.
package com.yang.firework;

public class ParticleLayer {
}
