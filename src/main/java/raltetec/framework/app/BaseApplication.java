/*
 * Stores the application context in GlobalVars when the application is created.
 */
package raltetec.framework.app;

import android.app.Application;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalVars.init(this);
    }
}
