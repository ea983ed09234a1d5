/*
 * Context wrapper for panels that inflate their own layouts and show or hide one content view
 * supplied by subclasses through getContentView; a null content view makes show and hide do
 * nothing.
 */
package app.social.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;

public abstract class InflatingContextWrapper extends ContextWrapper {
	public Context context;
	public LayoutInflater inflater;

	public abstract View getContentView();

	public InflatingContextWrapper(Context base) {
		super(base);
		this.context = base;
	}

	public final View inflateLayout(int resId) {
		if (inflater == null) {
			// Cloned once, so inflated views get this wrapper as their context.
			inflater = LayoutInflater.from(context).cloneInContext(this);
		}

		return inflater.inflate(resId, null);
	}

	public void hide() {
		View contentView = getContentView();
		if (contentView == null)
			return;
		contentView.setVisibility(View.GONE);
	}

	public void show() {
		View contentView = getContentView();
		if (contentView == null)
			return;
		contentView.setVisibility(View.VISIBLE);
	}
}
