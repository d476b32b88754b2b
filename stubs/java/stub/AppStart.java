/**
 * The app's start on this machine, where Robolectric stands in for the Android host.
 * It starts the promo server's stand-in on stubs/promo-server, launches the launcher
 * Activity that the manifest names, idles the main looper until the promo shows (or 15 s
 * pass), prints what the screen holds and writes the window to target/app-start.png.
 * Run it with: mvn -B test -Dtest=AppStart
 **/
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import sg.velmemex.promo.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/** launch the Activity that the manifest gives the launcher **/
	public static Activity launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(launcher, intent).setup().get();
	}

	/** idle the main looper, where the AsyncTasks report, until done or 15 s pass **/
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void start() throws Exception {
		PromoServer server = new PromoServer(new File("stubs/promo-server"));
		Activity activity = launch();
		waitFor(() -> activity.findViewById(R.id.promo_view) != null);
		View screen = activity.getWindow().getDecorView();
		View banner = screen.findViewById(R.id.promo_view);
		System.out.println("promo overlay: " + (banner != null ? "up" : "not shown"));
		System.out.println("banner: " + imageSize(banner));
		System.out.println("close: " + imageSize(screen.findViewById(R.id.promo_view_close_button)));
		System.out.println("open: " + imageSize(screen.findViewWithTag("promo_view_open_button")));

		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/app-start.png");
		server.stop();
	}

	public static String imageSize(View view) {
		if (view == null || !(((ImageView) view).getDrawable() instanceof BitmapDrawable)) {
			return "no image";
		}
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
		return bitmap.getWidth() + "x" + bitmap.getHeight();
	}
}
