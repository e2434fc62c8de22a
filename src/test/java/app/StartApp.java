package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.services.ZsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.server.AppServer;

/**
 * The README's start command (not part of the test run): starts the app's server stand-in, then the app
 * as Android starts it, from the manifest's launcher intent through {@link App}; prints the texts that
 * the screen shows and writes a PNG of it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		try (AppServer server = AppServer.Companion.load(new File("stubs/data"),
				Integer.parseInt(System.getProperty("app.server.port"))).start()) {
			final Context context = RuntimeEnvironment.getApplication();
			// Robolectric starts no service on bindService: the Signing tab binds ZsService at start
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(context, ZsService.class),
					Robolectric.buildService(ZsService.class).create().get().onBind(null));
			final Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			@SuppressWarnings("unchecked")
			final Class<? extends Activity> cls =
					(Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
			final Activity activity = Robolectric.buildActivity(cls, launcher).setup().get();
			shadowOf(Looper.getMainLooper()).idle();

			final View root = activity.getWindow().getDecorView();
			System.out.println("== " + cls.getName() + ": texts on the screen");
			print_texts(root);

			root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 1080, 1920);
			final Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			final File png = new File("target/start-screen.png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== screen written to " + png.getAbsolutePath());
		}
	}

	private static void print_texts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print_texts(((ViewGroup) view).getChildAt(i));
	}
}
