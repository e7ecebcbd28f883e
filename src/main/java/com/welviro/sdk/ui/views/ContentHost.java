/*
 * Lays overlay views (a spinner, a caption with an image, and a red banner) over the views
 * inflated inside this host. The show methods and setContentLoadingFailed store a state and an
 * optional failure message, then call update(). update() derives the visibility of every overlay
 * and hosted child from that state, the loaded flag, and emptiness. Emptiness comes either from
 * the watched adapter or from setIsEmpty. addStateViews keeps the overlays after, and so above,
 * the hosted children.
 */
package com.welviro.sdk.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welviro.sdk.AppResources;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts a page's content (the views declared inside it in the layout) and shows one of its states
 * in front of it: loading (a spinner), content, empty content (a caption and image), an error, or
 * no access. Content that was shown once stays visible under the spinner while it reloads, and
 * under a banner when a later action fails (setContentLoadingFailed).
 */
public class ContentHost extends FrameLayout {

    /**
     * There is no empty state. Emptiness is worked out in update() for the Content state from
     * isContentEmpty.
     */
    private enum State { Content, Loading, Error, NoAccess }

    private final ProgressBar progressView;
    private final LinearLayout messageView;
    private final ImageView messageImage;
    private final TextView messageText;
    private final TextView bannerView;
    /**
     * Hosted children that this host made INVISIBLE. setContentVisible restores only these.
     */
    private final Set<View> hiddenContent = new HashSet<>();

    private State state = State.Content;
    /**
     * Set by showContent, or by an adapter change while in Content. Nothing here clears it, so
     * once content has shown it stays visible under later spinners and error banners.
     */
    private boolean loaded;
    private boolean forcedEmpty;
    /**
     * Null after showError. It is always non-null after setContentLoadingFailed, which falls back
     * to the error caption.
     */
    private CharSequence failureMessage;
    private Adapter contentSource;
    private final DataSetObserver sourceObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // A change that arrives during Loading or Error does not mark the content as shown.
            if (state == State.Content) {
                loaded = true;
            }
            update();
        }

        @Override
        public void onInvalidated() {
            update();
        }
    };
    @StringRes private int emptyCaptionId = AppResources.Strings.content_empty;
    /**
     * 0 means no image, and update() then hides messageImage.
     */
    @DrawableRes private int emptyImageId;
    @StringRes private int errorCaptionId = AppResources.Strings.content_error;

    public ContentHost(Context context) {
        this(context, null);
    }

    public ContentHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ContentHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 32dp in pixels: 64 at density 2.0. The banner uses half of it (32) on the sides and a
        // quarter (16) above and below.
        int padding = Math.round(32 * getResources().getDisplayMetrics().density);

        progressView = new ProgressBar(context);
        progressView.setIndeterminate(true);
        progressView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        messageView = new LinearLayout(context);
        messageView.setOrientation(LinearLayout.VERTICAL);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(padding, padding, padding, padding);
        messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        messageImage = new ImageView(context);
        messageView.addView(messageImage, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageText = new TextView(context);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        messageView.addView(messageText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        bannerView = new TextView(context);
        bannerView.setPadding(padding / 2, padding / 4, padding / 2, padding / 4);
        bannerView.setBackgroundColor(ContextCompat.getColor(context, android.R.color.holo_red_dark));
        bannerView.setTextColor(Color.WHITE);
        bannerView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP));

        // No source, not loaded and not forced empty, so every overlay starts GONE.
        update();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inflated children are added after the constructor, so the overlays are added only now to
        // sit after them and draw on top.
        addStateViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs again on attach: children added since inflation could otherwise cover the overlays.
        // The overlays are brought to the front again in the same order.
        addStateViews();
    }

    /**
     * Watches the adapter of the hosted list: content with no items shows the empty caption.
     */
    public void setContentSource(Adapter source) {
        // Unregisters the old adapter so its changes stop driving update().
        if (contentSource != null) {
            contentSource.unregisterDataSetObserver(sourceObserver);
        }
        contentSource = source;
        if (contentSource != null) {
            contentSource.registerDataSetObserver(sourceObserver);
        }
        update();
    }

    public void setEmptyCaption(@StringRes int captionId) {
        emptyCaptionId = captionId;
        update();
    }

    public void setEmptyImage(@DrawableRes int imageId) {
        emptyImageId = imageId;
        update();
    }

    public void setErrorCaption(@StringRes int captionId) {
        errorCaptionId = captionId;
        update();
    }

    public void showLoading() {
        show(State.Loading, null);
    }

    public void showContent() {
        loaded = true;
        show(State.Content, null);
    }

    public void showError() {
        show(State.Error, null);
    }

    /**
     * A load or an action failed with this message. Content already shown stays, with the message
     * in a banner above it; otherwise the message takes the content's place.
     */
    public void setContentLoadingFailed(@StringRes int messageId) {
        setContentLoadingFailed(getResources().getString(messageId));
    }

    public void setContentLoadingFailed(String message) {
        // A null message falls back to the error caption, so shown, non-empty content always keeps
        // a banner rather than being replaced.
        show(State.Error, message != null ? message : getResources().getString(errorCaptionId));
    }

    /**
     * The user did not grant access to what this page shows.
     */
    public void showNoAccess() {
        show(State.NoAccess, null);
    }

    /**
     * Marks content that is not an adapter's list as empty (or not), so the empty caption shows in
     * its place.
     */
    public void setIsEmpty(boolean isEmpty) {
        forcedEmpty = isEmpty;
        update();
    }

    private void show(State newState, CharSequence message) {
        state = newState;
        failureMessage = message;
        update();
    }

    private void addStateViews() {
        View[] stateViews = {messageView, bannerView, progressView};
        for (View view : stateViews) {
            // The first call adds each overlay. Later calls only reorder them, ending with
            // progressView on top.
            if (view.getParent() == null) {
                addView(view);
            } else {
                bringChildToFront(view);
            }
        }
    }

    private boolean isContentEmpty() {
        // An empty adapter counts only after content was loaded, so an adapter that is still empty
        // during the first load shows no empty caption. forcedEmpty counts regardless of loaded.
        return forcedEmpty || (loaded && contentSource != null && contentSource.isEmpty());
    }

    private void update() {
        boolean empty = isContentEmpty();
        boolean contentVisible;
        CharSequence message = null;
        int imageId = 0;
        CharSequence banner = null;

        switch (state) {
            case Loading:
                // On a reload, content shown before stays visible under the spinner. On the first
                // load it stays hidden.
                contentVisible = loaded && !empty;
                break;
            case Error:
                // Example: after showContent with items, setContentLoadingFailed("Offline") keeps
                // the content and shows "Offline" in the banner. showError leaves failureMessage
                // null, so the content is hidden and the error caption fills the page.
                contentVisible = failureMessage != null && loaded && !empty;
                if (contentVisible) {
                    banner = failureMessage;
                } else {
                    message = failureMessage != null ? failureMessage : getResources().getString(errorCaptionId);
                }
                break;
            case NoAccess:
                contentVisible = false;
                message = getResources().getString(AppResources.Strings.content_no_access);
                break;
            // The Content state.
            default:
                contentVisible = !empty;
                if (empty) {
                    message = getResources().getString(emptyCaptionId);
                    imageId = emptyImageId;
                }
                break;
        }

        setContentVisible(contentVisible);
        // The spinner is shown only in Loading, on top of any content that stays visible.
        progressView.setVisibility(state == State.Loading ? VISIBLE : GONE);
        messageView.setVisibility(message != null ? VISIBLE : GONE);
        messageText.setText(message);
        if (imageId != 0) {
            messageImage.setImageResource(imageId);
            messageImage.setVisibility(VISIBLE);
        } else {
            messageImage.setVisibility(GONE);
        }
        bannerView.setVisibility(banner != null ? VISIBLE : GONE);
        bannerView.setText(banner);
    }

    /**
     * Hides or shows the hosted views; only views this host hid are shown again, so views the page
     * hid itself stay hidden.
     */
    private void setContentVisible(boolean visible) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Skips the overlay views, which update() sets on its own.
            if (child == messageView || child == bannerView || child == progressView) {
                continue;
            }
            // Only VISIBLE children are hidden and tracked; children the page set to GONE or
            // INVISIBLE are left alone. INVISIBLE keeps their layout space.
            if (!visible && child.getVisibility() == VISIBLE) {
                child.setVisibility(INVISIBLE);
                hiddenContent.add(child);
            } else if (visible && hiddenContent.remove(child)) {
                child.setVisibility(VISIBLE);
            }
        }
    }
}
