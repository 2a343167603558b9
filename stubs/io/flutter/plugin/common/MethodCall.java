// Stand-in for the Flutter engine's MethodCall (host program; not rebuilt). See README.
package io.flutter.plugin.common;

public final class MethodCall {
	public final String method;
	public final Object arguments;

	public MethodCall(String method, Object arguments) {
		this.method = method;
		this.arguments = arguments;
	}
}
