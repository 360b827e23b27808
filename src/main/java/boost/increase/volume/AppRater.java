/*
 * Decides on each call whether to show a rating prompt, and shows it, keeping its counters in the
 * private preferences file "apprater". doRate counts launches and checks the count and the stored
 * first-launch time against the two thresholds, then opens the dialog when both pass. The dialog's
 * positive button opens the store page and sets a flag that stops all later prompts.
 */
package boost.increase.volume;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.Window;

public class AppRater 
{
	private final static int DAYS_UNTIL_PROMPT = 0; //Min number of days

	private final static int LAUNCHES_UNTIL_PROMPT = 0; //Min number of launches

	private Context context;
	private SharedPreferences prefs;
	/**
	 * Cleared once the dialog is shown, so later doRate calls on the same instance return true
	 * without counting.
	 */
	private Boolean showDialog = true;

	public AppRater(Context context) 
	{
		this.context = context;
		prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
	}

	/**
	 * Returns false when it shows the dialog and true otherwise. With both thresholds at 0, the
	 * first call reads count 1 and first-launch time 0, so 1 >= 0 and now >= 0 both pass and the
	 * dialog appears.
	 */
	public Boolean doRate()
	{
		final SharedPreferences.Editor editor = prefs.edit();

		//Show the rate dialog if the criteria is satisfied
		if (showDialog && !prefs.getBoolean("dontshowagain", false)) 
		{ 
			long launch_count = prefs.getLong("launch_count", 0) + 1;
			editor.putLong("launch_count", launch_count);
			editor.commit();

			if(LAUNCHES_UNTIL_PROMPT > launch_count) return false;

			Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
			if(   launch_count >= LAUNCHES_UNTIL_PROMPT 
					&& System.currentTimeMillis() >= date_firstLaunch
					+ (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) 
			{
				showRateDialog(editor);
				editor.putLong("date_firstlaunch", System.currentTimeMillis());
				editor.commit();
				showDialog = false;
				return false;
			}else{
				return true;
			}
		}else{
			return true;
		}

	}

	public void showRateDialog(final SharedPreferences.Editor editor) 
	{
		final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.rate_dialog);
		dialog.findViewById(R.id.i_love_it).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=" + context.getPackageName())));
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("dontshowagain", true);
				editor.commit();
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.maybe_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.findViewById(R.id.another_cool_app_btn).setVisibility(View.GONE);

		dialog.show();

	}
}
