package boost.increase.volume;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry, also opened by the notification: it hands on to MainActivity.
 */
public class StartActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
