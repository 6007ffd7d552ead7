/*
 * Keeps the camera flash lit as a started service. onCreate takes a partial wake lock, starts a
 * screen-off timer on htc devices, sets up an optional shake-to-stop detector and posts an ongoing
 * notification whose tap broadcasts to FlashReceiver, which stops the service. onStartCommand
 * records the premium state, turns the torch on, tells the widget and keeps the start extras.
 * onDestroy undoes that setup in turn: it turns the flash off, releases the camera and replies
 * through a Messenger when the extras hold one. On every third stop of a non-premium build it also
 * opens Register.
 */
package net.rallerix.flashlight.lib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Timer;
import java.util.TimerTask;

public class FlashService extends Service {
	private static int textureTarget = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
	private static String htcBrand = "htc";
	private static String TAG = "FlashLight Service";

	private Camera camera;
	private Camera.Parameters cameraParams;
	private NotificationManager notificationManager;
	private FlashReceiver receiver = new FlashReceiver();
	private PowerManager powerManager;
	private PowerManager.WakeLock wakeLock;
	private Bundle extras;
	private boolean screenWasOn;
	private Timer screenTimer;
	private TimerTask screenTask;
	private String deviceModel = "emulator";
	private String deviceBrand = "emulator";
	private ShakeDetector shakeDetector;
	private boolean shakeEnabled = false; // check if shake option for this
											// service instance is enabled
	private boolean premium = false;
	SurfaceHolder previewHolder;
	private int notificationId = R.string.local_service_started;

	/**
	 * Reads fresh parameters before each change so the other fields stay as the camera reports
	 * them. Exceptions are printed and swallowed, so a call from the timer thread cannot end that
	 * thread.
	 */
	private void setFlashMode(String aFlashMode) {
		try {
			this.cameraParams = this.camera.getParameters();
			if (this.cameraParams.getFlashMode() != aFlashMode) {
				this.cameraParams.setFlashMode(aFlashMode);
				this.camera.setParameters(this.cameraParams);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Persists a stop counter in the "flashService" prefs and returns true on every third value;
	 * for example, a stored 5 becomes 6, and 6 % 3 == 0 gives true. Register displays the same
	 * counter.
	 */
	private boolean incrementLaunchCount() {
		SharedPreferences prefs = getSharedPreferences("flashService", MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		long launch_count = prefs.getLong("launch_count", 0) + 1;
		editor.putLong("launch_count", launch_count);
		editor.commit();

		return launch_count % 3 == 0;
	}

	private void showNotification() {
		// Display a notification about us starting. We put an icon in the status bar.
		CharSequence ticker = this.getText(R.string.local_service_started);
		CharSequence contentTitle = this.getText(R.string.local_service_notification);

		IntentFilter intentFilter = new IntentFilter();
		this.registerReceiver(this.receiver, intentFilter);

		Intent stopIntent = new Intent(this, FlashReceiver.class);
		stopIntent.setAction(FlashReceiver.ACTION_STOP);
		// Tapping the notification broadcasts ACTION_STOP to FlashReceiver, which stops this
		// service; the request code and flags are 0.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this.getBaseContext(), 0, stopIntent, 0);

		Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.notify)
				.setContentTitle("My notification").setContentText(contentTitle).setContentTitle(ticker)
				.setWhen(System.currentTimeMillis()).setOngoing(true)
				.setContentIntent(pendingIntent).build();

		this.notificationManager.notify(this.notificationId, notification);
	}

	@SuppressLint("NewApi")
	public void startTorch() {
		// Brands matching this marker drive the flash through MotorolaFlash instead of the camera
		// API, and onDestroy applies the same test when turning it off.
		if (this.deviceBrand.contains("mDISotorola")) {
			try {
				new MotorolaFlash().setFlashEnabled(true);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else {
			try {
				// Before Ice Cream Sandwich the preview goes to the holder of a new SurfaceView
				// that is never added to a layout; later versions use a SurfaceTexture on a
				// freshly generated GL texture id instead.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					this.previewHolder = new SurfaceView(this).getHolder();
					this.camera = Camera.open();
					this.camera.setPreviewDisplay(this.previewHolder);
				}
				else
				{
					int[] textureIds = new int[1];
					GLES20.glGenTextures(1, textureIds, 0);
					GLES20.glBindTexture(FlashService.textureTarget, textureIds[0]);
					GLES20.glTexParameterf(FlashService.textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameterf(FlashService.textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
					GLES20.glTexParameteri(FlashService.textureTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
					GLES20.glTexParameteri(FlashService.textureTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

					SurfaceTexture surfaceTexture = new SurfaceTexture(textureIds[0]);

					this.camera = Camera.open();
					this.camera.setPreviewTexture(surfaceTexture);
				}

				// Modes are written as torch and then on and applied, the preview starts on a
				// separate thread, and torch is written and applied again, so torch is the last
				// mode set here.
				if (this.camera != null) {
					this.cameraParams = this.camera.getParameters();
					this.cameraParams.setFlashMode("torch");
					this.cameraParams.setFlashMode("on");
					this.camera.setParameters(this.cameraParams);

					new Thread(new Runnable() {
						public void run() {
							FlashService.this.camera.startPreview();
						}
					}).start();

					this.cameraParams.setFlashMode("torch");
					this.camera.setParameters(this.cameraParams);

					if (!this.deviceModel.contentEquals("Galaxy Nexus") && !this.deviceModel.contentEquals("GT-S5830i")
							&& !this.deviceModel.contentEquals("GT-S5839i")
							&& !this.deviceModel.contentEquals("t03g")
							&& !this.deviceModel.contentEquals("t0lteatt") && !this.deviceModel.contentEquals("ST18i")
							&& !this.deviceModel.contentEquals("toro") && !this.deviceModel.contentEquals("crespo")) {}

					// device-specific workaround for selected models
					if ((this.deviceModel.contains("gt-s5830") && !this.deviceModel.contentEquals("gt-s5830i")
							&& !this.deviceModel.contentEquals("gt-s5830m")
							&& !this.deviceModel.contentEquals("gt-s5830v") && !this.deviceModel.contentEquals("gt-s5839i"))
							|| this.deviceModel.contains("gt-p1000") || this.deviceModel.contains("n860")
							|| this.deviceModel.contains("gt-i8190n")) {
						// For example, "gt-s5830" or "gt-s5830b" passes the first test while
						// "gt-s5830i" is excluded. A matched model starts an autofocus with an
						// empty callback and then has flash mode off written.
						this.camera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {}
						});

						this.cameraParams = this.camera.getParameters();
						this.cameraParams.setFlashMode("off");
						this.camera.setParameters(this.cameraParams);
					}
				}
			}
			catch (Exception ex) {
				// Any failure, including Camera.open throwing when the camera is in use, is logged
				// and stops the service; camera may then stay null, and onDestroy skips releasing it.
				Log.e(FlashService.TAG, "Error message: " + ex.getMessage());
				this.stopSelf();
			}
		}
	}

	/**
	 * Sends Widget an explicit broadcast with serviceBroadcastAction each time the service starts
	 * or stops.
	 */
	public void updateWidget(boolean isOn) {
		Intent updateIntent = new Intent(this, Widget.class);
		updateIntent.setAction(Widget.serviceBroadcastAction);
		this.sendBroadcast(updateIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void onCreate() {
		super.onCreate();

		this.deviceModel = AppUtils.getModel();
		this.deviceBrand = AppUtils.getManufacturer();
		Log.i(FlashService.TAG, "Brand: " + this.deviceBrand);
		Log.i(FlashService.TAG, "Model: " + this.deviceModel);
		this.powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		// The partial wake lock keeps the CPU running while the screen is off. It is held for the
		// whole life of the service and released in onDestroy.
		this.wakeLock = this.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FlashService.TAG);
		this.wakeLock.acquire();
		// On htc devices a timer polls the screen every 300 ms after a 1 s delay and reapplies on
		// and then torch when the screen has just gone from on to off. For example, an on tick
		// followed by an off tick fires once; the next off tick sees screenWasOn false and does
		// nothing.
		if (this.deviceBrand.contentEquals(htcBrand)) {
			this.screenWasOn = this.powerManager.isScreenOn();
			this.screenTimer = new Timer();
			this.screenTask = new TimerTask() {
				@Override
				public void run() {
					if (!FlashService.this.powerManager.isScreenOn()
							&& FlashService.this.powerManager.isScreenOn() != FlashService.this.screenWasOn) {
						FlashService.this.setFlashMode("on");
						FlashService.this.setFlashMode("torch");
					}
					FlashService.this.screenWasOn = FlashService.this.powerManager.isScreenOn();
				}
			};
			this.screenTimer.schedule(this.screenTask, 1000L, 300L);
		}

		// Read once per service instance; onDestroy checks the same field to decide whether to
		// stop the detector.
		this.shakeEnabled = this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean("SHAKE", false);
		if (this.shakeEnabled) {
			this.shakeDetector = new ShakeDetector(this);
			this.shakeDetector.setListener(new ShakeDetector.OnShakeListener() {
				@Override
				public void onShake() {
					FlashService.this.stopSelf();
				}
			});
		}

		this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		this.showNotification();
	}

	public void onDestroy() {
		super.onDestroy();

		this.notificationManager.cancel(this.notificationId);
		// The timer exists only for the htc brand, so the same brand test guards its cancel.
		if (this.deviceBrand.contentEquals(FlashService.htcBrand)) {
			this.screenTimer.cancel();
		}
		this.wakeLock.release();

		if (this.deviceBrand.contains("mDISotorola")) {
			try {
				new MotorolaFlash().setFlashEnabled(false);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		else if (this.camera != null) {
			this.cameraParams = this.camera.getParameters();
			this.cameraParams.setFlashMode("off");
			this.camera.setParameters(this.cameraParams);
			this.camera.release();
			this.camera = null;
		}

		// extras come from the latest start intent. The reply's arg1 is stopMessage when
		// auto-close is on, and it stays 0 otherwise.
		if (this.extras != null) {
			Messenger messenger = (Messenger) this.extras.get("net.rallerix.flashlight.flashservice.EXTRA_MESSENGER");
			Message msg = Message.obtain();
			if (this.getSharedPreferences(AppUtils.prefsName, MODE_PRIVATE).getBoolean(AppUtils.autoCloseKey, false)) {
				msg.arg1= AppUtils.stopMessage;
			}

			try {
				messenger.send(msg);
			}
			catch (RemoteException e) {
				Log.w(this.getClass().getName(), "Exception sending message", e);
			}
		}

		this.updateWidget(false); // widget Off

		if (this.shakeEnabled) {
			this.shakeDetector.stop();
		}

		this.unregisterReceiver(this.receiver);

		// premium is set in onStartCommand, so it stays false if no start command arrived.
		// FLAG_ACTIVITY_NEW_TASK is needed because a service is not an activity and so cannot
		// start one without it.
		if (this.incrementLaunchCount() && !this.premium) {
			Intent registerIntent = new Intent(this.getBaseContext(), Register.class);
			registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.getApplication().startActivity(registerIntent);
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		super.onStart(intent, startid);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		this.premium = Register.isPremiumBuild(this);

		this.startTorch();
		this.updateWidget(true); // widget On

		// START_STICKY lets the system restart the service with a null intent, so extras are kept
		// only when an intent is present; the torch and widget calls run either way.
		if (intent != null) {
			this.extras = intent.getExtras();
		}

		return Service.START_STICKY;
	}
}
