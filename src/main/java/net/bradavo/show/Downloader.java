/*
 * Downloads one app's file over HTTP into a ".tmp" file and records each thread's byte range and
 * progress through DownloadDao, keyed by the app URL, so a later run can resume. Callers must call
 * getDownloaderInfors first, then download. getDownloaderInfors runs init, which follows 302
 * redirects and reads the file size, and then either reloads the saved ranges or splits the size
 * into new ones. download starts one MyThread per range. The threads share state, downloadURL and
 * the file paths, post progress, finish and cancel messages to the Handler, and stop when pause
 * sets state.
 */
package net.bradavo.show;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.L;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * 文件下载器
 * 
 */
public class Downloader
{

	// 最大线程数
	private int threadcount = 1;

	// 下载器状态
	private static final int INIT = 1; // 定义三种下载的状态：初始化状态，正在下载状态，暂停状态

	private static final int DOWNLOADING = 2;

	private static final int PAUSE = 3;

	// 当前状态
	private int state = INIT;
	/**
	 * Set by init from the final response's Content-Length, which is -1 when the server sends
	 * none; it is left unchanged if init throws.
	 */
	private int fileSize;
	// 本地保存文件
	private String localfile;
	/**
	 * The path the temp file is renamed to when a thread's stream ends without a pause.
	 */
	private String finalFileName;
	private String urlstr;;
	/**
	 * Starts equal to urlstr and is replaced by each 302 Location header; threads request this
	 * address, while DAO records stay keyed on urlstr.
	 */
	public String downloadURL;
	// 每条线程下载的信息
	private List<DownloadInfo> infos;// 用来保存断点续传信息的List
	private Handler mHandler;
	private DownloadDao dao;
	private Apps app;
	private int itemViewTag;

	public void setApp(Apps app)
	{
		this.app = app;
	}

	public void setItemViewTag(int itemViewTag)
	{
		this.itemViewTag = itemViewTag;
	}

	/**
	 * Counts threads that ended with an exception; once it reaches threadcount, state returns to
	 * INIT and a cancel message is sent.
	 */
	int closedThreadNum = 0;

	/**
	 * app.url becomes the DAO key, and the ".tmp" suffix keeps partial data apart from the
	 * finished file.
	 */
	public Downloader(Apps app, String localfile, Context context, Handler mHandler)
	{
		L.e("lofile", "/" + localfile);
		this.app = app;
		urlstr = app.url;
		downloadURL = urlstr;
		this.finalFileName = localfile;
		this.localfile = localfile + ".tmp";
		this.mHandler = mHandler;
		dao = new DownloadDao(context);
	}

	public File getUpdateFile()
	{
		File file = new File(localfile);
		return file;
	}

	public boolean isdownloading()
	{
		if (state == DOWNLOADING)
		{
			return true;
		}
		return false;
	}

	/**
	 * 获取LoadInfo信息
	 * 
	 * @return
	 */
	public LoadInfo getDownloaderInfors()
	{
		// Runs a network request on every call, even when saved ranges exist, so that downloadURL
		// and fileSize are current.
		init();
		LoadInfo loadInfo;
		if (isFirst(urlstr))
		{// 判断是否第一次下载
			loadInfo = getFirstDownloaderInfors();
		}
		else
		{
			infos = dao.getInfos(urlstr);
			L.e("TAG", "not isFirst size=" + infos.size());
			int size = 0;
			int compeleteSize = 0;
			for (int i = 0; i < infos.size(); i++)
			{
				DownloadInfo info = infos.get(i);
				compeleteSize += info.getCompeleteSize();
				// Ranges are inclusive, so a saved record of 0..9999 adds 10000 to size.
				size += (info.getEndPos() - info.getStartPos() + 1);
			}
			// No usable saved range, so the stale records are dropped and the download starts
			// fresh.
			if (size <= 0)
			{
				delete(urlstr);
				return getFirstDownloaderInfors();
			}
			loadInfo = new LoadInfo(size, compeleteSize, urlstr);
		}
		return loadInfo;
	}

	/**
	 * 获取第一次任务下载信息，并保存到数据库中
	 * 
	 * @return
	 */
	public LoadInfo getFirstDownloaderInfors()
	{
		createTempFile();
		// For example, fileSize 10000 and threadcount 3 give range 3333 and ranges 0-3332 and
		// 3333-6665; the last range, built below, is 6666-9999 and takes the remainder.
		int range = fileSize / threadcount;
		infos = new ArrayList<DownloadInfo>();
		for (int i = 0; i < threadcount - 1; i++)
		{
			DownloadInfo info = new DownloadInfo(i, i * range, (i + 1) * range - 1, 0, fileSize, urlstr);
			infos.add(info);
		}
		DownloadInfo info = new DownloadInfo(threadcount - 1, (threadcount - 1) * range, fileSize - 1, 0, fileSize,
				urlstr);
		infos.add(info);
		// Once these are saved, isFirst returns false on the next call, so the following call
		// resumes instead of restarting.
		dao.saveInfos(infos);
		LoadInfo loadInfo = new LoadInfo(fileSize, 0, urlstr);
		return loadInfo;
	}

	// 初始化：跟随302跳转获取真实下载地址和文件大小
	private void init()
	{
		try
		{
			URL url = null;
			HttpURLConnection conn = null;
			boolean is302 = true;
			boolean startUrl = true;
			// Each 302 stores the Location in downloadURL, and the next pass opens that address;
			// any other status code ends the loop.
			while (is302)
			{
				if (startUrl)
				{
					url = new URL(urlstr);
					startUrl = false;
				}
				else
				{
					url = new URL(downloadURL);
				}
				conn = (HttpURLConnection) url.openConnection();
				conn.setReadTimeout(30000);
				conn.setConnectTimeout(30000);
				conn.setRequestMethod("GET");
				// Automatic redirects are turned off so that each hop's Location can be captured
				// into downloadURL.
				conn.setInstanceFollowRedirects(false);
				int status = conn.getResponseCode();
				L.v("offer", ">>>>>>>>>>" + status);
				if (status == 302)
				{
					// Redirect url
					downloadURL = conn.getHeaderField("Location");
					L.v("offer", ">>>>>2url>" + urlstr);
					conn.disconnect();
					conn = null;
					url = null;
					is302 = true;
					continue;
				}
				else
				{
					is302 = false;
				}
			}

			fileSize = conn.getContentLength();
			conn.disconnect();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	// 创建本地保存文件
	public void createTempFile()
	{

		try
		{
			File file = new File(localfile);
			if (!file.exists())
			{
				file.createNewFile();
			}
			RandomAccessFile tmpfile = new RandomAccessFile(file, "rwd");
			// Presizing the file lets each thread seek straight to its own offset.
			tmpfile.setLength(fileSize);
			tmpfile.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private boolean isFirst(String urlstr)
	{
		return !dao.isHasInfors(urlstr);
	}

	/**
	 * 利用线程开始下载数据
	 */
	public void download()
	{
		// infos stays null until getDownloaderInfors has run, so calling this earlier does
		// nothing.
		if (null != infos)
		{
			L.e("start", "///" + state);
			// Prevents a second set of threads from writing the same ranges.
			if (state == DOWNLOADING)
			{
				return;
			}
			else
			{
				state = DOWNLOADING;
			}
			L.e("start", "///");

			for (int i = 0; i < infos.size(); i++)
			{
				DownloadInfo info = infos.get(i);
				// Each thread resumes from its saved compeleteSize instead of from the start of
				// its range.
				new MyThread(info.getThreadId(), info.getStartPos(), info.getEndPos(), info.getCompeleteSize(),
						info.getUrl()).start();
			}
		}
	}

	public class MyThread extends Thread
	{
		private int threadId;
		private int startPos;
		private int endPos;
		private int compeleteSize;
		private String urlstr;

		public MyThread(int threadId, int startPos, int endPos, int compeleteSize, String urlstr)
		{
			this.threadId = threadId;
			this.startPos = startPos;
			this.endPos = endPos;
			this.compeleteSize = compeleteSize;
			this.urlstr = urlstr;
		}

		@Override
		public void run()
		{
			HttpClient client = null;
			HttpGet get = null;
			HttpResponse response = null;
			RandomAccessFile tmpfile = null;
			InputStream input = null;

			try
			{
				int TIMEOUT_MILLISEC = 30000; // 30秒

				BasicHttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
				client = new DefaultHttpClient(httpParams);

				// The resolved redirect target is requested, while this thread's urlstr field only
				// keys the DAO updates.
				get = new HttpGet(downloadURL);
				// 设置范围，格式为Range：bytes x-y;
				get.setHeader("Range", "bytes=" + (startPos + compeleteSize) + "-" + endPos);

				response = client.execute(get);
				// 临时文件
				tmpfile = new RandomAccessFile(localfile, "rwd");
				tmpfile.seek(startPos + compeleteSize);
				L.e("response.getStatusLine().getStatusCode()",
						"/" + response.getStatusLine().getStatusCode());
				// A status other than 206 means the range was not honoured; a what=-1 message
				// carrying the tag in arg1 goes out and nothing is written.
				if (response.getStatusLine().getStatusCode() != 206)
				{
					Message msg = Message.obtain();
					/* 通知取消notification */
					msg.what = -1;
					msg.obj = app;
					msg.arg1 = itemViewTag;
					mHandler.sendMessage(msg);
					// 取消下载
					return;
				}
				// 将要下载的文件写到保存在保存路径下的文件中
				HttpEntity ent = response.getEntity();
				input = ent.getContent();

				byte[] buf = new byte[1024 << 2];
				int length = -1;
				int readCount = 0;
				boolean isPaused = false;
				// Pause is checked after each read; the chunk just read is not written or counted,
				// so a resume requests it again.
				while ((length = input.read(buf)) != -1)
				{
					// 暂停下载
					if (state == PAUSE)
					{
						isPaused = true;
						break;
					}
					L.e("xxx", "/" + threadId + "/" + length + "/" + urlstr);
					tmpfile.write(buf, 0, length);
					compeleteSize += length;
					// Progress is stored after every 4 KB chunk, so an interruption loses at most
					// one chunk.
					dao.updataInfos(threadId, compeleteSize, urlstr);// 把下载信息更新到数据库中去
					readCount++;
					// A progress message goes out every 10 reads, about 40 KB; it carries the tag
					// in arg2, whereas cancel messages use arg1.
					if (readCount % 10 == 0)
					{
						readCount = 0;
						// 通知notification
						Message msg = Message.obtain();
						msg.what = 1;
						msg.obj = app;
						msg.arg2 = itemViewTag;
						mHandler.sendMessage(msg);
					}
				}
				// A normal end of stream moves the temp file to finalFileName and sends what=3.
				if (!isPaused)
				{
					// 如果线程没有暂停，将临时文件改为最终文件名
					File file = new File(localfile);
					file.renameTo(new File(finalFileName));
					if (file != null)
					{
						if (file.exists())
						{
							file.delete();
							file = null;
						}
					}
					// 通知下载完成
					Message msg = Message.obtain();
					msg.what = 3;
					msg.obj = app;
					msg.arg2 = itemViewTag;
					mHandler.sendMessage(msg);
				}
			}
			catch (Exception e)
			{
				closedThreadNum++;
				if (closedThreadNum >= threadcount)// 如果当前的下载线程全都结束了
				{

					state = INIT;
					Message msg = Message.obtain();
					/* 通知取消notification */
					msg.what = -1;
					msg.obj = app;
					msg.arg1 = itemViewTag;
					mHandler.sendMessage(msg);
				}

				e.printStackTrace();
			}
			finally
			{
				try
				{
					if (input != null)
					{
						input.close();
					}

					if (tmpfile != null)
					{
						tmpfile.close();
					}

					// Shutting down the connection manager releases the client's connections.
					if (client != null)
					{
						client.getConnectionManager().shutdown();
						client = null;
					}
					if (get != null)
					{
						get = null;
					}
					if (response != null)
					{
						response = null;
					}
				}
				catch (Exception e2)
				{

					e2.printStackTrace();

				}
			}
		}
	}

	/**
	 * 删除数据库中的资料从而逻辑退出下载
	 */
	public void delete(String urlstr)
	{
		L.e("delete", "." + urlstr);
		// Removing the records makes the next getDownloaderInfors treat this URL as a first
		// download.
		dao.delete(urlstr);
	}

	/**
	 * 暂停下载
	 */
	public void pause()
	{
		// Only sets the flag; running threads see it after their next read returns.
		state = PAUSE;
	}

	/**
	 * 重置下载状态
	 */
	public void reset()
	{
		// Puts state back to INIT so that download can start threads again.
		state = INIT;
	}

}
