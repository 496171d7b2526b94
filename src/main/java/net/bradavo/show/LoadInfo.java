/*
 * Immutable progress snapshot for one download: total size, bytes done and URL. Only the two sizes
 * have getters.
 */
package net.bradavo.show;

/**
 * 下载进度：文件大小、已完成大小和地址
 */
public class LoadInfo {
	private int fileSize;
	private int complete;
	private String urlstring;

	public LoadInfo(int fileSize, int complete, String urlstring) {
		this.fileSize = fileSize;
		this.complete = complete;
		this.urlstring = urlstring;
	}

	public int getFileSize() {
		return fileSize;
	}

	public int getComplete() {
		return complete;
	}
}
