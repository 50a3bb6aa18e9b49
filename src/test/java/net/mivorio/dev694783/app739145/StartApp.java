/*
 * Drives the app from its launcher entries and has no assertions. services and bindIntents are
 * static and shared by HostContext and runHost. A bind records its intent, and runHost consumes
 * one matching started-service entry for each recorded bind without calling startCommand. Every
 * other started intent for one of the app's own services gets startCommand on the single instance
 * serviceFor keeps for that component.
 */
package net.mivorio.dev694783.app739145;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a launcher does, with Robolectric as the device: each launcher activity of
 * the package is started through its launch intent; the host's part is done here (the services the
 * app starts are created and handed their intents, and each bind is answered with the real
 * service's own binder). Prints the texts of each screen and writes its PNG to
 * target/start-&lt;Activity&gt;.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = StartApp.HostContext.class)
public class StartApp {
	/**
	 * Holds one controller per service component, created on first use and reused by every later
	 * bind and start.
	 */
	private static final Map<ComponentName, ServiceController<?>> services = new HashMap<>();
	/**
	 * Holds one entry per bind; FilterComparison matches intents by action, data, type, component
	 * and categories, not by extras.
	 */
	private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
	/**
	 * Grows by one for each start that runHost delivers, so the ids run 1, 2, 3 and so on.
	 */
	private static int startId;

	/** Answers each bind with the binder of the real service, created on first use. */
	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class HostContext extends ShadowContextImpl {
		@Override
		@Implementation
		protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
			ServiceController<?> service = serviceFor(intent);
			// Only services of this package get a binder; any other bind goes straight to the
			// default behaviour.
			if (service != null) {
				IBinder binder = service.get().onBind(intent);
				// Registers the real binder so the default bindService below hands it to the
				// connection.
				shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
						intent, new ComponentName(service.get(), service.get().getClass()), binder);
				bindIntents.add(new Intent.FilterComparison(intent));
			}
			return super.bindService(intent, connection, flags);
		}
	}

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
			// An explicit intent for each found activity, flagged NEW_TASK as a launcher start is.
			Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setClassName(app.getPackageName(), info.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Lets the screen settle for three seconds before its texts and image are taken.
			runHost(3000);
			System.out.println("== " + cls.getSimpleName());
			printTexts(activity.getWindow().getDecorView());
			View decor = activity.getWindow().getDecorView();
			// The bitmap has the decor view's size after layout, and the view draws itself into
			// it.
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target", "start-" + cls.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("-> " + png);
		}
	}

	/** Lets the app run for the given time: main-thread work, background threads, started services. */
	private static void runHost(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Advances the main looper by 50 ms, then hands out all the service starts queued so
			// far.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				// A start that matches an earlier bind is consumed once and not delivered.
				ServiceController<?> service = bindIntents.remove(new Intent.FilterComparison(intent)) ? null : serviceFor(intent);
				if (service != null) {
					service.withIntent(intent).startCommand(0, ++startId);
				}
			}
			// A real-time pause so background threads can post work for the next pass.
			Thread.sleep(50);
		}
	}

	/** The app's own service that the intent names, created once. */
	private static ServiceController<?> serviceFor(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
		// No match, or a match in another package, gives null, so no outside service is ever
		// created here.
		if (info == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
			return null;
		}
		ComponentName name = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		ServiceController<?> service = services.get(name);
		if (service == null) {
			try {
				// The controller is created with the first intent that names the service, and only
				// create() runs here.
				service = Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(android.app.Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			services.put(name, service);
		}
		return service;
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with all of its children.
		if (!view.isShown()) {
			return;
		}
		// Texts are printed depth-first in child order, and only non-empty ones.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
