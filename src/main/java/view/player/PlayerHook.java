package view.player;

/**
 * PlayerHook is an interface for listening player events.
 */
public interface PlayerHook {
}
