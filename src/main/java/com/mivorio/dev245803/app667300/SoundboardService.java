/*
 * An AudioService for short sounds that turns incoming intent actions into base-class calls such
 * as play, pause, skip, stop, rewind and URL playback. Playing again while a sound is playing
 * restarts it from the beginning. Preparation goes straight into playback and updates the
 * notification. The action strings returned by the getters must stay identical to the ones tested
 * in onStartCommand.
 */
package com.mivorio.dev245803.app667300;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {


  /**
   * Constant identifiers handed to the base class; the notification id below is 2.
   */
  @Override final int getServiceType() {
    return 1;
  }

  @Override final int getNotificationId() {
    return 2;
  }

  @Override final void play(Intent intent) {
    // When a sound is already playing and the player supports SEEK_TO, it is moved back to 0
    // before base play runs, so playing it again restarts it.
    if (state == PlayerState.Playing && player != null && player.supportsAction(PlaybackControls.Action.SEEK_TO)) {
      player.seekTo(0);
    }
    super.play(intent);
  }

  /**
   * The load, failure and playback hooks are empty, so this service adds no behaviour at those
   * points.
   */
  @Override protected final void onTrackLoaded(String id, long serialNumber) {

  }

  @Override protected final void onLoadFailed(String id) {

  }

  @Override public final String getPlayAction() {
    return "com.mivorio.dev245803.app667300.soundboard.action.PLAY";
  }

  @Override public final String getPauseAction() {
    return "com.mivorio.dev245803.app667300.soundboard.action.PAUSE";
  }

  @Override public final String getStopAction() {
    return "com.mivorio.dev245803.app667300.soundboard.action.STOP";
  }

  @Override public final String getSkipAction() {
    return "com.mivorio.dev245803.app667300.soundboard.action.SKIP";
  }

  @Override public final String getRewindAction() {
    return "com.mivorio.dev245803.app667300.soundboard.action.REWIND";
  }

  @Override protected final void onPlaybackStart() {

  }

  @Override protected final void onPlaybackStop() {

  }

  @Override protected final void onPlaybackPause() {

  }

  @Override protected final void onPlaybackComplete() {

  }

  @Override public IBinder onBind(Intent intent) {
    return new ServiceBinder<SoundboardService>(this);
  }

  @Override final void updateAudioFocus() {
    // Focus is requested only when it is not already held and focusFlags exists; a refused request
    // leaves audioFocus unchanged.
    if (audioFocus != AudioFocus.Focused && focusFlags != null && focusFlags.requestFocus(3)) {
      audioFocus = AudioFocus.Focused;
    }
  }

  @Override public void onPrepared(MediaPlayer mp) {
    setPlayerState(PlayerState.Playing);
    // The notification text is the track title followed by the localized playing label in
    // parentheses.
    updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    startPlayback();

  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent is ignored, and an action that matches none of the strings does nothing.
    if (intent != null) {
      final String action = intent.getAction();
      if ("com.mivorio.dev245803.app667300.soundboard.action.PLAY".equals(action)) {
        play(intent);
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.PAUSE".equals(action)) {
        pause(true);
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.SKIP".equals(action)) {
        skip();
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.STOP".equals(action)) {
        stop();
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.REWIND".equals(action)) {
        rewind();
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.URL".equals(action)) {
        playUrl(intent);
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
        pauseIfPlaying();
      } else if ("com.mivorio.dev245803.app667300.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
        playIfPaused(intent);
      }

    }
    // START_NOT_STICKY tells the system not to recreate the service after it is killed unless new
    // start intents are pending.
    return START_NOT_STICKY;
  }
}
