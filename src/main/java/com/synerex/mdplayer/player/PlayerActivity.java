/*
 * A full-screen video player that takes a media location from its intent, turns it into a
 * MediaItem and hands it to the LiveStreamPlayer view. A URL in the intent data goes through
 * processIntent and playUrl, which write VideoPath and Type extras onto the activity's own intent.
 * load reads those extras back. It resolves six-digit channel codes on a background server lookup
 * and takes local files from the VideoManager cache or by reading their metadata. Tapping the
 * player opens a control dialog, with a seek bar refreshed by a one-second timer, or an unlock
 * dialog while locked. Subtitles can come from a same-named .srt file, a file picker or the
 * Subscene fragments, and every route ends in controlSubtitle. Calls, leaving the app and onPause
 * all pause playback, and ads sit on the player for type-2 streams and in the controls otherwise.
 */
package com.synerex.mdplayer.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.livestream.engine.PlayEngine;
import com.livestream.engine.StreamInfo;
import com.livestream.view.LiveStreamPlayer;
import com.synerex.mdplayer.activity.BaseActivity;
import com.synerex.mdplayer.activity.MainApplication;
import com.synerex.mdplayer.controller.AdsManager;
import com.synerex.mdplayer.controller.AppFolder;
import com.synerex.mdplayer.controller.History;
import com.synerex.mdplayer.controller.ProVersionManager;
import com.synerex.mdplayer.controller.ServerConfig;
import com.synerex.mdplayer.controller.VideoManager;
import com.synerex.mdplayer.core.MediaItem;
import com.synerex.mdplayer.core.VideoItem;
import com.synerex.mdplayer.fragment.SubsceneMovieSearchFragment;
import com.synerex.mdplayer.fragment.SubsceneSubtitleFragment;
import com.synerex.mdplayer.fragment.VideoInfoWhenPlayFragment;
import com.synerex.mdplayer.subtitle.MovieItem;
import com.synerex.mdplayer.subtitle.SubtitleFormat;
import com.synerex.mdplayer.subtitle.SubtitleItem;
import com.synerex.mdplayer.subtitle.subscene.SubsceneMovieActivity;
import com.synerex.mdplayer.utils.AsyncTask;
import com.synerex.mdplayer.utils.CLog;
import com.synerex.mdplayer.utils.ConnectionManager;
import com.synerex.mdplayer.utils.DisplayUtils;
import com.synerex.mdplayer.utils.ScreenUtils;
import com.synerex.mdplayer.utils.SnackBarUtils;
import com.synerex.mdplayer.utils.StringUtils;
import com.synerex.mdplayer.utils.Toast;
import com.synerex.mdplayer.utils.Utils;
import com.msp.mplayer.gp.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Serves as its own listener for the player view, the control buttons, the seek bar, the subtitle
 * fragment, popup menus and ad callbacks, so onClick dispatches by view id across the player,
 * control-dialog and unlock-dialog views.
 */
public class PlayerActivity extends BaseActivity implements View.OnClickListener, LiveStreamPlayer.LiveStreamPlayerDelegate, SeekBar.OnSeekBarChangeListener,
		SubsceneSubtitleFragment.ISubtitleFragment, PopupMenu.OnMenuItemClickListener, AdsManager.AdsDelegate {
	String tag = PlayerActivity.class.getSimpleName();
	LiveStreamPlayer liveStreamPlayer;
	/**
	 * Kept from onCreate so restoreActivityState can read it after initUI has created the player.
	 */
	Bundle savedInstanceState;
	/**
	 * Refresh timer for the control dialog's seek bar. updateSeekbar replaces it each time it
	 * runs, and dismissPlayerControl and state code 3 cancel it and set it to null.
	 */
	Timer timerUpdateSeekbar;
	/**
	 * Item currently handed to the player. load replaces it and finishes the activity when it
	 * stays null, and most handlers use it without a null check.
	 */
	MediaItem mediaItem;
	/**
	 * Non-null only while the control dialog exists; its dismiss listener sets it back to null.
	 */
	Dialog dialogPlayerControl;
	/**
	 * While true, taps on the player open the unlock dialog instead of the controls; the lock
	 * button sets it and the unlock icon clears it.
	 */
	boolean bLocked;
	Dialog dialogUnlock;
	/**
	 * Child indexes in the vs_play_pause ViewSwitcher: index 0 shows the play button (used while
	 * paused), index 1 the pause button.
	 */
	private int ID_PLAY_BTN = 0, ID_PAUSE_BTN = 1;
	/**
	 * Bundle keys under which onSaveInstanceState stores stream info, passthrough and engine state
	 * for restoreActivityState.
	 */
	String KEY_STREAMINFO = "STREAMINFO", KEY_ENGINE_STATE = "ENGINE_STATE", KEY_PASSTHROUGH = "PASSTHROUGH";
	/**
	 * Created with the activity, so it runs on the main thread. Besides HIDE_NAVIGATIONBAR, it
	 * also runs the delayed runRemoveNotificationView posted by showNotification.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HandleEvent.HIDE_NAVIGATIONBAR:
				DisplayUtils.hideNavigationBar(PlayerActivity.this);
				break;
			}
			super.handleMessage(msg);
		}
	};

	private class HandleEvent {
		public static final int HIDE_NAVIGATIONBAR = 1;
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

		}
	};
	/**
	 * Registered for call-state changes in onCreate and detached in onDestroy. Ringing and
	 * off-hook both pause, and idle does nothing, so playback does not resume by itself after a
	 * call.
	 */
	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				// Incoming call: Pause music
				pauseMedia();
			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				// A call is dialing, active or on hold
				pauseMedia();
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};

	/**
	 * Pulls a URL from an intent and starts it. Browsable intents are URL-decoded once and passed
	 * through Utils.remakeUrl. Intents without categories use the data string as is. Intents with
	 * categories but no BROWSABLE give null. The result lets onCreate fall back to load() on
	 * extras the caller supplied.
	 */
	private String processIntent(Intent oIntent) {
		String url = null;
		if (oIntent != null) {
			if (oIntent.getCategories() != null) {
				if (oIntent.getCategories().contains(Intent.CATEGORY_BROWSABLE)) {
					url = oIntent.getDataString();
					if (url != null) {
						try {
							// URLDecoder throws on malformed escapes such as a stray %; the
							// undecoded string is then kept and still remade.
							url = URLDecoder.decode(url, "UTF-8");
						} catch (Exception e) {
							e.printStackTrace();
						}
						url = Utils.remakeUrl(url);
					}
				}
			} else {
				url = oIntent.getDataString();
				Log.i("info", "url = " + url);
			}
		}
		// Only non-blank URLs are played, but the caller still gets whatever was read.
		if (url != null && url.trim().length() != 0) {
			playUrl(url);
		}
		return url;
	}

	private void playUrl(String url) {
		if (url != null) {
			int type;
			if (url.toLowerCase().startsWith("file://")) {
				type = 0;
				url = url.replaceFirst("file://", "");
				try {
					url = URLDecoder.decode(url, "utf-8");
				} catch (UnsupportedEncodingException e) {
				}
			} else {
				type = 2;
			}
			liveStreamPlayer.bFirstToShowLoading = true;
			getIntent().putExtra("VideoPath", url);
			getIntent().putExtra("Type", type);
			load();
		} else {
			finish();
		}
	}

	/**
	 * Resolves a channel code to a stream URL on a background task. Channel.URL is used only when
	 * the JSON reply has Result equal to "Success", and then it is written to VideoPath and load
	 * runs again. An Integer reply from connectToServer, a null body, bad JSON or any other Result
	 * gives null, which ends in a toast and finish.
	 */
	private void processCode(String code) {
		AsyncTask task = new AsyncTask(PlayerActivity.this);
		task.setRunImmediately(true);
		task.setOnPreExcute(new AsyncTask.setOnPreExecute() {

			@Override
			public void onPreExucute(Object pram) {
				liveStreamPlayer.showLoading(true, "Getting URL");
			}
		});

		task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {

			@Override
			public void onComplete(int command, Activity controller, Object result) {
				if (result instanceof String) {
					// The Type extra is left untouched, so the resolved URL keeps the type set
					// earlier, which is 2 when it came through playUrl.
					getIntent().putExtra("VideoPath", (String) result);
					load();
				} else
					showRuntimeError("Failed to get URL");
			}
		});
		task.start(null, new AsyncTask.ITask() {

			@Override
			public Object executeTask(Object param) {
				// load only routes six-character strings accepted by StringUtils.isNumeric here,
				// so the code is appended without encoding.
				Object temp = ConnectionManager.connectToServer("http://media.example/livemedia/channel_v2/get_channel_by_code.php?Code=" + code, 30, 30);
				String s = null;
				if (!(temp instanceof Integer)) {
					String sJson = (String) temp;
					if (sJson != null) {
						try {
							JSONObject jObj = new JSONObject(sJson);

							if (jObj.getString("Result").equals("Success")) {
								s = jObj.getJSONObject("Channel").getString("URL");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				return s;
			}
		});
	}

	private boolean processLIVEProtocol(String url) {
		boolean bLive = true;
		if (url.toLowerCase().startsWith("live://")) {
			final String s = url.replaceFirst("live", "http");
			AsyncTask task = new AsyncTask(PlayerActivity.this);
			task.setOnPreExcute(new AsyncTask.setOnPreExecute() {

				@Override
				public void onPreExucute(Object pram) {
					liveStreamPlayer.showLoading(true, "Connecting");
				}
			});
			task.setOnCancelListener(new AsyncTask.setOnCancelListener() {

				@Override
				public void onCancelListener(Object param) {
					finish();
				}
			});
			task.setRunImmediately(true);
			task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {

				@Override
				public void onComplete(int command, Activity controller, Object result) {
					if (result instanceof String) {
						JSONObject obj;
						try {
							obj = new JSONObject((String) result);
							if (obj.getString("Result").equals("Success")) {
								String name = obj.getString("ChannelName");
								if (name != null) {
									getIntent().putExtra("Name", name);
									// Guards the case where no item exists when the reply arrives.
									if (mediaItem != null)
										mediaItem.setTitle(name);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
			task.start(s, new AsyncTask.ITask() {

				@Override
				public Object executeTask(Object param) {
					String s = (String) param;
					return ConnectionManager.connectToServer(s, 60, 60);
				}
			});
		} else {
			bLive = false;
		}
		return bLive;
	}

	/**
	 * load media
	 */
	private void load() {
		// Reads VideoPath and Type from the activity's intent, builds mediaItem and starts the
		// player. Local items may pick up a same-named .srt, and the activity result is set from
		// the item type. Every failure ends in showRuntimeError, which finishes.
		String url = getIntent().getStringExtra("VideoPath");
		if (url == null) {
			showRuntimeError("Failed to play this media");
			return;
		}

		// A six-character numeric path such as 123456 is a channel code. processCode calls load
		// again with the resolved URL, so this call stops here.
		if (StringUtils.isNumeric(url) && url.length() == 6) {
			processCode(url);
			return;
		}
		processLIVEProtocol(url);
		// A missing Type extra defaults to 0, the local case.
		int type = getIntent().getIntExtra("Type", 0);
		CLog.i(tag, "VIdeoPath=" + url + " Type=" + type);
		switch (type) {
		case 0: {
			// local; a missing file leaves no item, so the previous one isn't replayed
			mediaItem = null;
			File file = new File(url);
			if (file.exists()) {
				// Known files come from VideoManager's cache by path. Unknown ones are probed with
				// FFmpegMediaMetadataRetriever, registered, given a new history index, and the
				// cache is saved, so the next open finds them directly.
				mediaItem = VideoManager.getInstant().getVideoItem(file.getPath());

				if (mediaItem == null && new File(getIntent().getStringExtra("VideoPath")).exists()) {
					FFmpegMediaMetadataRetriever mmr = new FFmpegMediaMetadataRetriever();
					mediaItem = VideoItem.loadInfoFromFile(PlayerActivity.this, file, mmr);
					mmr.release();
					// The instanceof test also rejects a null result from loadInfoFromFile,
					// leaving mediaItem null and leading to the error below.
					if (mediaItem instanceof VideoItem) {
						VideoManager.getInstant().addVideo((VideoItem) mediaItem);
						History.getInstant().saveHistoryIndexOfItem(PlayerActivity.this, mediaItem.getUrl(), History.getInstant().getNewHistoryIndex(PlayerActivity.this));
						try {
							VideoManager.getInstant().saveVideoInfoToCache(PlayerActivity.this);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
			break;
		case 1:
		case 2: {
			// network
			mediaItem = new MediaItem(url, type);
			if (getIntent().getStringExtra("Name") != null)
				mediaItem.setTitle(getIntent().getStringExtra("Name"));
		}
			break;
		}
		if (mediaItem == null) {
			showRuntimeError("Failed to play this media");
			return;
		} else {
			if (mediaItem instanceof VideoItem && type == 0) {
				// Looks for a subtitle named after the title in the video's folder: a video titled
				// Clip in /movies gives /movies/Clip.srt. It is only attached when the item has no
				// subtitle yet and boolean preference "5" (default true) is on.
				File subFile = new File(((VideoItem) mediaItem).getPath().getParentFile(), mediaItem.getTitle() + ".srt");
				if (mediaItem.getSubtitleItem() == null) {
					if (PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).getBoolean("5", true)) {
						if (subFile.exists()) {
							CLog.i(tag,"load a subtitle in same video folder");
							mediaItem.setSubtitleItem(SubtitleItem.fromFile(subFile));
							try {
								// Saving the cache keeps the attached subtitle with the item for
								// later opens.
								VideoManager.getInstant().saveVideoInfoToCache(PlayerActivity.this);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			// The subtitle is not loaded into the player here; onStateChange code 2 does that
			// through controlSubtitle when preference "5" is on.
			liveStreamPlayer.play(mediaItem.getUrl(), mediaItem.getType());
		}
		// Type-2 items carry the ad on the player layout itself; other types show it inside the
		// control dialog (see showPlayerControl).
		if (mediaItem.getType() == 2) {
			showAds((RelativeLayout) findViewById(R.id.rl_player));
		}
		if (mediaItem.getType() == 2) {
			// Result code 3 for type 2 streams, RESULT_OK for everything else.
			setResult(3);
		} else
			setResult(RESULT_OK);
	}

	private void restoreActivityState() {
		// Does nothing on a fresh start. onCreate calls it after initUI has created the player and
		// before the intent is processed.
		if (savedInstanceState != null && liveStreamPlayer != null) {
			CLog.i(tag,"restoreActivityState");

			int engineState = savedInstanceState.getInt(KEY_ENGINE_STATE, 0);
			boolean passthrough = savedInstanceState.getBoolean(KEY_PASSTHROUGH, false);
			StreamInfo streamInfo = (StreamInfo) savedInstanceState.getSerializable(KEY_STREAMINFO);

			liveStreamPlayer.restoreEngineState(engineState);
			liveStreamPlayer.setStreamInfo(streamInfo);
			// Overrides the passthrough value that initUI read from preferences with the saved
			// one.
			liveStreamPlayer.setPassthrough(passthrough);

		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		CLog.i(tag,"onSaveInstanceState");

		outState.putSerializable(KEY_STREAMINFO, liveStreamPlayer.getStreamInfo());
		outState.putBoolean(KEY_PASSTHROUGH, liveStreamPlayer.isPassthrough());
		outState.putInt(KEY_ENGINE_STATE, liveStreamPlayer.getEngineState());
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CLog.i(tag,"onCreate");
		// Stored before anything else because restoreActivityState reads this field, not a
		// parameter.
		this.savedInstanceState = savedInstanceState;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);
		DisplayUtils.hideNavigationBar(this);
		initUI();
		restoreActivityState();
		// A URL in the intent data is played through playUrl; otherwise load uses VideoPath/Type
		// extras that the caller put on the intent.
		String oUrl = processIntent(getIntent());
		if (oUrl == null)
			load();

		// Ad callbacks and the call listener are hooked up after the first load attempt; onDestroy
		// removes the call listener and destroys the ad view.
		AdsManager.getInstant().setDelegate(this);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	private void initUI() {
		// The player is sized to the full screen and fills rl_player. Its id lets onClick
		// recognise taps on it.
		liveStreamPlayer = new LiveStreamPlayer(this, ScreenUtils.widthScreen(this), ScreenUtils.heightScreen(this), false);
		liveStreamPlayer.setId(R.id.livestreamplayerid);
		liveStreamPlayer.setDelegate(this);
		liveStreamPlayer.setOnClickListener(this);
		// The decoder index is stored as a string under preference "6" by
		// showDecoderSelectorDialog, hence Integer.valueOf. Passthrough is boolean preference "4",
		// default false.
		liveStreamPlayer.setDecoder(Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(this).getString("6", "0")));
		liveStreamPlayer.setPassthrough(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("4", false));
		((RelativeLayout) findViewById(R.id.rl_player)).addView(liveStreamPlayer, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		CLog.i(tag,"onNewIntent");

		// setIntent is never called, so processIntent writes into the original intent from
		// getIntent(). load reads that same intent, so the new URL is still picked up.
		processIntent(intent);
	}

	@Override
	protected void onResume() {
		CLog.i(tag,"onResume");
		super.onResume();
	}

	@Override
	protected void onStop() {
		CLog.i(tag,"onStop");
		super.onStop();
	}

	@Override
	protected void onPause() {
		CLog.i(tag,"onPause");
		super.onPause();
		// Closing the controls also stops the seek-bar timer before playback pauses.
		dismissPlayerControl();
		pauseMedia();
	}

	/**
	 * Mutes or unmutes the system, ring, notification and DTMF streams together.
	 */
	private void muteSound(boolean b) {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, b);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_RING, b);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_NOTIFICATION, b);
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_DTMF, b);
	}

	/**
	 * Shows a short toast and closes the player; used for unrecoverable load failures.
	 */
	private void showRuntimeError(String s) {
		Toast.show(this, s, 0);
		finish();
	}

	/**
	 * Modal error dialog that, unlike showRuntimeError, keeps the activity open.
	 */
	private void showError(String s) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Error");
		builder.setMessage(s);
		builder.setPositiveButton("Ok", null);
		builder.create().show();
	}

	/*
	 * Unlock dialog
	 */

	private void dismissUnlockDialog() {
		if (dialogUnlock != null && dialogUnlock.isShowing())
			dialogUnlock.dismiss();
	}

	/*
	 * notification
	 */

	private void showNotification(String txt) {
		// Overlays a short text label on the player, reusing and raising an existing overlay or
		// inflating one. Its removal is rescheduled for one second later, so rapid calls, such as
		// during seek-bar dragging, keep one label until a second after the last call.
		View layout = findViewById(R.id.rl_notification);
		if (layout == null) {
			layout = View.inflate(this, R.layout.layout_player_notification, null);
			((RelativeLayout) findViewById(R.id.rl_player)).addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		} else
			layout.bringToFront();
		((TextView) layout.findViewById(R.id.tv_info)).setText(txt);
		// Cancelling first restarts the one-second window instead of stacking removals.
		handler.removeCallbacks(runRemoveNotificationView);
		handler.postDelayed(runRemoveNotificationView, 1000);

	}

	private Runnable runRemoveNotificationView = new Runnable() {
		@Override
		public void run() {
			removeNotificationView();
		}
	};

	private void removeNotificationView() {
		((RelativeLayout) findViewById(R.id.rl_player)).removeView(findViewById(R.id.rl_notification));
	}

	/*
	 * unlock dialog
	 */
	private void showUnlockDialog() {
		// The unlock icon is routed to onClick, where iv_unlock clears bLocked. A tap anywhere
		// else only dismisses the dialog and leaves the screen locked.
		View layout = View.inflate(this, R.layout.layout_player_unlock, null);
		layout.findViewById(R.id.iv_unlock).setOnClickListener(this);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissUnlockDialog();
			}
		});
		dialogUnlock = new Dialog(this, R.style.PlayerControl);
		dialogUnlock.setCancelable(true);
		dialogUnlock.setContentView(layout);
		dialogUnlock.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				DisplayUtils.hideNavigationBar(PlayerActivity.this);
				// Clearing the field on every dismissal lets dismissUnlockDialog treat null as
				// nothing shown.
				dialogUnlock = null;
			}
		});
		dialogUnlock.show();
	}

	/*
	 * Player Control
	 */

	private void showPlayerControl() {
		// Rebuilds the control dialog from scratch on each call; nothing is shown unless the
		// player is playing.
		if (dialogPlayerControl != null)
			dismissPlayerControl();
		if (!liveStreamPlayer.isPlaying())
			return;
		final RelativeLayout layout = (RelativeLayout) View.inflate(this, R.layout.layout_player_control, null);
		layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismissPlayerControl();
			}
		});
		// Non-stream items carry the ad inside the controls; type 2 already has it on the player
		// from load.
		if (mediaItem.getType() != 2)
			showAds(layout);
		dialogPlayerControl = new Dialog(this, R.style.PlayerControl);
		dialogPlayerControl.setCancelable(true);
		dialogPlayerControl.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back is forwarded to onBackPressed, and returning false lets the cancelable
				// dialog also handle it and dismiss itself.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					onBackPressed();
				}
				return false;
			}
		});
		dialogPlayerControl.setContentView(layout);
		dialogPlayerControl.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				DisplayUtils.hideNavigationBar(PlayerActivity.this);
				if (dialogPlayerControl != null) {
					if (layout != null) {
						// The shared adsView is detached so showAds can add it to the next
						// dialog's layout; adding a view that still has a parent throws.
						layout.removeView(adsView);
					}
					dialogPlayerControl = null;
				}
			}
		});
		dialogPlayerControl.show();
		// Posted to the layout's queue so the controls are filled after the dialog has shown its
		// content.
		layout.post(new Runnable() {
			@Override
			public void run() {
				updatePlayerControl(layout);
			}
		});
	}

	/**
	 * Binds every control to this activity's onClick and syncs state. The play/pause switcher
	 * follows the engine's pause flag. The decoder label comes from R.array.decoders at the
	 * player's decoder index. Progress is shown only for non-type-2 items, and the subtitle button
	 * is active only for type 0. pauseMedia also calls it to refresh an open dialog.
	 */
	private void updatePlayerControl(final View view) {
		String[] arrayDecoder = getResources().getStringArray(R.array.decoders);
		((TextView) view.findViewById(R.id.tv_title)).setText(mediaItem.getTitle());
		view.findViewById(R.id.iv_back).setOnClickListener(this);
		view.findViewById(R.id.iv_more).setOnClickListener(this);
		view.findViewById(R.id.iv_lock).setOnClickListener(this);
		view.findViewById(R.id.iv_previous).setOnClickListener(this);
		view.findViewById(R.id.iv_forward).setOnClickListener(this);
		view.findViewById(R.id.iv_adjust_screen).setOnClickListener(this);
		view.findViewById(R.id.iv_play).setOnClickListener(this);
		view.findViewById(R.id.iv_pause).setOnClickListener(this);
		((SeekBar) view.findViewById(R.id.seekbar)).setOnSeekBarChangeListener(this);
		view.findViewById(R.id.tv_decoder).setOnClickListener(this);
		((ViewSwitcher) view.findViewById(R.id.vs_play_pause)).setDisplayedChild(liveStreamPlayer.getEngine().isPausing() ? ID_PLAY_BTN : ID_PAUSE_BTN);
		((TextView) view.findViewById(R.id.tv_decoder)).setText(arrayDecoder[liveStreamPlayer.getDecoder()]);
		if (mediaItem.getType() != 2) {
			view.findViewById(R.id.progress_overlay).setVisibility(View.VISIBLE);
			updateSeekbar(view);
		} else
			view.findViewById(R.id.progress_overlay).setVisibility(View.GONE);
		if (mediaItem.getType() == 0)
			view.findViewById(R.id.iv_subtitle).setOnClickListener(this);
		else
			view.findViewById(R.id.iv_subtitle).setVisibility(View.GONE);
	}

	/**
	 * Seek bar units are whole seconds, with max the duration and progress the current time, both
	 * truncated. At 125.7 s of 300.2 s progress is 125 of 300, and the labels come from
	 * convertMS(125700) and convertMS(300200).
	 */
	private void updateSeekbar(final View view) {
		final TextView tvPlayTime = (TextView) view.findViewById(R.id.tv_playing_time);
		final TextView tvEntireTime = (TextView) view.findViewById(R.id.tv_total_time);
		final SeekBar seekbar = (SeekBar) view.findViewById(R.id.seekbar);
		final PlayEngine engine = liveStreamPlayer.getEngine();
		float playTime = engine.getCurrentTime();
		final float entireTime = engine.getCurrentDuration();
		tvPlayTime.setText(StringUtils.convertMS((int) (playTime * 1000)));
		tvEntireTime.setText(StringUtils.convertMS((int) (entireTime * 1000)));
		seekbar.setMax((int) entireTime);
		seekbar.setProgress((int) playTime);
		// Cancelling any earlier timer keeps one refresh loop per dialog.
		if (timerUpdateSeekbar != null)
			timerUpdateSeekbar.cancel();
		timerUpdateSeekbar = new Timer();
		// Ticks every second starting at once. The timer thread posts view updates to the UI
		// thread, because views must only be touched there.
		timerUpdateSeekbar.schedule(new TimerTask() {

			@Override
			public void run() {
				// stop updating once the engine is no longer playing
				if (engine.getEngineState() != 2) {
					if (timerUpdateSeekbar != null)
						timerUpdateSeekbar.cancel();
				}

				Runnable runUpdateSeekbarInterface = new Runnable() {

					@Override
					public void run() {
						int play = (int) engine.getCurrentTime();
						seekbar.setProgress(play);
						tvPlayTime.setText(StringUtils.convertMS(play * 1000));
						// Reaching the truncated duration also ends the loop.
						if (play == seekbar.getMax()) {
							if (timerUpdateSeekbar != null)
								timerUpdateSeekbar.cancel();
						}
					}
				};
				runOnUiThread(runUpdateSeekbarInterface);
			}
		}, 0, 1000);
	}

	private void dismissPlayerControl() {
		// Both steps check for null, so it can be called when no controls are shown.
		if (dialogPlayerControl != null && dialogPlayerControl.isShowing())
			dialogPlayerControl.dismiss();
		if (timerUpdateSeekbar != null) {
			timerUpdateSeekbar.cancel();
			timerUpdateSeekbar = null;
		}
	}

	/*
	 * delegate from livestream player
	 */
	@Override
	public void onFailed(LiveStreamPlayer liveStreamPlayer, int errorCode, String msg) {
		// Failures without a message are ignored. With one, the activity finishes and the toast
		// uses the application context so it outlives the activity.
		if (msg != null) {
			finish();
			Toast.show(getApplicationContext(), msg, 0);
		}
	}

	@Override
	public void onStateChange(LiveStreamPlayer livestreamplayer, int code, String msg) {
		CLog.i(tag,"onStateChange with Code: " + code + " and msg: " + msg);
		// Code 2 is the state updateSeekbar and the seek handlers treat as playing; it reloads the
		// item's subtitle when preference "5" is on. Code 3 stops the seek-bar timer. Code 0
		// closes the player unless a next command is queued.
		switch (code) {
		case 2:
			boolean usePreviousSubtitle = PreferenceManager.getDefaultSharedPreferences(PlayerActivity.this).getBoolean("5", true);
			if (usePreviousSubtitle) {
				controlSubtitle(true);
			}
			break;
		}
		switch (code) {
		case 3: {
			if (timerUpdateSeekbar != null) {
				timerUpdateSeekbar.cancel();
				timerUpdateSeekbar = null;
			}
		}
			break;
		}
		if (code == 0 && liveStreamPlayer.getNextCommand() == null) {
			finish();
			// A message of "eof file" or an empty one closes the player silently; any other
			// message is shown.
			if (msg != null && msg.length() > 0 && !msg.equals("eof file")) {
				Toast.show(getApplicationContext(), msg, 0);
			}
		}
	}

	@Override
	public void onVideoInfoUpdate(LiveStreamPlayer livestreamplayer) {
		// Copies size, channels, bit rate and sample rate onto mediaItem for the info fragment.
		// Duration is copied only when positive, so a stream reporting 0 does not wipe a known
		// duration.
		StreamInfo streamInfo = livestreamplayer.getEngine().getStreamInfo();
		if (streamInfo != null) {
			mediaItem.setWidth(streamInfo.widthVideo);
			mediaItem.setHeight(streamInfo.heightVideo);
			mediaItem.setChannels(streamInfo.channels);
			mediaItem.setBitRate(streamInfo.bit_rate);
			mediaItem.setSampleRate(streamInfo.samplerate);
			if (streamInfo.duration > 0) {
				mediaItem.setDuration(streamInfo.duration);
			}
		}

	}

	@Override
	public void onClick(View view) {
		// Ids not listed here are ignored.
		switch (view.getId()) {
		case R.id.livestreamplayerid:
			if (bLocked)
				showUnlockDialog();
			else
				showPlayerControl();
			break;
		case R.id.iv_back:
			dismissPlayerControl();
			exit();
			break;
		case R.id.iv_more:
			dismissPlayerControl();
			showVideoInfo();
			break;
		case R.id.tv_decoder:
			showDecoderSelectorDialog();
			break;
		case R.id.iv_subtitle: {
			// Only VideoItems get subtitles. An attached subtitle opens the enable/disable dialog;
			// otherwise a popup with search and file options opens, anchored to the button.
			if (mediaItem instanceof VideoItem) {
				VideoItem videoItem = (VideoItem) mediaItem;
				if (videoItem.getSubtitleItem() != null) {
					showSubtitleDialog();
				} else
					showSubtitlesOption(view);
			}
		}
			break;
		case R.id.iv_lock:
			// Locking hides the controls; later taps on the player go to showUnlockDialog.
			bLocked = true;
			dismissPlayerControl();
			showNotification("Locked");
			break;
		case R.id.iv_adjust_screen:
			// changeViewType moves to the next view type, and the label names the new one: 0
			// Stretch, 1 Crop, 2 Best Fit.
			liveStreamPlayer.changeViewType();
			switch (liveStreamPlayer.getViewType()) {
			case 0:
				showNotification("Stretch");
				break;
			case 1:
				showNotification("Crop");
				break;
			case 2:
				showNotification("Best Fit");
				break;
			}
			break;
		case R.id.iv_previous: {
			dismissPlayerControl();
			changePlayback(false);
		}
			break;
		case R.id.iv_forward: {
			dismissPlayerControl();
			changePlayback(true);
		}
			break;
		case R.id.iv_play:
		case R.id.iv_pause: {
			// The clicked button's parent is the vs_play_pause switcher. It is flipped to the
			// opposite button before the engine is paused or resumed.
			if (liveStreamPlayer.getEngine().isPausing()) {
				((ViewSwitcher) view.getParent()).setDisplayedChild(ID_PAUSE_BTN);
				liveStreamPlayer.getEngine().setPauseEngine(false);
			} else {
				((ViewSwitcher) view.getParent()).setDisplayedChild(ID_PLAY_BTN);
				liveStreamPlayer.getEngine().setPauseEngine(true);
			}
		}
			break;
		case R.id.iv_unlock:
			bLocked = false;
			dismissUnlockDialog();
			showNotification("Unlocked");
			break;
		}

	}

	/**
	 * Asks VideoManager for the neighbouring video of the current VideoItem. Network items have
	 * none and always get "No more".
	 */
	private void changePlayback(boolean isNext) {
		VideoItem newItem = null;
		if (mediaItem instanceof VideoItem) {
			newItem = VideoManager.getInstant().changeVideo(this, (VideoItem) mediaItem, isNext);
		}
		if (newItem == null)
			SnackBarUtils.show(this, "No more");
		else {
			dismissPlayerControl();
			SnackBarUtils.show(this, newItem.getTitle());
			nextMedia(newItem);
		}
	}

	/**
	 * Reuses the intent hand-off: VideoPath and Type are overwritten, then load replaces mediaItem
	 * and restarts the player.
	 */
	private void nextMedia(final MediaItem newItem) {
		getIntent().putExtra("VideoPath", newItem.getUrl());
		getIntent().putExtra("Type", newItem.getType());
		load();
	}

	private void showDecoderSelectorDialog() {
		final String[] arrayDecoder = getResources().getStringArray(R.array.decoders);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Decoder");
		// Choosing a different index switches the decoder at once, stores it as a string under
		// preference "6" (read back by initUI) and refreshes the label in open controls. Choosing
		// the current index only closes the dialog.
		builder.setSingleChoiceItems(arrayDecoder, liveStreamPlayer.getDecoder(), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which != liveStreamPlayer.getDecoder()) {
					liveStreamPlayer.changeDecoder(which);
					PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstant()).edit().putString("6", String.valueOf(which)).commit();
					if (dialogPlayerControl != null && dialogPlayerControl.isShowing()) {
						TextView tvDecoder = (TextView) dialogPlayerControl.findViewById(R.id.tv_decoder);
						if (null != tvDecoder) {
							tvDecoder.setText(arrayDecoder[liveStreamPlayer.getDecoder()]);
						}
					}
				}
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onBackPressed() {
		com.livestream.utils.CLog.i(tag, "onBackPressed");
		// While the engine state is not 0, Back only stops playback through exit; once it is 0,
		// the default Back finishes the activity.
		if (liveStreamPlayer.getEngineState() != 0) {
			exit();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onUserLeaveHint() {
		CLog.i(tag,"onUserLeaveHint");
		super.onUserLeaveHint();
		// Leaving with Home pauses here as well as in onPause.
		pauseMedia();
	}

	private void pauseMedia() {
		// Only a playing, unpaused player is paused. An open control dialog is then refreshed so
		// its switcher shows the play button.
		if (liveStreamPlayer.isPlaying() && !liveStreamPlayer.isPausing()) {
			/* pause */
			liveStreamPlayer.getEngine().setPauseEngine(true);
			if (dialogPlayerControl != null)
				updatePlayerControl(dialogPlayerControl.findViewById(R.id.rl_player_control));
		}
	}

	@Override
	protected void onDestroy() {
		CLog.i(tag,"onDestroy");
		// Releases the player first, then unregisters the receiver, stops call-state updates and
		// destroys the ad view.
		liveStreamPlayer.onDestroy();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		AdsManager.getInstant().destroyAdsView();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 4 comes from findSubtitleFromSdcard. The picked path, lowercased, must end with
		// an entry of SubtitleFormat.supported; /Download/Clip.SRT passes if the list holds srt.
		if (requestCode == 4 && data != null && data.getData() != null) {
			String picker = data.getData().getPath();
			boolean bAccept = false;
			if (picker != null) {
				for (String s : SubtitleFormat.supported) {
					if (picker.toLowerCase().endsWith(s)) {
						bAccept = true;
						break;

					}
				}
			}
			if (bAccept) {
				String subPath = data.getData().getPath();
				// The content picker hands a content URI, not a file path, so the picked file is
				// copied into the subtitle cache under its name.
				if ("content".equals(data.getData().getScheme())) {
					File copy = new File(AppFolder.PATH_SUBTITLE_CACHE, new File(subPath).getName());
					try (InputStream in = getContentResolver().openInputStream(data.getData()); OutputStream out = new FileOutputStream(copy)) {
						ConnectionManager.copy(in, out, -1, null);
					} catch (IOException e) {
						e.printStackTrace();
					}
					// From here on the subtitle is read from the cached copy.
					subPath = copy.getPath();
				}
				CLog.i(tag,"picker sub file:" + subPath);
				// The new subtitle replaces any previous one and is loaded at once, and the cache
				// is saved so it is remembered.
				mediaItem.setSubtitleItem(new SubtitleItem(new File(subPath)));
				controlSubtitle(true);
				try {
					VideoManager.getInstant().saveVideoInfoToCache(this);
				} catch (IOException e) {
				}
			} else {
				SnackBarUtils.show(this, "This subtitle file is unsupported");
			}
		}
	}

	/**
	 * Stops only when the player reports it can stop; otherwise the back button and Back do
	 * nothing here.
	 */
	private void exit() {
		if (liveStreamPlayer.canStop()) {
			liveStreamPlayer.stop();
		}
	}

	/*
	 * seekbar trackingtouch listener
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Fires for timer updates as well as drags. While the engine state is 2, the label shows
		// the time in whole seconds, and during a user drag the overlay shows it too.
		if (dialogPlayerControl != null && liveStreamPlayer.getEngineState() == 2) {
			TextView tvPlayTime = (TextView) dialogPlayerControl.findViewById(R.id.tv_playing_time);
			if (tvPlayTime != null) {
				tvPlayTime.setText(StringUtils.convertMS(progress * 1000));
			}
			if (bOnTouchMode)
				showNotification(StringUtils.convertMS(progress * 1000));
		}
	}

	/**
	 * True between the start and stop of a user drag, so timer-driven changes do not show the
	 * overlay.
	 */
	private boolean bOnTouchMode = false;

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		bOnTouchMode = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		bOnTouchMode = false;
		PlayEngine engine = liveStreamPlayer.getEngine();
		int playingState = 2;
		if (liveStreamPlayer.getEngineState() == playingState) {
			int progress = seekBar.getProgress();
			// Seeks by fraction of the bar: progress 90 of max 300 gives seekTo(0.3).
			float percent = (float) progress / seekBar.getMax();
			engine.seekTo(percent);
			((TextView) dialogPlayerControl.findViewById(R.id.tv_playing_time)).setText(StringUtils.convertMS(progress * 1000));
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Only player_more_info is acted on; every item is reported as handled.
		switch (item.getItemId()) {
		case R.id.player_more_info: {
			dismissPlayerControl();
			showVideoInfo();
		}
			break;

		}
		return true;
	}

	private void showVideoInfo() {
		// An existing info fragment just gets the current item. Otherwise a new one is added over
		// the player with the item as its argument, and commitAllowingStateLoss lets this run
		// after state has been saved.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(VideoInfoWhenPlayFragment.class.getName());
		if (frag instanceof VideoInfoWhenPlayFragment) {
			((VideoInfoWhenPlayFragment) frag).update(mediaItem);
		} else {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out);
			Fragment newFrag = new VideoInfoWhenPlayFragment();
			Bundle bundle = new Bundle();
			bundle.putSerializable("MediaItem", mediaItem);
			newFrag.setArguments(bundle);
			transaction.add(R.id.rl_player, newFrag, VideoInfoWhenPlayFragment.class.getName()).commitAllowingStateLoss();
		}
	}

	public void searchSubsceneMovie() {
		// Opens the separate search activity for the current item's URL, unlike the in-player
		// fragment that showSubsceneMovieSearch adds.
		Intent i = new Intent(this, SubsceneMovieActivity.class);
		i.putExtra("VideoPath", mediaItem.getUrl());
		startActivity(i);
	}

	/*
	 * Ads
	 */
	View adsView;
	/**
	 * Cleared once the user visits the ad's website; showAds adds no new ad for the rest of this
	 * activity.
	 */
	private boolean bShowAds = true;

	private void showAds(RelativeLayout layout) {
		// Pro users never see ads. Otherwise the shared ad goes at the player's bottom right for
		// type 2, or centred below the control top bar; a layout that already holds fl_ads_id only
		// has it shown and raised.
		if (ProVersionManager.getInstant().bPro) {
			return;
		}
		if (layout.findViewById(R.id.fl_ads_id) == null && bShowAds) {
			// One ad view is created and reused across dialogs until dismissAds drops it.
			if (adsView == null)
				adsView = AdsManager.getInstant().getAdsView();
			if (adsView != null) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (mediaItem.getType() == 2) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				} else {
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					lp.addRule(RelativeLayout.BELOW, R.id.rl_player_control_top);
				}
				try {
					layout.addView(adsView, lp);
				} catch (IllegalStateException ex) {
					// A view that still has a parent cannot be added, so the ad is torn down
					// entirely.
					dismissAds();
				}
			} else {
				CLog.i(tag,"create adsview failed");
			}
		} else if (layout.findViewById(R.id.fl_ads_id) != null) {
			layout.findViewById(R.id.fl_ads_id).setVisibility(View.VISIBLE);
			layout.findViewById(R.id.fl_ads_id).bringToFront();
		}
	}

	private void dismissAds() {
		// Detaches adsView from where showAds put it: the player layout for type 2, or the open
		// control dialog otherwise. The next showAds fetches a new view.
		AdsManager.getInstant().destroyAdsView();
		RelativeLayout parent = null;
		if (mediaItem.getType() == 2) {
			parent = (RelativeLayout) findViewById(R.id.rl_player);
		} else {
			if (dialogPlayerControl != null)
				parent = (RelativeLayout) dialogPlayerControl.findViewById(R.id.rl_player_control);
		}
		if (parent != null)
			parent.removeView(adsView);
		adsView = null;
	}

	@Override
	public void onAdsClick(AdsManager adsManager, boolean isVisitWebsite) {
		// Visiting the website stops further ads; any ad click removes the current one.
		if (isVisitWebsite)
			bShowAds = false;
		dismissAds();
	}

	@Override
	public void onNextAds(AdsManager adsManager) {
	}

	/*
	 * Subtitle
	 */
	private void showSubtitleDialog() {
		dismissPlayerControl();
		// Lists the attached subtitle and Disable, preselecting by whether the player currently
		// has a subtitle. The buttons lead to online search and the file picker.
		String subName = mediaItem.getSubtitleItem().sTitle;

		String[] subArray = { subName, "Disable" };
		int selectedIndex = liveStreamPlayer.isSubtitleAvailable() ? 0 : 1;
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Subtitle").setSingleChoiceItems(subArray, selectedIndex, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					controlSubtitle(true);
				} else {
					controlSubtitle(false);
				}
				dialog.dismiss();
			}
		}).setPositiveButton("Search Sub", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				searchSubtitle();
			}
		}).setNegativeButton("Sub File", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				findSubtitleFromSdcard();
			}
		}).create();
		dialog.show();
	}

	private void controlSubtitle(final boolean enable) {
		// Enabling loads the item's subtitle file on a background task, first with a null charset
		// and then as UTF-16 if that fails. The toast and initSubtitleView run on completion. With
		// no subtitle nothing happens; disabling clears at once.
		if (enable) {
			if (mediaItem.getSubtitleItem() != null) {
				AsyncTask task = new AsyncTask(PlayerActivity.this);
				task.setOnCompleteTaskListener(new AsyncTask.setOnCompeteTask() {
					@Override
					public void onComplete(int command, Activity controller, Object result) {
						boolean success = (Boolean) result;
						if (success) {
							Toast.show(getApplicationContext(), "Subtitle added", 0);
							liveStreamPlayer.initSubtitleView();
						} else {
							Toast.show(getApplicationContext(), "Failed to add the subtitle(only UTF-8/UTF-16 SRT file is supported)", 1);
						}
					}
				});
				task.start(null, new AsyncTask.ITask() {

					@Override
					public Object executeTask(Object param) {
						boolean result = liveStreamPlayer.setSubtitleFile(mediaItem.getSubtitleItem().sLocalFile.getPath(), null);
						if (!result) {
							result = liveStreamPlayer.setSubtitleFile(mediaItem.getSubtitleItem().sLocalFile.getPath(), "UTF-16");
						}
						return result;
					}
				});

			}
		} else {
			liveStreamPlayer.clearSubtitle();
		}
	}

	private void findSubtitleFromSdcard() {
		// Prefers the PICK_FILE action starting at external storage; both routes use request code
		// 4, handled in onActivityResult.
		Intent intent = new Intent("org.openintents.action.PICK_FILE");
		File storageDir = new File(Environment.getExternalStorageDirectory().getPath());
		intent.setData(Uri.fromFile(storageDir));
		intent.putExtra("org.openintents.extra.TITLE", "Select subtitle file");
		intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(R.string.open));
		PackageManager packageManager = getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// Checked first because starting an intent that nothing handles would throw.
		if (list.size() > 0) {
			startActivityForResult(intent, 4);
		} else {
			// If the OI file picker is missing, fall back to the default content picker
			Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
			getContentIntent.setType("*/*");
			getContentIntent.addCategory(Intent.CATEGORY_OPENABLE);

			try {
				startActivityForResult(getContentIntent, 4);
			} catch (ActivityNotFoundException ex) {
				Log.i(tag,"No file picker found on system");
				android.widget.Toast.makeText(this, "No file picker was found on the system", android.widget.Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void searchSubtitle() {
		// Non-pro users see an upgrade prompt instead when the server config's bShowUpgradeItem is
		// 1; otherwise the in-player search opens.
		if (!ProVersionManager.getInstant().bPro && ServerConfig.item.bShowUpgradeItem == 1) {
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Upgrade").setMessage("Please upgrade to Pro version to download  the various subtitles")
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ProVersionManager.getInstant().upgradeProVersionByPaypal(PlayerActivity.this);
						}
					}).setNegativeButton("Cancel", null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					DisplayUtils.hideNavigationBar(PlayerActivity.this);
				}
			});
			dialog.show();
			return;
		}

		showSubsceneMovieSearch();
	}

	@Override
	public void showSubsceneMovieSearch() {
		// Also reachable through the subtitle fragment's interface. A hidden search fragment is
		// shown again; otherwise one is created with VideoPath. Picking a movie hides the search
		// and opens its subtitle list.
		dismissPlayerControl();
		Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (frag instanceof SubsceneMovieSearchFragment) {
			transaction.show(frag).commitAllowingStateLoss();
		} else {
			frag = SubsceneMovieSearchFragment.getInstant(new SubsceneMovieSearchFragment.ISubsceneMovieSearchFragment() {
				@Override
				public void onItemClick(MovieItem item) {
					hideSubscenceMovie();
					showSubsceneSubtitle(item);
				}
			});
			Bundle bundle = new Bundle();
			bundle.putString("VideoPath", mediaItem.getUrl());
			frag.setArguments(bundle);

			transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out)
					.add(R.id.rl_player, frag, SubsceneMovieSearchFragment.class.getName()).commitAllowingStateLoss();
		}
	}

	private void hideSubscenceMovie() {
		// Hidden rather than removed so showSubsceneMovieSearch can show the same instance again;
		// removeSubscenceMovie discards it.
		Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (frag instanceof SubsceneMovieSearchFragment) {
			transaction.hide(frag).commitAllowingStateLoss();
		}
	}

	private void removeSubscenceMovie() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneMovieSearchFragment.class.getName());
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if (frag instanceof SubsceneMovieSearchFragment) {
			transaction.remove(frag).commitAllowingStateLoss();
		}
		DisplayUtils.hideNavigationBar(this);
	}

	private void showSubsceneSubtitle(MovieItem item) {
		// The list fragment reports back through dismissSubtitleFragment or loadSubtileCompleted,
		// both of which close it.
		Fragment frag = SubsceneSubtitleFragment.getInstant(this);
		Bundle bundle = new Bundle();
		bundle.putSerializable("MovieItem", item);
		bundle.putString("VideoPath", mediaItem.getUrl());
		frag.setArguments(bundle);
		getSupportFragmentManager().beginTransaction().add(R.id.rl_player, frag, SubsceneSubtitleFragment.class.getName()).commitAllowingStateLoss();
	}

	private void removeSubsceneSubtitle() {
		Fragment frag = getSupportFragmentManager().findFragmentByTag(SubsceneSubtitleFragment.class.getName());
		if (frag instanceof SubsceneSubtitleFragment)
			getSupportFragmentManager().beginTransaction().remove(frag).commitAllowingStateLoss();
		DisplayUtils.hideNavigationBar(this);
	}

	private void showSubtitlesOption(View anchor) {
		// Shown when the item has no subtitle yet: search online or pick a file.
		PopupMenu menuSub = new PopupMenu(this, anchor);
		menuSub.getMenuInflater().inflate(R.menu.subtitle_chooser, menuSub.getMenu());
		menuSub.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.find_sub:
					searchSubtitle();
					break;
				case R.id.add_subtitle:
					findSubtitleFromSdcard();
					break;
				default:
					break;
				}

				return true;
			}
		});
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			menuSub.setOnDismissListener(new PopupMenu.OnDismissListener() {

				@Override
				public void onDismiss(PopupMenu menu) {
				}
			});
		menuSub.show();

	}

	@Override
	public void dismissSubtitleFragment() {
		// Closes both the subtitle list and the movie search, hiding the navigation bar again.
		removeSubsceneSubtitle();
		removeSubscenceMovie();
	}

	@Override
	public void loadSubtileCompleted(SubtitleItem subtitleItem) {
		// Attaches the downloaded subtitle, saves the cache, loads it into the player and closes
		// both fragments.
		mediaItem.setSubtitleItem(subtitleItem);
		try {
			VideoManager.getInstant().saveVideoInfoToCache(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
		controlSubtitle(true);
		removeSubsceneSubtitle();
		removeSubscenceMovie();
	}
}
