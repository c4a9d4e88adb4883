// Stand-in for react-native-splash-screen (see README): shows the app's launch_screen layout in a
// dialog with the given theme, over the activity until React is ready.
package org.devio.rn.splashscreen;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;

public class SplashScreen {
  public static void show(Activity activity, int themeResId, boolean fullScreen) {
    activity.runOnUiThread(() -> {
      Dialog splashDialog = new Dialog(activity, themeResId);
      splashDialog.setContentView(activity.getResources()
          .getIdentifier("launch_screen", "layout", activity.getPackageName()));
      splashDialog.setCancelable(false);
      if (fullScreen) {
        splashDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
      }
      if (!activity.isFinishing()) {
        splashDialog.show();
      }
    });
  }
}
