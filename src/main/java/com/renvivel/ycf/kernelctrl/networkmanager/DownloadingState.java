/*
 * Immutable pair of a download State and an optional progress fraction. A null progress is
 * reported as the shared ZERO fraction, so callers of getProgress never see null.
 */
package com.renvivel.ycf.kernelctrl.networkmanager;

public class DownloadingState {
  private final State state;
  private final ImmutableFraction progress;

  /**
   * Package-private shortcut for states that carry no progress.
   */
  DownloadingState(State state) {
    this(state, null);
  }

  public DownloadingState(State state, ImmutableFraction progress) {
    this.state = state;
    this.progress = progress;
  }

  public State getState() {
    return state;
  }

  public ImmutableFraction getProgress() {
    return progress == null ? ZERO : progress;
  }

  public enum State {
    Waiting,
    Running,
    None;
  }

  /**
   * Zero progress expressed as 0/1.
   */
  public static final ImmutableFraction ZERO = new ImmutableFraction(0L, 1L);
}
