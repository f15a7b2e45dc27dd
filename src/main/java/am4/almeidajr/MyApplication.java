package am4.almeidajr;

import android.app.Application;
import android.content.Context;

import com.squareup.picasso.Picasso;

/**
 * The application: keeps itself for the classes that have no context, and the shared Picasso.
 */
public class MyApplication extends Application {

    public static final String TAG = MyApplication.class.getSimpleName();

    private static MyApplication instance;

    public static Picasso mPicasso;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mPicasso = Picasso.with(this);
    }

    public static Context getAppContext() {
        return instance;
    }
}
