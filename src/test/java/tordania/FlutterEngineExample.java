/*
 * Engine implements BinaryMessenger to do the engine's part. attach gives the plug-in a binding
 * built on the engine itself, and the plug-in registers one handler per channel through
 * setMessageHandler. call looks up the channel's handler, runs a MethodCall on it synchronously,
 * and returns whichever answer the handler gave through Result. run prints the userInfo and
 * decrypt answers.
 */
package tordania;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/**
 * Does the Flutter engine's part for TordaNiaPlugin: attaches the plug-in, then calls userInfo
 * and decrypt over its channel and prints the answers. Run by the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterEngineExample {
	/**
	 * call returns this when the handler answers notImplemented, so tests can compare against it.
	 */
	public static final String NOT_IMPLEMENTED = "notImplemented";

	/** The engine side of the channels: keeps each channel's handler and sends it calls. */
	public static class Engine implements BinaryMessenger {
		/**
		 * One handler per channel name; registering a name again replaces the earlier handler.
		 */
		final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<String, MethodChannel.MethodCallHandler>();

		@Override
		public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
			handlers.put(channel, handler);
		}

		public void attach(FlutterPlugin plugin, Context context) {
			plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(context, this));
		}

		public Object call(String channel, String method, Object arguments) {
			// An array so the anonymous Result can set it. The answer is seen only if the handler
			// replies before onMethodCall returns; a later reply would leave null.
			final Object[] answer = new Object[1];
			handlers.get(channel).onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
				@Override
				public void success(Object result) {
					answer[0] = result;
				}

				@Override
				public void error(String errorCode, String errorMessage, Object errorDetails) {
					// Errors come back as a string "error code: message", so callers get them as a
					// value instead of an exception.
					answer[0] = "error " + errorCode + ": " + errorMessage;
				}

				@Override
				public void notImplemented() {
					answer[0] = NOT_IMPLEMENTED;
				}
			});
			return answer[0];
		}
	}

	@Test
	public void run() {
		Engine engine = new Engine();
		engine.attach(new TordaNiaPlugin(), RuntimeEnvironment.getApplication());
		System.out.println("userInfo -> " + engine.call("upgrade_old_lanmeria_app", "userInfo", null));
		System.out.println("decrypt -> " + engine.call("upgrade_old_lanmeria_app", "decrypt", "bm90IGEgbGljZW5jZSBrZXk="));
	}
}
