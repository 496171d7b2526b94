/*
 * Loader for server ID 4. After the normal list parse it fetches each app's detail at once, so the
 * detail page needs no request of its own. Its points are read from the separate general balance
 * kept by ScoreManager.
 */
package net.bradavo.show;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;

import net.bradavo.show.obj.Apps;
import net.bradavo.show.util.AdsMogoNetWorkHelper;

/**
 * 通用积分墙(serverID 4)：列表中的每个应用带上详情(app.appDetail)，详情页直接读取
 */
public class DataLoaderForYijifenGeneral extends DataLoaderForYijifen {

	public DataLoaderForYijifenGeneral(Context context, Handler handler) {
		super(context, handler);
	}

	@Override
	public ArrayList<Apps> parseAppListJsonString(String jsonString) {
		ArrayList<Apps> appList = super.parseAppListJsonString(jsonString);
		AdsMogoNetWorkHelper helper = new AdsMogoNetWorkHelper();
		// Makes one blocking GET per app, in list order, so a list of N apps costs N extra
		// requests inside this parse.
		for (Apps app : appList) {
			// appDetailURL is a format string filled with the key, device ID and app ID. Spaces
			// are escaped as %20 before the request.
			String url = String.format(appDetailURL, MainLoadCavasManager.ADMOGO_KEY,
					DataLoader.uuid, app.id);
			app.appDetail = parseAppDetail(helper.getContentByGetType(url.replace(" ", "%20")));
		}
		return appList;
	}

	/**
	 * 通用积分墙的积分
	 */
	public int getPoints() {
		return new ScoreManager(context).getYJFScore();
	}
}
