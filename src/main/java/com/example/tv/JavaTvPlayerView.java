/*
 * Plays one live TV channel natively through a Media3 ExoPlayer or in a WebView, stepping through
 * fallbacks and reporting a single error when all fail. loadChannel and retryChannel reset the
 * attempt state and call startPlayback, which opens the embed page or the native stream. Native
 * failures retry up to attemptIndex 2, then switchToWebFallback plays the same URL through an HTML
 * player. One timeoutRunnable on mainHandler guards each stage, and the errorReported and released
 * flags gate all later callbacks.
 */
package com.example.tv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.example.data.LiveTvPlaybackConfig;

public class JavaTvPlayerView extends FrameLayout {

    public interface OnTvPlayerListener {
        void onLoadingChanged(boolean isLoading);
        void onPlayingChanged(boolean isPlaying);
        void onSingleError(@NonNull String message);
    }

    public final PlayerView playerView;
    /** Hidden by default; shown for embeds and the web fallback player. */
    public final WebView webView;

    /**
     * Null whenever no native player exists; a new instance is built for every native attempt.
     */
    @Nullable
    public ExoPlayer exoPlayer;
    @Nullable
    public OnTvPlayerListener listener;

    /**
     * Main-looper handler shared by the timeout watchdog and all listener posts.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public String currentUrl = "";
    public String currentEmbedUrl = "";
    public boolean currentIsEmbed = false;
    public boolean muted = false;
    /**
     * Native attempt number, 0 to 2; picks the user agent and, at 0, forces HLS.
     */
    public int attemptIndex = 0;
    public boolean triedWebFallback = false;
    /**
     * Latch so only one error reaches the listener per load; it also suppresses later buffering
     * updates.
     */
    public boolean errorReported = false;
    /**
     * Set only by releasePlayer and never cleared.
     */
    public boolean released = false;

    public final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (released || errorReported) return;
            // A stalled native stream goes straight to the web fallback even at attemptIndex 0,
            // skipping the remaining native retries; embeds and an already tried fallback end in
            // the error.
            if (!currentIsEmbed && !triedWebFallback && currentUrl != null && !currentUrl.isEmpty()) {
                switchToWebFallback();
            } else {
                notifySingleError();
            }
        }
    };

    public JavaTvPlayerView(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Stacks webView above playerView, both filling the frame; only one is kept visible at a time.
     */
    public JavaTvPlayerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(context);
        playerView.setUseController(true);
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setShutterBackgroundColor(Color.BLACK);
        playerView.setKeepScreenOn(true);
        LayoutParams playerLp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        );
        addView(playerView, playerLp);

        webView = new WebView(context);
        configureWebView(webView);
        webView.setVisibility(GONE);
        addView(webView, new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public final void configureWebView(@NonNull WebView webView) {
        webView.setBackgroundColor(Color.BLACK);
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } catch (Throwable ignored) {
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Always the attempt 0 user agent, whatever attemptIndex holds.
        settings.setUserAgentString(LiveTvPlaybackConfig.INSTANCE.userAgentForAttempt(0));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress >= 75 && !errorReported && view.getVisibility() == VISIBLE) {
                    cancelTimeout();
                    notifyLoading(false);
                    notifyPlaying(true);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // A hidden web view is only being blanked behind the native player, so its pages
                // are ignored.
                if (view.getVisibility() != VISIBLE) return;
                // The watchdog is cancelled even after an error, but notifications go out only
                // when none was reported.
                cancelTimeout();
                if (!errorReported) {
                    notifyLoading(false);
                    notifyPlaying(true);
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                // Subresource failures are ignored; only the main document failing ends the load.
                if (request != null && request.isForMainFrame()) {
                    cancelTimeout();
                    notifySingleError();
                }
            }
        });
    }

    public void setOnTvPlayerListener(@Nullable OnTvPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Kept so players built later by startNativeStream start at this volume.
     */
    public void setMuted(boolean value) {
        muted = value;
        if (exoPlayer != null) {
            exoPlayer.setVolume(muted ? 0f : 1f);
        }
    }

    /**
     * Null URLs become empty strings. The call is ignored only when the trimmed target matches, a
     * player exists or the web view is showing, and no error was reported; repeating the same URL
     * after an error reloads it.
     */
    public void loadChannel(String rawUrl, String rawEmbedUrl, boolean isEmbed) {
        String cleanUrl = rawUrl != null ? rawUrl.trim() : "";
        String cleanEmbed = rawEmbedUrl != null ? rawEmbedUrl.trim() : "";
        boolean sameTarget = cleanUrl.equals(currentUrl)
                && cleanEmbed.equals(currentEmbedUrl)
                && isEmbed == currentIsEmbed
                && (exoPlayer != null || webView.getVisibility() == VISIBLE);
        if (sameTarget && !errorReported) {
            return;
        }

        currentUrl = cleanUrl;
        currentEmbedUrl = cleanEmbed;
        currentIsEmbed = isEmbed;
        attemptIndex = 0;
        triedWebFallback = false;
        errorReported = false;
        startPlayback();
    }

    public void retryChannel() {
        attemptIndex = 0;
        triedWebFallback = false;
        errorReported = false;
        startPlayback();
    }

    /**
     * Cancels any pending watchdog first so a timer from the previous target cannot act on the new
     * one. Embed mode uses only the embed URL; an empty native URL fails at once.
     */
    public final void startPlayback() {
        if (released) return;
        cancelTimeout();
        errorReported = false;
        notifyLoading(true);
        notifyPlaying(false);

        if (currentIsEmbed) {
            startWebEmbed(currentEmbedUrl);
        } else if (currentUrl != null && !currentUrl.isEmpty()) {
            startNativeStream(currentUrl);
        } else {
            notifySingleError();
        }
    }

    /**
     * Shows the embed page under a 14 second watchdog whose expiry reports the error, as embeds
     * have no fallback. An empty URL fails without changing which view is visible.
     */
    public final void startWebEmbed(@NonNull String targetEmbedUrl) {
        releaseExoOnly();
        if (targetEmbedUrl.isEmpty()) {
            notifySingleError();
            return;
        }
        playerView.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
        scheduleTimeout(14000);
        webView.loadUrl(targetEmbedUrl);
    }

    public final void switchToWebFallback() {
        if (released || currentUrl == null || currentUrl.isEmpty()) {
            notifySingleError();
            return;
        }
        // Set first so the next timeout or native error reports the error instead of returning
        // here.
        triedWebFallback = true;
        releaseExoOnly();
        playerView.setVisibility(GONE);
        webView.setVisibility(VISIBLE);
        scheduleTimeout(12000);
        String html = LiveTvPlaybackConfig.INSTANCE.buildHlsWebPlayerHtml(currentUrl);
        // Relative references in the inline HTML resolve against this https base.
        webView.loadDataWithBaseURL(
                "https://localhost/",
                html,
                "text/html",
                "utf-8",
                null
        );
    }

    public final void startNativeStream(@NonNull String streamUrl) {
        // Blanks the web view so an earlier embed or fallback page stops running behind the native
        // player.
        webView.stopLoading();
        webView.loadUrl("about:blank");
        webView.setVisibility(GONE);
        playerView.setVisibility(VISIBLE);
        releaseExoOnly();

        String userAgent = LiveTvPlaybackConfig.INSTANCE.userAgentForAttempt(attemptIndex);
        // 8 second connect and 10 second read timeouts per request.
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(userAgent)
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8000)
                .setReadTimeoutMs(10000)
                .setDefaultRequestProperties(LiveTvPlaybackConfig.INSTANCE.hlsRequestHeaders());

        // Buffers 2.5 to 16 seconds and starts after 350 ms of media, or after 1 second following
        // a rebuffer.
        DefaultLoadControl loadControl =
                new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(2500, 16000, 350, 1000)
                        .setPrioritizeTimeOverSizeThresholds(true)
                        .build();

        MediaItem.Builder itemBuilder = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
        // The first attempt always treats the stream as HLS
        boolean looksLikeHls = streamUrl.toLowerCase().contains(".m3u8") || attemptIndex == 0;
        if (looksLikeHls) {
            itemBuilder.setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        MediaItem mediaItem = itemBuilder.build();

        // A URL without .m3u8 is forced to HLS at attempt 0, but at attempts 1 and 2
        // DefaultMediaSourceFactory infers its type.
        MediaSource mediaSource;
        if (looksLikeHls) {
            HlsMediaSource.Factory hlsFactory = new HlsMediaSource.Factory(httpFactory)
                    .setAllowChunklessPreparation(true);
            mediaSource = hlsFactory.createMediaSource(mediaItem);
        } else {
            DefaultMediaSourceFactory factory = new DefaultMediaSourceFactory(httpFactory);
            mediaSource = factory.createMediaSource(mediaItem);
        }

        ExoPlayer player = new ExoPlayer.Builder(getContext())
                .setLoadControl(loadControl)
                .build();
        exoPlayer = player;
        playerView.setPlayer(player);
        player.setVolume(muted ? 0f : 1f);

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Reaching ready clears the error latch and stops the watchdog.
                if (state == Player.STATE_READY) {
                    cancelTimeout();
                    errorReported = false;
                    notifyLoading(false);
                } else if (state == Player.STATE_BUFFERING) {
                    // Buffering after an error is not reported, so the error state stays.
                    if (!errorReported) {
                        notifyLoading(true);
                    }
                } else if (state == Player.STATE_ENDED) {
                    notifyLoading(false);
                }
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                notifyPlaying(isPlaying);
                if (isPlaying) {
                    cancelTimeout();
                    errorReported = false;
                    notifyLoading(false);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                cancelTimeout();
                if (released || errorReported) return;
                // Retry natively with the next attempt's user agent before falling back to the web player
                if (attemptIndex < 2) {
                    // Failures at attempts 0 and 1 retry with attemptIndex 1 and 2; a failure at 2
                    // hands over to the web fallback.
                    attemptIndex++;
                    startNativeStream(currentUrl);
                } else if (!triedWebFallback) {
                    switchToWebFallback();
                } else {
                    notifySingleError();
                }
            }
        });

        // Each attempt gets a fresh 12 second watchdog, armed before prepare to cover startup.
        scheduleTimeout(12000);
        player.setMediaSource(mediaSource);
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /**
     * Removing first keeps at most one watchdog pending; rescheduling replaces the delay.
     */
    public final void scheduleTimeout(long delayMs) {
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, delayMs);
    }

    public final void cancelTimeout() {
        mainHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * Posted even from the main thread, so delivery is deferred; listener and released are
     * rechecked then, dropping updates queued before releasePlayer.
     */
    public final void notifyLoading(boolean loading) {
        if (listener != null) {
            mainHandler.post(() -> {
                if (listener != null && !released) listener.onLoadingChanged(loading);
            });
        }
    }

    public final void notifyPlaying(boolean playing) {
        if (listener != null) {
            mainHandler.post(() -> {
                if (listener != null && !released) listener.onPlayingChanged(playing);
            });
        }
    }

    /**
     * Marks the latch, stops the watchdog and native player, then posts loading false, playing
     * false and the error message in that order; the web view is left as is.
     */
    public final void notifySingleError() {
        if (errorReported || released) return;
        errorReported = true;
        cancelTimeout();
        releaseExoOnly();
        if (listener != null) {
            mainHandler.post(() -> {
                if (listener != null && !released) {
                    listener.onLoadingChanged(false);
                    listener.onPlayingChanged(false);
                    listener.onSingleError("TV not loading, tap to retry");
                }
            });
        }
    }

    /**
     * Clears the field before releasing, so it reads null even if stop or release throws; the view
     * is detached before the player stops.
     */
    public final void releaseExoOnly() {
        ExoPlayer old = exoPlayer;
        exoPlayer = null;
        if (old != null) {
            try {
                playerView.setPlayer(null);
                old.stop();
                old.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Sets released first so pending posts and the watchdog do nothing, then destroys the web
     * view; this view cannot play again.
     */
    public void releasePlayer() {
        released = true;
        cancelTimeout();
        releaseExoOnly();
        try {
            webView.stopLoading();
            webView.loadUrl("about:blank");
            webView.destroy();
        } catch (Throwable ignored) {
        }
    }
}
