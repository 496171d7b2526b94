/*
 * Computes and caches screen values for the whole process: the display density, the screen size as
 * a pair with the short side first, and a size class taken from the short side. Each cache starts
 * at a sentinel, -1 or null, and is filled on the first call, so later calls ignore their Activity
 * or Context argument. The conversion methods scale dip values by a density the caller passes in.
 */
package net.bradavo.show.util;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.adsmogo.offers.util.MogoOffersUtil;

/** 计算器屏幕密度，提供了与屏幕密度有关的方法 */
public class AdsMogoScreenCalc {
	private static double density = -1;
	private static int[] widthAndHeight ;
	private static int pngSize = -1;

	/**
	 * 将屏幕的dip像素，转换成屏幕的物理像素
	 * @param dip 屏幕的dip像素
	 * @return 屏幕的物理像素
	 */
	public static int convertToScreenPixels(int dip, double density) {
		// Truncates toward zero after scaling; for example, 15 dip at density 1.5 gives 22.5 and
		// returns 22.
		return (int) convertToScreenPixels((double) dip, density);
	}

	/**
	 * 将屏幕的dip像素，转换成屏幕的物理像素
	 * @param dip 屏幕的dip像素
	 * @return 屏幕的物理像素
	 */
	public static double convertToScreenPixels(double dip, double density) {

		// A density of zero or below, such as the -1 sentinel, leaves the value unscaled.
		if (density > 0) {
			return dip * density;
		} else {
			return dip;
		}
	}

	/** 获得密度值 */
	public static double getDensity(Activity activity) {
		 // Apps targeting an API level below 4 get density 1.0, and so does any failure in the
		 // lookup; otherwise the value comes from the default display's metrics.
		 if(AdsMogoScreenCalc.density == -1) {
			try {
				int apiLevel = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0).targetSdkVersion;
				if(apiLevel < 4) {
					AdsMogoScreenCalc.density = 1.0 ;
				} else {
					DisplayMetrics metrics = new DisplayMetrics();
					activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

					AdsMogoScreenCalc.density = metrics.density;
				}
			} catch (Exception e) {
				Log.e(MogoOffersUtil.ADSMOGO, "get density error", e);
				AdsMogoScreenCalc.density = 1.0 ;
			}
		 }
		return  AdsMogoScreenCalc.density;
	}
	
	public static int[] getWidthAndHeight(Context context){
		// Puts the smaller side first, so the cached pair is the same in portrait and landscape;
		// for example, 800x480 and 480x800 both give {480, 800}.
		if(widthAndHeight != null && widthAndHeight.length>1){
			return widthAndHeight;
		}
		WindowManager WM = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		int w = WM.getDefaultDisplay().getWidth();
		int h = WM.getDefaultDisplay().getHeight();
		if (h>w){
			widthAndHeight = new int[]{w,h};
		}else{
			widthAndHeight = new int[]{h,w};
		}
		return widthAndHeight;
	}
	
	/**
	 * Switches on the shorter side: 240 gives 1, 320 gives 2, 480 gives 3, and any other size
	 * gives 0. For example, a 480x800 screen yields 3, which stays cached from then on.
	 */
	public static int getPngSize(Context context){
		if(pngSize != -1){
			return pngSize;
		}
		int[] wAndH = getWidthAndHeight(context);
		if(wAndH[0]>wAndH[1]){
			switch(wAndH[1]){
				case 240 :
					pngSize = 1;
					break;
				case 320 :
					pngSize = 2;
					break;
				case 480 :
					pngSize = 3;
					break;
				default :
					pngSize = 0;
			}
		}else{
			switch(wAndH[0]){
				case 240 :
					pngSize = 1;
					break;
				case 320 :
					pngSize = 2;
					break;
				case 480 :
					pngSize = 3;
					break;
				default :
					pngSize = 0;
			}
		}
		return pngSize;
	}
}
