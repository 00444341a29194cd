/*
 * Stand-in of the app's market server, for tests only: not the real service. It serves the JSON API
 * the client calls (Constants.HOST_ADDRESS25 + "AppList.aspx" and the rest), the apk and data-package
 * files with Range support, small generated PNG images and a net-disk page, on the JDK's HTTP server
 * at 127.0.0.1 and a free port. Its data is stubs/server/market.json; comments, replies, likes, hits,
 * download counts and feedback change in memory only. Every answer is computed from that data and
 * the request's parameters.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.*;

public class MarketServer {

	/** Rows per page: apps, albums (3 a row in the client) and comments; replies shown inline. */
	private static final int PAGE_APPS = 10, PAGE_ALBUMS = 12, PAGE_COMMENTS = 10, INLINE_REPLIES = 2;
	/** The client's Style filter values 0..3, as tag texts of the apps' Style. */
	private static final String[] STYLES = { "Original", "Cracked", "Featured", "Modified" };
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	/** Image kinds with their width and height; names are kind + number(s) + ".png". */
	private static final Pattern IMAGE = Pattern.compile("(icon|thumb|shot|ad|cover|album|type|user)\\d+(_\\d+)?\\.png");
	private static final String SIZES = "icon72x72 thumb120x200 shot240x400 ad480x200 cover480x240 album150x150 type72x72 user48x48";

	private static MarketServer sServer;

	private final String mUrl;
	private final List<JSONObject> mUsers, mTypes, mCps, mApps, mAds, mAlbums, mComments, mReplies;
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	private final Map<String, byte[]> mImages = new ConcurrentHashMap<String, byte[]>();
	private final List<String> mFeedback = new ArrayList<String>();

	/** Starts the stand-in once per class loader and returns it; later calls return the same one. */
	public static synchronized MarketServer start() {
		if (sServer == null) {
			try {
				sServer = new MarketServer();
			} catch (Exception e) {
				throw new IllegalStateException("stand-in market server did not start", e);
			}
		}
		return sServer;
	}

	/** "http://127.0.0.1:PORT/", the value for Constants.HOST_ADDRESS25. */
	public String url() {
		return mUrl;
	}

	/** The feedback texts GuestBook.aspx stored, oldest first. */
	public synchronized List<String> feedback() {
		return new ArrayList<String>(mFeedback);
	}

	private MarketServer() throws Exception {
		JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
		mUsers = list(data, "users");
		mTypes = list(data, "types");
		mCps = list(data, "cps");
		mApps = list(data, "apps");
		mAds = list(data, "ads");
		mAlbums = list(data, "albums");
		mComments = list(data, "comments");
		mReplies = list(data, "replies");
		JSONObject defaults = data.getJSONObject("appDefaults");
		for (JSONObject a : mApps) {
			for (Iterator<String> i = defaults.keys(); i.hasNext();) {
				String k = i.next();
				a.put(k, a.has(k) ? a.get(k) : defaults.get(k));
			}
			long id = a.getLong("AppId");
			a.put("ViewId", a.optLong("ViewId", id));
			byte[] apk = zip("payload.bin", a.getInt("KB") * 1024, id);
			for (int i = 1; i <= a.getJSONArray("Sources").length(); i++) {
				mFiles.put(id + "_" + i + ".apk", apk);
			}
			if (a.has("DataKB")) {
				String pkg = a.getString("PackageName");
				mFiles.put(id + ".zip", zip("Android/obb/" + pkg + "/main." + a.getInt("VersionCode") + "." + pkg + ".obb",
						a.getInt("DataKB") * 1024, -id));
			}
			if (a.has("NetDisk")) {
				mFiles.put(a.getString("FileName"), apk);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> handle(ex));
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in market server");
			t.setDaemon(true);
			return t;
		}));
		// started from a daemon thread, so that its dispatcher thread keeps no JVM alive
		Thread starter = new Thread(server::start);
		starter.setDaemon(true);
		starter.start();
		starter.join();
		mUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** stubs/server/market.json under the working directory (the project root in tests) or a parent of it. */
	private static File dataFile() {
		for (File d = new File(System.getProperty("user.dir")).getAbsoluteFile(); d != null; d = d.getParentFile()) {
			if (new File(d, "stubs/server/market.json").isFile()) {
				return new File(d, "stubs/server/market.json");
			}
		}
		throw new IllegalStateException("stubs/server/market.json not found");
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath().substring(1);
			Map<String, String> p = params(ex);
			JSONObject a = one(mApps, "AppId", num(p, "AppId", 0));
			if (path.startsWith("files/")) {
				file(ex, path.substring(6));
			} else if (path.startsWith("img/") && IMAGE.matcher(path.substring(4)).matches()) {
				send(ex, 200, "image/png", image(path.substring(4)));
			} else if (path.equalsIgnoreCase("NetDisk.aspx") && a != null && a.has("NetDisk")) {
				String name = a.getString("FileName");
				send(ex, 200, "text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + a.getString("NetDisk")
						+ "</title></head><body><h3>" + a.getString("Title") + "</h3><a href=\"" + mUrl + "files/" + name + "\">" + name
						+ "</a> (" + a.getInt("KB") + " KB)</body></html>").getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject reply;
				synchronized (this) {
					reply = api(path.toLowerCase(Locale.US), p, a);
				}
				if (reply == null) {
					send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Query string and form body, merged (the body wins). */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String s : new String[] { ex.getRequestURI().getRawQuery(), body }) {
			for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
				int i = pair.indexOf('=');
				p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return p;
	}

	/** The reply to an API path (lower case), or null for an unknown path; `a` is the app named by AppId. */
	private JSONObject api(String path, Map<String, String> p, JSONObject a) throws JSONException {
		String noApp = "This app is not in the market";
		JSONObject album = one(mAlbums, "AlbumId", num(p, "AlbumId", 0));
		List<JSONObject> out = new ArrayList<JSONObject>();
		switch (path) {
		case "ad.aspx":
			for (JSONObject ad : mAds) {
				out.add(new JSONObject().put("AppId", ad.getLong("AppId")).put("Title", ad.getString("Title"))
						.put("Type", ad.getInt("Type")).put("Icon", mUrl + "img/ad" + (out.size() + 1) + ".png"));
			}
			return page(out, 1, out.size());
		case "applist.aspx":
			return appPage(sort(apps(p, false), p.get("Sort")), p);
		case "apptype.aspx":
			for (JSONObject t : mTypes) {
				int sum = all(apps(p, true), "TypeId", t.getLong("TypeId")).size();
				if (sum > 0) {
					out.add(new JSONObject().put("TypeId", t.getLong("TypeId")).put("TypeName", t.getString("TypeName"))
							.put("Icon", mUrl + "img/type" + t.getLong("TypeId") + ".png").put("AppSum", sum));
				}
			}
			return page(out, 1, out.size());
		case "appview.aspx":
			return a == null ? fail(noApp) : ok().put("Data", entity(a, true));
		case "otherlist.aspx": {
			if (a == null) {
				return fail(noApp);
			}
			// other versions (same ViewId) first as Type 1, then up to 4 suggestions of the same type as Type 2
			long viewId = num(p, "ViewId", a.getLong("ViewId")), typeId = num(p, "TypeId", a.getLong("TypeId"));
			for (JSONObject o : all(mApps, "ViewId", viewId)) {
				if (o != a) {
					out.add(entity(o, false).put("Type", 1));
				}
			}
			int versions = out.size();
			for (JSONObject o : all(mApps, "TypeId", typeId)) {
				if (o != a && o.getLong("ViewId") != viewId && out.size() < versions + 4) {
					out.add(entity(o, false).put("Type", 2));
				}
			}
			return page(out, 1, out.size());
		}
		case "comment.aspx": {
			if (a == null) {
				return fail(noApp);
			}
			List<JSONObject> list = all(mComments, "AppId", a.getLong("AppId"));
			Comparator<JSONObject> newest = Comparator.comparing((JSONObject c) -> c.optString("PostDate"))
					.thenComparingLong(c -> c.optLong("Id")).reversed();
			list.sort("Good".equals(p.get("Sort")) ? Comparator.comparingInt((JSONObject c) -> c.optInt("Good")).reversed()
					.thenComparing(newest) : newest);
			for (JSONObject c : list) {
				out.add(comment(c));
			}
			return page(out, (int) num(p, "Page", 1), PAGE_COMMENTS).put("ClassId", a.getLong("ClassId"));
		}
		case "post.aspx":
			return post(p, a, album);
		case "count.aspx":
			if ("AlbumHits".equals(p.get("Act"))) {
				return album == null ? fail("No such album") : ok().put("Hits", bump(album, "Hits"));
			} else if (a == null) {
				return fail(noApp);
			}
			// DownStart and DownEnd; a download is counted when it ends
			return "DownEnd".equals(p.get("Act")) ? ok().put("DownSum", bump(a, "DownSum")) : ok();
		case "albumlist.aspx": {
			List<JSONObject> albums = new ArrayList<JSONObject>(mAlbums);
			String sort = p.get("Sort");
			if ("New".equals(sort)) {
				albums.sort(Comparator.comparing((JSONObject al) -> al.optString("PostDate")).reversed());
			} else if ("Hot".equals(sort) || "Love".equals(sort)) {
				albums.sort(Comparator.comparingInt((JSONObject al) -> al.optInt("Hot".equals(sort) ? "Hits" : "Love")).reversed());
			}
			for (JSONObject al : albums) {
				out.add(new JSONObject().put("AlbumId", al.getLong("AlbumId")).put("Icon", mUrl + "img/album" + al.getLong("AlbumId") + ".png")
						.put("Title", al.getString("Title")).put("Total", al.getJSONArray("Apps").length()));
			}
			return page(out, (int) num(p, "Page", 1), PAGE_ALBUMS);
		}
		case "albumview.aspx": {
			if (album == null) {
				return fail("No such album");
			}
			JSONArray ids = album.getJSONArray("Apps");
			for (int i = 0; i < ids.length(); i++) {
				out.add(one(mApps, "AppId", ids.getLong(i)));
			}
			JSONObject reply = appPage(out, p).put("Cover", mUrl + "img/cover" + album.getLong("AlbumId") + ".png");
			for (String k : new String[] { "Title", "Content", "PostDate", "Author", "Love", "Hits" }) {
				reply.put(k, album.get(k));
			}
			return reply;
		}
		case "appupdate.aspx":
			// of the packages sent as "package,versionCode|...", those with a higher version here
			for (String item : p.getOrDefault("UpdateInfo", "").split("\\|")) {
				String[] pv = item.split(",");
				JSONObject o = pv.length == 2 ? latest(pv[0]) : null;
				if (o != null && o.getInt("VersionCode") > Integer.parseInt(pv[1].trim())) {
					out.add(entity(o, false));
				}
			}
			return page(out, 1, out.size());
		case "login.aspx": {
			JSONObject u = one(mUsers, "UserName", p.get("UserName"));
			return u == null || !u.getString("PassWord").equals(p.get("PassWord")) ? fail("Wrong user name or password")
					: ok().put("Data", new JSONObject().put("UserId", u.getString("UserId")));
		}
		case "guestbook.aspx": {
			String content = p.getOrDefault("Content", "").trim();
			if (content.isEmpty()) {
				return fail("Please write your feedback");
			}
			mFeedback.add(content);
			return ok().put("Message", "Thank you for your feedback");
		}
		default:
			return null;
		}
	}

	/** Post.aspx, by its Act. */
	private JSONObject post(Map<String, String> p, JSONObject a, JSONObject album) throws JSONException {
		JSONObject u = one(mUsers, "UserId", p.get("UserId")), c = one(mComments, "Id", num(p, "Id", num(p, "ReId", 0)));
		String content = p.getOrDefault("Content", "").trim(), noApp = "This app is not in the market";
		switch (String.valueOf(p.get("Act"))) {
		case "AddComment": {
			if (u == null || a == null || content.isEmpty()) {
				return fail(u == null ? "Please log in first" : a == null ? noApp : "Please write a comment");
			}
			long id = 0;
			for (JSONObject o : mComments) {
				id = Math.max(id, o.getLong("Id"));
			}
			c = new JSONObject().put("Id", id + 1).put("AppId", a.getLong("AppId")).put("UserId", u.getString("UserId"))
					.put("Star", num(p, "Star", 3)).put("Good", 0).put("PostDate", now()).put("Phone", p.getOrDefault("Phone", ""))
					.put("Content", content);
			mComments.add(c);
			return ok().put("Message", "Comment posted").put("Data", comment(c));
		}
		case "AddReply": {
			if (u == null || c == null || content.isEmpty()) {
				return fail(u == null ? "Please log in first" : c == null ? "No such comment" : "Please write a reply");
			}
			JSONObject r = new JSONObject().put("ReId", c.getLong("Id")).put("UserId", u.getString("UserId")).put("PostDate", now())
					.put("Content", content);
			mReplies.add(r);
			return ok().put("Message", "Reply posted").put("Data", reply(r));
		}
		case "GetReply": {
			if (c == null) {
				return fail("No such comment");
			}
			List<JSONObject> out = new ArrayList<JSONObject>();
			for (JSONObject r : all(mReplies, "ReId", c.getLong("Id"))) {
				out.add(reply(r));
			}
			return page(out, 1, out.size());
		}
		case "Good":
			return c == null ? fail("No such comment") : ok().put("Good", bump(c, "Good"));
		case "Love":
			return a == null ? fail(noApp) : ok().put("Love", bump(a, "Love"));
		case "LoveAlbum":
			return album == null ? fail("No such album") : ok().put("Love", bump(album, "Love"));
		case "GetAppId": {
			JSONObject o = latest(p.getOrDefault("PackageName", ""));
			return o == null ? fail(noApp) : ok().put("AppId", o.getLong("AppId"));
		}
		case "GetNewApp": {
			// apps posted after LastDateTime (same "yyyy-MM-dd HH:mm" form), newest first
			List<String> titles = new ArrayList<String>();
			for (JSONObject o : sort(new ArrayList<JSONObject>(mApps), "new")) {
				if (o.getString("PostDate").compareTo(p.getOrDefault("LastDateTime", "")) > 0) {
					titles.add(o.getString("Title"));
				}
			}
			return ok().put("RowCount", titles.size()).put("Titles", String.join(",", titles));
		}
		case "GetMessageTotal": {
			if (u == null) {
				return fail("Please log in first");
			}
			// replies by others to the user's comments
			int total = 0;
			for (JSONObject r : mReplies) {
				String author = one(mComments, "Id", r.getLong("ReId")).getString("UserId");
				total += author.equals(u.getString("UserId")) && !author.equals(r.getString("UserId")) ? 1 : 0;
			}
			return ok().put("MessageTotal", total);
		}
		default:
			return fail("Unknown action");
		}
	}

	/** Apps matching ClassId, TypeId (unless ignoreType), Style, Language, CPId, Key, and Sort "fine" (Featured). */
	private List<JSONObject> apps(Map<String, String> p, boolean ignoreType) throws JSONException {
		long classId = num(p, "ClassId", -1), typeId = ignoreType ? -1 : num(p, "TypeId", -1), cpId = num(p, "CPId", 0);
		int style = (int) num(p, "Style", -1);
		String key = p.getOrDefault("Key", "").trim().toLowerCase(Locale.US);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject a : mApps) {
			List<String> tags = tags(a);
			if ((classId < 0 || a.getLong("ClassId") == classId) && (typeId < 0 || a.getLong("TypeId") == typeId)
					&& (cpId <= 0 || a.getLong("CPId") == cpId) && (style < 0 || style > 3 || tags.contains(STYLES[style]))
					&& (!"cn".equals(p.get("Language")) || tags.contains("Chinese"))
					&& (!"fine".equals(p.get("Sort")) || tags.contains("Featured"))
					&& (a.getString("Title") + "\n" + a.optString("Title_E")).toLowerCase(Locale.US).contains(key)) {
				list.add(a);
			}
		}
		return list;
	}

	/** new and fine: newest first; hot: most downloaded; love: most liked; else catalogue order. */
	private static List<JSONObject> sort(List<JSONObject> apps, String sort) {
		if ("new".equals(sort) || "fine".equals(sort)) {
			apps.sort(Comparator.comparing((JSONObject a) -> a.optString("PostDate")).reversed());
		} else if ("hot".equals(sort) || "love".equals(sort)) {
			apps.sort(Comparator.comparingInt((JSONObject a) -> a.optInt("hot".equals(sort) ? "DownSum" : "Love")).reversed());
		}
		return apps;
	}

	private JSONObject appPage(List<JSONObject> apps, Map<String, String> p) throws JSONException {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : apps) {
			out.add(entity(a, false));
		}
		return page(out, (int) num(p, "Page", 1), PAGE_APPS);
	}

	/** An app as AppEntity reads it; the list form leaves out the images and long texts, so the detail screen asks for them. */
	private JSONObject entity(JSONObject a, boolean full) throws JSONException {
		long id = a.getLong("AppId");
		int kb = a.getInt("KB"), dataKb = a.optInt("DataKB");
		boolean chinese = tags(a).contains("Chinese"), net = a.has("NetDisk");
		JSONArray sources = a.getJSONArray("Sources");
		List<String> links = new ArrayList<String>();
		for (int i = 0; i < sources.length(); i++) {
			links.add(sources.getString(i) + "#" + mUrl + "files/" + id + "_" + (i + 1) + ".apk");
		}
		JSONObject cp = one(mCps, "CPId", a.getLong("CPId"));
		JSONObject e = new JSONObject();
		for (String k : new String[] { "AppId", "Title", "Style", "ClassId", "TypeId", "CPId", "ViewId", "PackageName", "Version",
				"VersionCode", "SdkVersion", "PostDate", "Love", "DownSum" }) {
			e.put(k, a.get(k));
		}
		e.put("Title_E", a.optString("Title_E")).put("CP", cp == null ? "" : cp.getString("CP"))
				.put("Author", cp == null ? "Stand-in Games" : cp.getString("CP"))
				.put("TypeName", one(mTypes, "TypeId", a.getLong("TypeId")).getString("TypeName"))
				.put("Language", chinese ? "Chinese" : "English").put("CN", chinese ? 1 : 0).put("Icon", mUrl + "img/icon" + id + ".png")
				.put("Size", kb + dataKb).put("FileLink", String.join("|", links)).put("DataSize", dataKb)
				.put("FileData", dataKb > 0 ? "Data package#" + mUrl + "files/" + id + ".zip" : "")
				.put("NetDisk", net ? a.getString("NetDisk") + "#" + mUrl + "NetDisk.aspx?AppId=" + id : "")
				.put("FileName", a.optString("FileName")).put("NetSize", net ? kb : 0)
				.put("CommentSum", all(mComments, "AppId", id).size())
				.put("OtherVersionSum", all(mApps, "ViewId", a.getLong("ViewId")).size() - 1);
		if (full) {
			String thumbs = "", shots = "";
			for (int i = 1; i <= 3; i++) {
				thumbs += (i > 1 ? "|" : "") + mUrl + "img/thumb" + id + "_" + i + ".png";
				shots += (i > 1 ? "|" : "") + mUrl + "img/shot" + id + "_" + i + ".png";
			}
			e.put("Thumbnail", thumbs).put("Screenshot", shots).put("Content", a.optString("Content"))
					.put("Explain", a.optString("Explain")).put("UpateInfo", a.optString("UpdateInfo"))
					.put("FileInfo", "Apk " + kb + " KB, version " + a.getString("Version"))
					.put("DataPackageInfo", dataKb > 0 ? "Data package " + dataKb + " KB, unzipped to Android/obb/" + a.getString("PackageName") : "");
		}
		return e;
	}

	private static List<String> tags(JSONObject a) {
		return Arrays.asList(a.optString("Style").split("\\|"));
	}

	/** The catalogue's highest version of a package. */
	private JSONObject latest(String pkg) throws JSONException {
		JSONObject best = null;
		for (JSONObject a : all(mApps, "PackageName", pkg)) {
			best = best == null || a.getInt("VersionCode") > best.getInt("VersionCode") ? a : best;
		}
		return best;
	}

	/** A comment as CommentEntity reads it, with its first replies inline and the count of the rest. */
	private JSONObject comment(JSONObject c) throws JSONException {
		JSONObject u = one(mUsers, "UserId", c.getString("UserId"));
		List<JSONObject> replies = all(mReplies, "ReId", c.getLong("Id"));
		JSONArray inline = new JSONArray();
		for (int i = 0; i < replies.size() && i < INLINE_REPLIES; i++) {
			inline.put(reply(replies.get(i)));
		}
		return new JSONObject().put("Id", c.getLong("Id")).put("Icon", mUrl + "img/user" + u.getString("UserId") + ".png")
				.put("Nickname", u.getString("Nickname")).put("Rank", u.getString("Rank")).put("PostDate", c.getString("PostDate"))
				.put("Star", c.getInt("Star")).put("Content", c.getString("Content")).put("ComeFrom", c.getString("Phone"))
				.put("Good", c.getInt("Good")).put("Reply", inline).put("ReplySurplus", Math.max(0, replies.size() - INLINE_REPLIES));
	}

	private JSONObject reply(JSONObject r) throws JSONException {
		JSONObject u = one(mUsers, "UserId", r.getString("UserId"));
		return new JSONObject().put("Icon", mUrl + "img/user" + u.getString("UserId") + ".png").put("Nickname", u.getString("Nickname"))
				.put("Content", r.getString("Content")).put("PostDate", r.getString("PostDate"));
	}

	/** The rows whose key has the value (compared as text). */
	private static List<JSONObject> all(List<JSONObject> rows, String key, Object value) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject o : rows) {
			if (o.has(key) && o.optString(key).equals(String.valueOf(value))) {
				out.add(o);
			}
		}
		return out;
	}

	private static JSONObject one(List<JSONObject> rows, String key, Object value) {
		List<JSONObject> found = all(rows, key, value);
		return found.isEmpty() ? null : found.get(0);
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("Code", 0).put("Message", "");
	}

	private static JSONObject fail(String message) throws JSONException {
		return new JSONObject().put("Code", 1).put("Message", message);
	}

	/** Page `page` (1-based) of `size` rows, PageIndex echoing the page and RowCount the total. */
	private static JSONObject page(List<JSONObject> rows, int page, int size) throws JSONException {
		JSONArray data = new JSONArray();
		for (int i = (Math.max(page, 1) - 1) * size; i < rows.size() && i < Math.max(page, 1) * size; i++) {
			data.put(rows.get(i));
		}
		return ok().put("PageIndex", page).put("RowCount", rows.size()).put("Data", data);
	}

	private static int bump(JSONObject o, String key) throws JSONException {
		o.put(key, o.getInt(key) + 1);
		return o.getInt(key);
	}

	private static long num(Map<String, String> p, String key, long def) {
		try {
			return Long.parseLong(p.get(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
	}

	private static List<JSONObject> list(JSONObject data, String key) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < data.getJSONArray(key).length(); i++) {
			list.add(data.getJSONArray(key).getJSONObject(i));
		}
		return list;
	}

	/** Apk and data files: 206 with Content-Range for every Range (bytes=0- too), 416 past the end, 200 without one. */
	private void file(HttpExchange ex, String name) throws IOException {
		byte[] b = mFiles.get(name);
		if (b == null) {
			send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Headers h = ex.getResponseHeaders();
		h.set("Content-Disposition", "attachment; filename=\"" + name + "\"");
		String type = name.endsWith(".zip") ? "application/zip" : "application/vnd.android.package-archive";
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = RANGE.matcher(range == null ? "" : range.trim());
		if (!m.matches()) {
			send(ex, 200, type, b);
			return;
		}
		int start = (int) Math.min(Long.parseLong(m.group(1)), b.length);
		int end = m.group(2).isEmpty() ? b.length - 1 : (int) Math.min(Long.parseLong(m.group(2)), b.length - 1);
		if (start >= b.length || start > end) {
			h.set("Content-Range", "bytes */" + b.length);
			send(ex, 416, type, new byte[0]);
		} else {
			h.set("Content-Range", "bytes " + start + "-" + end + "/" + b.length);
			send(ex, 206, type, Arrays.copyOfRange(b, start, end + 1));
		}
	}

	/** A solid PNG, its size from the image kind, its colour from the name; the same bytes for a name each time. */
	private byte[] image(String name) {
		return mImages.computeIfAbsent(name, n -> {
			Matcher m = Pattern.compile("\\b" + n.replaceAll("\\d.*", "") + "(\\d+)x(\\d+)").matcher(SIZES);
			m.find();
			int w = Integer.parseInt(m.group(1)), ht = Integer.parseInt(m.group(2)), h = n.hashCode();
			byte[] rgb = { (byte) (64 + (h & 0x7f)), (byte) (64 + (h >> 8 & 0x7f)), (byte) (64 + (h >> 16 & 0x7f)) };
			byte[] raw = new byte[(w * 3 + 1) * ht];
			for (int i = 0; i < raw.length; i++) {
				int x = i % (w * 3 + 1);
				raw[i] = x == 0 ? 0 : rgb[(x - 1) % 3];
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
				d.write(raw);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
			chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(ht).put(new byte[] { 8, 2, 0, 0, 0 }).array());
			chunk(out, "IDAT", z.toByteArray());
			chunk(out, "IEND", new byte[0]);
			return out.toByteArray();
		});
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/** A zip of exactly `size` bytes holding one stored entry of seeded random bytes. */
	private static byte[] zip(String entry, int size, long seed) throws IOException {
		byte[] data = new byte[size - 98 - 2 * entry.length()];
		while (true) {
			new Random(seed).nextBytes(data);
			CRC32 crc = new CRC32();
			crc.update(data);
			ZipEntry e = new ZipEntry(entry);
			e.setMethod(ZipEntry.STORED);
			e.setSize(data.length);
			e.setCrc(crc.getValue());
			e.setTime(1420070400000L);
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try (ZipOutputStream z = new ZipOutputStream(b)) {
				z.putNextEntry(e);
				z.write(data);
			}
			if (b.size() == size) {
				return b.toByteArray();
			}
			data = new byte[data.length + size - b.size()];
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
