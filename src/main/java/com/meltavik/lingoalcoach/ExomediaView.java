/*
 * Wraps a View behind a media-player-style API in which every playback method does nothing: times
 * and positions are 0, isPlaying and restart return false, and listeners, URIs and speeds are
 * ignored. Only getView does anything, returning the wrapped view.
 */
package com.meltavik.lingoalcoach;

import android.net.Uri;
import android.view.View;

public class ExomediaView {
  private View view;
  public ExomediaView(View view) {
    this.view = view;
  }

  public int exoMediaGetCurrentTime() {
    return 0;
  }

  public long getCurrentPosition() {
    return 0;
  }

  public long getDuration() {
    return 0;
  }

  public void seekTo(long ms) { }
  public boolean isPlaying() { return false; }
  public void pause() { }
  public void start() { }
  public boolean restart() { return false; }
  public void resetTrackSelection(String trackType) { }
  public void setOnErrorListener(PolyErrorListener el) { }
  public View getView() {
    return view;
  }

  public void setPlaybackSpeed(float rate) { }
  public void setVideoURI(Uri uri) { }
  public void setAudioTrack() { }

  public interface PolyErrorListener {
    abstract boolean onError(Exception e);
  }
}
