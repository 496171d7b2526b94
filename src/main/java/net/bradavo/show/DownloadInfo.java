/*
 * Immutable resume point for one download thread. DownloadDao builds it from, and saves it to, one
 * download_info row.
 */
package net.bradavo.show;

/**
 * 一个下载线程的断点信息，对应 download_info 的一行
 */
public class DownloadInfo {
	private int threadId;
	private int startPos;
	/**
	 * Inclusive last byte. For a one-thread download of n bytes, the tests expect n - 1.
	 */
	private int endPos;
	/**
	 * Bytes this thread has finished. DownloadDao.updataInfos changes the stored row, not this
	 * object.
	 */
	private int compeleteSize;
	private int maxSize;
	private String url;

	public DownloadInfo(int threadId, int startPos, int endPos, int compeleteSize, int maxSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.compeleteSize = compeleteSize;
		this.maxSize = maxSize;
		this.url = url;
	}

	public int getThreadId() {
		return threadId;
	}

	public int getStartPos() {
		return startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public int getCompeleteSize() {
		return compeleteSize;
	}

	public int getMaxSize() {
		return maxSize;
	}

	public String getUrl() {
		return url;
	}
}
