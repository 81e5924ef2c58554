/*
 * Runs the whole activity against the stub update server serving stubs/files. It checks that the
 * status ends at the done text and that map1.dat and units.txt arrive byte for byte in the app's
 * files folder.
 */
package www.xdsw.Aoe.baidu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
	@Test
	public void downloadsTheServedFilesAndEndsUpToDate() throws Exception
	{
		File served = new File("stubs/files");
		// Port 0 lets the system pick a free port.
		HttpServer server = UpdateServer.start(0, served);
		// HTTP goes through the stub as a proxy, so the URLs Update builds reach it whatever host
		// they name.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try{
			Activity activity = Robolectric.buildActivity(UpdateActivity.class).create().get();
			assertEquals(activity.getString(R.string.update_done), RunUpdateActivity.showStatuses(activity));
			for (String name : new String[] {"map1.dat", "units.txt"})
				assertArrayEquals(Files.readAllBytes(new File(served, name).toPath()),
						Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()));
		}
		finally{
			// Stopped in finally so the port is released even when an assertion fails.
			server.stop(0);
		}
	}
}
