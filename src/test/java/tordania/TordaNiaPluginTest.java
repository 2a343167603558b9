/*
 * Before each test, attaches a new TordaNiaPlugin to a FlutterEngineExample.Engine, then calls the
 * plug-in over its upgrade_old_lanmeria_app channel. userInfo answers a JSON string built from the
 * default preferences. decrypt answers null for input it cannot read, and any other method is not
 * implemented.
 */
package tordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TordaNiaPluginTest {
	static final String CHANNEL = "upgrade_old_lanmeria_app";

	Context context;
	FlutterEngineExample.Engine engine;

	@Before
	public void attach() {
		context = RuntimeEnvironment.getApplication();
		engine = new FlutterEngineExample.Engine();
		engine.attach(new TordaNiaPlugin(), context);
	}

	@Test
	public void userInfoAnswersTheAccountAndDatabaseFromTheDefaultPreferences() throws Exception {
		// commit writes synchronously, so the plug-in sees these values on the very next call.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("storagePath", "/sdcard/Bible/.bibles/")
			.putString("email", "reader@example.com")
			.putString("password", "secret")
			.putString("externalId", "fb-42")
			.putString("userFirstName", "Ann")
			.putString("userLastName", "Lee")
			.commit();

		JSONObject info = new JSONObject((String) engine.call(CHANNEL, "userInfo", null));

		// dbPath comes from storagePath: the last folder is dropped from /sdcard/Bible/.bibles/
		// and lanmeriaBible.sqlite is placed in its parent, /sdcard/Bible/.
		assertEquals("/sdcard/Bible/lanmeriaBible.sqlite", info.getString("dbPath"));
		assertEquals("reader@example.com", info.getString("email"));
		assertEquals("secret", info.getString("password"));
		assertEquals("fb-42", info.getString("externalId"));
		assertEquals("Ann", info.getString("firstName"));
		assertEquals("Lee", info.getString("lastName"));
	}

	@Test
	public void userInfoWithoutStoragePathHasNoDatabase() throws Exception {
		JSONObject info = new JSONObject((String) engine.call(CHANNEL, "userInfo", null));

		// With no preferences written, dbPath and the account fields come back as JSON null or
		// absent, and isNull accepts both.
		assertTrue(info.isNull("dbPath"));
		assertTrue(info.isNull("email"));
	}

	@Test
	public void decryptRefusesALicenceThisDeviceCannotRead() {
		// Both a string that is not a licence this device can read and one that is not base64 at
		// all give null, not an error.
		assertNull(engine.call(CHANNEL, "decrypt", "bm90IGEgbGljZW5jZSBrZXk="));
		assertNull(engine.call(CHANNEL, "decrypt", "not base64 at all!"));
	}

	@Test
	public void unknownMethodIsNotImplemented() {
		// upgrade is not a method the plug-in handles, so the engine gets the notImplemented
		// answer.
		assertEquals(FlutterEngineExample.NOT_IMPLEMENTED, engine.call(CHANNEL, "upgrade", null));
	}
}
