package net.bradavo.show;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class Install
{
	Activity activity;

	public Install(Activity e)
	{
		activity = e;
	}

	public void install(File updateFile)
	{
		Uri uri = Uri.fromFile(updateFile);

		Intent intent = new Intent();

		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction("android.intent.action.VIEW");

		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		PackageManager pm = activity.getPackageManager(); // 得到pm对象
		PackageInfo info = pm.getPackageArchiveInfo(updateFile.getAbsolutePath(),
				PackageManager.GET_ACTIVITIES);
		String packageName = "";
		ApplicationInfo appInfo = null;
		if (info != null)
		{
			appInfo = info.applicationInfo;
			packageName = appInfo.packageName; // 得到安装包名称
		}

		activity.startActivity(intent);

	}
}
