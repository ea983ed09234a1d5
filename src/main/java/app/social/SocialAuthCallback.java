/*
 * Callback for social logins that names the network and carries either the token details or the
 * exception.
 */
package app.social;

import java.util.Locale;

/**
 * Listener interface for social media logins
 */
public interface SocialAuthCallback {

	public enum SocialNetwork {
		FACEBOOK, TWITTER, GOOGLE;

		public static SocialNetwork fromString(String name) {
			// Locale.ROOT keeps upper-casing locale-independent; valueOf throws
			// IllegalArgumentException for any other name and the call fails on null.
			return SocialNetwork.valueOf(name.toUpperCase(Locale.ROOT));
		}
	}

	public void onLoginSuccess(SocialNetwork network, String accessToken,
			long expiry, String permissions);

	public void onLoginFailure(SocialNetwork network, Exception e);

}
