package www.xdsw.Aoe.baidu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

// Not a test (surefire's default includes pass it over): the app's start, run on Robolectric as its
// host against the update server at -Dupdate.server=HOST:PORT. It prints each new status text until
// a final one shows, then the files downloaded into the files folder with their sizes:
//   mvn -q test -Dtest=RunUpdateActivity -Dupdate.server=127.0.0.1:8080
@RunWith(RobolectricTestRunner.class)
public class RunUpdateActivity {
	@Test
	public void run() throws InterruptedException
	{
		// The server is set as HTTP proxy, so requests keep their URLs' hosts yet all reach
		// HOST:PORT.
		String[] server = System.getProperty("update.server").split(":");
		System.setProperty("http.proxyHost", server[0]);
		System.setProperty("http.proxyPort", server[1]);
		// create() starts the download thread; the messages it posts wait on the main looper until
		// showStatuses runs them.
		Activity activity = Robolectric.buildActivity(UpdateActivity.class).create().get();
		showStatuses(activity);
		for (File file : activity.getFilesDir().listFiles())
			System.out.println(file.getName() + " " + file.length() + " bytes");
	}
	
	static String showStatuses(Activity activity) throws InterruptedException
	{
		TextView status = activity.findViewById(R.id.status);
		List<String> ends = Arrays.asList(activity.getString(R.string.update_done),
				activity.getString(R.string.update_failed), activity.getString(R.string.update_no_server));
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		String shown = "";
		// Gives up after 60 seconds and returns whatever status shows then.
		long end = System.currentTimeMillis() + 60000;
		while (true)
		{
			String text = status.getText().toString();
			if (!text.equals(shown))
				System.out.println(shown = text);
			if (ends.contains(shown) || System.currentTimeMillis() > end)
				return shown;
			// The worker posts from its own thread; when nothing is queued, sleep briefly rather
			// than spin.
			if (looper.isIdle())
				Thread.sleep(10);
			else
				looper.runOneTask();
		}
	}
}
