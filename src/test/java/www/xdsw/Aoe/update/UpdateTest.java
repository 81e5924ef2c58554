/*
 * Tests Update on its own against the stub server, which serves a temporary folder. Each test
 * writes the server's files, then runs Update on the test thread with a handler that records
 * message codes. It checks the files saved in the activity's files folder and the codes posted.
 */
package www.xdsw.Aoe.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	@Rule
	public TemporaryFolder served = new TemporaryFolder();
	HttpServer server;
	Activity activity;
	/**
	 * The what of each message from the latest run, in order of delivery.
	 */
	List<Integer> messages = new ArrayList<Integer>();
	
	@Before
	public void setUp() throws IOException
	{
		server = UpdateServer.start(0, served.getRoot());
		proxyTo(server.getAddress().getPort());
		// A plain Activity gives Update the files folder it saves into.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}
	
	@After
	public void tearDown()
	{
		server.stop(0);
	}
	
	static void proxyTo(int port)
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}
	
	void serve(String name, String text) throws IOException
	{
		Files.writeString(new File(served.getRoot(), name).toPath(), text);
	}
	
	String saved(String name) throws IOException
	{
		return Files.readString(new File(activity.getFilesDir(), name).toPath());
	}
	
	String[] savedNames()
	{
		String[] names = activity.getFilesDir().list();
		Arrays.sort(names);
		return names;
	}
	
	Update run(int nAPKVersion, boolean isAllUpdate)
	{
		Update update = new Update(activity);
		update.mAPKVersion = nAPKVersion;
		update.mIsAllUpdate = isAllUpdate;
		update.mMsgHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg)
			{
				messages.add(msg.what);
			}
		};
		messages.clear();
		// Run is called on the test thread, so it returns only when the update has ended.
		update.Run();
		// Messages stay queued on the main looper until it is idled; without this the list would
		// be empty.
		shadowOf(Looper.getMainLooper()).idle();
		return update;
	}
	
	int lastMessage()
	{
		return messages.get(messages.size() - 1);
	}
	
	void serveTwoFiles(int nVersion) throws IOException
	{
		serve("map1.dat", "map");
		serve("units.txt", "units");
		// Each line is name, version and size: "map" is 3 bytes and "units" is 5.
		serve("filelist.txt", "map1.dat," + nVersion + ",3\nunits.txt," + nVersion + ",5,0\n");
	}
	
	@Test
	public void downloadsNewerFilesAndUnzipsTheZippedOne() throws IOException
	{
		serveTwoFiles(2400);
		// 2400 is above the app version 2327, so the stub answers with the file list address.
		run(2327, false);
		assertEquals("map", saved("map1.dat"));
		assertEquals("units", saved("units.txt"));
		// Besides the two files, Update leaves a file named mTag.vs in the folder.
		assertArrayEquals(new String[] {"mTag.vs", "map1.dat", "units.txt"}, savedNames());
		assertEquals(2, lastMessage());
	}
	
	@Test
	public void nothingNewerIsNoUpdate() throws IOException
	{
		// The stub offers an update only for a version strictly above nV, so 2327 against 2327
		// gives NoUpdate, a lone code 2 and no saved file.
		serveTwoFiles(2327);
		run(2327, false);
		assertEquals(Arrays.asList(2), messages);
		assertEquals(0, savedNames().length);
	}
	
	@Test
	public void noServerIsReported() throws IOException
	{
		server.stop(0);
		// Binding a free port and closing it leaves the proxy pointing at a port with nothing
		// listening.
		ServerSocket socket = new ServerSocket(0);
		proxyTo(socket.getLocalPort());
		socket.close();
		run(2327, false);
		assertEquals(Arrays.asList(-2), messages);
	}
	
	@Test
	public void aFileThatCantBeFetchedOrSavedFailsTheDownload() throws IOException
	{
		serveTwoFiles(2400);
		// Fetching units.txt now gets a 404.
		new File(served.getRoot(), "units.txt").delete();
		run(2327, false);
		assertEquals(-1, lastMessage());
		
		serve("units.txt", "units");
		// A folder in place of units.txt makes saving it fail.
		new File(activity.getFilesDir(), "units.txt").mkdir();
		run(2327, false);
		assertEquals(-1, lastMessage());
		
		// The longer context path wins over "/", so only the list request gets a 404.
		server.createContext("/aoe20/files/filelist.txt", exchange -> {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		run(2327, false);
		assertEquals(-1, lastMessage());
	}
	
	@Test
	public void finishedFilesAreKeptUntilTheirVersionOrTheAppsChanges() throws IOException
	{
		serveTwoFiles(2400);
		run(2327, false);
		serve("units.txt", "units, changed");
		// Versions and app version are unchanged, so units.txt is not fetched again despite its
		// new content.
		run(2327, false);
		assertEquals("units", saved("units.txt"));
		assertEquals(2, lastMessage());
		
		// Raising the version to 2401, with the new size of 14 bytes, makes Update fetch units.txt
		// again.
		serve("filelist.txt", "map1.dat,2400,3\nunits.txt,2401,14,0\n");
		run(2327, false);
		assertEquals("units, changed", saved("units.txt"));
		
		serve("units.txt", "units, changed again");
		// A different app version alone makes Update download the files again.
		run(2328, false);
		assertEquals("units, changed again", saved("units.txt"));
		assertEquals(2, lastMessage());
	}
	
	@Test
	public void allUpdateHandsOnTheServersAnswer() throws IOException
	{
		serveTwoFiles(2400);
		Update update = run(2327, true);
		assertEquals(Arrays.asList(-3), messages);
		// With isAllUpdate, Run stores the server's answer line and posts only -3, fetching
		// nothing more; the Host it sent was updates.example.
		assertEquals("http://updates.example/aoe20/files/,filelist.txt", update.mStrRootURL);
	}
}
