/*
 * Stand-in for the app's bargain server, which can't be had: a small HTTP server (JDK only) that
 * answers Redirect.txt, LastUpdated.txt, tabs2.txt, the tabs' pages, the icons and click.php from
 * catalogue.txt beside it. The app reaches it through the JVM's proxy settings, so request paths
 * are full URLs.
 *
 * Run alone: java stubs/server/bargainserver/BargainServer.java [port [leastVersion [latestVersion]]]
 */
package bargainserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class BargainServer
{
	/** The versionCode of src/main/AndroidManifest.xml: by default no update dialog shows. */
	public static final int APP_VERSION_CODE = 10;
	static final String ROOT = "/MarketBargain/";

	final HttpServer server_;
	final int leastVersion_;
	final int latestVersion_;
	final String news_;
	final String lastUpdated_;
	/** Each tab's title and URL as listed, and its apps (package, id, title, description, price, rating). */
	final Map<String, String> tabUrls_ = new LinkedHashMap<String, String>();
	final Map<String, List<String[]>> tabApps_ = new HashMap<String, List<String[]>>();
	public final List<String> clicks = new ArrayList<String>();

	public BargainServer(int port, int leastVersion, int latestVersion) throws IOException
	{
		leastVersion_ = leastVersion;
		latestVersion_ = latestVersion;
		Path catalogue = Paths.get("stubs/server/catalogue.txt");
		lastUpdated_ = new SimpleDateFormat("yyyyMMdd").format(new Date(Files.getLastModifiedTime(catalogue).toMillis()));
		String news = "";
		List<String[]> apps = null;
		for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8))
		{
			String[] f = line.split("\\|");
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			if (f[0].equals("news"))
				news = f[1];
			else if (f[0].equals("tab"))
			{
				tabUrls_.put(f[1], f[2]);
				apps = new ArrayList<String[]>();
				tabApps_.put(f[2].substring(f[2].indexOf(ROOT) < 0 ? 0 : f[2].indexOf(ROOT) + ROOT.length()), apps);
			}
			else
				apps.add(f);
		}
		news_ = news;
		server_ = HttpServer.create(new InetSocketAddress(port), 0);
		server_.createContext("/", this::handle);
		server_.start();
	}

	public int getPort()
	{
		return server_.getAddress().getPort();
	}

	public void stop()
	{
		server_.stop(0);
	}

	void handle(HttpExchange ex) throws IOException
	{
		String path = ex.getRequestURI().getPath();
		Map<String, String> query = new HashMap<String, String>();
		if (ex.getRequestURI().getRawQuery() != null)
			for (String kv : ex.getRequestURI().getRawQuery().split("&"))
				query.put(kv.substring(0, kv.indexOf('=') < 0 ? kv.length() : kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), "UTF-8"));
		String base = "http://" + ex.getRequestHeaders().getFirst("Host") + ROOT;
		String name = path.startsWith(ROOT) ? path.substring(ROOT.length()) : "";
		StringBuilder out = new StringBuilder();
		String type = "text/plain";
		if (name.equals("Redirect.txt"))
			out.append(base).append('\n');
		else if (name.equals("LastUpdated.txt"))
			out.append(lastUpdated_).append('\n').append(leastVersion_).append('\n').append(latestVersion_).append('\n').append(news_).append('\n');
		else if (name.equals("tabs2.txt"))
		{
			out.append("// tab count, then each tab's title and URL\n").append(tabUrls_.size()).append('\n');
			for (Map.Entry<String, String> tab : tabUrls_.entrySet())
				out.append(tab.getKey()).append('\n').append(tab.getValue()).append('\n');
		}
		else if (tabApps_.containsKey(name))
		{
			List<String[]> apps = tabApps_.get(name);
			int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
			int end = Math.min(apps.size(), offset + Integer.parseInt(query.getOrDefault("n", "20")));
			out.append('[');
			for (int i = offset; i < end; i++)
			{
				String[] a = apps.get(i);
				out.append(i > offset ? "," : "").append(String.format(
					"{\"package\":%s,\"id\":%s,\"title\":%s,\"description\":%s,\"price\":%s,\"rating\":%s,\"imgsrc\":%s}",
					quote(a[0]), quote(a[1]), quote(a[2]), quote(a[3]), quote(a[4]), quote(a[5]), quote(base + "icon/" + a[0] + ".png")));
			}
			out.append(']');
			type = "application/json";
		}
		else if (name.startsWith("icon/") && name.endsWith(".png"))
		{
			// a plain square in a colour of the package's own
			BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
			for (int y = 0; y < 48; y++)
				for (int x = 0; x < 48; x++)
					img.setRGB(x, y, rgb);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(img, "png", png);
			send(ex, 200, "image/png", png.toByteArray());
			return;
		}
		else if (name.equals("click.php"))
		{
			String click = query.containsKey("package") ? "package=" + query.get("package") : "pid=" + query.get("pid");
			click += " uid=" + query.get("uid");
			System.out.println("click: " + click);
			synchronized (clicks)
			{
				clicks.add(click);
			}
			out.append("OK\n");
		}
		else
		{
			send(ex, 404, type, ("no such file: " + path + "\n").getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, type, out.toString().getBytes(StandardCharsets.UTF_8));
	}

	static String quote(String s)
	{
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException
	{
		BargainServer s = new BargainServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
			args.length > 1 ? Integer.parseInt(args[1]) : APP_VERSION_CODE,
			args.length > 2 ? Integer.parseInt(args[2]) : APP_VERSION_CODE);
		System.out.println("bargain server stand-in on port " + s.getPort());
	}
}
