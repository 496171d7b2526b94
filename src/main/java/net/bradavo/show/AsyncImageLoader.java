/*
 * Fetches images from URLs and hands them back through a callback on the thread that created the
 * loader. loadDrawable answers from the cache when it can. Otherwise it starts a thread that loads
 * the image, stores it under its URL and posts it to the handler, which calls the stored callback.
 */
package net.bradavo.show;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads drawables on background threads and caches them by URL through soft references, so memory
 * pressure can drop entries. The loading threads and the caller share the cache, so it is
 * synchronized.
 */
public class AsyncImageLoader {

	public Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	private ExecutorService executorService = Executors.newFixedThreadPool(5);
	/**
	 * Only the callback from the latest loadDrawable call is kept, and the handler delivers every
	 * finished load to it.
	 */
	ImageCallback imageCallBack;

	/**
	 * Created with no looper argument, so handleMessage runs on the thread that constructed the
	 * loader. arg1 carries the caller's tag and the bundle carries the URL.
	 */
	private final Handler handler = new Handler() {
		public void handleMessage(Message message) {
			Bundle data = message.getData();
			String imageUrl = data.getString("URL");
			if (imageCallBack != null)
				imageCallBack.imageLoaded((Drawable) message.obj, imageUrl,
						message.arg1);
		}
	};

	/**
	 * Returns the drawable at once on a cache hit; otherwise it returns null and the result
	 * arrives later through the callback. A cleared soft reference is removed before reloading.
	 */
	public Drawable loadDrawable(final int tag, final String imageUrl,
			final ImageCallback imageCallback) {

		imageCallBack = imageCallback;
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			if (softReference.get() != null) {
				return softReference.get();
			} else {
				imageCache.remove(imageUrl);
			}
		}

		// Each miss starts its own thread, so two calls for the same URL before the first finishes
		// both download it.
		new Thread() {
			public void run() {
				try {
					Drawable drawable = loadImageFromUrl(imageUrl);
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));
					Message message = new Message();
					message.what = 1;
					message.obj = drawable;
					message.arg1 = tag;
					Bundle data = new Bundle();
					data.putString("URL", imageUrl);
					message.setData(data);
					handler.sendMessage(message);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}

			}
		}.start();

		return null;
	}

	/**
	 * Failures while opening the URL are ignored, which leaves the stream null before it is
	 * decoded.
	 */
	protected Drawable loadImageFromUrl(String imageUrl) {
		try {
			InputStream i = null;
			try {
				URL myFileUrl = new URL(imageUrl);
				i = (InputStream) myFileUrl.getContent();
			}catch(Exception ex) {
				
			}
			Drawable d = Drawable.createFromStream(i, "src");
			if(i != null) {
				i.close();
				i = null;
			}
			return d;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl, int pos);
	}

}
