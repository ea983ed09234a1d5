/*
 * Main-thread step that restores the saved top bar state and label text, then clears the timer so
 * a later close tap can start a new confirmation.
 */
package app.social.ui;

public final class RevertStateTask implements Runnable {

    public final CloseConfirmTask closeTask;

    public RevertStateTask(final CloseConfirmTask closeTask) {
        this.closeTask = closeTask;
    }

    @Override
    public void run() {
        closeTask.topBar.setState(closeTask.previousState);
        closeTask.topBar.labelView.setText(closeTask.previousText);
        closeTask.topBar.cancelTimer();
    }
}
