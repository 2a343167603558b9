// Stand-in for the Flutter engine's messenger (host program; not rebuilt): the engine side keeps
// the handler each channel registers and sends it the calls from Dart. See README.
package io.flutter.plugin.common;

public interface BinaryMessenger {
	void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
