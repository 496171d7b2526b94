/*
 * Starts an installed app's launcher activity, found by package name.
 */
package net.bradavo.show;

import android.content.Context;
import android.content.Intent;

/**
 * 按包名启动应用
 */
public class Launch {
	Context context;

	public Launch(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing for a package that has no launch intent.
	 */
	public void LaunchAppByPackageName(String pkName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkName);
		if (intent == null) {
			return;
		}
		// Android requires NEW_TASK when the context is not an activity, such as a service or the
		// application.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
