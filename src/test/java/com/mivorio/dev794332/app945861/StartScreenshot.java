/*
 * Renders the launcher activity, or the page named by the page system property, into a PNG.
 * ServiceHost is built before the activity so that binds made during setup find the services.
 * run() then delivers any services the activity started, and only after that is the decor view
 * drawn at its laid-out size.
 */
package com.mivorio.dev794332.app945861;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, or the page named by -Dpage, and writes what it shows to
 * target/screenshot.png. Run it with: mvn -B test -Dtest=StartScreenshot [-Dpage=Custompage839527]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenshot {

    @Test
    public void start() throws Exception {
        // An empty page property selects the package's launch intent.
        String page = System.getProperty("page", "");
        Intent intent = page.isEmpty()
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
                : new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.mivorio.dev794332.app945861." + page);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ServiceHost host = new ServiceHost();
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        host.run();
        View root = activity.getWindow().getDecorView();
        // Width and height come from the layout done by setup(); a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
