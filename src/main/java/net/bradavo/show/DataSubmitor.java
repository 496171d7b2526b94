/*
 * Sends counting URLs on a new thread for each call. URLs that fail are stored through
 * AppSubmitFailDao, so every later submission also retries whatever is still stored.
 */
package net.bradavo.show;

import android.content.Context;

import java.util.Arrays;
import java.util.LinkedHashSet;

import net.bradavo.show.util.AdsMogoNetWorkHelper;

/**
 * 在后台线程提交统计地址；失败的记入 AppSubmitFailDao，下次提交时一并重发
 */
public class DataSubmitor {

	Context context;

	public DataSubmitor(Context context) {
		this.context = context;
	}

	public void submitGet(final String[] urls) {
		new Thread(new Runnable() {
			public void run() {
				// One submission at a time, so a recorded url is not sent twice at once.
				synchronized (DataSubmitor.class) {
					AppSubmitFailDao dao = new AppSubmitFailDao(context);
					// The LinkedHashSet puts stored URLs first, then the new ones, and drops
					// duplicates. For example, stored [a] and new [a, b] sends a and then b, each
					// once.
					LinkedHashSet<String> all = new LinkedHashSet<String>(dao.getURLs());
					all.addAll(Arrays.asList(urls));
					AdsMogoNetWorkHelper helper = new AdsMogoNetWorkHelper();
					for (String url : all) {
						// Only status 200 counts as delivered and clears the URL. Any other result
						// records it again for the next submission.
						if (helper.getStatusCodeByGetType(url) == 200) {
							dao.remove(url);
						} else {
							dao.record(url, "");
						}
					}
				}
			}
		}).start();
	}
}
