/*
 * Feeds camera frames to a native stitcher and turns the stitched panorama into an Android Bitmap.
 * setImage converts each Bitmap to a three-channel RGB Mat, optionally crops it to a central band,
 * and shrinks large frames. It then hands the Mat's native address to openCVJni.addImage. The
 * first finishStitcher takes no images, so it works on frames added earlier, while the second
 * stitches from file paths and also saves the result. panoPortrait is the only instance state and
 * only narrows the horizontal crop.
 */
package com.cyvoro;

import android.content.Context;
import android.graphics.Bitmap;

import com.fh.hdutil.AppUtils;
import com.fh.util.Dbug;
import com.nortavel.openCVJni;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CyvoRo {
    private boolean  panoPortrait=false;

    public void setImage(Bitmap bitmap, float scale, boolean isRect) {
        if(null!=bitmap){
                Mat m= new Mat(bitmap.getWidth(),bitmap.getHeight(), CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap,m,true);
                // Frames whose conversion produced an empty Mat are skipped entirely, and their
                // bitmap is not recycled.
                if(m.cols()>0&&m.rows()>0&&m.size().width>0&&m.size().height>0&&m.type()!=0){
                    Mat mcut=null;
                    if (isRect) {
                        // The crop removes half of each clip amount from every side, e.g. 1000x800
                        // gives clipLeft 500 and clipHeight 100, so the rect is x=250, y=50,
                        // 500x700; in portrait mode clipLeft is 100, giving x=50 and width 900.
                        int clipLeft =bitmap.getWidth()/2;
                        int clipHeight =bitmap.getHeight()/8;
                        if(panoPortrait){
                            clipLeft =bitmap.getWidth()/10;
                        }
                        Rect rect = new Rect(clipLeft / 2, clipHeight / 2, (int) (bitmap.getWidth() - clipLeft ), (int) (bitmap.getHeight() - clipHeight));
                        Mat mt = new Mat(m, rect);
                        mcut = new Mat(mt.width(), mt.height(), CvType.CV_8UC3);
                        // The submat is a view into m, so it is released once its pixels are
                        // copied into mcut.
                        Imgproc.cvtColor(mt, mcut, Imgproc.COLOR_RGBA2RGB);
                        mt.release();
                    } else {
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();
                        mcut = new Mat(w,h, CvType.CV_8UC3);
                        Imgproc.cvtColor(m, mcut, Imgproc.COLOR_RGBA2RGB);
                    }
                    // Tall frames shrink to 80% of the frame's own size, e.g. 2000x1600 becomes
                    // 1600x1280.
                    if (bitmap.getHeight() > 1500) {
                        Size size = new Size(mcut.width() * 0.8f, mcut.height() * 0.8f);
                        Imgproc.resize(mcut, mcut, size);
                    }
                    // The status returned by addImage is ignored here; both Mats are released only
                    // after the native call returns.
                    stitchImage(mcut.getNativeObjAddr(), scale);
                    m.release();
                    mcut.release();
                    // Accepted frames recycle the caller's bitmap, so the caller must not draw or
                    // reuse it after this call.
                    bitmap.recycle();
                }

        }





    }

    public Bitmap finishStitcher(Context context,String path, String L_size, int autocrop,int w, int h) {
        Bitmap stiBmp=null;
        Mat dst = new Mat();
        int isSuitable = -1;
        try {
            // A result of 0 means success; if the native call throws, isSuitable keeps -1 and the
            // method returns null.
            isSuitable=openCVJni.stitchImageStart(dst.getNativeObjAddr(),autocrop,w,h,0.0f,0.0f);
        }catch ( Exception e){

        }

        Dbug.i("全景","errir type:"+isSuitable+" ,path:"+path);

        if (isSuitable != 0) {
            stiBmp=null;
            dst.release();
        }else{
            // The bitmap takes the stitched Mat's own size, so matToBitmap copies the pixels
            // without scaling.
            stiBmp = Bitmap.createBitmap(dst.width(), dst.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(dst,stiBmp);
            dst.release();
        }
        return stiBmp;
    }


    /**
     * Stitches the images at the given paths with angle and anchor settings, then writes the
     * result as path2/name at quality 99. Element 0 of the returned array is the status, and 0
     * means success.
     */
    public Bitmap finishStitcher(Context context, String[] path, int w, int h, int hAngle, float vAngle, float anchorH, float anchorV,String path2,String name) {

        Mat dst = new Mat();

        int[] isSuitable = openCVJni.stitchImageMat(path, dst.getNativeObjAddr(),w,h,anchorH,anchorV, hAngle, vAngle, 0);

        Dbug.e("全景","errir type:"+isSuitable[0]);

        Bitmap stiBmp=null;
        if (isSuitable[0] != 0) {
            stiBmp=null;
            dst.release();
        }else{

            Mat newmat=new Mat(dst.width(),dst.height(), CvType.CV_8UC3);
            // The native result is treated as BGR and converted to RGBA to match the ARGB_8888
            // bitmap.
            Imgproc.cvtColor(dst,newmat, Imgproc.COLOR_BGR2RGBA);
            stiBmp = Bitmap.createBitmap(newmat.width(), newmat.height(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(newmat, stiBmp);
            newmat.release();
            boolean isOk=AppUtils.bitmapToFile(context, stiBmp, path2, name, 99);

            dst.release();
            // If the file cannot be written, the bitmap is not returned, even though it was built.
            if(!isOk){
                stiBmp=null;
            }

        }

        return stiBmp;
    }

    /**
     * Thin static wrapper that returns the native add status.
     */
    public static int stitchImage(long address,float aspect){
        return openCVJni.addImage(address,aspect);
    }

    public static void stitchImageRelease(){
        openCVJni.stitchImageRelease();
    }
}
