/*
 * Shows a short message bar over the current activity's content, with an optional action button;
 * the bar fades in, stays about four seconds and fades out. One shared instance comes from
 * getInstance. init must run for an activity before show, because it inflates the overlay into
 * android.R.id.content once, colours it, and creates the views, animations and Handler that show
 * uses. show displays a message only when none is on screen; mHideRunnable starts the fade-out.
 * When the fade-out ends, the bar either shows a queued message or hides and calls the message's
 * callback. mShowing gates both new messages and re-binding.
 */
package com.solrero.education.group.Other;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import com.solrero.education.group.AppsBuilderApplication;
import com.solrero.education.group.R;
import com.solrero.education.group.Utilities;

import java.util.LinkedList;

import org.json.JSONObject;

public class MessageBar {

    /**
     * Called after the bar has faded out, for a message that was given a callback.
     */
    public interface OnMessageClickListener {
        public void onMessageClick();
    }

    private static MessageBar instance = null;

    private Activity activity;

    /**
     * The activity argument is not stored; only init ties the instance to an activity.
     */
    public static MessageBar getInstance(Activity activity) {
        if (instance == null) {
            instance = new MessageBar();
            instance.mShowing = false;
        }

        return instance;
    }

    /**
     * Length in milliseconds of the fade-in and of the fade-out.
     */
    private static final int ANIMATION_DURATION = 600;

    /**
     * Milliseconds from the start of the fade-in to the start of the fade-out.
     */
    private static final int HIDE_DELAY = 4000;


    private TextView mTextView;
    private AlphaAnimation mFadeInAnimation;
    private AlphaAnimation mFadeOutAnimation;
    private Handler mHandler;
    /**
     * Messages waiting to be shown; the end of a fade-out takes the next one from here.
     */
    private LinkedList<Message> mMessages = new LinkedList<Message>();
    private TextView mButton;
    private View mContainer;
    private Message mCurrentMessage;
    private boolean mShowing;

    /**
     * The action button acts only when the message has a callback: it cancels the pending timed
     * hide and fades out at once, and the callback then runs when the fade-out ends.
     */
    private final View.OnClickListener mButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if (mCurrentMessage != null
                    && mCurrentMessage.callback != null) {
                mHandler.removeCallbacks(mHideRunnable);
                mHideRunnable.run();
            }
        }
    };

    private final Runnable mHideRunnable = new Runnable() {

        @Override
        public void run() {
            try {
                // finally clears mShowing even if starting the animation throws, so later messages
                // are not blocked.
                mContainer.startAnimation(mFadeOutAnimation);
            } finally {
                mShowing = false;
            }
        }
    };

    public MessageBar() {
    }

    public void init(final Activity owner, final boolean alert) {
        this.activity = owner;

        AppsBuilderApplication.prepareRunnableMainThread(owner, new Runnable() {
            public void run() {
                // Inflate overlay layout over the app's main layout
                ViewGroup container = (ViewGroup) owner
                        .findViewById(android.R.id.content);
                // The overlay is inflated only if this activity does not contain it yet; otherwise
                // the existing one is bound again, but only while no message is showing.
                if (owner.findViewById(R.id.mbContainer) == null) {
                    // attachToRoot is false and addView follows, so the bar becomes the last child
                    // of the content view.
                    View v = owner.getLayoutInflater().inflate(
                            R.layout.mb__messagebar, container, false);
                    container.addView(v);

                    init(container, alert);
                } else if (!mShowing) {
                    init(owner
                            .findViewById(android.R.id.content), alert);
                }
            }
        });

    }

    private void init(final View v, final boolean alert) {
        AppsBuilderApplication.prepareRunnableMainThread(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        mContainer = v.findViewById(R.id.mbContainer);
                        // Starts hidden; show makes it visible.
                        mContainer.setVisibility(View.GONE);

                        View firstElementFromContainer = ((ViewGroup) mContainer)
                                .getChildAt(0);

                        // The first child's background must be a LayerDrawable that has a
                        // GradientDrawable layer with id rounded_item, or these casts fail.
                        LayerDrawable layer = (LayerDrawable) firstElementFromContainer
                                .getBackground();
                        GradientDrawable shape = (GradientDrawable) layer
                                .findDrawableByLayerId(R.id.rounded_item);

                        if (alert) {
                            // Alert messages use a fixed opaque orange; all others take the app's
                            // header colour from its JSON config.
                            shape.setColor(0xFFFF7F00);
                        } else {
                            JSONObject jInfos = AppsBuilderApplication
                                    .getJsonApp(activity);
                            int color = Utilities.setOrGetLayoutHeaderColor(
                                    activity, null, true, jInfos);

                            shape.setColor(color);
                        }

                        // The text colour set below is the header2_title colour ORed with
                        // 0xff000000 to force full alpha, so 0x336699 becomes 0xFF336699.
                        mTextView = (TextView) v.findViewById(R.id.mbMessage);

                        mButton = (TextView) v.findViewById(R.id.mbButton);
                        mButton.setOnClickListener(mButtonListener);

                        // Set message text color

                        mTextView
                                .setTextColor(Utilities.getGenericColor(
                                        activity, null, "header2_title")
                                        | 0xff000000);

                        // Its duration is set for each message in show.
                        mFadeInAnimation = new AlphaAnimation(0.0F, 1.0F);

                        mFadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
                        mFadeOutAnimation.setDuration(ANIMATION_DURATION);
                        mFadeOutAnimation
                                .setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(
                                            final Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(
                                            final Animation animation) {
                                        // After a fade-out, the next queued message is shown. Only
                                        // when the queue is empty is the bar hidden, the finished
                                        // message's callback called and mCurrentMessage cleared.
                                        final Message nextMessage = mMessages
                                                .poll();
                                        if (nextMessage != null) {
                                            show(nextMessage);
                                        } else {
                                            mContainer.setVisibility(View.GONE);
                                            mShowing = false;

                                            if (mCurrentMessage != null
                                                    && mCurrentMessage.callback != null) {
                                                mCurrentMessage.callback
                                                        .onMessageClick();
                                            }
                                            mCurrentMessage = null;
                                        }
                                    }

                                    @Override
                                    public void onAnimationRepeat(
                                            final Animation animation) {
                                    }
                                });

                        // Created inside the runnable, so it posts to the looper of the thread
                        // that ran it.
                        mHandler = new Handler();
                    }
                });
    }

    public void show(final String message) {
        // The shorter overloads fill in the defaults: no action text, icon 0 and no callback.
        show(message, null);
    }

    public void show(final String message, final String actionMessage) {
        show(message, actionMessage, 0);
    }

    public void show(final String message, final String actionMessage, final int actionIcon) {
        show(message, actionMessage, actionIcon, null);
    }

    public void show(final String message, final String actionMessage, final int actionIcon,
                     final OnMessageClickListener callback) {
        final Message newMessage = new Message(message, actionMessage, actionIcon, callback);
        // While a message is on screen, a new one is dropped rather than queued.
        if (!mShowing) {
            show(newMessage);
        }
    }

    private void show(final Message message) {
        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
            @Override
            public void run() {
                // Keeps the bar above any views added to the content after init.
                mContainer.bringToFront();

                show(message, false);
            }
        });
    }

    private void show(final Message message, final boolean immediately) {
        // Set before the views change; it stays true until the hide runnable runs or the fade-out
        // ends.
        mShowing = true;

        mContainer.setVisibility(View.VISIBLE);
        mCurrentMessage = message;

        mTextView.setText(message.mMessage);

        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "Roboto-Light.ttf");
        mTextView.setTypeface(tf);

        // With action text, the message is left-aligned beside the button; without it, the message
        // is centred and the button hidden.
        if (message.mActionMessage != null) {
            mTextView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            mButton.setVisibility(View.VISIBLE);
            mButton.setText(message.mActionMessage);

            // The short overloads pass 0, and a resource id of 0 means no left drawable.
            if (message.mActionIcon != -1) {
                mButton.setCompoundDrawablesWithIntrinsicBounds(
                        message.mActionIcon, 0, 0, 0);
            }
        } else {
            mTextView.setGravity(Gravity.CENTER);
            mButton.setVisibility(View.GONE);
        }

        // immediately skips the fade-in by giving it a duration of zero.
        if (immediately) {
            mFadeInAnimation.setDuration(0L);
        } else {
            mFadeInAnimation.setDuration(ANIMATION_DURATION);
        }
        mContainer.startAnimation(mFadeInAnimation);

        // The hide fires 4000 ms after the fade-in starts, and the fade-out then takes 600 ms, so
        // a message is visible for about 4.6 s.
        mHandler.postDelayed(mHideRunnable, HIDE_DELAY);
    }

    /**
     * Immutable record of one message: its text, optional action text, icon resource id and
     * callback.
     */
    private class Message {

        final String mMessage;

        final String mActionMessage;

        final int mActionIcon;

        final OnMessageClickListener callback;

        public Message(final String message, final String actionMessage,
                       final int actionIcon, final OnMessageClickListener listener) {
            mMessage = message;
            mActionMessage = actionMessage;
            mActionIcon = actionIcon;
            callback = listener;
        }
    }

}
