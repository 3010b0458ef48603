/*
 * Plays one video source on a TextureView through a MediaPlayer and reports playback back through
 * the mounter. configure() is the main entry: it stores props and then either applies them to the
 * prepared player or opens a new player when the source or audio session changes. The player's
 * callbacks, the TextureView surface callbacks, audio focus changes and the MediaController all
 * read and write the shared paused, prepared and hasFocus flags. Each player is checked against
 * the current player field so that callbacks from a released player are ignored.
 */
package com.melritec.nsh;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.widget.MediaController;

import java.util.Objects;

/** Video widget backed by {@link TextureView} and {@link MediaPlayer}. */
final class VideoBox extends WidgetBox
        implements TextureView.SurfaceTextureListener, MediaController.MediaPlayerControl {
    private final NshView host;
    private final TextureView texture;

    private MediaPlayer player;
    private MediaController controller;
    private AudioFocusRequest focusRequest;
    private Surface surface;

    private String source;
    /**
     * pausedProp keeps the last paused prop, while paused is the live state that focus loss and
     * the controller can also change; prepared gates every player call that needs a prepared
     * MediaPlayer.
     */
    private boolean pausedProp, paused, muted, repeat, prepared, hasFocus;
    private float volume = 1f, rate = 1f, progressInterval = 250f;
    private int resizeMode = 1, audioSession, videoWidth, videoHeight;

    /**
     * Kept as one instance so that removeCallbacks matches what was posted; a fresh method
     * reference each time would not be removed.
     */
    private final Runnable progress = this::progress;

    VideoBox(Context context, Mounter mounter, NshView host, int id) {
        super(context, mounter, id, new TextureView(context));
        this.host = host;
        // The cast holds because the constructor hands super a TextureView as the widget.
        texture = (TextureView) widget;
        texture.setSurfaceTextureListener(this);
    }

    void configure(
            String source,
            boolean paused,
            boolean muted,
            float volume,
            float rate,
            boolean repeat,
            int resizeMode,
            boolean controls,
            float progressInterval,
            int audioSession) {
        // The live paused flag is overwritten only when the prop or the source changes. For
        // example, if focus loss sets paused to true while the prop stays false, a later configure
        // with paused=false leaves the video paused.
        boolean pausedOrSourceChanged = paused != pausedProp || !Objects.equals(source, this.source);
        pausedProp = paused;
        if (pausedOrSourceChanged) this.paused = paused;

        this.muted = muted;
        this.volume = volume;
        this.rate = rate;
        this.repeat = repeat;
        this.progressInterval = progressInterval;
        // A player that is already open is rebuilt when the session changes, because open()
        // applies the audio attributes only when it creates the player.
        boolean recreate = audioSession != this.audioSession && player != null;
        if (audioSession != this.audioSession) {
            this.audioSession = audioSession;
            // The cached focus request was built with the old session's attributes, so it is
            // dropped and rebuilt on next use.
            if (focusRequest != null) {
                abandonFocus();
                focusRequest = null;
            }
        }

        if (resizeMode != this.resizeMode) {
            this.resizeMode = resizeMode;
            fit();
        }
        if (controls && controller == null) {
            controller = new MediaController(getContext());
            controller.setMediaPlayer(this);
            controller.setAnchorView(this);
        } else if (!controls && controller != null) {
            controller.hide();
            controller = null;
        }

        // With the same source and no rebuild, only the props are pushed; playback is synced only
        // if the paused prop or the source changed.
        if (Objects.equals(source, this.source) && !recreate) apply(pausedOrSourceChanged);
        else {
            this.source = source;
            open();
        }
    }

    private void open() {
        // Any previous player is released first, and a null source leaves no player at all.
        release();
        if (source == null) return;

        player = new MediaPlayer();
        MediaPlayer created = player;
        created.setOnPreparedListener(
                mediaPlayer -> {
                    // Ignores a player that was replaced before preparation finished.
                    if (mediaPlayer != player) return;
                    prepared = true;
                    if (paused) mediaPlayer.seekTo(0);
                    // Duration is sent in seconds, so 90500 ms becomes 90.5.
                    mounter.eventMap(
                            id,
                            7,
                            new String[] {"duration", "width", "height"},
                            new Object[] {
                                mediaPlayer.getDuration() / 1000d,
                                (double) mediaPlayer.getVideoWidth(),
                                (double) mediaPlayer.getVideoHeight()
                            });
                    // Runs only after prepared is set, because apply() returns early until then.
                    apply(true);
                });
        created.setOnVideoSizeChangedListener(
                (mediaPlayer, width, height) -> {
                    videoWidth = width;
                    videoHeight = height;
                    fit();
                });
        created.setOnCompletionListener(
                mediaPlayer -> {
                    if (mediaPlayer != player) return;
                    mounter.event(id, 29);
                    if (repeat) {
                        mediaPlayer.seekTo(0);
                        mediaPlayer.start();
                    } else updateFocus();
                });
        created.setOnInfoListener(
                (mediaPlayer, what, extra) -> {
                    if ((what == MediaPlayer.MEDIA_INFO_BUFFERING_START
                                    || what == MediaPlayer.MEDIA_INFO_BUFFERING_END)
                            && mounter.wants(id, 30)) {
                        mounter.eventMap(
                                id,
                                30,
                                new String[] {"isBuffering"},
                                new Object[] {what == MediaPlayer.MEDIA_INFO_BUFFERING_START});
                    }
                    return false;
                });
        created.setOnErrorListener(
                (mediaPlayer, what, extra) -> {
                    if (mediaPlayer == player) {
                        mounter.eventMap(
                                id,
                                8,
                                new String[] {"message"},
                                new Object[] {"media error " + what + " (" + extra + ")"});
                    }
                    return true;
                });
        // The surface may already exist if the TextureView became available before this player was
        // created; otherwise onSurfaceTextureAvailable attaches it later.
        if (surface != null) created.setSurface(surface);
        AudioAttributes attributes = audioAttributes();
        if (attributes != null) created.setAudioAttributes(attributes);
        if (mounter.wants(id, 25)) mounter.event(id, 25);

        // If setting the source or preparing throws, the message is reported through the same map
        // event that the error listener uses.
        try {
            host.setMediaSource(created, source);
            created.prepareAsync();
        } catch (Exception e) {
            mounter.eventMap(id, 8, new String[] {"message"}, new Object[] {"" + e.getMessage()});
        }
    }

    private void apply(boolean syncPlayback) {
        MediaPlayer current = player;
        if (current == null || !prepared) return;
        // Muting forces zero; otherwise the volume is clamped to 0..1, so 1.5 plays at 1 and -0.2
        // plays at 0.
        float effective = muted ? 0f : Math.max(0f, Math.min(1f, volume));
        current.setVolume(effective, effective);
        // When false, volume, speed, progress timer and focus are refreshed without starting or
        // pausing.
        if (syncPlayback) {
            if (paused) {
                if (current.isPlaying()) current.pause();
            } else if (!current.isPlaying()) current.start();
        }
        applySpeed(current);
        // Clearing first keeps at most one progress tick pending.
        removeCallbacks(progress);
        if (!paused) postDelayed(progress, (long) progressInterval);
        updateFocus();
    }

    private void applySpeed(MediaPlayer current) {
        // Speed is changed only while playing, for a positive rate that differs from the current
        // speed. start() and focus gain call this again after playback starts.
        if (current.isPlaying() && rate > 0 && current.getPlaybackParams().getSpeed() != rate) {
            current.setPlaybackParams(current.getPlaybackParams().setSpeed(rate));
        }
    }

    private void progress() {
        MediaPlayer current = player;
        // The tick loop ends here once the player is gone, unprepared or paused; start() and
        // apply() restart it.
        if (current == null || !prepared || paused) return;
        if (mounter.wants(id, 28)) {
            mounter.eventMap(
                    id,
                    28,
                    new String[] {"currentTime", "duration"},
                    new Object[] {current.getCurrentPosition() / 1000d, current.getDuration() / 1000d});
        }
        // The repost interval is at least 16 ms, so a progressInterval of 5 ticks every 16 ms.
        postDelayed(progress, (long) Math.max(16f, progressInterval));
    }

    void seek(float seconds) {
        if (player != null && prepared) {
            // Seconds become milliseconds, so 1.5 becomes 1500; SEEK_CLOSEST seeks to the closest
            // frame rather than a sync frame.
            player.seekTo((long) (seconds * 1000), MediaPlayer.SEEK_CLOSEST);
        }
    }

    private void fit() {
        int width = texture.getWidth();
        int height = texture.getHeight();
        // Returns until both the view and the video have a size, and is called again from the size
        // and surface callbacks.
        if (width == 0 || height == 0 || videoWidth == 0 || videoHeight == 0) return;
        Matrix matrix = new Matrix();
        // The TextureView stretches the video to the view, so sx and sy undo that stretch before
        // the uniform scale. For a 1000x500 view and a 1920x1080 video, sx is 1.92 and sy is 2.16.
        // Mode 1 uses min(0.521, 0.463) = 0.463, giving a centred 889x500 picture. Mode 0 uses
        // 0.521, giving 1000x563 with the overflow cropped. Mode 2 keeps the identity matrix and
        // stretches the video.
        if (resizeMode != 2) {
            float sx = videoWidth / (float) width;
            float sy = videoHeight / (float) height;
            float scale =
                    resizeMode == 0
                            ? Math.max(width / (float) videoWidth, height / (float) videoHeight)
                            : Math.min(width / (float) videoWidth, height / (float) videoHeight);
            matrix.setScale(sx * scale, sy * scale, width / 2f, height / 2f);
        }
        texture.setTransform(matrix);
        texture.invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (controller != null && event.getActionMasked() == MotionEvent.ACTION_UP) {
            if (controller.isShowing()) controller.hide();
            else controller.show();
            return true;
        }
        // Consuming ACTION_DOWN while controls exist is what lets this view receive the following
        // ACTION_UP.
        return super.onTouchEvent(event) || (controller != null && event.getActionMasked() == MotionEvent.ACTION_DOWN);
    }

    private void release() {
        removeCallbacks(progress);
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        // With player now null, updateFocus sees nothing playing and abandons any held focus.
        updateFocus();
    }

    private AudioAttributes audioAttributes() {
        // Returning null with a session of 0 leaves the player's default audio attributes
        // untouched.
        if (audioSession == 0) return null;
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .build();
    }

    private void updateFocus() {
        MediaPlayer current = player;
        // Focus is wanted only with audioSession 1 while a prepared player is actually playing;
        // the hasFocus check makes repeated calls cheap.
        boolean want = audioSession == 1 && current != null && prepared && current.isPlaying();
        if (want == hasFocus) return;
        AudioManager manager =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return;
        if (!want) {
            abandonFocus();
            return;
        }
        // The request is reused across calls and rebuilt only after configure clears it on a
        // session change.
        if (focusRequest == null) {
            focusRequest =
                    new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                            .setAudioAttributes(audioAttributes())
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this::focusChanged)
                            .build();
        }
        hasFocus = manager.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void focusChanged(int focusChange) {
        MediaPlayer current = player;
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            hasFocus = true;
            if (current != null && prepared && !paused && !current.isPlaying()) {
                current.start();
                applySpeed(current);
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            hasFocus = false;
            if (current != null && prepared && current.isPlaying()) current.pause();
            // Permanent loss also sets the live paused flag, so apply() and progress stop and a
            // later gain does not resume. Transient losses pause only the player, so GAIN resumes
            // them.
            paused = true;
        } else if (current != null && prepared && current.isPlaying()) {
            current.pause();
        }
    }

    private void abandonFocus() {
        // Nothing is released when no request was ever built.
        if (focusRequest == null) return;
        hasFocus = false;
        AudioManager manager =
                (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (manager != null) manager.abandonAudioFocusRequest(focusRequest);
    }

    void destroy() {
        // The controller is hidden before the player is released, and the surface is freed last.
        if (controller != null) controller.hide();
        release();
        abandonFocus();
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        // The surface is kept so that a player created later in open() can attach to it.
        surface = new Surface(texture);
        if (player != null) player.setSurface(surface);
        fit();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        fit();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        if (player != null) player.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
        // Returning true lets the TextureView release its SurfaceTexture itself once the surface
        // here is released.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {}

    @Override
    public void start() {
        if (player == null || !prepared) return;
        player.start();
        applySpeed(player);
        // Start and pause from the MediaController also update the live paused flag, so progress
        // ticks and audio focus follow them.
        paused = false;
        removeCallbacks(progress);
        post(progress);
        updateFocus();
    }

    @Override
    public void pause() {
        if (player != null && prepared) player.pause();
        paused = true;
        updateFocus();
    }

    @Override
    public int getDuration() {
        return player != null && prepared ? player.getDuration() : 0;
    }

    @Override
    public int getCurrentPosition() {
        return player != null && prepared ? player.getCurrentPosition() : 0;
    }

    @Override
    public void seekTo(int position) {
        if (player != null && prepared) player.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return player != null && prepared && player.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // This returns the player's own session id, not the audioSession prop.
        return player != null ? player.getAudioSessionId() : 0;
    }
}
