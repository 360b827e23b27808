/*
 * Full-screen screen that sets music volume with a dial and an extra 0–100 boost with a slider,
 * and shows the current song. The dial, the slider and the three preset buttons all end in
 * setVolume, which passes volume and boost to VolumeBoosterService and shows both values for two
 * seconds before the song text returns. Boost starts from the "VATSpkPro" preferences that
 * NotificationService writes. While resumed, the activity registers a static callback so
 * notification toggles refresh the slider.
 */
package boost.increase.volume;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import hundred.five.tools.ads.HfAds;

public class MainActivity extends Activity
{

	private int boost = 0;
	/**
	 * Volume percent 0–100; the dial works in tenths of this, so 80 is dial progress 800.
	 */
	private int volume = 100;
	private PotentiometerView potentiometer = null;
	private SeekBar boostSlider = null;

	private AppRater appRater = null;
	private HfAds hfAds = null;
	private SharedPreferences mySettings;
	private AudioManager audio;
	private Vibrator vib = null;
	private ImageView muteButton = null;
	private ImageView normalButton = null;
	private ImageView boostButton = null;
	private String artist = null;
	private String track = null;
	private TextView infoTextView = null;
	private Handler handler = null;
	private Runnable songInfoRunnable = null;
	private Dialog popupDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		hfAds = new HfAds(this, null);

		setContentView(R.layout.activity_main);
		vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

		audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		mySettings = getSharedPreferences("VATSpkPro", MODE_PRIVATE);
		appRater = new AppRater(this);

		VolumeBoosterService.init(this);

		muteButton = (ImageView) findViewById(R.id.muteImageView);
		normalButton = (ImageView) findViewById(R.id.normalImageView);
		boostButton = (ImageView) findViewById(R.id.boostImageView);
		// Starts from the boost last saved in preferences, so the slider matches the notification.
		boost = mySettings.getInt("boost", 0);

		boostSlider = (SeekBar) findViewById(R.id.boostSeekBar);
		boostSlider.setMax(100);
		boostSlider.setProgress(boost);

		boostSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{   
				// Re-sends INIT so the notification text is rebuilt from the boost stored in
				// preferences.
				NotificationService.start(MainActivity.this, NotificationService.ACTION_INIT);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				// Ignores programmatic setProgress calls, whose callers set boost and the buttons
				// themselves.
				if (fromUser) {
					boost = progress;
					setButtons(false, false, false);
					setVolume();
				}
			}
		});

		potentiometer = (PotentiometerView) findViewById(R.id.potentiometerView);
		potentiometer.setPotentiometerListener(new PotentiometerView.PotentiometerListener() {

			@Override
			public void onPotentiometerChanged(int progress)
			{
				// The dial tops out near 999, since angle 135 gives (135+135)*3.7. Anything above
				// 990 is snapped to 1000 so volume can reach 1000/10 = 100.
				if(990 < progress) progress = 1000;
				volume = progress/10;

				setButtons(false, false, false);
				setVolume();
			}
		});

		infoTextView = (TextView) findViewById(R.id.infoTextView);
		handler = new Handler();
		songInfoRunnable = new Runnable() {
			public void run() {
				updateSongInfo();
			}
		};

		// Stores the latest artist and track for updateSongInfo and for the two-second revert in
		// updateVolumeInfo.
		SongInfoReceiver.init(this, new SongInfoReceiver.OnMetaChanged() {

			@Override
			public void onMetaChanged(String artist, String track)
			{
				MainActivity.this.artist = artist;
				MainActivity.this.track = track;

				updateSongInfo();
			}
		});

		NotificationService.start(this, NotificationService.ACTION_INIT);
		hfAds.onCreate();
		checkExternealDevice();
	}

	/**
	 * Shows the track, then the artist on a second line; either may be null, giving an empty
	 * string or a leading newline.
	 */
	private void updateSongInfo()
	{
		String s = "";

		if(null != track) s = track;
		if(null != artist) s += "\n" + artist; 
		infoTextView.setText(s);
	}

	private void updateVolumeInfo()
	{
		String s = "Volume Amplifier Booster \n";
		s += "Volume: " + volume + "%";
		s += "   Boost: " + boost + "%";		
		infoTextView.setText(s);

		// Song text is scheduled to replace the volume text only when it exists. Removing the
		// pending run first makes rapid changes restart the 2000 ms timer instead of stacking.
		if(null != track || null != artist)
		{
			handler.removeCallbacks(songInfoRunnable);
			handler.postDelayed(songInfoRunnable, 2000); 	
		}
	}

	private void setVolume()
	{
		VolumeBoosterService.setVolume(volume, boost);
		updateVolumeInfo();
	}

	/**
	 * The boost parameter shadows the field here; it only picks the boost button's image.
	 */
	private void setButtons(boolean mute, boolean normal, boolean boost)
	{
		muteButton.setImageResource(mute ? R.drawable.mute_button_on:R.drawable.mute_button_off);
		normalButton.setImageResource(normal ? R.drawable.normal_button_on:R.drawable.normal_button_off);
		boostButton.setImageResource(boost ? R.drawable.boost_button_on:R.drawable.boost_button_off);
	}

	public void onMuteClicked(View view)
	{
		volume = 0;
		boost = 0;

		potentiometer.setProgress(volume * 10);
		boostSlider.setProgress(boost);

		setButtons(true, false, false);

		setVolume();
		NotificationService.start(this, NotificationService.ACTION_INIT);
		vib.vibrate(10);
	}

	public void onNormalClicked(View view)
	{
		volume = 80;
		boost = 0;

		potentiometer.setProgress(volume * 10);
		boostSlider.setProgress(boost);

		setButtons(false, true, false);
		setVolume();
		NotificationService.start(this, NotificationService.ACTION_INIT);
		vib.vibrate(10);
	}

	public void onBoostClicked(View view)
	{
		volume = 100;
		boost = 100;

		potentiometer.setProgress(volume * 10);
		boostSlider.setProgress(boost);

		setButtons(false, false, true);
		setVolume();
		NotificationService.start(this, NotificationService.ACTION_INIT);
		vib.vibrate(10);
	}

	/**
	 * Highlights a preset only on an exact match: 100/100 boost, 80/0 normal, 0/0 mute. Anything
	 * else, such as 46/0, lights none.
	 */
	private void initButtons()
	{
		if(100 == volume && 100 == boost) setButtons(false, false, true);
		else if(80 == volume && 0 == boost) setButtons(false, true, false);
		else if(0 == volume && 0 == boost) setButtons(true, false, false);
		else setButtons(false, false, false);
	}

	@Override
	protected void onResume() {	
		super.onResume();

		// Reads the real music stream level so the dial reflects changes made elsewhere; for
		// example, 7 of 15 gives 0.466, volume 46 and dial progress 460.
		float vol = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVol = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		vol = vol/maxVol;

		volume = (int) (100 * vol);

		potentiometer.setProgress(volume * 10);
		initButtons();
		updateVolumeInfo();

		// Registered here and cleared in onPause, so the service only calls back while the
		// activity is resumed. The callback reloads the saved boost after a notification toggle.
		NotificationService.notificationUpdate = new NotificationService.NotificationUpdate() {

			@Override
			public void onNotificationUpdate()
			{
				boost = mySettings.getInt("boost", 0);
				boostSlider.setProgress(boost);
				initButtons();
				updateVolumeInfo();
			}
		};

		hfAds.onResume();
	}

	@Override
	public void onBackPressed()
	{
		// Back only closes the activity when hfAds.onBackPressed returns true.
		if(hfAds.onBackPressed(appRater)) super.onBackPressed();
	}

	@Override
	public void onPause() {
		NotificationService.notificationUpdate = null;
		super.onPause();
		hfAds.onPause();
	}

	private void initPopupDialog()
	{
		popupDialog = new Dialog(this, R.style.CustomAlertDialog);
		popupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		popupDialog.setContentView(R.layout.popup_dialog);
		// Both buttons dismiss the popup, so this runs after either one.
		popupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				hfAds.loadAppNext();
			}
		});

		TextView dtv = (TextView) popupDialog.findViewById(R.id.textView1);
		dtv.setText(Html.fromHtml(getString(R.string.for_maximum_results_2_colors)));

		Button gotItButton = (Button) popupDialog.findViewById(R.id.gotItButton);
		gotItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupDialog.dismiss();
			}
		});

		Button stopItButton = (Button) popupDialog.findViewById(R.id.stopItButton);
		stopItButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the opt-out read by checkExternealDevice, so the popup stays hidden on
				// later launches.
				SharedPreferences.Editor editor = mySettings.edit();
				editor.putBoolean("showPopupDialog", false);
				editor.commit();
				popupDialog.dismiss();
			}
		});
	}

	protected void checkExternealDevice()
	{
		// The popup shows only when no wired headset is plugged in and the user has not opted out;
		// the stored default is to show it.
		if(!audio.isWiredHeadsetOn())
		{
			if(mySettings.getBoolean("showPopupDialog", true))
			{
				initPopupDialog();
				popupDialog.show();
			}
		}
	}

	public void onPlayButtonClick(View v)
	{
		try
		{
			Intent intent = new Intent("android.intent.action.MUSIC_PLAYER");
			startActivity(intent);
		}
		catch(Exception e)
		{
			// Starting an activity when nothing handles this action throws, which lands here.
			Toast.makeText(this, "No music player found", Toast.LENGTH_LONG).show();
		}
	}

}
