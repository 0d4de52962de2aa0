/*
 * Decodes an image file scaled to the screen. fitSizeImg first reads only the file's bounds, then
 * asks computeSampleSize for a sample size from the screen and image sizes, and decodes the bitmap
 * with it.
 */
package com.solletia.nscreen.mobile.image.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

public class ImageSampleUtils {
	
    private static final int EXPANSION = 8;
    private static final int LESSEN = 9;
	
	/**扩大或降低图片所大小*/
	public static Bitmap fitSizeImg(Activity activity,String filePath,int expansion_or_lessen,BitmapFactory.Options op) {
		Bitmap bitmap = null;
		// A null or empty path returns null before the caller's options are touched.
		if(filePath==null || filePath.length() < 1){
			return null;
		}
		
		op.inJustDecodeBounds = true;//节约内存 只有高宽的信息
		
		DisplayMetrics dm = new DisplayMetrics();
    	activity.getWindowManager().getDefaultDisplay().getMetrics(dm);//导入屏幕分辨率等属性
    	BitmapFactory.decodeFile(filePath, op);
    	
    	int image_w,image_h;
    	if(expansion_or_lessen==EXPANSION){//扩大图片所大小
    		// Expansion treats the image as eleven times its size per side, which yields larger
    		// sample sizes.
    		image_w=op.outWidth+op.outWidth*10;
   		    image_h=op.outHeight+op.outHeight*10;
    	}else if(expansion_or_lessen==LESSEN){//减小图片所大小
        	image_w=op.outWidth;
   		    image_h=op.outHeight;
    	}else{//默认状态，就按减小图片操作
    		image_w=op.outWidth;
   		    image_h=op.outHeight;
    	}

    	//初始分辨率1024*768//j计算缩略比例
    	if(image_w>1024&&image_h>768){
    		op.inSampleSize = computeSampleSize(dm.widthPixels,dm.heightPixels,image_w,image_h);
    	}else{
    		op.inSampleSize = 1;//若是较小的图片就原图显示
    	}
    	
    	//计算后的图片大小
    	if(op.inSampleSize==1){//如果是1就原图显示
    		bitmap = BitmapFactory.decodeFile(filePath);
    	}else{//否则使用比例解析图片
       		op.inJustDecodeBounds = false;//解析完整位图
        	bitmap = BitmapFactory.decodeFile(filePath, op);
    	}

        return bitmap;
    }

    private static int computeSampleSize(int screen_w,int screen_h,int image_w,int image_h) {
    	int sampleSize=1;
    	// Uses integer division per side, and the larger ratio wins: 4000x3000 on a 1080x1920
    	// screen gives max(3, 1) = 3; a result of 0 becomes 1.
    	int w=image_w/screen_w;
    	int h=image_h/screen_h;
    	sampleSize = Math.max(w, h);
    	if (sampleSize==0) {
    		sampleSize = 1;
    	}
        
        return sampleSize;
    }
}
