/*
 * Drives a themed top bar whose centre shows a logo, a label or upload progress. setContentView
 * must run first: it binds every child view, themes them from WebviewTheme colours and wires
 * clicks and horizontal drags to the Listener. applyContent stores TopBar data and posts
 * refreshViews to the main thread, which sets the centre state and button visibility from that
 * data plus the shared uploading and visible flags. The constructor registers the bar with
 * SessionRegistry, so upload callbacks switch it into UPLOAD, update the progress bar and later
 * re-apply the stored content. A close tap may first show a confirmation label, and a 5-second
 * Timer reverts it through CloseConfirmTask.
 */
package app.social.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvera.Galvera.R;
import com.galvera.Galvera.view.GalveraImageView;

import app.model.TopBar;
import app.model.WebviewTheme;
import app.upload.AbTestManager;
import app.upload.SessionRegistry;
import app.upload.UploadCallback;
import app.upload.UploadItem;
import app.upload.UploadSession;
import app.util.ImageLoadListener;
import app.util.ImageLoader;
import app.webapp.WebAppConfig;
import app.webapp.WebAppSettings;

import java.util.Timer;

import org.json.JSONObject;

public final class SocialTopBar extends PanelView implements View.OnClickListener, ImageLoadListener, UploadCallback {

    /**
     * Last TopBar that had centre content; content without centre content never replaces it.
     */
    public TopBar contentInfo = null;
    /**
     * JSON snapshot of contentInfo, used to rebuild it after an upload if contentInfo is null by
     * then.
     */
    public JSONObject contentJson = null;

    public TextView labelView = null;
    public ImageView logoView = null;
    public GalveraImageView modalIconView = null;
    public String iconUrl = null;
    public Button actionButton = null;
    public Button closeButton = null;
    public Button menuButton = null;
    public ProgressBar uploadProgressBar = null;
    /**
     * True from enterUploadState until setState picks LOGO or LABEL or the session completes;
     * while true, refreshViews leaves the centre state alone.
     */
    public boolean uploading = false;
    public RelativeLayout uploadLayout = null;
    public TextView uploadText = null;
    public View notificationMarker = null;
    /**
     * Copied only from content that has no centre content.
     */
    public boolean showNotification = false;
    /**
     * Non-null exactly while a close confirmation is waiting; isTimerRunning reads this.
     */
    public Timer timer = null;
    /**
     * The confirmation step only happens while this is true; otherwise a close tap closes at once.
     */
    public boolean closeConfirmPending = false;
    public View overlayView = null;
    public Listener listener = null;
    public View.OnClickListener closeListener = null;
    public View.OnClickListener actionListener = null;
    /**
     * Starts as LOGO, so a first setState(LOGO) is a no-op and the inflated layout's own
     * visibility stays in effect.
     */
    public ComponentState state = ComponentState.LOGO;
    /**
     * Cleared only by hideMenuButton; when false, refreshViews hides the menu button and
     * notification marker and may show the modal icon.
     */
    public boolean visible = true;

    public SocialTopBar(Context context) {
        super(context);
        // From here on upload callbacks can arrive, possibly before setContentView has bound the
        // views.
        SessionRegistry.addListener(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        labelView = (TextView) contentView.findViewById(R.id.socialTopBarCenterLabel);
        logoView = (ImageView) contentView.findViewById(R.id.socialTopBarGalveraLogo);
        uploadLayout = (RelativeLayout) contentView.findViewById(R.id.socialTopBarUploadLayout);
        uploadProgressBar = (ProgressBar) contentView.findViewById(R.id.socialTopBarUploadProgressBar);
        uploadText = (TextView) contentView.findViewById(R.id.socialTopBarUploadText);
        actionButton = (Button) contentView.findViewById(R.id.socialTopBarActionButton);
        closeButton = (Button) contentView.findViewById(R.id.socialTopBarCloseButton);
        menuButton = (Button) contentView.findViewById(R.id.socialTopBarMenuButton);
        notificationMarker = contentView.findViewById(R.id.socialTopBarNotificationMarker);
        modalIconView = (GalveraImageView) contentView.findViewById(R.id.socialTopBarModalIcon);
        overlayView = contentView.findViewById(R.id.galveraNativeOverlayTopBar);

        // The overlay is made clickable so it takes taps itself and reports them to the listener.
        overlayView.setClickable(true);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onOverlayClick();
                }
            }
        });

        Bitmap closeIconSource = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_close);
        Bitmap closeIconTintedSource = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_close_press);

        // StateListDrawable uses the first state that matches, so the pressed entry must come
        // before the WILD_CARD fallback, or the pressed look would never show.
        StateListDrawable pressedCloseIconState = new StateListDrawable();
        pressedCloseIconState.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(getResources(), (ViewUtils.tintBitmap(closeIconTintedSource, Color.parseColor(WebviewTheme.getColor("topbar-icon-tint-color-highlighted"))))));
        pressedCloseIconState.addState(StateSet.WILD_CARD,
                new BitmapDrawable(getResources(), (ViewUtils.tintBitmap(closeIconSource, Color.parseColor(WebviewTheme.getColor("topbar-icon-tint-color"))))));
        ViewUtils.setBackgroundCompat(closeButton, pressedCloseIconState);

        Bitmap menuIconSource = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_menu);
        Bitmap menuIconTintedSource = BitmapFactory.decodeResource(getResources(), R.drawable.galvera_topbar_icon_menu_press);
        StateListDrawable pressedMenuIconState = new StateListDrawable();
        pressedMenuIconState.addState(new int[] { android.R.attr.state_pressed },
                new BitmapDrawable(getResources(), (ViewUtils.tintBitmap(menuIconTintedSource, Color.parseColor(WebviewTheme.getColor("topbar-icon-tint-color-highlighted"))))));
        pressedMenuIconState.addState(StateSet.WILD_CARD,
                new BitmapDrawable(getResources(), (ViewUtils.tintBitmap(menuIconSource, Color.parseColor(WebviewTheme.getColor("topbar-icon-tint-color"))))));
        ViewUtils.setBackgroundCompat(menuButton, pressedMenuIconState);

        // Matched in order: a pressed button gets the highlighted colour and any other enabled
        // button gets the normal colour.
        int[][] states = new int[][] {
                new int[] {android.R.attr.state_pressed},
                new int[] {android.R.attr.state_enabled} // enabled
        };

        int[] colors = new int[] {
                Color.parseColor(WebviewTheme.getColor("topbar-button-color-highlighted")),
                Color.parseColor(WebviewTheme.getColor("topbar-button-color")),
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);

        if (actionButton != null) {
            actionButton.setTextColor(colorStateList);
            actionButton.setOnClickListener(this);
        }

        // LightingColorFilter multiplies each channel by black, which gives zero, then adds
        // brand-primary, so the progress drawable becomes solid brand colour.
        uploadProgressBar.getProgressDrawable().setColorFilter(
                new LightingColorFilter(Color.BLACK, Color.parseColor(WebviewTheme.getColor("brand-primary"))));

        GradientDrawable buttonStateDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.galvera_button_shape);
        buttonStateDrawable.setColor(Color.parseColor(WebviewTheme.getColor("topbar-button-bgcolor")));
        // The stroke width goes through dpToPixels, so it is 2 dp at any screen density.
        buttonStateDrawable.setStroke(WebAppConfig.dpToPixels(2), Color.parseColor(WebviewTheme.getColor("topbar-button-bgcolor-highlighted")));

        // mutate gives this drawable its own state, so setting the pressed colour does not also
        // recolour other drawables loaded from the same shape resource.
        GradientDrawable buttonStatePressedDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.galvera_button_shape).mutate();
        buttonStatePressedDrawable.setColor(Color.parseColor(WebviewTheme.getColor("topbar-button-bgcolor-highlighted")));
        buttonStatePressedDrawable.setStroke(WebAppConfig.dpToPixels(2), Color.parseColor(WebviewTheme.getColor("topbar-button-bgcolor-highlighted")));

        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] { android.R.attr.state_pressed }, buttonStatePressedDrawable);
        drawable.addState(StateSet.WILD_CARD, buttonStateDrawable);
        ViewUtils.setBackgroundCompat(actionButton, drawable);

        if (closeButton != null) {
            closeButton.setOnClickListener(this);
            if (WebAppSettings.isStandaloneApp()) {
                closeButton.setVisibility(View.GONE);
            }
        }
        if (menuButton != null) {
            menuButton.setOnClickListener(this);
        }

        contentView.setOnTouchListener(new View.OnTouchListener() {
            // downX is the raw screen X at ACTION_DOWN; startTranslation is the view's offset at
            // that moment, so a drag continues from where the bar already sits.
            float downX = -1, startTranslation = 0;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX();
                    startTranslation = contentView.getTranslationX();
                    if (listener != null) {
                        listener.onDragStart();
                    }
                }
                // Offset is finger movement plus the starting offset, clamped at 0 so the listener
                // never gets a leftward value. Example: start 0 and down at 100; a move to 250
                // gives 150, and a move to 60 gives -40, which becomes 0.
                float translation = event.getRawX() - downX + startTranslation;
                if (translation < 0) {
                    translation = 0;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (listener != null) {
                        listener.onDragMove(translation);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onDragEnd(translation);
                    }
                }
                // Consuming every event keeps MOVE and UP events coming to this listener after
                // DOWN.
                return true;
            }
        });

        ViewUtils.setBackgroundCompat(contentView, new ColorDrawable(Color.parseColor(WebviewTheme.getColor("brand-core"))));
        labelView.setTextColor(Color.parseColor(WebviewTheme.getColor("topbar-color")));

        GradientDrawable notificationDrawable = (GradientDrawable) getResources().getDrawable(R.drawable.galvera_topbar_notification);
        notificationDrawable.setColor(Color.parseColor(WebviewTheme.getColor("sidemenu-primary-badge-bgcolor")));
        // This stroke width is 3 raw pixels, not converted from dp as the action button's stroke
        // is.
        notificationDrawable.setStroke(3, Color.parseColor(WebviewTheme.getColor("sidemenu-primary-badge-color")));
        ViewUtils.setBackgroundCompat(notificationMarker, notificationDrawable);
    }

    /**
     * Callable from any thread, because the view work is posted to the main looper; null content
     * stores nothing but still triggers a refresh.
     */
    public void applyContent(final TopBar content) {

        if (content != null && !content.hasCenterContent()) {
            // Only content without centre content sets the notification flag; it does not become
            // contentInfo.
            showNotification = content.showNotificationIcon;
        }

        if (content != null && content.hasCenterContent()) {
            contentInfo = content;
            try {
                // Round-trips through text so contentJson holds its own copy; if parsing fails,
                // the earlier snapshot is kept.
                contentJson = new JSONObject(content.toJson().toString());
            } catch (Exception e) {}
        }

        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                refreshViews();
            }
        });
    }

    /**
     * Does nothing until some content with centre content has been applied.
     */
    public void refreshViews() {
        if (contentInfo != null) {
            // toggle notification indicator
            if (showNotification && visible) {
                notificationMarker.setVisibility(View.VISIBLE);
            } else {
                notificationMarker.setVisibility(View.GONE);
            }

            if (!uploading) {
                // LABEL is chosen for an explicit LABEL type, or for no type with text present;
                // LOGO is chosen for the LOGO type. Any other combination keeps the current state.
                // Both are skipped while uploading, so the upload layout stays in place.
                if ((contentInfo.centerType == null && contentInfo.centerText != null) || contentInfo.centerType == TopBar.CenterType.LABEL) {
                    setState(ComponentState.LABEL);
                }
                if (contentInfo.centerType == TopBar.CenterType.LOGO) {
                    setState(ComponentState.LOGO);
                }
            }

            // The action button also gives way while the sharing modal is open; the close button
            // then appears, except in a standalone app.
            if (!contentInfo.showActionButton || ActivityLauncher.isSharingModalOpen()) {
                actionButton.setVisibility(View.GONE);
                if (!WebAppSettings.isStandaloneApp()) {
                    closeButton.setVisibility(View.VISIBLE);
                }
            } else {
                closeButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.VISIBLE);
                if (actionButton != null && contentInfo.actionButtonText != null) {
                    actionButton.setText(contentInfo.actionButtonText);
                }
            }

            if (visible) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setVisibility(View.GONE);
            }

            // The modal icon appears only once the menu has been hidden; the image loads
            // asynchronously and arrives in onImageLoaded.
            if (!visible && contentInfo.modalIcon != null) {
                iconUrl = contentInfo.modalIcon;
                modalIconView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(iconUrl, this);
            } else {
                modalIconView.setVisibility(View.GONE);
            }

            if ((contentInfo.centerType == null && contentInfo.centerText != null) || contentInfo.centerType == TopBar.CenterType.LABEL) {
                logoView.setVisibility(View.GONE);
                if (!uploading) {
                    labelView.setVisibility(View.VISIBLE);
                }
                // The text is replaced only when it is non-empty and differs from the current
                // label, so an empty centerText keeps the previous text.
                if (contentInfo.centerText != null && !contentInfo.centerText.equals(labelView.getText())) {
                    if (contentInfo.centerText != null && contentInfo.centerText.length() > 0) {
                        labelView.setText(contentInfo.centerText);
                    }
                }
            } else if (contentInfo.centerType == TopBar.CenterType.LOGO) {
                labelView.setVisibility(View.GONE);
                if (!uploading) {
                    logoView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Ignores null and the current state, so repeated calls neither flicker nor reset the progress
     * bar.
     */
    public void setState(final ComponentState newState) {
        if (newState != null && state != newState) {
            state = newState;
            switch (state) {
                case LOGO:
                    labelView.setVisibility(View.GONE);
                    logoView.setVisibility(View.VISIBLE);
                    uploadLayout.setVisibility(View.GONE);
                    // Leaving UPLOAD for LOGO or LABEL also clears the uploading flag.
                    uploading = false;
                    break;
                case LABEL:
                    labelView.setVisibility(View.VISIBLE);
                    logoView.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.GONE);
                    uploading = false;
                    break;
                // UPLOAD leaves uploading as it is; enterUploadState sets that flag before posting
                // this change.
                case UPLOAD:
                    labelView.setVisibility(View.GONE);
                    logoView.setVisibility(View.GONE);
                    uploadLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.GONE);
                    // Each entry into UPLOAD starts the bar at 0 with the default upload text.
                    uploadProgressBar.setProgress(0);
                    uploadText.setText(R.string.galvera_upload_text);
                    break;
            }
        }
    }

    public void enterUploadState() {
        // Set at once on the calling thread, so a refreshViews that runs before the posted state
        // change does not switch the centre back.
        uploading = true;
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                setState(ComponentState.UPLOAD);
            }
        });
    }

    public void hideMenuButton() {
        // Kept in the visible field so later refreshes keep the menu hidden and allow the modal
        // icon.
        visible = false;
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                menuButton.setVisibility(View.GONE);
            }
        });
    }

    public boolean isTimerRunning() {
        return timer != null;
    }

    // callback interface
    public interface Listener {
        public void onMenuClick();
        public void onCloseClick();
        public void onActionClick(String actionId);
        public void onOverlayClick();
        public void onDragStart();
        public void onDragMove(float xPosition);
        public void onDragEnd(float xPosition);
    }

    @Override
    public void onClick(View view) {
        if (view == actionButton) {
            if (listener != null) {
                listener.onActionClick(contentInfo.actionButtonId);
            }
            if (actionListener != null) {
                actionListener.onClick(view);
            }
        } else if (view == menuButton) {
            if (listener != null) {
                listener.onMenuClick();
            }
        } else if (view == closeButton) {
            // with close confirmation enabled, the first tap only asks for confirmation;
            // a second tap within 5 seconds closes, otherwise the previous label comes back
            boolean showToast = !isTimerRunning()
                    && (AbTestManager.selectAlternative("confirm_close") != null
                            && !AbTestManager.selectAlternative("confirm_close").equals("no"))
                    && closeConfirmPending;
            if (!showToast) {
                if (listener != null) {
                    listener.onCloseClick();
                }
                if (closeListener != null) {
                    closeListener.onClick(view);
                }
                // Closing also stops any pending revert, so the confirmation label is not restored
                // after the close.
                cancelTimer();
            } else {
                if (!isTimerRunning()) {
                    // The current state and label are saved so CloseConfirmTask can restore them
                    // after 5000 ms.
                    ComponentState tempState = state;
                    String tempText = labelView.getText().toString();
                    setState(ComponentState.LABEL);
                    labelView.setText(getResources().getString(R.string.galvera_close_confirmation_text));
                    timer = new Timer();
                    timer.schedule(new CloseConfirmTask(this, tempState, tempText), 5000);
                }
            }
        }
    }

    @Override
    public void onImageLoaded(String url, Bitmap image) {
        // Compares with iconUrl so an image from an earlier icon request does not overwrite the
        // current one.
        if (url != null && url.equals(iconUrl)) {
            if (url != null && url.equals(iconUrl) && modalIconView != null) {
                modalIconView.setImageBitmap(image);
                // The corner radius goes through dpToPixels, so it is 8 dp at any screen density.
                modalIconView.setBorderRadius(WebAppConfig.dpToPixels(8));
            }
        }
    }

    @Override
    public void onSessionStarted(final UploadSession session) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                if (!uploading) {
                    // enterUploadState posts the UPLOAD switch as a later message, so on this call
                    // the layout stays hidden (unless it was already visible) and this progress
                    // value is skipped.
                    enterUploadState();
                }
                if (uploadLayout != null && uploadLayout.getParent() != null &&
                        uploadLayout.getVisibility() == View.VISIBLE) {
                    // Session progress is read as a fraction scaled to 0–100 and rounded; for
                    // example, 0.456 becomes 45.6, which rounds to 46.
                    int progress = (int) Math.round(session.getProgress() * 100.0);
                    uploadProgressBar.setProgress(progress);
                }
            }
        });
    }

    @Override
    public void onSessionComplete(UploadSession session) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // state is still UPLOAD here, so when refreshViews later asks for LABEL or LOGO
                // the change goes through.
                uploading = false;
                uploadLayout.setVisibility(View.GONE);
                if (contentInfo == null && contentJson != null) {
                    // Rebuilds the content from the JSON snapshot when contentInfo is missing, so
                    // the bar can recover its label or logo after an upload.
                    contentInfo = new TopBar(contentJson);
                }
                if (contentInfo != null) {
                    synchronized (contentInfo) {
                        // applyContent posts refreshViews again, so the centre state is restored
                        // in a later message rather than inside this lock.
                        applyContent(contentInfo);
                    }
                }
            }
        });
    }

    @Override
    public void onItemComplete(UploadItem item) {}

    @Override
    public void onItemFailed(UploadItem item, Exception error) {
        (new Handler(Looper.getMainLooper())).post(new Runnable() {
            @Override
            public void run() {
                // Shows the failure text without changing state or uploading, so the bar stays in
                // upload mode until the session completes.
                labelView.setVisibility(View.VISIBLE);
                labelView.setText(R.string.galvera_upload_failed_text);
                logoView.setVisibility(View.GONE);
                uploadLayout.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemProgress(UploadItem item) {}

    /**
     * purge removes cancelled tasks from the queue, cancel stops the timer thread and drops any
     * scheduled revert, and null makes isTimerRunning false again.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.purge();;
            timer.cancel();
            timer = null;
        }

    }

    /**
     * The three centre modes that setState switches between.
     */
    public enum ComponentState { LOGO, LABEL, UPLOAD }
}
