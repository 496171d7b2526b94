/*
 * Opens a file in the system package installer by sending a VIEW intent with the Android package
 * MIME type and a file URI.
 */
package net.bradavo.show;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class Install
{
	Activity activity;

	public Install(Activity activity)
	{
		this.activity = activity;
	}

	public void install(File updateFile)
	{
		Uri uri = Uri.fromFile(updateFile);

		Intent intent = new Intent();

		// Lets the installer start in its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		intent.setAction("android.intent.action.VIEW");

		intent.setDataAndType(uri, "application/vnd.android.package-archive");

		activity.startActivity(intent);

	}
}
