/*
 * Supplies Gallery items for an array of image URLs and shows a bundled default image until each
 * one loads. Every item's ImageView is tagged 10000*position+1. When AsyncImageLoader calls back,
 * the image is placed on whichever view in the gallery still carries that tag, so a view that was
 * reused for another position is left alone. Loaded drawables stay in iconMap, keyed by URL, and
 * later views for the same URL use them without calling the loader.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import java.util.HashMap;

public class GalleryAdapter extends BaseAdapter
{

	/**
	 * 上下文
	 */
	Context context;
	/**
	 * 图片数量即内容数量
	 */
	int imgCount = 0;
	/**
	 * 缩略图数组
	 */
	String[] iconUrl;
	Gallery gallery;
	AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
	/**
	 * Grows with each distinct URL loaded and is never cleared in this class.
	 */
	HashMap<String, Drawable> iconMap = new HashMap<String, Drawable>();

	int iconWidth = 320;
	int iconHeight = 480;

	Drawable defaultIcon;

	public GalleryAdapter(Context context, String[] iconUrl, Gallery gallery)
	{
		this.context = context;
		this.iconUrl = iconUrl;
		this.gallery = gallery;
		// Read from a classpath resource and shared by every item as the placeholder and the
		// failure image.
		defaultIcon = new BitmapDrawable(getClass().getResourceAsStream("/net/bradavo/show/assets/detail_default_icon.png"));
	}

	public int getCount()
	{
		return iconUrl.length;
	}

	public Object getItem(int position)
	{
		return iconUrl[position];
	}

	public long getItemId(int position)
	{
		// Every item reports id 0.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{

		if (null == convertView)
		{
			convertView = new GalleryView(context);
		}

		GalleryView holder = (GalleryView) convertView;

		// Position 2 gives tag 20001, which is unique per position and lets the callback find the
		// matching view.
		int controllerTag = 10000 * position + 1;
		holder.imgView.setTag(controllerTag);
		holder.imgView.setImageDrawable(defaultIcon);
		loadImage(iconUrl[position], holder.imgView, controllerTag);

		return convertView;

	}

	private void loadImage(String name, ImageView image, int controllerTag)
	{
		Drawable cacheImage = null;
		cacheImage = iconMap.get(name);

		if (null == cacheImage)
		{
			// The returned drawable is used right away when it is not null; otherwise the callback
			// delivers the image later.
			cacheImage = asyncImageLoader.loadDrawable(controllerTag, name, new AsyncImageLoader.ImageCallback()
			{

				public void imageLoaded(Drawable iconDrawable, String iconUrl, int controllerTag)
				{
					// Returns null when no view in the gallery still carries the tag, so the
					// result is not applied to any view.
					ImageView iconView = (ImageView) gallery.findViewWithTag(controllerTag);
					if (null != iconView)
					{
						if (null != iconDrawable)
						{
							iconView.setImageDrawable(iconDrawable);
							iconMap.put(iconUrl, iconDrawable);
						}
						else
						{
							iconView.setImageDrawable(defaultIcon);
						}
					}
				}

			});
			if (null != cacheImage)
			{
				iconMap.put(name, cacheImage);
			}
		}

		if (null != image)
		{
			if (cacheImage != null)
			{
				image.setImageDrawable(cacheImage);
			}
			else
			{
				image.setImageDrawable(defaultIcon);
			}
		}
	}
}
