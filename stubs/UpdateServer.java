// A stand-in for the game's update server, which can't be had here. It answers the update
// check from FOLDER/filelist.txt and serves the files in FOLDER, NAME.z as a zip archive of
// NAME made when asked. Start: java stubs/UpdateServer.java PORT FOLDER (on 127.0.0.1 only);
// the app reaches it through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class UpdateServer {
	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
	
	public static HttpServer start(int port, File folder) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> answer(exchange, folder));
		server.start();
		return server;
	}
	
	static void answer(HttpExchange exchange, File folder) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		byte[] body = null;
		if (name.equals("updateSeverList300.php"))
		{
			int nV = 0;
			for (String pair : exchange.getRequestURI().getQuery().split("&"))
				if (pair.startsWith("nV="))
					nV = Integer.parseInt(pair.substring(3));
			boolean newer = false;
			for (String line : Files.readAllLines(new File(folder, "filelist.txt").toPath()))
				newer |= !line.isBlank() && Integer.parseInt(line.split(",")[1]) > nV;
			String host = exchange.getRequestHeaders().getFirst("Host");
			body = ((newer ? "http://" + host + "/aoe20/files/,filelist.txt" : "NoUpdate") + "\n").getBytes();
		}
		else if (path.contains("/files/"))
		{
			boolean zip = name.endsWith(".z");
			File file = new File(folder, zip ? name.substring(0, name.length() - 2) : name);
			if (file.isFile())
				body = zip ? zip(file) : Files.readAllBytes(file.toPath());
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null)
			exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	static byte[] zip(File file) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream output = new ZipOutputStream(bytes);
		output.putNextEntry(new ZipEntry(file.getName()));
		Files.copy(file.toPath(), output);
		output.close();
		return bytes.toByteArray();
	}
}
