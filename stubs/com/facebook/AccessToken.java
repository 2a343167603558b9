// Stand-in for the Facebook SDK's AccessToken (sign-in service; not rebuilt). See README.
package com.facebook;

public class AccessToken {
	public AccessToken(String token) {
	}
}
