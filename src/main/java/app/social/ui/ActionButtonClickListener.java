/*
 * Click handler for one ActionListDialog button: a cancel button passes the dialog's action to its
 * listener, any other button passes its position, and either way the dialog then closes.
 */
package app.social.ui;

import android.view.View;

public final class ActionButtonClickListener implements View.OnClickListener {

	private final boolean isCancel;
	private final ActionListDialog dialog;
	private final int index;
	
	public ActionButtonClickListener(ActionListDialog dialog, boolean isCancelButton, ActionListDialog actionListDialog, int position, String title) {
		this.dialog = dialog;
		this.isCancel = isCancelButton;
		this.index = position;
	}

	@Override
	public final void onClick(View view) {
		if (dialog.listener != null) {
			if (isCancel) {
				dialog.listener.onActionSelected(dialog.action); // cancel
			} else {
				dialog.listener.onItemSelected(index);
			}
		}
		// Runs even when no listener is set.
		dialog.dismiss();
	}
}
