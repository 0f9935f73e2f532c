/*
 * Plays a temporary recorded video in a looping VideoView and lets the user save it or share it to
 * one of several targets. onCreate reads a VideoSaveInfo from the intent, sizes the preview to the
 * video's aspect ratio and wires the buttons. Saving and every share path wait on
 * VideoSaver.getSaveFuture(). That call moves the temporary file to the export path once,
 * registers it with the media store or falls back to a media scan, shows a "saved" view for one
 * second, and then completes a shared future with ShareData. A status field and its previous value
 * let onResume restart playback only if it was playing when paused. finish deletes whatever file
 * is at the original temporary path.
 */
package com.renvivel.ycf.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.renvivel.ycf.Globals;
import com.renvivel.ycf.NewBaseActivity;
import com.renvivel.ycf.R;
import com.renvivel.ycf.clflurry.CrossType;
import com.renvivel.ycf.clflurry.YCF_LiveCamEvent;
import com.renvivel.ycf.clflurry.YCF_SavingpageEvent;
import com.renvivel.ycf.compat.BusySession;
import com.renvivel.ycf.compat.BusyViewSession;
import com.renvivel.ycf.funcam.CameraUtils;
import com.renvivel.ycf.funcam.ShareDialog2;
import com.renvivel.ycf.funcam.ShareHelper;
import com.renvivel.ycf.funcam.ShareHelper.ShareData;
import com.renvivel.ycf.kernelctrl.ShareActionProvider;
import com.renvivel.ycf.kernelctrl.status.StatusManager;
import com.renvivel.ycf.masteraccess.Exporter;
import com.renvivel.ycf.masteraccess.Exporter.VideoSaveInfo;
import com.renvivel.ycf.utility.DialogManager;
import com.renvivel.ycf.utility.ViewName;
import com.renvivel.ycf.widgetpool.dialogs.RateUsDialog;
import com.pf.common.guava.AbstractFutureCallback;
import com.pf.common.guava.FutureCallbacks;
import com.pf.common.objects.ObjectUtils;
import com.pf.common.utility.ActivityChecker;
import com.pf.common.utility.FileUtils2;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.dialogs.AlertDialog;

public final class FunPlayActivity extends NewBaseActivity {
  private static final String TAG = "FunPlayActivity";
  /**
   * Temporary video path from the intent, or "" when the extra is missing. An empty value disables
   * saving and skips setting the video URI, and finish deletes the file at this path.
   */
  private String videoPath;
  /**
   * Set from the system music volume in initVolume and flipped by the volume button; applyVolume
   * turns it into a player volume.
   */
  private boolean volumeOn = true;
  /**
   * Last recorded playback position in whole seconds; -1 until the player has been prepared.
   */
  private long lastPosition = -1;
  private VideoView videoView;
  private View saveButton;
  private View volumeButton;
  private View savingPanel;
  private View sharePanel;
  private View savedDialogView;
  /**
   * Set by shareTo so that coming back from a share target closes this screen. For the "more"
   * dialog it is cleared and then set again on dismissal from whether the dialog reports a share.
   */
  boolean finishOnResume;
  /**
   * Captured in onPrepared; while it is null, applyVolume can only show the volume button as
   * inactive.
   */
  private MediaPlayer mediaPlayer;
  ShareHelper shareManager;
  private VideoSaver videoSaver;

  /**
   * Limits sharing to single video/mp4 items; it is handed to the ShareHelper builder in
   * createShareManager.
   */
  private final ShareActionProvider shareActionProvider = new ShareActionProvider(this, ShareActionProvider.ShareFilterType.single, "video/mp4");

  private enum Status {
    BEGINNING,
    PLAYING,
    PAUSING,
    ENDING,
    SEEKING
  }

  private Status status = Status.BEGINNING;
  /**
   * setStatus copies the old status here on every change. For example, PLAYING followed by onPause
   * leaves status PAUSING and previousStatus PLAYING, which makes onResume restart playback.
   */
  private Status previousStatus = status;


  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // Saved state is not forwarded to the base class, so the screen is always rebuilt from the
    // intent.
    super.onCreate(null);
    Log.debug(TAG, "onCreate");
    setContentView(R.layout.activity_fun_play);
    StatusManager.getInstance().setViewName(ViewName.videoPlayView);
    CameraUtils.init(this);
    // The message-share button is shown only outside the China region.
    findViewById(R.id.makeupBcMessageButton).setVisibility(ShareHelper.isNonChinaRegion() ? View.VISIBLE : View.GONE);
    // setupViews must run before the null check below, because finish calls videoView.suspend.
    setStatus(Status.BEGINNING);
    setupViews();
    initVolume();
    shareManager = createShareManager();

    // Without the intent extra, videoPath is "", so finish deletes nothing and only closes the
    // screen.
    if (getSaveInfo() == null) {
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.debug(TAG, "onResume");
    // Clears the global current view while this screen is visible; onPause sets it back to this
    // screen's name.
    Globals.getInstance().setCurrentView(null);
    new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SHOW, YCF_SavingpageEvent.Mode.VIDEO).send();
    // True after shareTo, so returning from a share target app closes the screen instead of
    // resuming playback.
    if (finishOnResume) {
      finish();
    } else {
      StatusManager.getInstance().setViewName(ViewName.funPlayActivity);
      // Restarts only if playback was running at the moment pausePlayback set PAUSING. A pause
      // that was already PAUSING, such as share button and then onPause, leaves previousStatus
      // PAUSING, so playback is not restarted.
      if (previousStatus == Status.PLAYING) {
        startPlayback();
      }
    }
  }

  @Override
  protected void onPause() {
    Log.debug(TAG, "onPause");
    Globals.getInstance().setCurrentView(ViewName.funPlayActivity);
    pausePlayback();
    super.onPause();
  }

  @Override
  protected void onStop() {
    Log.debug(TAG, "onStop");
    // Also closes the screen once it is no longer visible while a share is pending, so it does not
    // stay behind the target app.
    if (finishOnResume) {
      finish();
    }
    super.onStop();
  }

  @Override
  public void handleBackPress() {
    // On the share panel, back returns to the saving panel and resumes playback instead of leaving
    // the screen.
    if (sharePanel.getVisibility() == View.VISIBLE) {
      startPlayback();
      showSavingPanel();
    } else {
      super.handleBackPress();
      YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.SAVING_PAGE_CANCEL);
      new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.BACK, YCF_SavingpageEvent.Mode.VIDEO).send();
    }
  }

  private VideoSaveInfo getSaveInfo() {
    // Returns null when the activity was started without this extra.
    return getIntent().getParcelableExtra("INTENT_VIDEO_SAVE_INFO");
  }

  private void setupViews() {
    // The rate-us counter goes up each time the preview screen is set up, before it is checked
    // whether to show the dialog.
    RateUsDialog.Mode.FUN_CAM_PREVIEW.incrementCount();
    if (RateUsDialog.Mode.FUN_CAM_PREVIEW.shouldShow()) {
      RateUsDialog.Mode.FUN_CAM_PREVIEW.show(this);
    }

    final ActivityChecker.Checker checker = ActivityChecker.of(this);

    findViewById(R.id.retakeButton).setOnClickListener(ActivityChecker.wrap(checker, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    }));

    VideoSaveInfo info = getSaveInfo();
    // Falls back to "" rather than null, so the TextUtils.isEmpty checks cover a missing extra.
    videoPath = (info != null) ? info.path : "";
    videoSaver = new VideoSaver(info);

    // Inflated once and reused. completeSave attaches it to a busy indicator for one second, and
    // onPrepared checks whether it is shown.
    savedDialogView = View.inflate(this, R.layout.image_saved_dialog, null);
    ((TextView) savedDialogView.findViewById(R.id.savedHintTextView)).setText(R.string.common_Saved);

    saveButton = findViewById(R.id.saveButton);
    saveButton.setOnClickListener(ActivityChecker.wrap(checker, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SAVE, YCF_SavingpageEvent.Mode.VIDEO).send();
        // With no temporary video the save event is still sent, but nothing else happens.
        if (TextUtils.isEmpty(videoPath)) {
          return;
        }

        // Paused first because the save moves the file and onSaved then points the view at the new
        // location.
        pausePlayback();

        // Repeated taps get the same cached future, so the file is moved only once. On success the
        // screen closes, and because the file was renamed away, finish's delete leaves the
        // exported copy in place.
        FutureCallbacks.addCallback(videoSaver.getSaveFuture(),
                                    ActivityChecker.wrap(ActivityChecker.of(FunPlayActivity.this),
                                                          new VideoSaveCallback() {
                                                            @Override
                                                            public void onSuccess(ShareHelper.ShareData result) {
                                                              YCF_LiveCamEvent.setSource(YCF_LiveCamEvent.Source.SAVING_PAGE_SAVE);
                                                              finish();
                                                            }
                                                          }));
      }
    }));

    videoView = (VideoView) findViewById(R.id.videoPlayView);
    videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
      @Override
      public void onPrepared(MediaPlayer mp) {
        Log.debug(TAG, "onPrepared");
        mediaPlayer = mp;
        applyVolume();
        // Resets the recorded position to the start for each newly prepared source.
        recordPosition(0);
        // Playback is not started automatically while savedDialogView is on screen, as it is
        // during the second after a save completes.
        if (!savedDialogView.isShown()) {
          startPlayback();
        }
      }
    });

    videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        Log.debug(TAG, "OnCompletionListener");
        // Loops the video: ENDING makes startPlayback seek to 0 as well, and the status then
        // becomes PLAYING with previousStatus ENDING.
        setStatus(Status.ENDING);
        updateProgress(0);
        videoView.seekTo(0);
        startPlayback();
      }
    });

    videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
      @Override
      public boolean onError(MediaPlayer mp, int type, int arg) {
        Log.error(TAG, "onError what=" + type + ", extra=" + arg);
        // Saving is disabled once playback fails; the dialog's OK then finishes the screen, which
        // also deletes the temporary file.
        saveButton.setEnabled(false);
        showErrorDialog();
        // Returning true tells the platform the error was handled, so the completion listener is
        // not called for it.
        return true;
      }

      private void showErrorDialog() {
        new AlertDialog.Builder(FunPlayActivity.this).setMessageRes(R.string.video_cannot_play_error)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    finish();
                  }
                })
                .show();
      }
    });

    savingPanel = findViewById(R.id.funCamSavingBottomPanel);
    sharePanel = findViewById(R.id.funCamShareBottomPanel);

    findViewById(R.id.videoControlView).setOnClickListener(ActivityChecker.wrap(checker,
                                                                                 new View.OnClickListener() {
                                                                                   @Override
                                                                                   public void onClick(View v) {
                                                                                     // On the saving panel, a tap restarts playback from
                                                                                     // BEGINNING, PAUSING or ENDING but does nothing
                                                                                     // while PLAYING. On the share panel it resumes
                                                                                     // playback and switches back to the saving panel.
                                                                                     if (savingPanel.getVisibility() == View.VISIBLE) {
                                                                                       resumeForStatus(status);
                                                                                     } else if (sharePanel.getVisibility() == View.VISIBLE) {
                                                                                       startPlayback();
                                                                                       showSavingPanel();
                                                                                     }
                                                                                   }
                                                                                 }));

    volumeButton = findViewById(R.id.volumeSwitcher);
    volumeButton.setOnClickListener(ActivityChecker.wrap(checker, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        volumeOn = !volumeOn;
        applyVolume();
      }
    }));

    // With an empty path no URI is set, so onPrepared never runs and the player stays null.
    if (!TextUtils.isEmpty(videoPath)) {
      setVideoPath(videoPath);
    }

    // These four fixed buttons call shareTo with an empty package name. Targets built by the share
    // manager call it through its listener with their own package name.
    for (final int viewId : new int[]{R.id.facebookButton, R.id.moreButton, R.id.makeupButton, R.id.makeupBcMessageButton}) {
      findViewById(viewId).setOnClickListener(ActivityChecker.wrap(checker, getThrottle().throttle(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          shareTo(viewId, "");
        }
      })));
    }

    findViewById(R.id.shareButton).setOnClickListener(ActivityChecker.wrap(checker, getThrottle().throttle(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SHARE_BTN, YCF_SavingpageEvent.Mode.VIDEO).send();
        pausePlayback();
        showSharePanel();
      }
    })));

    // Run last, after info has been read; a null info falls back to full screen height.
    adjustPreviewSize(info);
  }

  /**
   * Sizes the preview to screen width times the rotated aspect ratio, capped so that t90dp of
   * height stays free for the buttons. For a 1080×2160 screen, a 720×1280 video with rotation 0
   * gives ceil(1080*1280/720) = 1920. If t90dp is 270 px, that is capped to 1890.
   */
  private void adjustPreviewSize(VideoSaveInfo info) {
    View previewContainer = findViewById(R.id.previewContainer);
    ViewGroup.LayoutParams params = previewContainer.getLayoutParams();
    final int screenHeight = getResources().getDisplayMetrics().heightPixels;

    if (info == null) {
      params.height = screenHeight;
    } else {
      final float screenWidth = getResources().getDisplayMetrics().widthPixels;

      int rotationAdjustedWidth, rotationAdjustedHeight;
      // Both 90 and 270 swap width and height. For example, 1280×720 with rotation 90 becomes
      // 720×1280 and gives the same 1920.
      if (info.rotation % 180 == 0) {
        rotationAdjustedWidth = info.width;
        rotationAdjustedHeight = info.height;
      } else {
        rotationAdjustedWidth = info.height;
        rotationAdjustedHeight = info.width;
      }
      // The arithmetic is in float, so a zero width gives an infinite or NaN ratio instead of an
      // exception.
      params.height = (int) Math.ceil(screenWidth * rotationAdjustedHeight / rotationAdjustedWidth);
    }

    final float buttonHeight = getResources().getDimension(R.dimen.t90dp);
    // Caps any height at or above the free space, including the full-screen fallback.
    if (params.height >= screenHeight - buttonHeight) {
      params.height = (int) (screenHeight - buttonHeight);
    }
    previewContainer.setLayoutParams(params);
  }

  private void showSavingPanel() {
    savingPanel.setVisibility(View.VISIBLE);
    sharePanel.setVisibility(View.INVISIBLE);
  }

  private void showSharePanel() {
    savingPanel.setVisibility(View.INVISIBLE);
    sharePanel.setVisibility(View.VISIBLE);
  }

  private void initVolume() {
    // Starts muted when the system music stream volume is 0.
    volumeOn = !isSystemMuted();
    applyVolume();
  }

  private ShareHelper createShareManager() {
    // The target list depends on the region; picking a target calls shareTo with its view id and
    // package name, which usually falls through to the generic-app case.
    return ShareHelper.builder(this, findViewById(R.id.funCamShareBottomPanel), shareActionProvider)
            .setMaxCount(2)
            .setListener(new ShareHelper.ShareTargetListener() {
              @Override
              public void onTargetSelected(ShareHelper.ShareTarget target) {
                shareTo(target.viewId, target.packageName);
              }
            })
            .setMimeType("video/mp4")
            .setTargets(ShareHelper.isChinaRegion() ? ShareHelper.VIDEO_CHINA_TARGETS : ShareHelper.VIDEO_DEFAULT_TARGETS)
            .build();
  }

  private void setVideoPath(String path) {
    this.videoView.setVideoURI(Uri.parse(path));
  }

  /**
   * Seeks to 0 first after the end. The status becomes PLAYING only if isPlaying is true right
   * after start, so a call before preparation leaves the status as it was.
   */
  private void startPlayback() {
    if (status == Status.ENDING) {
      videoView.seekTo(0);
    }
    videoView.start();
    if (videoView.isPlaying()) {
      setStatus(Status.PLAYING);
    }
  }

  /**
   * Always records PAUSING, even if already paused, which overwrites previousStatus with PAUSING
   * on a second pause.
   */
  private void pausePlayback() {
    videoView.pause();
    setStatus(Status.PAUSING);
  }

  /**
   * PLAYING and SEEKING do nothing, so tapping the video never pauses it.
   */
  private void resumeForStatus(Status status) {
    switch (status) {
      case BEGINNING:
        startPlayback();
        break;
      case PAUSING:
        startPlayback();
        break;
      case ENDING:
        startPlayback();
        break;
      default:
        break;
    }
  }

  private void updateProgress(long currentPosition) {
    recordPosition(currentPosition);
  }

  private void recordPosition(long currentPosition) {
    // Truncates to whole seconds; for example, 1999 ms becomes 1.
    long position = TimeUnit.MILLISECONDS.toSeconds(currentPosition);
    if (lastPosition != position) {
      lastPosition = position;
    }
  }

  /**
   * Applies 1.0 or 0 to both channels. If the player is in a state that rejects setVolume, the
   * exception is logged and the button's state is left as it was.
   */
  private void applyVolume() {
    if (mediaPlayer != null) {
      float volume = volumeOn ? 1.0f : 0f;
      try {
        mediaPlayer.setVolume(volume, volume);
        volumeButton.setActivated(volumeOn);
      } catch (IllegalStateException ex) {
        Log.warn(TAG, "setVolume", ex);
      }
    } else {
      // Before the player is prepared, the button shows as inactive whatever volumeOn holds.
      volumeButton.setActivated(false);
    }
  }

  private void setStatus(Status status) {
    this.previousStatus = this.status;
    this.status = status;
  }

  @Override
  public void finish() {
    Log.debug(TAG, "finish");
    // Deletes the file at the temporary path. After a successful save it has been renamed, so
    // nothing remains there to delete.
    if (!TextUtils.isEmpty(videoPath)) {
      FileUtils2.delete(new File(videoPath));
    }
    // Releases the view's player when the screen closes.
    videoView.suspend();
    super.finish();
  }

  private boolean isSystemMuted() {
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
  }

  private void shareTo(int viewId, String packageName) {
    // Most targets close the screen on return. The "more" button clears the flag here, and its
    // dialog decides the value later.
    finishOnResume = true;
    final AbstractFutureCallback<ShareData> callback;
    switch (viewId) {
      case R.id.facebookButton:
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.FACEBOOK, YCF_SavingpageEvent.Mode.VIDEO).send();
        callback = createFacebookCallback();
        break;
      case R.id.moreButton:
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.SHARE_MORE, YCF_SavingpageEvent.Mode.VIDEO).send();
        callback = createMoreCallback();
        finishOnResume = false;
        break;
      case R.id.makeupButton:
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.YMK_BC, YCF_SavingpageEvent.Mode.VIDEO).send();
        callback = createBcCallback("BC_POST", CrossType.YCF_SHARE_FUNCAM);
        break;
      case R.id.makeupBcMessageButton:
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.BC_MESSAGE, YCF_SavingpageEvent.Mode.VIDEO).send();
        callback = createBcCallback("U_MESSAGE", CrossType.YCF_SHARE_FUNCAM_BCM);
        break;
      case R.id.instagramButton:
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.INSTAGRAM, YCF_SavingpageEvent.Mode.VIDEO).send();
        callback = createInstagramCallback(packageName);
        break;
      case R.id.weChatButton:
        new YCF_SavingpageEvent(YCF_SavingpageEvent.Operation.WECHAT, YCF_SavingpageEvent.Mode.VIDEO).send();
        callback = createWeChatCallback();
        break;
      case R.id.weChatMomentButton:
        // This case sends no tracking event, unlike the others.
        callback = createWeChatMomentCallback();
        break;
      default:
        // Any other view id, such as a share-manager target, uses the generic-app share with the
        // given package name.
        callback = createInstagramCallback(packageName);
        break;
    }

    // Every share waits on the same save future, so sharing also saves the video first. If the
    // save fails, VideoSaveCallback shows its error dialog.
    FutureCallbacks.addCallback(videoSaver.getSaveFuture(),
                                ActivityChecker.wrap(ActivityChecker.of(this),
                                                      callback));
  }

  /**
   * Base for all save callbacks. It shares the failure handling: an error dialog whose OK closes
   * the screen.
   */
  abstract class VideoSaveCallback extends AbstractFutureCallback<ShareData> {
    @Override
    public void onFailure(Throwable throwable) {
      Log.error(TAG, "VideoSaveCallback", throwable);
      new AlertDialog.Builder(FunPlayActivity.this)
              .setMessageRes(R.string.CAF_Message_Info_Save_Error)
              .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  finish();
                }
              })
              .create().show();
    }
  }

  private AbstractFutureCallback<ShareData> createFacebookCallback() {
    return new VideoSaveCallback() {
      @Override
      public void onSuccess(ShareData result) {
        shareFacebook(result);
      }

      public void shareFacebook(final ShareData data) {
        shareManager.shareToFacebook(data);
      }
    };
  }

  private AbstractFutureCallback<ShareData> createMoreCallback() {
    return new VideoSaveCallback() {
      @Override
      public void onSuccess(ShareData result) {
        showShareDialog(result);
      }

      public void showShareDialog(ShareData data) {
        final ShareDialog2 dialog = shareManager.createDialog(data, true);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialogInterface) {
            // Returning from the dialog closes the screen only if the dialog reports that a share
            // happened.
            finishOnResume = dialog.isShared();
          }
        });
      }
    };
  }

  private AbstractFutureCallback<ShareData> createInstagramCallback(final String packageName) {
    return new VideoSaveCallback() {
      @Override
      public void onSuccess(ShareData result) {
        shareInstagram(result);
      }

      public void shareInstagram(final ShareData data) {
        shareManager.shareToGenericApp(data, packageName);
      }
    };
  }

  private AbstractFutureCallback<ShareData> createBcCallback(final String target, final CrossType crossType) {
    return new VideoSaveCallback() {
      @Override
      public void onSuccess(ShareData result) {
        shareBcMessage(result);
      }

      public void shareBcMessage(final ShareData data) {
        // target is "BC_POST" or "U_MESSAGE" and is passed on together with the matching cross
        // type.
        shareManager.shareToYmk(data, target, crossType);
      }
    };
  }

  private AbstractFutureCallback<ShareData> createWeChatCallback() {
    return new VideoSaveCallback() {
      @Override
      public void onSuccess(ShareData result) {
        shareWeChat(result);
      }

      public void shareWeChat(ShareData data) {
        // Before sharing to WeChat, the saved media URI is uploaded, and the upload result is what
        // gets shared. The busy indicator is closed in onComplete, and an upload failure shows an
        // upload error.
        final BusySession busySession = showBusyIndicator();
        FutureCallbacks.addCallback(ShareHelper.uploadToBeautyCircle(data.mediaUri),
                                    ActivityChecker.wrap(ActivityChecker.of(FunPlayActivity.this), new AbstractFutureCallback<ShareData>() {
                                      @Override
                                      public void onSuccess(ShareData result) {
                                        onWeChatResult(result);
                                      }

                                      public void onWeChatResult(ShareData result) {
                                        shareManager.shareToWeChat(result);
                                      }

                                      @Override
                                      public void onFailure(Throwable throwable) {
                                        DialogManager.showUploadError(FunPlayActivity.this);
                                      }

                                      @Override
                                      public void onComplete() {
                                        busySession.close();
                                      }
                                    }));
      }
    };
  }

  private AbstractFutureCallback<ShareData> createWeChatMomentCallback() {
    return new VideoSaveCallback() {
      @Override
      public void onSuccess(ShareData result) {
        shareWeChatMoment(result);
      }

      public void shareWeChatMoment(ShareData data) {
        // Same upload-then-share flow as the WeChat callback, ending in a WeChat Moment share.
        final BusySession busySession = showBusyIndicator();
        FutureCallbacks.addCallback(ShareHelper.uploadToBeautyCircle(data.mediaUri),
                                    ActivityChecker.wrap(ActivityChecker.of(FunPlayActivity.this), new AbstractFutureCallback<ShareData>() {
                                      @Override
                                      public void onSuccess(ShareData result) {
                                        onWeChatMomentResult(result);
                                      }

                                      public void onWeChatMomentResult(ShareData result) {
                                        shareManager.shareToWeChatMoment(result);
                                      }

                                      @Override
                                      public void onFailure(Throwable throwable) {
                                        DialogManager.showUploadError(FunPlayActivity.this);
                                      }

                                      @Override
                                      public void onComplete() {
                                        busySession.close();
                                      }
                                    }));
      }
    };
  }

  /**
   * Created once per screen and caches one result future, so save and share requests after the
   * first do not move the file again.
   */
  private final class VideoSaver {
    private final VideoSaveInfo saveInfo;
    private final String videoPath;
    private SettableFuture<ShareData> resultFuture;

    private VideoSaver(VideoSaveInfo saveInfo) {
      this.saveInfo = saveInfo;
      this.videoPath = (saveInfo != null) ? saveInfo.path : "";
    }

    private String renameTempVideo() {
      String videoSavePath = Exporter.getVideoSavePath();
      Log.debug(TAG, "tempVideoPath=" + videoPath);
      Log.debug(TAG, "videoSavePath=" + videoSavePath);

      // Moves the file instead of copying it. renameTo returns false on failure, for example
      // across file systems, and the caller then gets null.
      if (!new File(videoPath).renameTo(new File(videoSavePath))) {
        Log.error(TAG, "Renaming temp file failed.");
        videoSavePath = null;
      }
      return videoSavePath;
    }

    ListenableFuture<ShareData> getSaveFuture() {
      // A missing temporary path gives a new failed future on each call; it is not cached.
      if (TextUtils.isEmpty(videoPath)) {
        return Futures.immediateFailedFuture(new IllegalArgumentException("Temporal video file is unavailable!!!"));
      }
      // Returns the cached future even if it already failed, so a failed rename is not retried.
      if (resultFuture != null) {
        return resultFuture;
      }

      // Created before the rename so that a rename failure can be reported through the same cached
      // future.
      resultFuture = SettableFuture.create();

      String videoSavePath = renameTempVideo();
      if (videoSavePath == null) {
        resultFuture.setException(new IOException("Renaming file failed!!!"));
        return resultFuture;
      }

      // Fall back to a media scan when exporting the video fails.
      if (!exportVideo(videoSavePath)) {
        // The scan finishes asynchronously and completes the future from its callback.
        scanMediaFile(videoSavePath);
      }
      return resultFuture;
    }

    /**
     * Registers the file with the original width and height but no rotation. Any Throwable returns
     * false and triggers the media-scan fallback, including a null URI and failures inside
     * onSaved.
     */
    private boolean exportVideo(String videoSavePath) {
      VideoSaveInfo info = new VideoSaveInfo.Builder().setPath(videoSavePath)
              .setWidth(saveInfo.width)
              .setHeight(saveInfo.height)
              .build();

      try {
        onSaved(videoSavePath, ObjectUtils.requireNonNullWithMessage(Exporter.saveVideo(info), "uri == null"));
        return true;
      } catch (Throwable ignored) {
      }
      return false;
    }

    private void scanMediaFile(final String videoSavePath) {
      final BusySession busySession = showBusyIndicator(0L, R.string.auto_beautifier_saving);
      // The scan callback runs off the UI thread, so closing the indicator and completing the save
      // go through runOnUiThread. The URI passed in may be null if the scan failed.
      MediaScannerConnection.scanFile(FunPlayActivity.this, new String[]{videoSavePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
        @Override
        public void onScanCompleted(final String path, final Uri uri) {
          Log.debug(TAG, "path=" + path);
          Log.debug(TAG, "uri=" + uri);
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              busySession.close();
              onSaved(path, uri);
            }
          });
        }
      });
    }

    private void onSaved(String videoSavePath, Uri uri) {
      // Re-points the view at the moved file, which prepares the video again.
      setVideoPath(videoSavePath);
      // Pairs a file URI for the new path with the media-store URI.
      completeSave(new ShareData(Uri.fromFile(new File(videoSavePath)), uri));
    }

    private void completeSave(final ShareData shareData) {
      // The busy indicator shows savedDialogView. After 1000 ms it is closed and the future is
      // set, which runs every waiting save or share callback.
      final BusyViewSession busyView = (BusyViewSession) showBusyIndicator(0L, 0);
      busyView.attachView(savedDialogView);
      Globals.postDelayedToMainThread(new Runnable() {
        @Override
        public void run() {
          busyView.close();
          resultFuture.set(shareData);
        }
      }, 1000);
    }
  }
}
