/*
 * Handles the side menu panel; setting its view also paints that view's background with the
 * theme's sidemenu-bgcolor value. The Listener interface declares no callbacks.
 */
package app.social.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.galvera.Galvera.R;

import app.model.WebviewTheme;

public final class SideMenu extends PanelView {
    public Listener listener = null;

    public static interface Listener {
    }

    public SideMenu(Context context) {
        super(context);
    }

    @Override
    public final void setContentView(View view) {
        super.setContentView(view);
        LinearLayout sideMenuItemsContainer = (LinearLayout)this.contentView.findViewById(R.id.sideMenuItemsContainer);
        ScrollView sideMenuScrollView       = (ScrollView)this.contentView.findViewById(R.id.sideMenuScrollView);
        // Color.parseColor throws IllegalArgumentException for a theme value it cannot read, so a
        // bad theme color fails the whole call.
        ViewUtils.setBackgroundCompat(this.contentView, new ColorDrawable(Color.parseColor(WebviewTheme.getColor("sidemenu-bgcolor"))));
    }
}
