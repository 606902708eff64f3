/*
 * Renders a frame texture onto the inside of a sphere with the camera at its centre, then draws
 * each hotspot with the same view-projection matrix. Each frame, onDrawFrame picks one or two eyes
 * from the shared StatusHelper and derives a per-eye aspect ratio. It then rebuilds the projection
 * and view matrices from the base filter's touch state and draws once per half-width viewport.
 * Hotspots follow this filter's lifecycle: init and destroy are forwarded to each one in the list,
 * so the list must be set before init.
 */
package com.jalravex.ads.vrlib.filters.vr;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalravex.ads.vrlib.constant.PanoMode;
import com.jalravex.ads.vrlib.filters.base.PassThroughFilter;
import com.jalravex.ads.vrlib.object.Plane;
import com.jalravex.ads.vrlib.utils.MatrixUtils;
import com.jalravex.ads.vrlib.utils.StatusHelper;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 球面模式：画面贴在球内壁，相机位于球心；拖动转动视角，缩放改变视场。
 * 分屏模式下左右各画一次。热点随场景一起绘制。
 */
public class Sphere2DPlugin extends PassThroughFilter {
    /**
     * The far plane is twice this radius, so from the centre the whole sphere stays inside the
     * frustum.
     */
    protected static final float RADIUS = 20f;
    /**
     * Base vertical field of view in degrees, divided by touchScale, so a scale of 1.5 gives 50
     * degrees.
     */
    private static final float FOV = 75f;

    protected final StatusHelper statusHelper;
    private FloatBuffer vertexBuffer;
    private FloatBuffer texCoordBuffer;
    private int vertexCount;
    /**
     * setHotspotList replaces this list without initialising its entries; only init() calls init
     * on them.
     */
    private List<AbsHotspot> hotspotList = new ArrayList<>();
    /**
     * These stay zero until setSurfaceSize is called, and onDrawFrame then falls back to the
     * surface size for the aspect ratio.
     */
    private int viewWidth;
    private int viewHeight;
    private float eyeAspect = 1f;
    protected final float[] projectionMatrix = new float[16];
    protected final float[] viewMatrix = new float[16];
    private final float[] viewProjectionMatrix = new float[16];

    public Sphere2DPlugin(StatusHelper statusHelper) {
        super(false, MatrixUtils.IDENTITY_MATRIX);
        this.statusHelper = statusHelper;
        buildMesh();
    }

    /**
     * 经纬网格：每格两个三角形，位置 xyz + 纹理 uv
     */
    protected void buildMesh() {
        // 32 latitude bands by 64 longitude sectors at 6 vertices per cell gives 12288 vertices,
        // drawn as plain triangles.
        int stacks = 32;
        int slices = 64;
        float[] vertices = new float[stacks * slices * 6 * 3];
        float[] texCoords = new float[stacks * slices * 6 * 2];
        int v = 0;
        int t = 0;
        // Cell corners as (longitude step, latitude step) offsets, forming two triangles that
        // share the (1,0)-(0,1) diagonal.
        int[][] corners = {{0, 0}, {1, 0}, {0, 1}, {0, 1}, {1, 0}, {1, 1}};
        for (int i = 0; i < stacks; i++) {
            for (int j = 0; j < slices; j++) {
                for (int[] c : corners) {
                    // s runs 0..1 around the sphere and r runs 0..1 from top to bottom, and both
                    // are reused directly as texture u and v, so an equirectangular image maps
                    // one-to-one.
                    float s = (j + c[0]) / (float) slices;
                    float r = (i + c[1]) / (float) stacks;
                    double theta = s * 2 * Math.PI;
                    double phi = r * Math.PI;
                    // phi 0 is the top pole at y = +RADIUS and theta 0 points along -z; for
                    // example s = 0.25, r = 0.5 gives (20, 0, 0).
                    vertices[v++] = (float) (RADIUS * Math.sin(phi) * Math.sin(theta));
                    vertices[v++] = (float) (RADIUS * Math.cos(phi));
                    vertices[v++] = (float) (-RADIUS * Math.sin(phi) * Math.cos(theta));
                    texCoords[t++] = s;
                    texCoords[t++] = r;
                }
            }
        }
        setMesh(vertices, texCoords);
    }

    protected void setMesh(float[] vertices, float[] texCoords) {
        vertexBuffer = Plane.toBuffer(vertices);
        texCoordBuffer = Plane.toBuffer(texCoords);
        // Three floats per vertex, so the count is the array length over 3; a subclass passing its
        // own mesh must keep xyz triples and matching uv pairs.
        vertexCount = vertices.length / 3;
    }

    public void setHotspotList(List<AbsHotspot> hotspotList) {
        this.hotspotList = hotspotList;
    }

    /**
     * 显示区域大小，决定投影的宽高比
     */
    public void setSurfaceSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    @Override
    public void init() {
        super.init();
        for (AbsHotspot hotspot : hotspotList) {
            hotspot.init();
        }
    }

    @Override
    public void onDrawFrame(int textureId) {
        onPreDrawElements();
        // Dual-screen mode draws the whole scene twice, side by side.
        int eyes = statusHelper.getPanoDisPlayMode() == PanoMode.DUAL_SCREEN ? 2 : 1;
        int width = surfaceWidth / eyes;
        // The aspect comes from setSurfaceSize when both sides are positive, else from the
        // surface; max(..., 1) avoids dividing by a zero height.
        float aspect = viewWidth > 0 && viewHeight > 0
                ? viewWidth / (float) viewHeight : surfaceWidth / (float) Math.max(surfaceHeight, 1);
        // Each eye gets half the width, so a 1920x1080 view in dual mode gives 1.78 / 2 ≈ 0.89;
        // this must be set before updateMatrix reads it.
        eyeAspect = aspect / eyes;
        updateMatrix();
        for (int eye = 0; eye < eyes; eye++) {
            // The left eye covers x from 0 to width and the right eye from width to 2 * width.
            GLES20.glViewport(eye * width, 0, width, surfaceHeight);
            drawTexture(textureId);
            for (AbsHotspot hotspot : hotspotList) {
                hotspot.draw(viewProjectionMatrix);
            }
        }
    }

    @Override
    protected void updateMatrix() {
        // Near plane 0.1, far plane 2 * RADIUS; a larger touchScale narrows the field of view,
        // which zooms in.
        Matrix.perspectiveM(projectionMatrix, 0, FOV / touchScale, eyeAspect, 0.1f, RADIUS * 2);
        updateViewMatrix();
        Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        // mvpMatrix is the uniform that drawMesh uploads for the sphere, while hotspots receive
        // viewProjectionMatrix directly.
        System.arraycopy(viewProjectionMatrix, 0, mvpMatrix, 0, 16);
    }

    /**
     * 拖动量换算为视角（拖动 1.0 约转 90 度），手势旋转绕视线方向
     */
    protected void updateViewMatrix() {
        // Each rotateM post-multiplies, so points are yawed by touchTransX first, then pitched,
        // then rolled by touchAngle about the view axis; a drag of 0.5 in x is 45 degrees of yaw.
        Matrix.setIdentityM(viewMatrix, 0);
        Matrix.rotateM(viewMatrix, 0, touchAngle, 0f, 0f, 1f);
        Matrix.rotateM(viewMatrix, 0, -touchTransY * 90f, 1f, 0f, 0f);
        Matrix.rotateM(viewMatrix, 0, touchTransX * 90f, 0f, 1f, 0f);
    }

    @Override
    protected void drawMesh() {
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);
        // Both buffers are rewound because glVertexAttribPointer reads from the buffer's current
        // position.
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(textureCoordinateHandle);
        GLES20.glVertexAttribPointer(textureCoordinateHandle, 2, GLES20.GL_FLOAT, false, 0, texCoordBuffer);
        // The mesh from setMesh is unindexed, so the vertices are drawn as consecutive
        // GL_TRIANGLES.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
    }

    @Override
    public void destroy() {
        super.destroy();
        for (AbsHotspot hotspot : hotspotList) {
            hotspot.destroy();
        }
    }
}
