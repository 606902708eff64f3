/*
 * Drives a recording session by pairing a video encoder with a GL renderer that draws into the
 * encoder's input surface. startRecording builds both objects. startEgl then launches the render
 * thread, sharing the caller's EGL context. For each frame, setTextureID and setTextureFrame drain
 * encoder output and then ask the renderer to draw. endRecording drains the encoder with true, and
 * stopRecording releases it, reports the saved path through the callback and shuts the render
 * thread down; the setters forward to the renderer and do nothing while no renderer exists.
 */
package com.zenrafen.widget.media;

import android.content.Context;
import android.opengl.EGLContext;

import com.yang.camera.RecordOpenGLCallback;
import com.yang.camera.component.CameraRecordEncoderCore2;

import java.io.IOException;

public class RecorderSurfaceTexture {
    private final String TAG = this.getClass().getSimpleName();
    private CameraRecordEncoderCore2 mRecordEncoder;// video data encoder

    private ShareGLSurfaceTexture shareGlSurfaceTexture;
    private boolean isRecording;//是否开始录制
    private Context mContext;
    private String videoPath="";
    public RecorderSurfaceTexture(Context context) {
        this.mContext = context;

    }
    /**
     * 视频录制
     */
    public void startRecording(int dstVideoWidth,int dstVideoHeight,int dstVideoBitrate,String path) {
        // The renderer is given the encoder's input surface, so whatever it draws becomes encoder
        // input, and its source size is set to the output size as well. isRecording and videoPath
        // are set only after both objects are built. On IOException the trace is printed and the
        // method returns normally with isRecording unchanged.
        try {
            mRecordEncoder =new CameraRecordEncoderCore2(dstVideoWidth, dstVideoHeight, dstVideoBitrate, path);
            shareGlSurfaceTexture = new ShareGLSurfaceTexture(mContext,mRecordEncoder.getInputSurface(),dstVideoWidth,dstVideoHeight);
            shareGlSurfaceTexture.setVideoSize(dstVideoWidth,dstVideoHeight);
            isRecording = true;
            videoPath=path;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the overload above, except that the renderer gets fps and divides it into its frame
     * counter for presentation timestamps; the other overload leaves the renderer's default of 25.
     */
    public void startRecording(int dstVideoWidth,int dstVideoHeight,int dstVideoBitrate,String path,int fps) {
        try {
            mRecordEncoder =new CameraRecordEncoderCore2(dstVideoWidth, dstVideoHeight, dstVideoBitrate, path);
            shareGlSurfaceTexture = new ShareGLSurfaceTexture(mContext,mRecordEncoder.getInputSurface(), dstVideoWidth,dstVideoHeight,fps);
            shareGlSurfaceTexture.setVideoSize(dstVideoWidth, dstVideoHeight);
            isRecording = true;
            videoPath=path;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * 结束视频录制
     */
    public void endRecording() {
        // Passes true to drainEncoder, where setTextureFrame passes false; the encoder is not
        // released here, which stopRecording does afterwards.
        isRecording = false;
        if (mRecordEncoder != null) {
            mRecordEncoder.drainEncoder(true);
        }
    }

    /**
     * 停止录制
     */
    public void stopRecording() {
        // The success callback fires only when an encoder existed, so a second call reports
        // nothing; stopEgl runs in either case.
        if (mRecordEncoder != null) {
            mRecordEncoder.release();
            mRecordEncoder = null;
            if (recordOpenGLCallback!=null) {
                recordOpenGLCallback.onSuccess(videoPath);
            }
        }
        stopEgl();
    }
    public void startEgl(EGLContext context){
        if (shareGlSurfaceTexture!=null)
            shareGlSurfaceTexture.startEgl(context);
    }
    /**
     * The renderer only queues stop and quit messages on its own thread, so GL teardown finishes
     * asynchronously; dropping the reference turns the later setters into no-ops.
     */
    public void stopEgl(){
        if (shareGlSurfaceTexture!=null) {
            shareGlSurfaceTexture.stopEgl();
            shareGlSurfaceTexture = null;
        }
    }
    public boolean isRunning(){
       if (shareGlSurfaceTexture!=null)
          return shareGlSurfaceTexture.isRunning();
       else
          return false;
    }
    public void setTextureID(int textureID){
        if (shareGlSurfaceTexture!=null)
            shareGlSurfaceTexture.setTextureId(textureID);

    }
    /**
     * Called per frame after setTextureID: pending encoder output is drained before the next draw
     * is queued.
     */
    public void setTextureFrame(){
        if (mRecordEncoder!=null)
           mRecordEncoder.drainEncoder(false);
        if (shareGlSurfaceTexture!=null)
            shareGlSurfaceTexture.frameAvailable();
    }
    /**
     * 大小发生变化触发
     */
    public void onSizeChange(int viewWidth,int viewHeight) {
        if (shareGlSurfaceTexture!=null)
           shareGlSurfaceTexture.setSize(viewWidth,viewHeight);
    }
    public void setScreenMode(int mode){
        if (shareGlSurfaceTexture!=null ){
            shareGlSurfaceTexture.setScreenMode(mode);
        }
    }
    public void setRenderSizeType(int type){
        if (shareGlSurfaceTexture!=null ){
            shareGlSurfaceTexture.setRenderSizeType(type);
        }
    }
    public void setVideoSize(int viewWidth,int viewHeight){
        if (shareGlSurfaceTexture!=null )
            shareGlSurfaceTexture.setVideoSize(viewWidth,viewHeight);
    }
    public boolean isRecording(){
        return isRecording;
    }
    private RecordOpenGLCallback recordOpenGLCallback;

    public void setRecordOpenGLCallback(RecordOpenGLCallback recordingCallback) {
        this.recordOpenGLCallback = recordingCallback;
    }
}
