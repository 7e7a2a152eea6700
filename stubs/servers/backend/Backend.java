/*
 * Stand-in for the TV-listings backend web API that com.talralin.android.api.TalraLinClient calls. It answers
 * JSON posts to /api/<name> with {"Status": {"Code", "Message"}, "Result": ...} and /image/<id> with a plain
 * placeholder PNG. It works from backend.json beside it: airings are computed from each station's schedule
 * relative to now, recommendations and search from the programs' ratings and titles, and each user's state
 * (account, lineup, lists, ratings, check-ins, comments, preferences, recordings) is kept in memory.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.NullNode;
import org.codehaus.jackson.node.ObjectNode;

public class Backend
{
	static final String DATA = "stubs/servers/backend/backend.json";
	static final long MINUTE = 60000L, HALF_HOUR = 30 * MINUTE, DAY = 48 * HALF_HOUR;
	static final int PROGRAM = 100000008, SERIES = 500000004, SCHEDULED = 52;

	/** A refused request: the reply's status code and message. */
	static class ApiError extends Exception
	{
		final int code;

		ApiError(int code, String message)
		{
			super(message);
			this.code = code;
		}
	}

	static class User
	{
		int id, lineupId = -1;
		String name, password, email;
		boolean preferHd;
		Set<Long> favorites = new LinkedHashSet<>(), black = new LinkedHashSet<>(), white = new LinkedHashSet<>();
		Set<Long> hidden = new LinkedHashSet<>(), checkins = new LinkedHashSet<>();
		Map<String, Map<String, Object>> watchlist = new LinkedHashMap<>();
		Map<Long, Integer> ratings = new HashMap<>();
		Map<Long, Boolean> formatFlags = new HashMap<>(), categoryFlags = new LinkedHashMap<>();
		Map<String, List<Map<String, Object>>> recordings = new LinkedHashMap<>();
	}

	private final ObjectMapper mapper = new ObjectMapper();
	private final JsonNode data;
	private final Map<Long, JsonNode> programs = new LinkedHashMap<>(), series = new LinkedHashMap<>(), stations = new HashMap<>(),
			lineups = new LinkedHashMap<>();
	private final Map<String, User> users = new LinkedHashMap<>(), sessions = new HashMap<>();
	private final Map<Long, List<Map<String, Object>>> comments = new HashMap<>();
	private final List<Map<String, Object>> uploads = new ArrayList<>();
	private int nextUserId = 1, nextSession = 1;
	private long nextCommentId = 1;
	private HttpServer server;

	public Backend() throws IOException
	{
		data = mapper.readTree(new File(DATA));
		index(programs, "programs");
		// The API sends every program's description, empty when the data file has none.
		for (JsonNode p : programs.values()) if (!p.has("Description")) ((ObjectNode) p).put("Description", "");
		// A first airing is dated in days from today, as the API dates it (midnight UTC of the day), so new programs stay new.
		for (JsonNode p : programs.values()) if (p.has("AirDateInDays"))
			((ObjectNode) p).put("OriginalAirDate", java.time.LocalDate.now().plusDays(p.get("AirDateInDays").asLong()).toEpochDay() * DAY);
		index(series, "series");
		index(stations, "stations");
		index(lineups, "lineups");
		for (JsonNode u : data.get("users"))
		{
			User user = newUser(u.get("Name").asText(), u.get("Password").asText());
			user.email = u.path("Email").asText();
			user.lineupId = u.path("LineupId").asInt(-1);
		}
	}

	private void index(Map<Long, JsonNode> map, String list)
	{
		for (JsonNode n : data.get(list))
		{
			map.put(n.get("Id").asLong(), n);
		}
	}

	/** Serves on 127.0.0.1 at the given port, 0 for a free one. */
	public static Backend start(int port) throws IOException
	{
		Backend backend = new Backend();
		backend.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		backend.server.createContext("/api/", backend::api);
		backend.server.createContext("/image/", backend::image);
		backend.server.setExecutor(Executors.newCachedThreadPool());
		backend.server.start();
		return backend;
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	/** What the remotes uploaded, in order. */
	public synchronized List<Map<String, Object>> uploads()
	{
		return new ArrayList<>(uploads);
	}

	/** The recordings uploaded for that device, each as its Recording and TypeId. */
	public synchronized List<Map<String, Object>> recordings(String deviceName)
	{
		List<Map<String, Object>> all = new ArrayList<>();
		for (User u : users.values())
		{
			all.addAll(u.recordings.getOrDefault(deviceName, new ArrayList<>()));
		}
		return all;
	}

	/** Serves on the port of the client's setting (src/main/res/values/api.xml), or on the port given. */
	public static void main(String[] args) throws IOException
	{
		int port;
		if (args.length > 0)
		{
			port = Integer.parseInt(args[0]);
		}
		else
		{
			Matcher m = Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(Files.readString(Paths.get("src/main/res/values/api.xml")));
			port = m.find() ? Integer.parseInt(m.group(1)) : 8470;
		}
		Backend backend = start(port);
		System.out.println("backend stand-in on http://127.0.0.1:" + backend.port() + "/");
	}

	// ---------------------------------------------------------------- HTTP

	private void api(HttpExchange ex) throws IOException
	{
		Map<String, Object> reply = new LinkedHashMap<>();
		try (InputStream in = ex.getRequestBody())
		{
			byte[] body = in.readAllBytes();
			JsonNode args = body.length == 0 ? mapper.createObjectNode() : mapper.readTree(new String(body, "UTF-8"));
			Object result;
			synchronized (this)
			{
				result = call(ex.getRequestURI().getPath().substring("/api/".length()), args,
						sessions.get(ex.getRequestHeaders().getFirst("X-User-Token")));
			}
			reply.put("Status", map("Code", 0, "Message", "OK"));
			reply.put("Result", result);
		}
		catch (ApiError e)
		{
			reply.put("Status", map("Code", e.code, "Message", e.getMessage()));
		}
		send(ex, 200, "application/json", mapper.writeValueAsBytes(reply));
	}

	private void image(HttpExchange ex) throws IOException
	{
		URI uri = ex.getRequestURI();
		long id = Long.parseLong(uri.getPath().substring("/image/".length()).replaceAll("\\D.*", "0"));
		Map<String, Integer> q = new HashMap<>();
		for (String pair : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&"))
		{
			String[] kv = pair.split("=", 2);
			q.put(kv[0], kv.length > 1 && kv[1].matches("\\d+") ? Integer.parseInt(kv[1]) : 0);
		}
		int w = Math.max(1, Math.min(1024, q.getOrDefault("width", 100))), h = Math.max(1, Math.min(1024, q.getOrDefault("height", 100)));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// One solid colour an image, darker halves of the hue wheel so white text stays readable on it.
		int rgb = Color.HSBtoRGB((id % 360) / 360f, 0.6f, 0.45f);
		for (int y = 0; y < h; y++)
		{
			for (int x = 0; x < w; x++)
			{
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	// ---------------------------------------------------------------- dispatch

	private Object call(String name, JsonNode a, User u) throws ApiError
	{
		switch (name)
		{
			case "signIn": return signIn(a);
			case "register": return register(a);
			case "programTypes": return data.get("programTypes");
			case "lineupsForPostalCode": return lineupsFor(a.path("PostalCode").asText());
			case "matchLineup": return matchLineup(a);
			default:
		}
		if (u == null)
		{
			throw new ApiError(401, "Please sign in first");
		}
		switch (name)
		{
			case "updateUser": return updateUser(u, a);
			case "getLineup": return u.lineupId;
			case "setLineup": return setLineup(u, a);
			case "stations": return stations(u, a.path("Filtered").asBoolean());
			case "setStations":
				for (long id : longs(a.get("BlackList"))) { u.black.add(id); u.white.remove(id); }
				for (long id : longs(a.get("WhiteList"))) { u.white.add(id); u.black.remove(id); }
				return stations(u, false);
			case "favoriteStations": return new ArrayList<>(u.favorites);
			case "addFavoriteStation": return u.favorites.add(a.get("StationId").asLong()) || true;
			case "removeFavoriteStation": return u.favorites.remove(a.get("StationId").asLong()) || true;
			case "stationCategories": return data.get("stationCategories");
			case "lineupPreferences": return map("PreferHd", u.preferHd, "StationCategories", flags(u.categoryFlags));
			case "setLineupPreferences":
				u.preferHd = a.path("PreferHd").asBoolean();
				putFlags(u.categoryFlags, a.get("CategoryIds"), a.get("DoInclude"));
				return flags(u.categoryFlags);
			case "airings": return airings(u, longs(a.get("StationIds")), a.get("Start").asLong(), a.get("End").asLong(), a.get("Count").asInt());
			case "stationsWithAirings": return stationsWithAirings(u, a);
			case "programs": return known(programs, a.get("Ids"));
			case "series": return seriesOf(a.get("Ids"));
			case "seriesPrograms": return seriesPrograms(u, a);
			case "seasons": return seasons(a);
			case "search": return search(a);
			case "programFormats": return programFormats(u, a);
			case "formatTypes": return data.get("formatTypes");
			case "formatPreferences": return formatPreferences(u);
			case "setFormatPreferences":
				putFlags(u.formatFlags, a.get("Ids"), a.get("Flags"));
				return formatPreferences(u);
			case "tagTypes": return data.get("tagTypes");
			case "topRecommended": return top(u, a.get("Start").asLong(), a.get("End").asLong(), a.get("Count").asInt());
			case "upcoming": return upcoming(u, a.get("Start").asLong(), a.get("End").asLong(), a.get("Count").asInt());
			case "allTimeRecommended": return allTime(u, a.get("Count").asInt());
			case "quickLists": return data.get("quickLists");
			case "quickListData": return quickListData(u, a);
			case "watchlist": return new ArrayList<>(u.watchlist.values());
			case "addWatchlistItem":
				u.watchlist.put(a.get("TypeId").asInt() + ":" + a.get("UnityId").asLong(), map("UnityId", a.get("UnityId").asLong(),
						"TypeId", a.get("TypeId").asInt(), "Reminder", a.path("Reminder").asInt(), "MinutesBefore", a.path("MinutesBefore").asInt(),
						"PublishToIcal", a.path("PublishToIcal").asBoolean()));
				return new ArrayList<>(u.watchlist.values());
			case "removeWatchlistItem":
				u.watchlist.remove(a.get("TypeId").asInt() + ":" + a.get("UnityId").asLong());
				return new ArrayList<>(u.watchlist.values());
			case "blacklistUnity": return u.hidden.add(a.get("UnityId").asLong()) || true;
			case "whitelistUnities": return u.hidden.removeAll(longs(a.get("UnityIds"))) || true;
			case "blacklistedUnities": return new ArrayList<>(u.hidden);
			case "ratings": return ratings(u, longs(a.get("Ids")));
			case "setRating":
				if (a.path("Rating").isNull()) u.ratings.remove(a.get("UnityId").asLong());
				else u.ratings.put(a.get("UnityId").asLong(), a.get("Rating").asInt());
				return true;
			case "checkin": return u.checkins.add(a.get("ProgramId").asLong()) || true;
			case "checkins": return u.checkins.addAll(longs(a.get("ProgramIds"))) || true;
			case "removeCheckins": return u.checkins.removeAll(longs(a.get("ProgramIds"))) || true;
			case "userCheckins":
				List<Object> ins = new ArrayList<>();
				for (long id : longs(a.get("ProgramIds"))) if (u.checkins.contains(id)) ins.add(map("ProgramId", id, "CheckedIn", true));
				return ins;
			case "comments": return comments(u, a);
			case "addComment": return addComment(u, a);
			case "deleteComment": return deleteComment(u, a.get("CommentId").asLong());
			case "articles": return byParent("articles", "UnityId", a.get("SeriesId").asLong(), "CreationDate", a.get("Count").asInt(), false);
			case "slideshows": return byParent("slideshows", "SeriesId", a.get("SeriesId").asLong(), "CreationDate", a.get("Count").asInt(), false);
			case "slides": return slides(a.get("SlideshowId").asLong());
			case "uploadRemoteData":
				uploads.add(map("UserId", u.id, "DeviceType", a.get("DeviceType").asInt(), "DataType", a.get("DataType").asInt(),
						"Data", a.path("Data").asText(), "When", a.get("When").asLong()));
				return true;
			case "replaceDVRs":
				List<Map<String, Object>> recs = new ArrayList<>();
				for (JsonNode r : a.get("Recordings")) recs.add(map("Recording", r, "TypeId", a.get("TypeId").asInt()));
				u.recordings.put(a.path("DeviceName").asText(), recs);
				return true;
			default: throw new ApiError(404, "Unknown call " + name);
		}
	}

	// ---------------------------------------------------------------- accounts and lineups

	private User newUser(String name, String password)
	{
		User user = new User();
		user.id = nextUserId++;
		user.name = name;
		user.password = password;
		users.put(name, user);
		return user;
	}

	private Object details(User u)
	{
		String token = "session-" + nextSession++ + "-" + u.id;
		sessions.put(token, u);
		return map("UserToken", token, "ClientId", nextSession, "Handle", map("Id", u.id, "Name", u.name), "DishPairing", false,
				"Subscription", map("SubscribedShows", new ArrayList<>(u.watchlist.values())));
	}

	private Object signIn(JsonNode a) throws ApiError
	{
		User u = users.get(a.path("UserName").asText());
		if (u == null || !u.password.equals(a.path("Password").asText()))
		{
			throw new ApiError(1, "The user name or password is not right");
		}
		return details(u);
	}

	private Object register(JsonNode a) throws ApiError
	{
		if (a.path("Password").asText().isEmpty())
		{
			throw new ApiError(2, "A password is needed");
		}
		return details(newUser("guest" + nextUserId, a.get("Password").asText()));
	}

	private Object updateUser(User u, JsonNode a) throws ApiError
	{
		String name = a.path("UserName").asText();
		if (name.isEmpty() || a.path("Password").asText().isEmpty())
		{
			throw new ApiError(2, "A user name and password are needed");
		}
		if (users.containsKey(name) && users.get(name) != u)
		{
			throw new ApiError(3, "That user name is taken");
		}
		users.remove(u.name);
		u.name = name;
		u.password = a.get("Password").asText();
		u.email = a.path("Email").asText();
		users.put(name, u);
		return map("Id", u.id, "Name", u.name);
	}

	private List<JsonNode> lineupsIn(String postalCode)
	{
		List<JsonNode> ret = new ArrayList<>();
		for (JsonNode l : lineups.values())
		{
			for (JsonNode code : l.get("PostalCodes"))
			{
				if (code.asText().equals(postalCode)) ret.add(l);
			}
		}
		return ret;
	}

	private Object lineupsFor(String postalCode)
	{
		List<Object> found = new ArrayList<>(), providers = new ArrayList<>(), types = new ArrayList<>();
		for (JsonNode l : lineupsIn(postalCode))
		{
			found.add(map("Id", l.get("Id").asInt(), "ProviderId", l.get("ProviderId").asInt(), "DeviceType", l.get("DeviceType").asText()));
			for (JsonNode p : data.get("providers"))
			{
				if (p.get("Id").asInt() != l.get("ProviderId").asInt()) continue;
				providers.add(p);
				for (JsonNode t : data.get("providerTypes")) if (t.get("Id").equals(p.get("ProviderTypeId"))) types.add(t);
			}
		}
		return map("PostalCode", postalCode, "Lineups", found, "Providers", providers, "Types", types);
	}

	/** The lineup of the postal code holding most of the given channel numbers and call signs. */
	private Object matchLineup(JsonNode a)
	{
		JsonNode best = null;
		int bestScore = 0;
		for (JsonNode l : lineupsIn(a.path("PostalCode").asText()))
		{
			int score = 0;
			for (JsonNode c : l.get("Channels"))
			{
				for (JsonNode n : a.path("Channels")) if (n.asText().equals(c.get(1).asText())) score++;
				for (JsonNode n : a.path("CallSigns")) if (n.asText().equalsIgnoreCase(stations.get(c.get(0).asLong()).get("ShortName").asText())) score++;
			}
			if (score > bestScore)
			{
				best = l;
				bestScore = score;
			}
		}
		return best == null ? map("BestMatchId", null) : map("BestMatchId", best.get("Id").asInt(), "BestMatchDescription", best.get("Description").asText());
	}

	private Object setLineup(User u, JsonNode a) throws ApiError
	{
		JsonNode l = lineups.get(a.get("LineupId").asLong());
		if (l == null || !lineupsIn(a.path("PostalCode").asText()).contains(l))
		{
			throw new ApiError(7, "No such lineup for that postal code");
		}
		u.lineupId = l.get("Id").asInt();
		return u.lineupId;
	}

	// ---------------------------------------------------------------- stations and airings

	/** The user's lineup as [station, channel number] pairs in channel order. */
	private List<JsonNode> channels(User u)
	{
		List<JsonNode> ret = new ArrayList<>();
		JsonNode l = lineups.get((long) u.lineupId);
		if (l != null) l.get("Channels").forEach(ret::add);
		ret.sort(Comparator.comparing((JsonNode c) -> c.get(1).asText().length()).thenComparing(c -> c.get(1).asText()));
		return ret;
	}

	private boolean visible(User u, long stationId)
	{
		return u.white.contains(stationId) || !u.black.contains(stationId) && !stations.get(stationId).path("AppBlacklisted").asBoolean();
	}

	private List<Long> visibleStations(User u)
	{
		List<Long> ret = new ArrayList<>();
		for (JsonNode c : channels(u)) if (visible(u, c.get(0).asLong())) ret.add(c.get(0).asLong());
		return ret;
	}

	private List<Object> stations(User u, boolean visibleOnly)
	{
		List<Object> ret = new ArrayList<>();
		for (JsonNode c : channels(u))
		{
			long id = c.get(0).asLong();
			JsonNode s = stations.get(id);
			if (visibleOnly && !visible(u, id)) continue;
			int inclusion = u.white.contains(id) ? 2 : u.black.contains(id) ? 4 : s.path("AppBlacklisted").asBoolean() ? 3 : 1;
			ret.add(map("Id", id, "LineupId", u.lineupId, "ShortName", s.get("ShortName"), "Name", s.get("Name"), "ImageId", s.get("ImageId"),
					"HighDefinition", s.get("HighDefinition"), "Visible", visible(u, id), "Favorite", u.favorites.contains(id),
					"Channels", List.of(map("StationId", id, "Number", c.get(1).asText(), "Tier", 1)), "InclusionIds", List.of(inclusion),
					"CategoryIds", s.get("CategoryIds")));
		}
		return ret;
	}

	/** The airings of a station overlapping start..end, from its schedule repeated since the epoch. */
	private List<Map<String, Object>> schedule(long stationId, long start, long end)
	{
		List<Map<String, Object>> ret = new ArrayList<>();
		JsonNode slots = stations.get(stationId).get("Schedule");
		long cycle = 0;
		for (JsonNode slot : slots) cycle += slot.get(1).asLong() * MINUTE;
		for (long t = Math.floorDiv(start, cycle) * cycle; t < end;)
		{
			for (JsonNode slot : slots)
			{
				long length = slot.get(1).asLong() * MINUTE;
				if (t < end && t + length > start) ret.add(airing(stationId, programs.get(slot.get(0).asLong()), t, length));
				t += length;
			}
		}
		return ret;
	}

	private Map<String, Object> airing(long stationId, JsonNode p, long time, long length)
	{
		JsonNode s = series.get(p.get("SeriesId").asLong());
		long watching = users.values().stream().filter(u -> u.checkins.contains(p.get("Id").asLong())).count();
		return map("EventId", stationId * 1000000 + (time / HALF_HOUR) % 1000000, "StationId", stationId, "ProgramId", p.get("Id"),
				"AirTime", time, "EndTime", time + length, "Duration", length / MINUTE, "ProgramTitle", p.get("Title"),
				"SeriesId", p.get("SeriesId"), "SeriesName", s == null ? null : s.get("Name"), "CategoryId", p.get("CategoryId"),
				"TagIds", p.path("TagIds"), "ProgramTmsId", p.get("TmsId"), "CurrentActiveUsers", watching, "RecommendationScore", p.get("Rating"));
	}

	private List<Object> airings(User u, List<Long> stationIds, long start, long end, int count)
	{
		List<Object> ret = new ArrayList<>();
		for (long id : stationIds)
		{
			for (Map<String, Object> a : schedule(id, start, end)) if (ret.size() < count) ret.add(a);
		}
		return ret;
	}

	private Object stationsWithAirings(User u, JsonNode a)
	{
		List<Long> skip = longs(a.get("Skip")), chosen = new ArrayList<>();
		for (long id : visibleStations(u))
		{
			boolean wanted = !skip.contains(id) && (!a.path("FavoritesOnly").asBoolean() || u.favorites.contains(id));
			if (wanted && chosen.size() < a.get("Count").asInt()) chosen.add(id);
		}
		return airings(u, chosen, a.get("Start").asLong(), a.get("End").asLong(), Integer.MAX_VALUE);
	}

	/** The programs airing from start to end on the user's visible stations, each with its first airing. */
	private Map<Long, Map<String, Object>> airingPrograms(User u, long start, long end)
	{
		Map<Long, Map<String, Object>> ret = new LinkedHashMap<>();
		List<Map<String, Object>> all = new ArrayList<>();
		for (long id : visibleStations(u)) all.addAll(schedule(id, start, end));
		all.sort(Comparator.comparing(m -> (Long) m.get("AirTime")));
		for (Map<String, Object> m : all) ret.putIfAbsent(((JsonNode) m.get("ProgramId")).asLong(), m);
		return ret;
	}

	// ---------------------------------------------------------------- programs, series and formats

	private List<JsonNode> known(Map<Long, JsonNode> map, JsonNode ids)
	{
		List<JsonNode> ret = new ArrayList<>();
		for (long id : longs(ids)) if (map.containsKey(id)) ret.add(map.get(id));
		return ret;
	}

	private List<JsonNode> programsOf(long seriesId)
	{
		List<JsonNode> ret = new ArrayList<>();
		for (JsonNode p : programs.values()) if (p.get("SeriesId").asLong() == seriesId) ret.add(p);
		return ret;
	}

	private List<Object> seriesOf(JsonNode ids)
	{
		List<Object> ret = new ArrayList<>();
		for (JsonNode s : known(series, ids))
		{
			Set<Integer> seasons = new java.util.TreeSet<>();
			for (JsonNode p : programsOf(s.get("Id").asLong())) if (p.has("EpisodeInfo")) seasons.add(p.get("EpisodeInfo").get("SeasonNum").asInt());
			ObjectNode copy = copy(s);
			copy.put("SeasonNums", mapper.valueToTree(seasons));
			ret.add(copy);
		}
		return ret;
	}

	/** Each series' programs, the soonest airing within a day first. */
	private Object seriesPrograms(User u, JsonNode a)
	{
		long now = System.currentTimeMillis();
		Map<Long, Map<String, Object>> airing = airingPrograms(u, now, now + DAY);
		List<Object> ret = new ArrayList<>();
		for (long seriesId : longs(a.get("SeriesIds")))
		{
			List<Long> ids = new ArrayList<>();
			for (JsonNode p : programsOf(seriesId)) if (airing.containsKey(p.get("Id").asLong())) ids.add(p.get("Id").asLong());
			ids.sort(Comparator.comparing(id -> (Long) airing.get(id).get("AirTime")));
			ret.add(map("SeriesUnityId", seriesId, "ProgramUnityIds", ids.subList(0, Math.min(ids.size(), a.get("Count").asInt()))));
		}
		return ret;
	}

	private Object seasons(JsonNode a)
	{
		long seriesId = a.get("SeriesId").asLong();
		List<Long> wanted = longs(a.get("SeasonNums"));
		TreeMap<Integer, List<Long>> seasons = new TreeMap<>();
		for (JsonNode p : programsOf(seriesId))
		{
			int number = p.path("EpisodeInfo").path("SeasonNum").asInt(-1);
			if (!a.path("SeasonNums").isArray() || wanted.contains((long) number))
			{
				seasons.computeIfAbsent(number, n -> new ArrayList<>()).add(p.get("Id").asLong());
			}
		}
		List<Object> list = new ArrayList<>();
		seasons.forEach((n, ids) -> list.add(map("Number", n, "ProgramIds", ids)));
		return map("SeriesId", seriesId, "Seasons", list);
	}

	private Object search(JsonNode a)
	{
		String q = a.path("Query").asText().toLowerCase();
		int size = a.path("PageSize").asInt(10);
		List<Long> s = new ArrayList<>(), p = new ArrayList<>();
		for (JsonNode n : series.values()) if (s.size() < size && n.get("Name").asText().toLowerCase().contains(q)) s.add(n.get("Id").asLong());
		for (JsonNode n : programs.values()) if (p.size() < size && n.get("Title").asText().toLowerCase().contains(q)) p.add(n.get("Id").asLong());
		return map("SeriesIds", s, "ProgramIds", p);
	}

	/** Each program's airings within a day of start, its on-demand offers and the user's recordings of it. */
	private Object programFormats(User u, JsonNode a)
	{
		long start = a.get("Start").asLong();
		List<Object> ret = new ArrayList<>();
		for (JsonNode p : known(programs, a.get("Ids")))
		{
			long id = p.get("Id").asLong();
			List<Map<String, Object>> formats = new ArrayList<>();
			List<Map<String, Object>> air = new ArrayList<>();
			for (long stationId : visibleStations(u))
			{
				for (Map<String, Object> m : schedule(stationId, start, start + DAY)) if (((JsonNode) m.get("ProgramId")).asLong() == id) air.add(m);
			}
			air.sort(Comparator.comparing(m -> (Long) m.get("AirTime")));
			for (Map<String, Object> m : air.subList(0, Math.min(5, air.size())))
			{
				formats.add(map("ProgramId", id, "TypeId", SCHEDULED, "StationId", m.get("StationId"), "AirTime", m.get("AirTime"),
						"DurationMinutes", m.get("Duration"), "EventId", m.get("EventId"), "ProgramTmsId", p.get("TmsId"), "NativeId", "ev" + m.get("EventId"),
						"IsHd", stations.get((Long) m.get("StationId")).get("HighDefinition")));
			}
			for (JsonNode f : data.get("formats")) if (f.get("ProgramId").asLong() == id) formats.add(mapper.convertValue(f, Map.class));
			for (List<Map<String, Object>> recs : u.recordings.values())
			{
				for (Map<String, Object> r : recs)
				{
					JsonNode rec = (JsonNode) r.get("Recording");
					if (!rec.path("TMSProgramId").asText().equals(p.get("TmsId").asText())) continue;
					formats.add(map("ProgramId", id, "TypeId", r.get("TypeId"), "DvrId", rec.path("Data").asText(), "NativeId", rec.path("Data").asText(),
							"RecordedTime", rec.path("RecordedMSSince1970"), "ExpirationTime", rec.path("ExpirationMSSince1970"),
							"DurationMinutes", rec.path("DurationMin")));
				}
			}
			formats.removeIf(f -> !u.formatFlags.getOrDefault(((Number) f.get("TypeId")).longValue(), true));
			ret.add(map("ProgramId", id, "Formats", formats));
		}
		return ret;
	}

	private Object formatPreferences(User u)
	{
		List<Object> ret = new ArrayList<>();
		for (JsonNode t : data.get("formatTypes"))
		{
			if (t.get("IncludeInSettings").asBoolean()) ret.add(map("Id", t.get("Id"), "Flag", u.formatFlags.getOrDefault(t.get("Id").asLong(), true)));
		}
		return ret;
	}

	private static void putFlags(Map<Long, Boolean> flags, JsonNode ids, JsonNode values)
	{
		for (int i = 0; i < ids.size(); i++) flags.put(ids.get(i).asLong(), values.get(i).asBoolean());
	}

	private static List<Object> flags(Map<Long, Boolean> flags)
	{
		List<Object> ret = new ArrayList<>();
		flags.forEach((id, flag) -> ret.add(map("Id", id, "Flag", flag)));
		return ret;
	}

	// ---------------------------------------------------------------- recommendations and lists

	private Integer userRating(User u, JsonNode p)
	{
		Integer r = u.ratings.get(p.get("Id").asLong());
		return r != null ? r : u.ratings.get(p.path("SeriesId").asLong());
	}

	private boolean hidden(User u, JsonNode p)
	{
		return u.hidden.contains(p.get("Id").asLong()) || u.hidden.contains(p.path("SeriesId").asLong());
	}

	private Map<String, Object> recommendation(User u, JsonNode p, String reason, int reasonType)
	{
		Integer mine = userRating(u, p);
		double rating = mine != null ? mine : p.get("Rating").asDouble();
		if (reason == null)
		{
			reason = mine != null ? "You rated it " + mine : String.format("Rated %.1f", rating);
			reasonType = mine != null ? 2 : 1;
		}
		long seriesId = p.path("SeriesId").asLong(-1);
		return map("NativeId", p.get("Id"), "TypeId", seriesId > 0 && !p.has("Title") ? SERIES : PROGRAM, "SeriesId", seriesId, "Rating", rating,
				"Reason", map("Message", reason, "TypeId", reasonType, "ObjectId", p.get("Id")));
	}

	private static <T> List<T> first(List<T> list, int count)
	{
		return count > 0 && list.size() > count ? new ArrayList<>(list.subList(0, count)) : list;
	}

	/** The programs airing from start to end, best rated (by the user, else overall) first. */
	private Object top(User u, long start, long end, int count)
	{
		List<Map<String, Object>> ret = new ArrayList<>();
		for (Long id : airingPrograms(u, start, end).keySet())
		{
			if (!hidden(u, programs.get(id))) ret.add(recommendation(u, programs.get(id), null, 0));
		}
		ret.sort(Comparator.comparing((Map<String, Object> m) -> -(Double) m.get("Rating")).thenComparing(m -> ((JsonNode) m.get("NativeId")).asLong()));
		return first(ret, count);
	}

	private boolean watched(User u, JsonNode p)
	{
		return u.watchlist.containsKey(PROGRAM + ":" + p.get("Id").asLong()) || u.watchlist.containsKey(SERIES + ":" + p.path("SeriesId").asLong());
	}

	private Object upcoming(User u, long start, long end, int count)
	{
		List<Object> ret = new ArrayList<>();
		for (Long id : airingPrograms(u, start, end).keySet())
		{
			if (watched(u, programs.get(id))) ret.add(recommendation(u, programs.get(id), "On your watch list", 3));
		}
		return first(ret, count);
	}

	/** Series and films by rating, whenever they air. */
	private Object allTime(User u, int count)
	{
		List<Map<String, Object>> ret = new ArrayList<>();
		for (JsonNode s : series.values())
		{
			ObjectNode n = copy(s);
			n.put("SeriesId", s.get("Id").asLong());
			if (!u.hidden.contains(s.get("Id").asLong())) ret.add(recommendation(u, n, null, 0));
		}
		for (JsonNode p : programs.values())
		{
			if (p.get("CategoryId").asInt() == 2 && !hidden(u, p)) ret.add(recommendation(u, p, null, 0));
		}
		ret.sort(Comparator.comparing(m -> -(Double) m.get("Rating")));
		return first(ret, count);
	}

	private Object quickListData(User u, JsonNode a) throws ApiError
	{
		JsonNode list = null;
		for (JsonNode q : data.get("quickLists")) if (q.get("Id").asLong() == a.get("QuickListId").asLong()) list = q;
		if (list == null)
		{
			throw new ApiError(404, "No such quick list");
		}
		long start = a.get("Start").asLong(), stop = a.get("Stop").asLong();
		List<Object> ret = new ArrayList<>();
		String rule = list.get("Rule").asText();
		if (rule.equals("watchlist"))
		{
			for (Map<String, Object> w : u.watchlist.values()) ret.add(map("Id", w.get("UnityId"), "TypeId", w.get("TypeId")));
			return ret;
		}
		List<JsonNode> airing = new ArrayList<>();
		for (Long id : airingPrograms(u, start, stop).keySet()) airing.add(programs.get(id));
		if (rule.equals("popular"))
		{
			airing.sort(Comparator.comparing((JsonNode p) -> -users.values().stream().filter(x -> x.checkins.contains(p.get("Id").asLong())).count())
					.thenComparing(p -> -p.get("Rating").asDouble()));
		}
		for (JsonNode p : airing)
		{
			boolean in = rule.equals("popular") || rule.equals("upcoming") && watched(u, p)
					|| rule.equals("category") && p.get("CategoryId").asInt() == list.get("CategoryId").asInt();
			if (in) ret.add(map("Id", p.get("Id"), "TypeId", PROGRAM));
		}
		return ret;
	}

	private Object ratings(User u, List<Long> ids)
	{
		List<Object> ret = new ArrayList<>();
		for (long id : ids)
		{
			JsonNode n = programs.containsKey(id) ? programs.get(id) : series.get(id);
			if (n == null) continue;
			Integer mine = u.ratings.get(id);
			ret.add(map("NativeId", id, "TypeId", programs.containsKey(id) ? PROGRAM : SERIES, "UserRating", mine == null ? -1 : mine,
					"RecommendedRating", n.get("Rating")));
		}
		return ret;
	}

	// ---------------------------------------------------------------- comments, articles, slides

	private Map<String, Object> comment(User viewer, Map<String, Object> c)
	{
		Map<String, Object> ret = new LinkedHashMap<>(c);
		boolean mine = ((Map<?, ?>) c.get("Author")).get("Id").equals(viewer.id);
		ret.put("CanDelete", mine);
		ret.put("CanReport", !mine);
		return ret;
	}

	/** Newest first: newer than Delta when given, else older than Cursor when given. */
	private Object comments(User u, JsonNode a)
	{
		long programId = a.get("ProgramId").asLong();
		List<Map<String, Object>> all = comments.getOrDefault(programId, new ArrayList<>()), match = new ArrayList<>();
		for (int i = all.size() - 1; i >= 0; i--)
		{
			long id = (Long) all.get(i).get("Id");
			boolean in = a.path("Delta").isTextual() ? id > Long.parseLong(a.get("Delta").asText())
					: !a.path("Cursor").isTextual() || id < Long.parseLong(a.get("Cursor").asText());
			if (in) match.add(comment(u, all.get(i)));
		}
		List<Map<String, Object>> page = first(match, a.get("Count").asInt());
		long active = users.values().stream().filter(x -> x.checkins.contains(programId)).count();
		return map("EpisodeComments", page, "Cursor", page.isEmpty() ? a.path("Cursor").getTextValue() : String.valueOf(page.get(page.size() - 1).get("Id")),
				"Delta", all.isEmpty() ? "0" : String.valueOf(all.get(all.size() - 1).get("Id")), "NumRemaining", match.size() - page.size(),
				"CurrentActiveUsers", active, "PullInterval", 30000);
	}

	private Object addComment(User u, JsonNode a) throws ApiError
	{
		long programId = a.get("ProgramId").asLong(), replyTo = a.path("ReplyToCommentId").asLong(-1);
		if (a.path("Comment").asText().trim().isEmpty())
		{
			throw new ApiError(4, "A comment needs some text");
		}
		Map<String, Object> parent = null;
		for (Map<String, Object> c : comments.getOrDefault(programId, new ArrayList<>())) if (c.get("Id").equals(replyTo)) parent = c;
		if (replyTo != -1 && parent == null)
		{
			throw new ApiError(5, "No such comment");
		}
		Map<String, Object> c = map("Id", nextCommentId++, "Comment", a.get("Comment").asText(), "Author", map("Id", u.id, "Name", u.name),
				"ContainerId", programId, "CreationDate", a.get("Date").asLong(), "UpdateDate", a.get("Time").asLong(), "Deleted", false,
				"ReplyToCommentId", parent == null ? null : replyTo, "ReplyToUserId", parent == null ? null : ((Map<?, ?>) parent.get("Author")).get("Id"));
		comments.computeIfAbsent(programId, id -> new ArrayList<>()).add(c);
		return comment(u, c);
	}

	private Object deleteComment(User u, long id) throws ApiError
	{
		for (List<Map<String, Object>> list : comments.values())
		{
			for (Map<String, Object> c : list)
			{
				if (!c.get("Id").equals(id)) continue;
				if (!((Map<?, ?>) c.get("Author")).get("Id").equals(u.id))
				{
					throw new ApiError(6, "Only its author can delete a comment");
				}
				return list.remove(c);
			}
		}
		throw new ApiError(5, "No such comment");
	}

	private List<Object> byParent(String list, String parentField, long parentId, String order, int count, boolean ascending)
	{
		List<JsonNode> found = new ArrayList<>();
		for (JsonNode n : data.get(list)) if (n.path(parentField).asLong() == parentId) found.add(n);
		found.sort(Comparator.comparing((JsonNode n) -> (ascending ? 1 : -1) * n.path(order).asLong()));
		List<Object> ret = new ArrayList<>();
		for (JsonNode n : first(found, count))
		{
			ObjectNode copy = copy(n);
			copy.remove("Slides");
			ret.add(copy);
		}
		return ret;
	}

	private Object slides(long slideshowId)
	{
		List<Object> ret = new ArrayList<>();
		for (JsonNode show : data.get("slideshows"))
		{
			if (show.get("Id").asLong() != slideshowId) continue;
			for (JsonNode s : show.get("Slides"))
			{
				ObjectNode copy = copy(s);
				copy.put("SlideshowId", slideshowId);
				ret.add(copy);
			}
		}
		return ret;
	}

	// ---------------------------------------------------------------- helpers

	private ObjectNode copy(JsonNode n)
	{
		ObjectNode ret = mapper.createObjectNode();
		ret.putAll((ObjectNode) n);
		return ret;
	}

	private static List<Long> longs(JsonNode array)
	{
		List<Long> ret = new ArrayList<>();
		if (array != null && !(array instanceof NullNode)) array.forEach(n -> ret.add(n.asLong()));
		return ret;
	}

	static Map<String, Object> map(Object... kv)
	{
		Map<String, Object> ret = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) ret.put((String) kv[i], kv[i + 1]);
		return ret;
	}
}
