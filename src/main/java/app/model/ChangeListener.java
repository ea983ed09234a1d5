package app.model;

/**
 * Listener notified when values of a DialogData change.
 */
public interface ChangeListener {
	/**
	 * keys holds the JSON field names that changed, for example {"likes_count"}.
	 */
	void onChanged(DialogData source, String[] keys);
}
