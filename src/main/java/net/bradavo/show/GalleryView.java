/*
 * One cell of the screenshot gallery: a fixed-size image view inside a LinearLayout. The view is
 * exposed as imgView so the caller sets the picture.
 */
package net.bradavo.show;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.bradavo.show.util.Util;

/**
 * 详情页截图画廊的一格
 */
public class GalleryView extends LinearLayout {
	public ImageView imgView;

	public GalleryView(Context context) {
		super(context);
		imgView = new ImageView(context);
		imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The 160 by 240 size is passed through Util.getScreenPixels before it becomes the layout
		// size.
		addView(imgView, new LayoutParams(Util.getScreenPixels(context, 160), Util.getScreenPixels(context, 240)));
	}
}
