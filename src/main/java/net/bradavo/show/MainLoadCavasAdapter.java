/*
 * Binds a list of Apps records to recycled MainLoadCavasItemView rows in a ListView, showing each
 * app's name, description, a reward line and an action button whose images follow the app's
 * status. getView first corrects the status against the device (installed package, downloaded
 * file), then sets visibility and button images for that status, attaches touch and click handlers
 * that forward to two optional listeners, and starts an icon load. Rows and child views are found
 * again later through integer tags built from position times 10000, so the icon callback and the
 * Handler only touch a row still on screen. The Handler is built with no Looper argument, so the
 * adapter must be created on a thread that has one, normally the UI thread.
 */
package net.bradavo.show;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.Util;

public class MainLoadCavasAdapter extends BaseAdapter {

	/**
	 * setList replaces this reference and remove mutates it, but neither notifies the ListView;
	 * getCount and getView read the list directly, so a caller changing it must refresh the list
	 * view itself.
	 */
	List<Apps> appList;

	Context context;

	AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

	/**
	 * Only non-null downloads are stored and entries are never removed, so each icon url is
	 * fetched successfully at most once for the adapter's lifetime.
	 */
	HashMap<String, Drawable> iconMap = new HashMap<String, Drawable>(); // 按图标地址缓存下载来的icon

	public void setList(List<Apps> appList) {
		this.appList = appList;
	}

	public void remove(Apps app) {
		appList.remove(app);
	}

	/**
	 * 装载图标
	 * 
	 * @param app
	 * @param url
	 * @param image
	 * @param tag
	 */
	private void loadImage(Apps app, String url, ImageView image, int tag) {

		// A cache hit is shown at once; on a miss AsyncImageLoader may return a drawable
		// synchronously, otherwise the callback fires later and the default icon is shown
		// meanwhile.
		Drawable cacheImage = null;

		cacheImage = iconMap.get(url);

		if (cacheImage == null) {
			cacheImage = asyncImageLoader.loadDrawable(tag, url,
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String url, int tag) {
							// The view is looked up by tag instead of using the image parameter
							// because that view may have been recycled for another position by the
							// time the download finishes; if the row has scrolled away the result
							// is dropped.
							ImageView imageViewByTag = (ImageView) listView
									.findViewWithTag(tag);

							if (imageViewByTag != null) {

								if (imageDrawable != null) {
									imageViewByTag.setImageDrawable(imageDrawable);

									iconMap.put(url, imageDrawable);

								} else {
									// A failed download is not cached, so the next getView for
									// this row tries the url again.
									imageViewByTag.setImageDrawable(defaultIcon);
								}
							}
						}
					});
		}
		if (image != null) {
			if (cacheImage != null) {
				image.setImageDrawable(cacheImage);
			} else {
				image.setImageDrawable(defaultIcon);
			}
		}

	}

	// 默认图标
	BitmapDrawable defaultIcon;

	// 下载前按钮状态
	BitmapDrawable downloadNormal;
	BitmapDrawable downloadClick;

	// 下载中按钮状态
	BitmapDrawable pauseNormal;
	BitmapDrawable pauseClick;

	// 下载完成按钮状态
	BitmapDrawable installNormal;
	BitmapDrawable installClick;

	// 安装完成按钮状态
	BitmapDrawable runNormal;
	BitmapDrawable runClick;

	// 暂停后按钮状态
	BitmapDrawable continueNormal;
	BitmapDrawable continueClick;

	@SuppressWarnings("deprecation")
	public MainLoadCavasAdapter(Context context, List<Apps> appList,ListView listView) {
		this.context = context;
		this.appList = appList;
		this.listView = listView;

		// Images are read from the classpath under /net/bradavo/show/assets/ rather than from
		// Android resources; the InputStream BitmapDrawable constructor is deprecated, hence the
		// suppression above.
		InputStream is = getClass().getResourceAsStream(
				"/net/bradavo/show/assets/default_icon.png");
		defaultIcon = new BitmapDrawable(is);

		// 下载前按钮状态
		downloadNormal = new BitmapDrawable(
				getClass()
						.getResourceAsStream(
								"/net/bradavo/show/assets/download_normal.png"));
		downloadClick = new BitmapDrawable(
				getClass()
						.getResourceAsStream(
								"/net/bradavo/show/assets/download_click.png"));

		// 下载中按钮状态
		pauseNormal = new BitmapDrawable(
				getClass().getResourceAsStream(
						"/net/bradavo/show/assets/pause_normal.png"));
		pauseClick = new BitmapDrawable(
				getClass().getResourceAsStream(
						"/net/bradavo/show/assets/pause_click.png"));

		// 下载完成按钮状态
		installNormal = new BitmapDrawable(
				getClass()
						.getResourceAsStream(
								"/net/bradavo/show/assets/install_normal.png"));
		installClick = new BitmapDrawable(
				getClass()
						.getResourceAsStream(
								"/net/bradavo/show/assets/install_click.png"));

		// 安装完成按钮状态
		runNormal = new BitmapDrawable(
				getClass()
						.getResourceAsStream(
								"/net/bradavo/show/assets/run_normal.png"));
		runClick = new BitmapDrawable(
				getClass()
						.getResourceAsStream(
								"/net/bradavo/show/assets/run_click.png"));

		// 暂停后按钮状态
		continueNormal = new BitmapDrawable(
				getClass().getResourceAsStream(
						"/net/bradavo/show/assets/continue_normal.png"));
		continueClick = new BitmapDrawable(
				getClass().getResourceAsStream(
						"/net/bradavo/show/assets/continue_click.png"));

	}

	/**
	 * Ids are plain positions, which shift when remove is called, so they cannot be stable.
	 */
	public boolean hasStableIds() {
		return false;
	}

	OnButtonClickedListener onButtonClickedListener;
	OnItemViewClickedListener onItemViewClickedListener;

	public OnButtonClickedListener getOnButtonClickedListener() {
		return onButtonClickedListener;
	}

	public void setOnButtonClickedListener(
			OnButtonClickedListener onButtonClickedListener) {
		this.onButtonClickedListener = onButtonClickedListener;
	}

	public OnItemViewClickedListener getOnItemViewClickedListener() {
		return onItemViewClickedListener;
	}

	public void setOnItemViewClickedListener(
			OnItemViewClickedListener onItemViewClickedListener) {
		this.onItemViewClickedListener = onItemViewClickedListener;
	}

	public int getCount() {
		return appList.size();
	}

	public Object getItem(int position) {
		return appList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	ListView listView;

	public View getView(int position, View convertView, ViewGroup parent) {

		// 如果无缓存
		if (convertView == null) {
			// A recycled view keeps whatever the previous position set, which is why the icon,
			// tags, texts and visibility are all reassigned below.
			convertView = new MainLoadCavasItemView(context);
		}

		final MainLoadCavasItemView itemView = (MainLoadCavasItemView) convertView;

		final Apps app = appList.get(position);

		itemView.appNameText.setText(app.appName);

		// Normalizing to an empty string keeps Html.fromHtml from receiving null and hides a
		// literal "null"; this writes into the shared Apps object.
		if (app.actdes == null || "null".equalsIgnoreCase(app.actdes)) {
			app.actdes = "";
		}

		// st scales the score and sn is appended after it; for example score 50 with st 1.5 shows
		// 75, while score 3 with st 0.5 gives 1.5, truncated to 1 by the int cast.
		final String sn = new Config(context).getString("sn");
		final float st = new Config(context).getFloat("st");

		if (app.score == 0) {
			itemView.scorePayText.setText(Html.fromHtml(app.actdes));
		} else {
			itemView.scorePayText.setText(Html.fromHtml(app.actdes + "送"
					+ "<font color='#ff5500'>" + (int) (app.score * st)
					+ "</font>" + sn));
		}

		itemView.desText.setText(app.desction);

		itemView.iconImage.setImageDrawable(defaultIcon);

		// 缓存id标签

		final int tag = position * 10000 + 3;
		// Tag scheme per position: row 10000p, progress 10000p+1, progress text 10000p+2, icon
		// 10000p+3; for position 7 the row is 70000 and the icon 70003. Row and icon tags are
		// Integers while the progress tags are Strings, and findViewWithTag compares with equals,
		// so a lookup must use the matching type.
		itemView.iconImage.setTag(tag);

		final int itemViewTag = position * 10000;
		itemView.setTag(itemViewTag);

		itemView.progress.setTag(position * 10000 + 1 + "");
		itemView.progressText.setTag(position * 10000 + 2 + "");

		// Downgrades run in this order so one pass can move an app whose package was removed and
		// whose file was deleted from INSTALLED through PREPARED to INIT.
		if (app.status == Apps.INSTALLED || app.status == Apps.RUNED) {
			if (!Util.isAppInstalled(context, app.pkNameServer)) {
				app.status = Apps.PREPARED;
			}
		}

		if (app.status == Apps.PREPARED) {
			if (!Util.isAppDownloadeds(context, app)) {
				app.status = Apps.INIT;
			}
		}

		switch (app.status) {
		// 初始状态
		case Apps.INIT:

			// 隐藏进度条
			itemView.progress.setVisibility(View.GONE);
			itemView.progressText.setVisibility(View.GONE);

			// 显示积分
			itemView.scoreDesArea.setVisibility(View.VISIBLE);

			itemView.actionBtn.setBackgroundDrawable(downloadNormal);
			break;

		// 下载中 暂停
		case Apps.DOWNLOADING:

			// 显示进度条
			itemView.progress.setVisibility(View.VISIBLE);
			itemView.progressText.setVisibility(View.VISIBLE);

			// 隐藏积分
			itemView.scoreDesArea.setVisibility(View.GONE);

			itemView.progress.setMax(app.maxLength);
			itemView.progress.setProgress(app.curProgress);

			itemView.progressText.setText(app.curProgressD + "% 已下载");

			itemView.actionBtn.setBackgroundDrawable(pauseNormal);
			break;

		// 暂停下载
		case Apps.PAUSED:

			// 显示进度条
			itemView.progress.setVisibility(View.VISIBLE);
			itemView.progressText.setVisibility(View.VISIBLE);

			// 隐藏积分
			itemView.scoreDesArea.setVisibility(View.GONE);

			// 更新视图
			new Thread(new Runnable() {
				// Each bind of a paused row starts this thread; after 500 ms it posts message 1
				// carrying the row tag and app so the Handler can redraw the progress bar if that
				// row is still visible.
				public void run() {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = itemViewTag;
					msg.obj = app;
					handler.sendMessage(msg);
				}
			}).start();

			itemView.actionBtn.setBackgroundDrawable(continueNormal);
			break;

		// 下载完成
		case Apps.PREPARED:

			// 该行为点击安装

			// 隐藏进度条
			itemView.progress.setVisibility(View.GONE);
			itemView.progressText.setVisibility(View.GONE);

			// 显示积分
			itemView.scoreDesArea.setVisibility(View.VISIBLE);

			itemView.actionBtn.setBackgroundDrawable(installNormal);
			break;

		// 安装完成
		case Apps.INSTALLED:
		case Apps.RUNED:

			// 隐藏进度条
			itemView.progress.setVisibility(View.GONE);
			itemView.progressText.setVisibility(View.GONE);

			// 显示积分
			itemView.scoreDesArea.setVisibility(View.VISIBLE);

			// 打开自身
			itemView.actionBtn.setBackgroundDrawable(runNormal);
			break;
		}

		// button 效果
		itemView.actionBtn.setOnTouchListener(new View.OnTouchListener() {

			// The status is read at touch time, not bind time, so pressed images follow status
			// changes made after the row was bound; returning false leaves the event to the normal
			// click handling below.
			public boolean onTouch(View v, MotionEvent event) {

				switch (app.status) {
				// 初始状态
				case Apps.INIT:

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemView.actionBtn
								.setBackgroundDrawable(downloadClick);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						itemView.actionBtn
								.setBackgroundDrawable(downloadNormal);
					}
					break;

				// 下载中 暂停
				case Apps.DOWNLOADING:

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemView.actionBtn.setBackgroundDrawable(pauseClick);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						itemView.actionBtn.setBackgroundDrawable(pauseNormal);
					}
					break;

				// 暂停下载
				case Apps.PAUSED:

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemView.actionBtn
								.setBackgroundDrawable(continueClick);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						itemView.actionBtn
								.setBackgroundDrawable(continueNormal);
					}
					break;

				// 下载完成
				case Apps.PREPARED:

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemView.actionBtn.setBackgroundDrawable(installClick);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						itemView.actionBtn.setBackgroundDrawable(installNormal);
					}
					break;

				// 安装完成
				case Apps.INSTALLED:
				case Apps.RUNED:

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						itemView.actionBtn.setBackgroundDrawable(runClick);
					} else if (event.getAction() == MotionEvent.ACTION_UP
							|| event.getAction() == MotionEvent.ACTION_CANCEL) {
						itemView.actionBtn.setBackgroundDrawable(runNormal);
					}
					break;
				}

				return false;
			}
		});

		// 事件监听
		itemView.actionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The listener field is read when the click happens, so a listener set after rows
				// were bound still receives clicks.
				if (onButtonClickedListener != null) {
					onButtonClickedListener.onClick(MainLoadCavasAdapter.this,
							itemView, app, position);
				}
			}
		});

		// 事件监听
		itemView.main.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onItemViewClickedListener != null) {
					onItemViewClickedListener.onClick(MainLoadCavasAdapter.this,
							app, itemView, position);
				}
			}
		});

		System.out.println("自动匹配积分墙测试：imageurl:" + app.icon + "downLoad:"
				+ app.url);
		// 装载图标
		if (itemView.iconImage.getDrawable() == defaultIcon) {
			loadImage(app, app.icon, itemView.iconImage, tag);
		}

		return convertView;
	}

	/**
	 * Only what == 1 is handled; it finds the row by its Integer tag and copies the app's current
	 * progress values into it, ignoring rows no longer attached.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				MainLoadCavasItemView itemView = (MainLoadCavasItemView) listView
						.findViewWithTag(msg.arg1);
				Apps app = (Apps) msg.obj;

				if (itemView != null) {

					itemView.progress.setMax(app.maxLength);
					itemView.progress.setProgress(app.curProgress);

					itemView.progressText.setText(app.curProgressD + "% 已下载");
				}
			}
		}
	};

	/**
	 * Note the argument order differs from OnItemViewClickedListener: the view comes before the
	 * app here.
	 */
	public static interface OnButtonClickedListener {
		void onClick(MainLoadCavasAdapter adapter, MainLoadCavasItemView view,
				Apps app, int position);
	}

	/**
	 * Called when the row's main area is tapped, with the app passed before the view.
	 */
	public static interface OnItemViewClickedListener {
		void onClick(MainLoadCavasAdapter adapter, Apps app,
				MainLoadCavasItemView view, int position);
	}

}
