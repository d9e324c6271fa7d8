package com.belroza.android.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;

import com.belroza.android.lib.core.BelrozaService;
import com.belroza.android.lib.core.BelrozaServiceFactory;
import com.belroza.android.lib.core.ConnectResult;
import com.belroza.android.lib.helper.Constants;
import com.belroza.android.lib.helper.FlashizApplication;
import com.belroza.android.lib.helper.Preferences;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.StubServer;

/**
 * Runs each test against a fresh stub payment server on port 80 (staging.example is mapped to
 * 127.0.0.1 by -Djdk.net.hosts.file=stubs/hosts), with the library's session state cleared.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {
	/** The host's activities for an accepted and a cancelled payment. */
	public static class Accepted extends Activity {}
	public static class Canceled extends Activity {}

	private static StubServer server;
	protected BelrozaService service = BelrozaServiceFactory.getBelrozaService();
	protected FlashizApplication app = FlashizApplication.getInstance();
	protected Context context = RuntimeEnvironment.getApplication();

	@Before
	public void freshStub() throws Exception {
		if (server == null)
			server = StubServer.start(80);
		else
			server.reset();
		service.setEnv("FE_TEST");
		app.setFinish(null);
		app.setResultActivityBack(Constants.INIT);
		app.setCurrentUserAvatar(null);
		app.setCurrentUserFullname(null);
		app.setCurrentBalance(null);
		app.setForceLang(null);
	}

	/** Starts Home as a merchant app does. */
	protected ActivityController<LibFlashizHomeActivity> home(String invoiceId, String lang) {
		HashMap<String, String> env = new HashMap<String, String>();
		env.put("forceLang", lang);
		env.put("FlashizEnvironment", "FE_TEST");
		HashMap<String, Class<?>> activities = new HashMap<String, Class<?>>();
		activities.put("activityBackAccepted", Accepted.class);
		activities.put("activityBackCanceled", Canceled.class);
		Intent intent = new Intent(context, LibFlashizHomeActivity.class)
				.putExtra("invoiceId", invoiceId).putExtra("configEnv", env).putExtra("configActivity", activities);
		return Robolectric.buildActivity(LibFlashizHomeActivity.class, intent).setup();
	}

	/** Builds the activity from the intent that the last screen started. */
	protected <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected String nextStarted() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Logs in through the service and saves the key and avatar, as the login screens do. */
	protected String signIn(String username, String password, String pin) {
		ConnectResult result = service.logInWithoutKey(username, password);
		service.storePin(result.getUserKey(), pin);
		Preferences.saveUserKey(context, result.getUserKey());
		Preferences.saveAvatar(context, Base64.encodeToString(result.getAvatar(), Base64.DEFAULT));
		return result.getUserKey();
	}

	/** Types a PIN digit by digit into the four fields. */
	protected static void typePin(EditPINView view, String pin) {
		for (int i = 0; i < 4; i++)
			((EditText) view.getChildAt(i)).setText(pin.substring(i, i + 1));
	}

	/** Idles the main looper until the background work has brought the condition about. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	protected static void waitForToast(String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@SuppressWarnings("unchecked")
	protected static <T> T field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}
}
