/*
 * Points the back-end, app-info host and bundle-update settings at a local StandInBackEnd and
 * StandInBundles, launches the app, opens the home page, grants the permissions asked for, then
 * draws the decor view into target/home.png and prints the texts shown.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratalia.inspections.Utils.updater.YybUrlParser;
import com.dratalia.inspections.net.RetrofitUtil;
import com.dratalia.inspections.weex.Utils.WXJSFileManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import standin.App;
import standin.Run;
import standin.Screens;
import standin.StandInBackEnd;
import standin.StandInBundles;

/**
 * Starts the app under Robolectric with the stand-ins on 127.0.0.1, follows the screens to the
 * home page, saves target/home.png and prints what is on screen:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInBackEnd backEnd = new StandInBackEnd();
        StandInBundles bundles = StandInBundles.get();
        bundles.root = Files.createTempDirectory("bundles").toFile();
        System.setProperty(RetrofitUtil.BASE_URL_SETTING, backEnd.url());
        System.setProperty(YybUrlParser.APP_INFO_HOST_SETTING, backEnd.url().replaceAll("/$", ""));
        System.setProperty(WXJSFileManager.UPDATE_URL_SETTING, bundles.updateUrl());

        Activity launcher = App.launch();
        System.out.println("launcher " + launcher.getClass().getName() + (launcher.isFinishing() ? " (finished)" : ""));
        Activity home = App.nextPage(launcher);
        Screens.answerPermissions(true, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Run.idle(3000);

        View root = home.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("activity " + home.getClass().getName() + " url=" + home.getIntent().getStringExtra("url"));
        printTexts(root);
        System.out.println("screenshot " + png.getAbsolutePath());
        System.out.println("back end saw " + backEnd.requests.size() + " requests, bundle server " + bundles.requests);
        backEnd.stop();
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
