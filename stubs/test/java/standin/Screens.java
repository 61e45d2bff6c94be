/*
 * Plays the side a person or the system would. Permission answers are set on the shadow
 * application and then fed through DexterActivity's own result callback. A scan writes the text as
 * a 200 by 200 QR image, sets its path as CaptureActivity.IMAGE_SETTING and hands the scanner's
 * result back to the screen that asked.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.karumi.dexter.DexterActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** What a person does on a screen that the system or a device answers: permissions and scans. */
public final class Screens {
    private Screens() {
    }

    /** The activity the app started last, created and shown. */
    public static <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getName() + " to be started, was " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Grants (or not) what Dexter asks for, and lets Dexter's own activity bring the answer. */
    public static void answerPermissions(boolean grant, String... permissions) {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        if (grant) app.grantPermissions(permissions);
        else app.denyPermissions(permissions);
        Intent intent = app.peekNextStartedActivity();
        if (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(DexterActivity.class.getName())) {
            org.robolectric.android.controller.ActivityController<DexterActivity> controller =
                    Robolectric.buildActivity(DexterActivity.class, app.getNextStartedActivity()).setup();
            DexterActivity dexter = controller.get();
            ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
            if (asked != null) {
                int[] results = new int[asked.requestedPermissions.length];
                java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
            }
            if (dexter.isFinishing()) controller.pause().stop().destroy();   // as the system ends it
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera sees a QR code holding this text; the scanner the screen started answers it. */
    public static void scan(Activity screen, String text) throws IOException, WriterException {
        File image = File.createTempFile("scan", ".png");
        image.deleteOnExit();
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage picture = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) picture.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
        }
        ImageIO.write(picture, "png", image);
        System.setProperty(CaptureActivity.IMAGE_SETTING, image.getPath());
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        CaptureActivity scanner = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
        shadowOf(screen).receiveResult(request, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
