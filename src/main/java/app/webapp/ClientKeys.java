package app.webapp;

/**
 * Client keys and secrets
 */
public final class ClientKeys {

    /**
     * Client key.
     */
    public static String clientKey;

    /**
     * Client secret.
     */
    public static String clientSecret;

    /**
     * Client ID.
     */
    public static String clientId;
}
