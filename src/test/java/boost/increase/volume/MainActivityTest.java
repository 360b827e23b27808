/*
 * Robolectric tests that drive MainActivity as a user would, then check the music stream level,
 * the gain on VolumeBoosterService.enhancer, the saved "boost" preference, the posted
 * notification, and the screen's text, images and dialogs. Under Robolectric, started services are
 * only queued and never run. start() and the tests therefore call runStartedServices after each
 * step that starts one, and only then do notification updates and toggle actions take effect. The
 * preference file "VATSpkPro" is the state that the activity, the services and the assertions
 * share.
 */
package boost.increase.volume;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * The one application of each test: its shadow records started activities and services, and
	 * its preferences persist across start() calls within a test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** Runs the services the app has started, as Android would. */
	private void runStartedServices() throws Exception {
		Intent intent;
		// Pops queued intents until the queue is empty. A service that starts another one appends
		// to the queue, so that one runs in the same loop.
		while (null != (intent = shadowOf(app).getNextStartedService())) {
			Class<? extends Service> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Runs onCreate, then onStartCommand with flags 0 and startId 1, as the system would
			// for a first start.
			Robolectric.buildService(c, intent).create().startCommand(0, 1);
		}
	}

	private Notification notification() {
		// Looks up the notification the app posted under id 710927.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(710927);
	}

	private String notificationText() {
		return notification().extras.getString(Notification.EXTRA_TEXT);
	}

	private MainActivity start() throws Exception {
		// setup() takes the activity through create, start and resume, so the resume-time work and
		// any started services exist before the tests look.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runStartedServices();
		return activity;
	}

	private String info(MainActivity activity) {
		return ((TextView) activity.findViewById(R.id.infoTextView)).getText().toString();
	}

	private int musicLevel(MainActivity activity) {
		// Level in stream steps: the tests show a maximum of 15, so level 12 is "Volume: 80%".
		return ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	private int image(MainActivity activity, int id) {
		// Gives the resource id the ImageView's drawable was created from, so tests can tell which
		// on or off image shows.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Touches the dial at 6 o'clock, then moves round it in steps of this many degrees, clockwise when positive. */
	private void drag(MainActivity activity, int step, int moves) {
		View dial = activity.findViewById(R.id.potentiometerView);
		// i = 0 sends ACTION_DOWN and each later i sends ACTION_MOVE, so moves + 1 events in all.
		for (int i = 0; i <= moves; i++) {
			// Screen y grows downward, so 90° points below the centre (6 o'clock), and a growing
			// angle turns clockwise on screen.
			double a = Math.toRadians(90 + i * step);
			// 50 px from the dial's centre. For example, step -10 at i = 1 gives 80°: x ≈ centre +
			// 8.7 and y ≈ centre + 49.2.
			float x = dial.getWidth() / 2f + 50 * (float) Math.cos(a);
			float y = dial.getHeight() / 2f + 50 * (float) Math.sin(a);
			long now = SystemClock.uptimeMillis();
			dial.dispatchTouchEvent(MotionEvent.obtain(now, now, 0 == i ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
		}
	}

	@Test
	public void launcherOpensFullScreenMainWithSavedBoostAndPostsNotification() throws Exception {
		// Saved before launch, so MainActivity must read boost 40 from the file into its slider.
		app.getSharedPreferences("VATSpkPro", Context.MODE_PRIVATE).edit().putInt("boost", 40).commit();
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// StartActivity finishes itself right after starting MainActivity.
		assertTrue(start.isFinishing());

		// Built from the recorded intent, so MainActivity sees exactly what StartActivity sent.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(40, ((SeekBar) activity.findViewById(R.id.boostSeekBar)).getProgress());
		// Peeks rather than pops, so runStartedServices still runs that service next.
		assertEquals(NotificationService.ACTION_INIT, shadowOf(app).peekNextStartedService().getAction());
		runStartedServices();
		assertEquals("Boost: 40%", notificationText());
		// 40 % of the 1000 mB full gain gives 400 mB.
		assertEquals(400, VolumeBoosterService.enhancer.getTargetGain(), 0);
	}

	@Test
	public void dialCounterClockwiseLowersFromFirstStepAndClockwiseRaises() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.normalImageView).performClick();
		assertEquals(12, musicLevel(activity));
		// Step 0 presses and holds one spot. The Normal light stays on, so touching without
		// turning leaves the volume alone.
		drag(activity, 0, 2);
		assertEquals(R.drawable.normal_button_on, image(activity, R.id.normalImageView));

		// One 10° step back from 80 % gives 78 %, with boost untouched.
		drag(activity, -10, 1);
		assertTrue(info(activity), info(activity).contains("Volume: 78%   Boost: 0%"));
		drag(activity, -10, 5);
		// Five more steps take the level from 12 to 11, and Normal goes dark because the level no
		// longer matches its preset.
		assertEquals(11, musicLevel(activity));
		assertEquals(R.drawable.normal_button_off, image(activity, R.id.normalImageView));

		drag(activity, 10, 26);
		// Twenty-six clockwise steps bring the dial to the top: level 15 of 15, shown as 100 %.
		assertEquals(15, musicLevel(activity));
		assertTrue(info(activity).contains("Volume: 100%"));
	}

	@Test
	public void sliderAppliesBoostAndRefreshesNotificationOnRelease() throws Exception {
		MainActivity activity = start();
		SeekBar slider = activity.findViewById(R.id.boostSeekBar);
		// Taken from the shadow so the test can call the callbacks in the order a real drag would.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(slider);
		// fromUser is true: boost is applied and saved during the drag, before release.
		listener.onProgressChanged(slider, 40, true);
		assertEquals(400, VolumeBoosterService.enhancer.getTargetGain(), 0);
		assertTrue(VolumeBoosterService.enhancer.getEnabled());
		assertEquals(40, app.getSharedPreferences("VATSpkPro", Context.MODE_PRIVATE).getInt("boost", 0));
		assertTrue(info(activity).contains("Boost: 40%"));

		listener.onStopTrackingTouch(slider);
		// The notification updates only after release, once the service queued by
		// onStopTrackingTouch runs.
		runStartedServices();
		assertEquals("Boost: 40%", notificationText());
	}

	@Test
	public void presetsSetDialSliderLightsVolumeBoostAndVibrate() throws Exception {
		MainActivity activity = start();
		int[][] presets = {
				// button, music level of 15, boost, then the Mute, Normal and Boost images
				{R.id.muteImageView, 0, 0, R.drawable.mute_button_on, R.drawable.normal_button_off, R.drawable.boost_button_off},
				{R.id.normalImageView, 12, 0, R.drawable.mute_button_off, R.drawable.normal_button_on, R.drawable.boost_button_off},
				{R.id.boostImageView, 15, 100, R.drawable.mute_button_off, R.drawable.normal_button_off, R.drawable.boost_button_on},
		};
		for (int[] preset : presets) {
			activity.findViewById(preset[0]).performClick();
			// Runs the notification update each preset click queues, before the text is checked.
			runStartedServices();
			assertEquals(preset[1], musicLevel(activity));
			assertEquals(preset[2], ((SeekBar) activity.findViewById(R.id.boostSeekBar)).getProgress());
			// Boost percent × 10 is the gain in millibels, since 100 % maps to 1000 mB.
			assertEquals(preset[2] * 10, VolumeBoosterService.enhancer.getTargetGain(), 0);
			// At zero boost the notification reads "OFF" instead of a percentage.
			assertEquals(preset[2] > 0 ? "Boost: 100%" : "Boost: OFF", notificationText());
			assertEquals(preset[3], image(activity, R.id.muteImageView));
			assertEquals(preset[4], image(activity, R.id.normalImageView));
			assertEquals(preset[5], image(activity, R.id.boostImageView));
		}
		// The shadow vibrator keeps the last vibration's length, 10 ms for a preset press.
		assertEquals(10, shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// The dial stands at 100 %: one step back gives 98 %.
		drag(activity, -10, 1);
		assertTrue(info(activity).contains("Volume: 98%"));
	}

	@Test
	public void resumeShowsStreamLevelOnDialAndLightsMatchingPreset() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Pausing first lets the level change happen outside the app, as another app's volume keys
		// would.
		controller.pause();
		((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
		controller.resume();

		// On resume the screen reads the stream level: 12 of 15 gives 80 %, with three spaces
		// before "Boost".
		assertTrue(info(activity).contains("Volume: 80%   Boost: 0%"));
		assertEquals(R.drawable.normal_button_on, image(activity, R.id.normalImageView));
		drag(activity, -10, 1);
		assertTrue(info(activity).contains("Volume: 78%"));
	}

	@Test
	public void notificationToggleSavesAppliesAndVisibleScreenFollows() throws Exception {
		MainActivity activity = start();
		assertEquals("Boost: OFF", notificationText());
		// actions[0] is the boost toggle. Sending its pending intent only queues a service, which
		// the next line runs.
		notification().actions[0].actionIntent.send();
		runStartedServices();

		assertEquals("Boost: 100%", notificationText());
		assertEquals(100, app.getSharedPreferences("VATSpkPro", Context.MODE_PRIVATE).getInt("boost", 0));
		assertEquals(1000, VolumeBoosterService.enhancer.getTargetGain(), 0);
		assertTrue(VolumeBoosterService.enhancer.getEnabled());
		// The visible screen's slider follows the toggle without any touch.
		assertEquals(100, ((SeekBar) activity.findViewById(R.id.boostSeekBar)).getProgress());
		assertTrue(info(activity).contains("Boost: 100%"));

		// A second toggle turns boost from 100 back to 0, which disables the enhancer.
		notification().actions[0].actionIntent.send();
		runStartedServices();
		assertEquals("Boost: OFF", notificationText());
		assertFalse(VolumeBoosterService.enhancer.getEnabled());
		assertEquals(0, ((SeekBar) activity.findViewById(R.id.boostSeekBar)).getProgress());
	}

	@Test
	public void hiddenScreenDoesNotFollowToggle() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		runStartedServices();
		controller.pause();
		// The service is started directly while the activity is paused. The slider staying at 0
		// shows that a hidden screen ignores it.
		NotificationService.start(app, NotificationService.ACTION_START);
		runStartedServices();
		assertEquals(0, ((SeekBar) controller.get().findViewById(R.id.boostSeekBar)).getProgress());
	}

	@Test
	public void notificationTapOpensStartActivity() throws Exception {
		start();
		// Tapping the notification's body opens StartActivity, which then forwards to
		// MainActivity.
		notification().contentIntent.send();
		assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void songInfoShowsAndReturnsTwoSecondsAfterChange() throws Exception {
		MainActivity activity = start();
		app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("artist", "Artist").putExtra("track", "Track"));
		// Broadcasts are delivered on the main looper, so it must idle before the text changes.
		ShadowLooper.idleMainLooper();
		assertEquals("Track\nArtist", info(activity));

		activity.findViewById(R.id.boostImageView).performClick();
		assertTrue(info(activity).contains("Volume: 100%   Boost: 100%"));
		// After a preset press, the volume line stays for 1999 ms, and song info returns at
		// exactly 2000 ms.
		ShadowLooper.idleMainLooper(1999, TimeUnit.MILLISECONDS);
		assertTrue(info(activity).contains("Volume"));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		assertEquals("Track\nArtist", info(activity));
	}

	@Test
	public void headphonesTipClosesAndStopItKeepsItAway() throws Exception {
		start();
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		assertTrue(((TextView) tip.findViewById(R.id.textView1)).getText().toString().contains("headphones"));
		// "Got it" closes the tip only for this time: the next start shows it again.
		tip.findViewById(R.id.gotItButton).performClick();
		assertFalse(tip.isShowing());

		start();
		tip = ShadowDialog.getLatestDialog();
		assertTrue(tip.isShowing());
		tip.findViewById(R.id.stopItButton).performClick();
		assertFalse(tip.isShowing());

		start();
		// Only two tips were ever shown, so the start after "Stop it" showed none.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void noTipWithWiredHeadset() throws Exception {
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(true);
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void playButtonOpensPlayerOrToastsWhenNone() throws Exception {
		MainActivity activity = start();
		// This makes startActivity throw when no activity resolves the intent; the app must catch
		// that and show a toast.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.playButton).performClick();
		assertEquals("No music player found", ShadowToast.getTextOfLatestToast());

		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "player";
		player.activityInfo.name = "Player";
		// Registers a fake player for the MUSIC_PLAYER action, so the same button now launches it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.MUSIC_PLAYER"), player);
		activity.findViewById(R.id.playButton).performClick();
		assertEquals("android.intent.action.MUSIC_PLAYER", shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void firstBackShowsRatePromptThatILoveItStops() throws Exception {
		MainActivity activity = start();
		activity.onBackPressed();
		// The first back opens the rate prompt instead of leaving.
		assertFalse(activity.isFinishing());
		Dialog rate = ShadowDialog.getLatestDialog();
		assertEquals(View.GONE, rate.findViewById(R.id.another_cool_app_btn).getVisibility());
		rate.findViewById(R.id.maybe_later).performClick();
		assertFalse(rate.isShowing());
		activity.onBackPressed();
		// After "Maybe later", a second back in the same activity finishes it.
		assertTrue(activity.isFinishing());

		activity = start();
		activity.onBackPressed();
		rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.i_love_it).performClick();
		assertFalse(rate.isShowing());
		assertEquals("market://details?id=boost.increase.volume", shadowOf(app).getNextStartedActivity().getDataString());
		activity = start();
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}
}
