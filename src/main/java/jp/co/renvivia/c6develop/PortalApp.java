/*
 * Sets up the app-wide singletons (preferences, HTTP request manager, database) in onCreate before
 * any activity runs. It also registers the FontAwesome module with Iconify and sets the upload
 * service namespace. The other two overrides only pass the call on to the superclass.
 */
package jp.co.renvivia.c6develop;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;

import jp.co.renvivia.c6develop.utils.HttpRequestManager;
import jp.co.renvivia.c6develop.utils.PortalDatabase;
import jp.co.renvivia.c6develop.utils.PortalPreferences;

import net.gotev.uploadservice.UploadService;

public class PortalApp extends Application {

	public static final String TAG = "PortalApp";
	
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		PortalPreferences.init(this);
		HttpRequestManager.init(this);
		PortalDatabase.initialize(this);
		Iconify.with(new FontAwesomeModule());
		UploadService.NAMESPACE = "net.portal_example.app";
		super.onCreate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
