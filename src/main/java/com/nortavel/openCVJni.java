package com.nortavel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.Util.FileUtil;
import com.fh.hdutil.PathUtil;
import com.fh.util.Dbug;
import com.zenrafen.rxdrone.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Static bridge to the opencvjni native library for stabilization, stitching, cipher, and face and
 * palm detection. It also sets up the model files the detector reads.
 */
public class openCVJni {
    private static final String TAG = "FILEUTIL";

    static {
        // Runs once, when the class is first used. If the library cannot load, class
        // initialization fails and no method here can be called.
        System.loadLibrary("opencvjni");
    }

    // ----------------------------Fisheye2Pano parameter------------------------------------
    // Camera Model
    public static final int WAVE_DEFAULT = 0;
    public static final int WAVE_HORIZ = 1;
    public static final int WAVE_VERT = 2;

    // Projective Model
    public static final int TYPE_SPHERICAL = 0;
    public static final int TYPE_PLANE = 1;
    public static final int TYPE_STEREOGRAPHIC = 2;

    // Error
    public static final int OK = 0;
    public static final int ERR_NEED_MORE_IMGS = 1;
    public static final int ERR_HOMOGRAPHY_EST_FAIL = 2;
    public static final int ERR_CAMERA_PARAMS_ADJUST_FAIL = 3;


    /**
     * Set Initial principal x and y
     * @param x
     * @param y
     */
    public static native void SetInixy(int x, int y);
    /**
     * Set mode
     * @param mode
     */
    public static native void SetModel(int mode);

    public static void setMinSize(int width, int height) {}
    public static void setMaxSize(int width, int height) {}

    public static native void jniInit(float FOV, float K2, float maxRadius);

    /**
     *@param halfD fisheye lens radius
     *@param eps 1-pass threshold tolerance
     *@param radius fisheye lens in which the radius in the map out bent, because the latitude and longitude 
     *			image will form two circles clearly defined by the incoming radius has been modified. This is a radius one circle
     *@param inter The radius of another circle. Note: second circle must not be larger than the first circle!
     *@param mgray Processed by the gray is left blank on both sides, or be ahead of the edge of the picture rectangular out, the red frame in a picture that is 
     *			Incidentally, the figure rectangular out the border is necessary, otherwise there is no way to determine the direction of image rotation.
     *@param mgrayRate gray rate option
     *@return init result
     */
    public static native boolean stabInit(int halfD, double eps, double radius, int inter, 
    		boolean mgray, boolean mgrayRate);

    public static native boolean stabResize(boolean flag);

    /**
     *
     *@param aRadius good features to track ANGLE_RADIUS
     *@param aThresh good features to track angleThresh;
     *@param flag Is this SVT shaken
     *@return init result
     */
    public static native boolean stabAInit(double aRadius, double aThresh, boolean flag);

    /**
     *
     *@param src i+1 frame image
     *@param gray i frame image
     *@param img output img ,stab img is writed this image, this view of this function param maybe one bigger than src, alpha channel.
     *@return stab result
     */
    public static native boolean stabImage(long src, long gray, long img);

    //--------------------------biZhang stab-------------------------------//
    /**
     *
     *
     * @param src       data mat address      CV_16UC4
     * @param faceMat   SVT face mask mat     CV_8UC1 clean sky mask (settings ROI 0x7f)
     * @param multTime  SVT ray distance multTime
     * @param c0        SVT 0x3f up normal count
     */
    public native static int biZhangKeypoint(long src, long faceMat, long keypointdst, double multTime, double c0);

    public native static int biZhangStabMat(long img);

    public native static void biZhangInit(double fx, double fy, double cx, double cy, boolean usehest);

    public native static void biZhangStabRelease();

    //----------------fisheye stitch --------------------------------------------//
    /**
     * @param src     		 input image array
     * @param inW,           Output Width, and case negative, the system set the best shape.
     * @param inH,           Output Height, In case of negative, the best shape is set in the system.
     * @param mode           0 is panoramic
     *							1 is small rendering part of the panorama 
     *							2 Cube  map three-dimensional visual 
     *							3 is the surrounding image of the cores (fisheye stereo)
     *							Note: If you are the core for image stitching: affine transform adjust paragons, / Mode and follow ERR_ALPHA_MASK the adjustment region parameter settings
     * @param mSucScale,     mode 0, when for waves correction ERR_ALPHA_MASK automatic rotation. Describes the degree of identity rotation distortion, which is set by default 0.95
     * @param mReturnRect,   mode = 0, cut the outer 0 in the case of pixels occupied by the horizontal image.
     * @return               ERR_NEED_MORE_IMGS: At least need 3 to 4 pieces.
                             ERR_HOMOGRAPHY_EST_FAIL: If there is a bad image picture, image alignment fails
                             ERR_CAMERA_PARAMS_ADJUST_FAIL: 

     *
     */
    public native
    static int stitchImageStart(long src, int inW, int inH, int mode,
                                            /*Mode=0*/ float mSucScale,
                              /*Mode=0*/ float mReturnRect);

    /**
     * add Image to queue
     */
    public native static int addImage(long src, float mReference);
    public native static int addImageBitmap(Bitmap bitmap, float mReference);

    /**
     * Release the stitch memory
     */
    public native static void stitchImageRelease();

    /**
     * @param srcpaths     		Input an array of image paths, the order into loading four
     * @param dstpath      		Stitching end output image path
     * @param inW,           Output Width, and case negative, the system set the best shape.
     * @param inH,           Output Height, In case of negative, the best shape is set in the system.
     * @return               ERR_NEED_MORE_IMGS: At least need 3 to 4 pieces. A successful return to the image stitching within the composite array together with the total need to stitch.
                             ERR_HOMOGRAPHY_EST_FAIL: If there is a bad image picture, image alignment fails
                             ERR_CAMERA_PARAMS_ADJUST_FAIL:

     *
     */
    public native static int[] stitchImagePath(String[] srcpaths, String dstpath,
                                    int inW, int inH,
                                              float mSucScale,
                                              float mReturnRect,
                                              int mode,
                                              float mExtraScale,
                                              int option);
    /**                                          
     * @param jnisrc     		Input an array of image paths
     * @param dst      		Stitching end output image mat address
     * @param inW,           Output Width, and case negative, the system set the best shape.
     * @param inH,           Output Height, In case of negative, the best shape is set in the system.
     * @return               ERR_NEED_MORE_IMGS: At least need 3 to 4 pieces. A successful return to the image stitching within the composite array together with the total need to stitch.
                             ERR_HOMOGRAPHY_EST_FAIL: If there is a bad image picture, image alignment fails
                             ERR_CAMERA_PARAMS_ADJUST_FAIL:

     *
     */
    public native
    static int[] stitchImageMat(String[] jnisrc, long dst,
                                    int inW, int inH,
                                    float mSucScale,
                                    float mReturnRect,
                                    int mode,
                                    float mExtraScale,
                                    int option);

    /**
     * @param bitmaps     		Input an array of bitmap, the order into loading four
     * @param dstpath      		Stitching end output image path
     * @param inW,           Output Width, and case negative, the system set the best shape.
     * @param inH,           Output Height, In case of negative, the best shape is set in the system.
     * @return               ERR_NEED_MORE_IMGS: At least need 3 to 4 pieces. A successful return to the image stitching within the composite array together with the total need to stitch.
                             ERR_HOMOGRAPHY_EST_FAIL: If there is a bad image picture, image alignment fails
                             ERR_CAMERA_PARAMS_ADJUST_FAIL:

     *
     */
    public native
    static int[] stitchImagesFromBitmaps(Bitmap[] bitmaps, String dstpath,
                                    int inW, int inH,
                                              float mSucScale,
                                              float mReturnRect,
                                              int mode,
                                              float mExtraScale,
                                              int option);

    /**
     * 360 Cylinder and Chaotic Stereo Partial Transformate
     * @param src   		Input image path
     * @param dst   		Stitching end output image path
     * @param mClockWise 	The cylinder rotates clockwise 
     * @param dstMode       0 is cylinder, 1 is small rendering partial 
     */
    public native static void toPano360(String src, String dst, boolean mClockWise, int dstMode);

    //---------------------------------------Fisheye2Pano End-----------------------------------------//

    //--------------------------jni Encryption / decryption-----------------------------------//

    public static native void keyExpansion(byte[]key);
    public static native void keyExpansionDefault();

    public static native byte[] cipher(byte[] src);
    public static native byte[] invCipher(byte[] dst);

    //--------------------------jni Detected: Face recognition, hand recognition-----------------------------------//
    public static native void DeteFaceAndPlamInit(String face_xml);
    public static native String DeteFaceAndPlam(long addr);
    public static native String JpegDeteFaceAndPlam(byte[]jpegdata, String jpegPath);
    public static native String StreamDeteFaceAndPlam(String rtampPath);

    public static String ProcessFrame(long mCvFrameRgba, String resdata, String aliData){ return ""; }

    /**
     * Set only by initOpencvFile; init leaves it unchanged.
     */
    public static boolean isInit = false;
    /**
     * Sets up the detector in the app's external documents folder. A failure to create either
     * directory is thrown as an Error, so callers using catch (Exception) do not absorb it.
     */
    public static void init(Context context) {

        File documents = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        String dirPath = documents.getPath() + "/detection";
        if (!documents.exists() && !documents.mkdir()) {
            throw new IllegalAccessError("Create " + documents.getPath() + " failure.");
        }
        File soDir = new File(dirPath);
        if (!soDir.exists()) {
            if (!(soDir.mkdir())) {
                throw new IllegalAccessError("Create " + soDir.getPath() + " failure.");
            }
            // A directory created just now is empty, so the native init is skipped here. It runs
            // on a later call, once the directory already exists.
            return;
        }

        // Only Exceptions are swallowed; an Error from the native call still reaches the caller.
        try{
            openCVJni.DeteFaceAndPlamInit(dirPath);
        }catch (Exception e){

        }

    }

    /**
     * Copies the detector models and checks the debug log on a new thread, so the caller returns
     * before the files exist. Any failure is rethrown from run() and ends only that thread.
     */
    public static void initFile(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // 初始化模型文件
                    Dbug.i("openCVJni", "initFile");
                    // Each copy is skipped when DETE_PATH is empty or missing, or when the target
                    // file already exists. This method never creates the directory.
                    copyFileFromRaw(context, R.raw._face2, "face.prototxt");
                    copyFileFromRaw(context, R.raw._face1, "face.caffemodel");
                    copyFileFromRaw(context, R.raw._haarcascade_frontalface, "haarcascade_frontalface.xml");
                    copyFileFromRaw(context, R.raw._palm, "palm.xml");
                    copyFileFromRaw(context, R.raw._vandhandobjs, "vandhandobjs.caffemodel");
                    copyFileFromRaw(context, R.raw._vandhandobjs2, "vandhandobjs.prototxt");

                    // Debug.txt 大于 800000 字节时追加一条标记
                    {
                        File debugFile = new File(PathUtil.LOG_PATH + File.separator + "Debug.txt");
                        if (debugFile.exists()) {
                            FileInputStream inputStream = null;
                            int size = 0;
                            try {
                                inputStream = new FileInputStream(debugFile);
                                // available() on a freshly opened file stream stands in for the
                                // file size. If opening or reading fails, size stays 0 and no
                                // marker is written.
                                size = inputStream.available();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (size > 8 * 100 * 1000) {
                                FileUtil.writeStringToSD(PathUtil.LOG_PATH, "Debug.txt", "大飞鲨", true);
                            }
                        }
                    }
                } catch (Throwable throwable) {
                    // rethrow always throws; the outer throw only tells the compiler that run()
                    // ends here.
                    throw this.<RuntimeException>rethrow(throwable);
                }
            }

            // Rethrows any throwable unchecked
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }).start();

    }

    // 已初始化直接return
    public static void initOpencvFile() {
        if (isInit)
            return;
        File root = new File(PathUtil.DETE_PATH);
        // initFile copies six files into this directory, so this check passes once at least six
        // entries exist.
        if (root.exists() && root.listFiles().length > 5) {
            try {
                openCVJni.DeteFaceAndPlamInit(PathUtil.DETE_PATH);
                isInit = true;
            } catch (Exception e) {

            }
        }

    }

    /**
     * Copies a raw resource to DETE_PATH/file_name. It does nothing when the path is empty or the
     * directory does not exist.
     */
    public static void copyFileFromRaw(Context context, int resId, String file_name) {
        String recordDir = PathUtil.DETE_PATH;

        if (TextUtils.isEmpty(recordDir)) {
            Dbug.e(TAG, "Record dir is null");
            return;
        }

        if (new File(recordDir).exists()) {
            InputStream inputStream = context.getResources().openRawResource(resId);
            String savePath = PathUtil.DETE_PATH + File.separator + file_name;
            readInputStream(savePath, inputStream);
        }
    }

    /**
     * Writes the stream to savePath only if no file is there yet. An existing file is kept as it
     * is, even if its content differs. IO errors are printed and not reported to the caller.
     */
    public static void readInputStream(String savePath, InputStream inputStream) {
        File file = new File(savePath);
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                fos = new FileOutputStream(file);
                // The buffer is sized from available(), the count of bytes readable without
                // blocking. The loop writes whatever length each read returns until end of stream.
                byte[] buffer = new byte[inputStream.available()];
                int lenght = 0;
                while ((lenght = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, lenght);
                }
                fos.flush();
                fos.close();
                fos = null;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
                file.delete();
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fixed stabilizer setup, with stabInit run before stabAInit. Both boolean results are
     * ignored.
     */
    public static void initStab(int angleThreshold) {

        // halfD is 8, eps 1 and radius 30, with mgray on and mgrayRate off. angleThreshold becomes
        // inter, and the stabInit docs require inter not to exceed radius, so keep angleThreshold
        // at 30 or below.
        stabInit(8
                , 1.f
                , 30.f
                , angleThreshold
                , true
                , false);
        // Feature tracking uses radius 0.05 and threshold 20, with the flag set.
        stabAInit(0.05
                , 20.f
                , true);
    }


}
