package app.auth;

/**
 * Returning true from either callback removes the listener after that notification.
 */
public interface SessionListener {
    /**
     * <p>
     * Triggered upon current session set/updated
     * </p>
     * 
     * @return true if listener should be removed after notifying, false otherwise
     */
    boolean onSession(AccessSession session);

    /**
     * <p>
     * Triggered by error on getting session
     * </p>
     * 
     * @return true if listener should be removed after notifying, false otherwise
     */
    boolean onError(Exception error);

}
