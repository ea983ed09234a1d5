/*
 * Context wrapper that holds one content view and shows or hides it by visibility; both calls do
 * nothing until a view has been set.
 */
package app.social.ui;

import android.content.Context;
import android.view.View;

public class PanelView extends InflatingContextWrapper {

    public View contentView;

    public PanelView(Context base) {
        super(base);
    }

    public void setContentView(View view) {
        contentView = view;
    }

    @Override
    public final View getContentView() {
        return contentView;
    }

    @Override
    public final void show() {
        if (contentView == null) {
            return;
        }
        contentView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void hide() {
        if (contentView == null) {
            return;
        }
        // GONE rather than INVISIBLE, so the hidden view also gives up its layout space.
        contentView.setVisibility(View.GONE);
    }
}
