/*
 * Decodes, scales, rotates, flips and JPEG-encodes Android bitmaps, and rotates OpenCV matrices,
 * all through static helpers. Most Bitmap helpers draw the source through a Matrix onto a new
 * output, made either by Bitmap.createBitmap or by a Canvas over a fresh bitmap. Many of them
 * recycle their input when done, so a caller must not touch the passed bitmap afterwards unless a
 * method leaves it alone. The byte-array entry points decode with BitmapFactory and then chain
 * into the Bitmap scalers and the JPEG compressors. The class keeps no fields; only
 * adjustBitmapSizeByC reads shared state, the screen size held in MainApplication.
 */
package com.fh.hdutil;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;

import com.jieli.lib.stream.util.Dbug;
import com.zenrafen.rxdrone.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;

/**
 * 描述： bitmap 操作类
 */

public class BitmapUtil {
    /**
     * 缩放图片(尺寸)
     *
     * @param bFile byte解析后的bitmap文件
     * @param w     输出的宽带
     * @param h     输出的高带
     * @return 合成之后的Bitmap文件
     */
    public static Bitmap zoomImg(byte[] bFile, int w, int h) {
        // Null or empty input returns null before the decoder is called.
        if (null == bFile || bFile.length <= 0) {
            return null;
        }
        Bitmap bp = null;
        try {
            bp = BitmapFactory.decodeByteArray(bFile, 0, bFile.length);
            if (bp != null) {
                // When the decoded image already has the requested size it is returned as is, with
                // no copy and no recycle.
                if (bp.getWidth() == w && bp.getHeight() == h) {
                    return bp;
                }
                // zoomImgByC draws onto a new w×h ARGB_8888 bitmap and recycles bp itself, so on
                // this path the isRecycled check below skips a second recycle.
                Bitmap bitmap = zoomImgByC(bp, w, h, null);
                if (!bp.isRecycled()) {
                    bp.recycle();
                }
                return bitmap;
            }
        } catch (Exception e) {
            // Any decode or scaling exception is printed, and the method then falls through to
            // return null.
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 缩放图片(尺寸)
     *
     * @param bFile byte解析后的bitmap文件
     * @param w     输出的宽带
     * @param h     输出的高带
     * @return 合成之后的Bitmap位图
     */
    public static byte[] zoomImg2Byte(byte[] bFile, int w, int h) {
        if (bFile == null || bFile.length <= 0) {
            return null;
        }
        Bitmap bp;
        byte[] bytes = null;
        try {
            bp = BitmapFactory.decodeByteArray(bFile, 0, bFile.length);
            if (bp != null) {
                // zoomImg makes a scaled copy, and bitmapCompress turns that copy into quality-89
                // JPEG bytes and recycles it; the decoded bp is recycled separately on the next
                // line. The result is null if decoding yields nothing or throws.
                bytes = bitmapCompress(zoomImg(bp, w, h));
                bp.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * 缩放图片
     *
     * @param bFile byte解析后的bitmap文件
     * @param w     输出的宽带
     * @param h     输出的高带
     * @return 合成之后的Bitmap位图
     */
    public static Bitmap zoomImg2Bitmap(byte[] bFile, int w, int h) {
        if (bFile == null || bFile.length <= 0) {
            return null;
        }
        Bitmap bp;
        Bitmap map = null;
        // This decode is not wrapped in a try, so decoder exceptions reach the caller; a null
        // decode result gives a null return.
        bp = BitmapFactory.decodeByteArray(bFile, 0, bFile.length);
        if (bp != null) {
            map = zoomImg(bp, w, h);
        }
        return map;
    }

    /**
     * 缩放图片(尺寸)
     *
     * @param bMap 需要转换的位图文件
     * @param w    输出的宽带
     * @param h    输出的高带
     * @return 合成之后的Bitmap位图
     */
    public static Bitmap zoomImg(Bitmap bMap, int w, int h) {
        if (bMap == null) {
            return null;
        }
        Bitmap bmpRet;
        // The scale factors map the source onto exactly w×h. For example, 1280×720 to 640×360
        // gives 0.5 on both axes, and unequal factors stretch the aspect ratio.
        int width = bMap.getWidth();
        int height = bMap.getHeight();
        // 计算缩放比例
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        // 创建操作图片用的Matrix对象
        Matrix matrix = new Matrix();
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        // createBitmap applies the matrix with filtering on and returns the scaled bitmap; bMap is
        // not recycled here, so it stays with the caller.
        bmpRet = Bitmap.createBitmap(bMap, 0, 0, width, height, matrix, true);
        return bmpRet;
    }


    /**
     * 缩放图片(尺寸)，绘制后回收原图
     *
     * @param bMap-ImgData
     * @param w            输出的宽带
     * @param h            输出的高带
     * @return 合成之后的Bitmap位图
     */
    public static Bitmap zoomImgByC(Bitmap bMap, float w, float h, Paint paint) {
        if (bMap == null) {
            return null;
        }
        int width = bMap.getWidth();
        int height = bMap.getHeight();
        // The target size truncates the float w and h, while the scale factors below use the
        // untruncated values. For example, w = 640.6 gives a 640-pixel-wide bitmap drawn with
        // factor 640.6/width.
        Bitmap bmpRet = Bitmap.createBitmap((int) w, (int) h,
                Bitmap.Config.ARGB_8888);
        // 计算缩放比例
        float scaleWidth = ((float) w / width);
        float scaleHeight = ((float) h / height);
        // 创建操作图片用的Matrix对象
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        // 缩放图片动作
        Canvas canvas = new Canvas(bmpRet);
        // paint may be null, in which case Canvas draws with default settings.
        canvas.drawBitmap(bMap, matrix, paint);
        // The source is recycled here, so the caller must not draw or reuse bMap after this call.
        bMap.recycle();
        return bmpRet;
    }


    /**
     * bitmap位图转换成二进制数组 JPEG压缩
     *
     * @param bitmap-ImgData
     * @return byte[] - 二进制数组
     */
    public static byte[] bitmapCompress(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Dbug.i("zzc","bitmap2Bytes start.");
        // Encodes as JPEG at quality 89 into memory, then recycles the bitmap, so ownership passes
        // to this method. Any non-null input gives a non-null array.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 89, baos);
        bitmap.recycle();
        return baos.toByteArray();
    }

    /**
     * bitmap位图转换成二进制数组 压缩
     *
     * @param bitmap-ImgData
     * @return byte[] - 二进制数组
     */
    public static byte[] bitmap2bytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Same steps as bitmapCompress but at quality 99 and without logging; the input bitmap is
        // recycled afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 99, baos);
        bitmap.recycle();
        return baos.toByteArray();
    }

    /**
     * bitmap位图转换成二进制数组 压缩
     *
     * @param bitmap-ImgData
     * @return byte[] - 二进制数组
     */
    public static byte[] bitmap2bytesJ(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        try {
            // Closing a ByteArrayOutputStream has no effect, so toByteArray below still returns
            // the encoded quality-90 JPEG.
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        bitmap.recycle();
        return baos.toByteArray();
    }

    /**
     * 旋转变换
     *
     * @param origin 原图
     * @param alpha  旋转角度，可正可负
     * @return 旋转后的图片
     */
    public static Bitmap adjustPhotoRotation(Bitmap origin, int alpha) {

        Matrix matrix = new Matrix();
        // Rotation turns about the image centre, and createBitmap sizes the result to the rotated
        // bounds, so a 90-degree turn of 1280×720 gives 720×1280. origin must be non-null, since
        // it is read before the try.
        matrix.setRotate(alpha, (float) origin.getWidth() / 2, (float) origin.getHeight() / 2);
        Bitmap bmpRet = null;
        try {
            bmpRet = Bitmap.createBitmap(origin, 0, 0, origin.getWidth(), origin.getHeight(), matrix, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // createBitmap can return the source itself when no transform is needed, e.g. alpha 0,
            // so origin is recycled only when a different bitmap came back. On failure bmpRet
            // stays null and origin is still recycled.
            if (bmpRet != origin) {
                origin.recycle();
            }
        }
        return bmpRet;
    }


    public static Bitmap adjustPhotoRotationByC(Bitmap bitmap, int alpha) {
        Bitmap bmpRet = null;
        try {
            // The output keeps the source size instead of the rotated bounds. For angles that are
            // not multiples of 180 the image is clipped, and any area it does not cover stays
            // transparent.
            bmpRet = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.setRotate(alpha, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            Paint mPaint = new Paint();
            mPaint.setFilterBitmap(true);
            mPaint.setDither(true);
            mPaint.setAntiAlias(true);
            Canvas canvas = new Canvas(bmpRet);
            canvas.drawBitmap(bitmap, matrix, mPaint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // The input is recycled on success and on failure alike, and System.gc is requested
            // after every call.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.gc();
        }
        return bmpRet;
    }

    /**
     *
     * @param bitmap
     * @param bl_w  camera-width/设备-width
     * @param bl_h  camera-height/设备-height
     * @param x     movex
     * @param y     movey
     * @param alpha rotateAngle
     * @param H     是否垂直翻转
     */
    public static Bitmap adjustPhotoSizeByC(Bitmap bitmap, int bl_w,
                                            int bl_h, float x, float y, int alpha, float scale,
                                            float scaleX, float scaleY, Paint paint, boolean H) {
        Bitmap bmpRet = null;
        try {
            bmpRet = Bitmap.createBitmap(bl_w, bl_h, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            // For a vertical flip, the negative scaleY maps source rows to negative y, and the
            // earlier preTranslate shifts them back down by bl_h. A source whose height times
            // scaleY equals bl_h therefore lands exactly inside the output, upside down.
            if(H) {
                matrix.preTranslate(0, bl_h);
                matrix.preScale(scaleX, -scaleY, 0, 0);
            } else {
                matrix.preScale(scaleX, scaleY, 0, 0);
            }
            float ax = 0;
            float ay = 0;
            // The pan offset is clamped to half the output size (bl_w/2 is integer division) and
            // multiplied by (scale - 1), so there is no shift at scale 1. With bl_w = 1280 and
            // scale = 2, x = 800 clamps to 640 and gives ax = 640, while x = 100 gives ax = 100.
            if(x > bl_w/2){
                ax = bl_w/2*(scale-1);
            }
            else if(x < -bl_w/2){
                ax = -bl_w/2*(scale-1);
            }
            else{
                ax = x*(scale-1);
            }
            if(y> bl_h/2){
                ay = bl_h/2*(scale-1);
            }
            else if(y<-bl_h/2){
                ay = -bl_h/2*(scale-1);
            }
            else{
                ay = y*(scale-1);
            }
            // These steps run after the base scale in this order: zoom by scale about the output
            // centre, shift by the clamped offset, then rotate by alpha about the centre.
            matrix.postScale(scale, scale, bl_w/2f, bl_h/2f);
            matrix.postTranslate(ax, ay);
            matrix.postRotate(alpha, bl_w/2f, bl_h/2f);

            Canvas canvas = new Canvas(bmpRet);
            canvas.drawBitmap(bitmap, matrix, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // bitmap is consumed whether drawing succeeded or not.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.gc();
        }
        return bmpRet;
    }


    /**
     * 图片变换 bl_w  camera-width/设备-width
     *
     * @param alpha 旋转角度
     * @param scale 缩放比例
     */
    public static Bitmap adjustBitmapSizeByC(Bitmap bitmap, int bl_w, int bl_h, float dx, float dy, int alpha, float scale, Paint paint, boolean H) {
        int cw = bitmap.getWidth();
        // The fit factors are cut to three decimals. For example, 1280 over 1920 gives 666.67,
        // truncated to 666, so scaleX = 0.666 and the drawn width is 1278.72 rather than the full
        // 1280.
        float scaleX = (int) (bl_w * 1000f / cw) / 1000f;
        int ch = bitmap.getHeight();
        float scaleY = (int) (bl_h * 1000f / ch) / 1000f;

        // dx and dy arrive in screen pixels and are converted to output pixels with the screen
        // size held in MainApplication. For example, dx = 200 on a 2560-wide screen with bl_w =
        // 1280 gives x = 100; those sizes must be set before this runs.
        float x = bl_w * dx / MainApplication.screenWidth;
        float y = bl_h * dy / MainApplication.screenHeight;
        Bitmap bmpRet = null;
        try {
            bmpRet = Bitmap.createBitmap(bl_w, bl_h, Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            if (H) {
                matrix.preTranslate(0, bl_h);
                matrix.preScale(scaleX, -scaleY, 0, 0);
            } else {
                matrix.preScale(scaleX, scaleY, 0, 0);
            }
            float ax = 0;
            float ay = 0;
            // Same clamping as in adjustPhotoSizeByC: the converted offset is limited to half the
            // output size and scaled by (scale - 1).
            if (x > bl_w / 2) {
                ax = bl_w / 2 * (scale - 1);
            } else if (x < -bl_w / 2) {
                ax = -bl_w / 2 * (scale - 1);
            } else {
                ax = x * (scale - 1);
            }
            if (y > bl_h / 2) {
                ay = bl_h / 2 * (scale - 1);
            } else if (y < -bl_h / 2) {
                ay = -bl_h / 2 * (scale - 1);
            } else {
                ay = y * (scale - 1);
            }
            matrix.postScale(scale, scale, bl_w / 2f, bl_h / 2f);
            matrix.postTranslate(ax, ay);
            matrix.postRotate(alpha, bl_w / 2f, bl_h / 2f);
            Canvas canvas = new Canvas(bmpRet);
            //黑色阴影
            canvas.drawColor(Color.BLACK);
            //去除锯齿
            canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            // A missing paint is replaced by one with filtering, dithering and anti-aliasing. The
            // draw filter set above also adds the anti-alias and filter flags to whatever paint is
            // used.
            if (null == paint) {
                paint = new Paint();
                paint.setFilterBitmap(true);
                paint.setDither(true);
                paint.setAntiAlias(true);
            }
            canvas.drawBitmap(bitmap, matrix, paint);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            System.gc();
        }
        return bmpRet;
    }

    /**
     * 旋转变换
     *
     * @param origin 原图
     * @param alpha  旋转角度，可正可负
     * @return 旋转后的图片
     */
    public static Bitmap adjustPhotoRotationByC(Bitmap origin, int rl_w, int rl_h, float x, float y, float scaleX, float scaleY, int alpha, float scale, Paint paint, boolean H) {

        int cw = origin.getWidth();
        int ch = origin.getHeight();
        // This allocation is outside the try, so an OutOfMemoryError here reaches the caller and
        // origin is not recycled.
        Bitmap bmpRet = Bitmap.createBitmap(rl_w, rl_h, Bitmap.Config.ARGB_8888);
        try {

            // scaleX and scaleY both equal to -1 request a fit to rl_w×rl_h, truncated to three
            // decimals as in adjustBitmapSizeByC. Any other pair, including one with a single -1,
            // is used as given.
            if (scaleX == -1f && scaleY == -1f) {
                scaleX = (int) (rl_w * 1000f / cw) / 1000f;
                scaleY = (int) (rl_h * 1000f / ch) / 1000f;
            }

            Matrix matrix = new Matrix();
            if (H) {
                matrix.preTranslate(0, rl_h);
                matrix.preScale(scaleX, -scaleY, 0, 0);
                // In the flip case the flipped image is also pushed down by rl_h/2, computed with
                // integer division.
                matrix.postTranslate(0, rl_h / 2);

            } else {
                matrix.preScale(scaleX, scaleY, 0, 0);
            }
            // Zoom and rotation both pivot on the output centre, and only then is the raw x, y
            // offset added, in output pixels and with no clamping.
            matrix.postScale(scale, scale, rl_w / 2f, rl_h / 2f);
            matrix.postRotate(alpha, rl_w / 2f, rl_h / 2f);
            matrix.postTranslate(x, y);
            Canvas canvas = new Canvas(bmpRet);
            canvas.drawBitmap(origin, matrix, paint);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (!origin.isRecycled()) {
                origin.recycle();
            }
        }
        return bmpRet;
    }


    public static Bitmap getBitmapSizeByC(Bitmap bitmap, float w, float h, boolean H) {
        float scaleX = w / bitmap.getWidth();
        float scaleY = h / bitmap.getHeight();

        // The output is RGB_565, so it has no alpha, and its size is truncated to integers. The
        // input bitmap is not recycled, so ownership stays with the caller.
        Bitmap bmpRet = Bitmap.createBitmap((int) w, (int) h, Bitmap.Config.RGB_565);
        try {
            Matrix matrix = new Matrix();
            if (H) {
                matrix.preTranslate(0, h);
                matrix.preScale(scaleX, -scaleY, 0, 0);
            } else {
                matrix.preScale(scaleX, scaleY, 0, 0);
            }
            Canvas canvas = new Canvas(bmpRet);
            Paint paint = new Paint();
            canvas.drawBitmap(bitmap, matrix, paint);

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            System.gc();
        }
        return bmpRet;
    }


    public static Bitmap setRotationByC(Bitmap bitmap, float degrees) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap bmpRot = Bitmap.createBitmap(height, width, Bitmap.Config.RGB_565);

        try {
            Matrix matrix = new Matrix();
            // Rotation turns about the origin, and createBitmap moves the result so the rotated
            // image fills its new bounds; 90 degrees on 1280×720 gives 720×1280. Filtering is off
            // and the input is not recycled.
            matrix.setRotate(degrees);
            bmpRot = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
            return bmpRot;

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            System.gc();
        }
    }


    /**
     * 格式转换，并旋转
     */
    public static Mat yuv2Mat(Mat mat, Point center, float cameraAndGLRotation, float scale) {
        //时间戳
        long timestamp1 = System.currentTimeMillis();
        Mat src = new Mat();
        // Converts the input into a temporary Mat with Imgproc.cvtColor before rotating; the
        // temporary is released afterwards, while the input mat stays with the caller.
        Imgproc.cvtColor(mat, src, 100);
        long timestamp2 = System.currentTimeMillis();
        // yuv2Mat passes 360 minus the rotation, and rotateMat subtracts from 360 again, so the
        // net angle equals cameraAndGLRotation; 90 becomes 270 and then 90 again.
        mat = rotateMat(src, center, 360 - cameraAndGLRotation, scale);
        src.release();
        return mat;
    }

    /**
     * 旋转
     */
    public static Mat rotateMat(Mat mat, Point center, float cameraAndGLRotation, float scale) {
        Mat dst = new Mat();
        // OpenCV treats a positive angle as counter-clockwise about center, and scale zooms about
        // the same point.
        Mat r = Imgproc.getRotationMatrix2D(center, 360 - cameraAndGLRotation, scale);
        // The output keeps the input size, so corners of the rotated image are clipped and
        // uncovered pixels are filled with zeros. The returned Mat belongs to the caller.
        Imgproc.warpAffine(mat, dst, r, mat.size());
        r.release();
        return dst;

    }

}
