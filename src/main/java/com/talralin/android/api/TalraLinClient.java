package com.talralin.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.talralin.android.api.datacleanser.DataCleanserFactory;
import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.ApiCallCache;
import com.talralin.android.api.model.Article;
import com.talralin.android.api.model.CachedObject;
import com.talralin.android.api.model.EpisodeComment;
import com.talralin.android.api.model.EpisodeIntervalComment;
import com.talralin.android.api.model.GenericUnityObject;
import com.talralin.android.api.model.IdFlag;
import com.talralin.android.api.model.LineUp;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatType;
import com.talralin.android.api.model.ProgramFormatsInfo;
import com.talralin.android.api.model.ProgramType;
import com.talralin.android.api.model.ProviderLineupInfo;
import com.talralin.android.api.model.ProviderLineupInfoMatch;
import com.talralin.android.api.model.QuickList;
import com.talralin.android.api.model.QuickListInfo;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Recording;
import com.talralin.android.api.model.SearchResult;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.SeriesProgram;
import com.talralin.android.api.model.SeriesPrograms;
import com.talralin.android.api.model.SeriesSeason;
import com.talralin.android.api.model.SeriesSeasons;
import com.talralin.android.api.model.Slide;
import com.talralin.android.api.model.Slideshow;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StationAirings;
import com.talralin.android.api.model.StationCategoriesIdFlag;
import com.talralin.android.api.model.StationCategoryType;
import com.talralin.android.api.model.Subscriptions;
import com.talralin.android.api.model.TagType;
import com.talralin.android.api.model.TagTypeMapping;
import com.talralin.android.api.model.UnityBlacklist;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.api.model.UnityTypes;
import com.talralin.android.api.model.User;
import com.talralin.android.api.model.UserCheckin;
import com.talralin.android.api.model.UserDetails;
import com.talralin.android.api.model.WatchlistItem;
import com.talralin.android.api.model.persistance.DatabaseHelper;
import com.talralin.android.logging.Logger;
import com.talralin.android.utility.DataHelpers;
import com.talralin.api.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * The backend client, shared by both apps. Web calls are JSON posts to {base URL}api/{name}; the
 * reply holds a Status (Code 0 for success) and a Result. Cached reads come from DatabaseHelper,
 * and web results are stored there as the model classes expect. The session (token, user, lineup)
 * is kept in the app's preferences.
 */
public class TalraLinClient
{
	private static String LOG_TAG = TalraLinClient.class.getName();

	/**
	 * A Java system property that, when set, replaces the api_base_url setting.
	 */
	public static final String BASE_URL_PROPERTY = "talralin.api.url";

	private static TalraLinClient instance;
	private static String baseUrl;

	private static final TypeReference<Boolean> BOOLEAN = new TypeReference<Boolean>() {};
	private static final TypeReference<Integer> INTEGER = new TypeReference<Integer>() {};
	private static final TypeReference<List<Long>> IDS = new TypeReference<List<Long>>() {};
	private static final TypeReference<User> USER = new TypeReference<User>() {};
	private static final TypeReference<UserDetails> USER_DETAILS = new TypeReference<UserDetails>() {};
	private static final TypeReference<ProviderLineupInfo> LINEUP_INFO = new TypeReference<ProviderLineupInfo>() {};
	private static final TypeReference<ProviderLineupInfoMatch> LINEUP_MATCH = new TypeReference<ProviderLineupInfoMatch>() {};
	private static final TypeReference<List<Station>> STATIONS = new TypeReference<List<Station>>() {};
	private static final TypeReference<List<Airing>> AIRINGS = new TypeReference<List<Airing>>() {};
	private static final TypeReference<List<StationCategoryType>> STATION_CATEGORIES = new TypeReference<List<StationCategoryType>>() {};
	private static final TypeReference<LineUp> LINEUP = new TypeReference<LineUp>() {};
	private static final TypeReference<List<StationCategoriesIdFlag>> CATEGORY_FLAGS = new TypeReference<List<StationCategoriesIdFlag>>() {};
	private static final TypeReference<List<Program>> PROGRAMS = new TypeReference<List<Program>>() {};
	private static final TypeReference<List<Series>> SERIES = new TypeReference<List<Series>>() {};
	private static final TypeReference<List<ProgramFormatsInfo>> FORMATS = new TypeReference<List<ProgramFormatsInfo>>() {};
	private static final TypeReference<List<ProgramFormatType>> FORMAT_TYPES = new TypeReference<List<ProgramFormatType>>() {};
	private static final TypeReference<List<IdFlag>> ID_FLAGS = new TypeReference<List<IdFlag>>() {};
	private static final TypeReference<List<TagType>> TAG_TYPES = new TypeReference<List<TagType>>() {};
	private static final TypeReference<List<ProgramType>> PROGRAM_TYPES = new TypeReference<List<ProgramType>>() {};
	private static final TypeReference<List<SeriesPrograms>> SERIES_PROGRAMS = new TypeReference<List<SeriesPrograms>>() {};
	private static final TypeReference<SeriesSeasons> SEASONS = new TypeReference<SeriesSeasons>() {};
	private static final TypeReference<SearchResult> SEARCH_RESULT = new TypeReference<SearchResult>() {};
	private static final TypeReference<List<Article>> ARTICLES = new TypeReference<List<Article>>() {};
	private static final TypeReference<List<Slideshow>> SLIDESHOWS = new TypeReference<List<Slideshow>>() {};
	private static final TypeReference<List<Slide>> SLIDES = new TypeReference<List<Slide>>() {};
	private static final TypeReference<List<Recommendable>> RECOMMENDABLES = new TypeReference<List<Recommendable>>() {};
	private static final TypeReference<List<QuickList>> QUICK_LISTS = new TypeReference<List<QuickList>>() {};
	private static final TypeReference<List<GenericUnityObject>> UNITY_OBJECTS = new TypeReference<List<GenericUnityObject>>() {};
	private static final TypeReference<List<WatchlistItem>> WATCHLIST = new TypeReference<List<WatchlistItem>>() {};
	private static final TypeReference<List<UnityObjectRating>> RATINGS = new TypeReference<List<UnityObjectRating>>() {};
	private static final TypeReference<List<UserCheckin>> CHECKINS = new TypeReference<List<UserCheckin>>() {};
	private static final TypeReference<EpisodeIntervalComment> COMMENTS = new TypeReference<EpisodeIntervalComment>() {};
	private static final TypeReference<EpisodeComment> COMMENT = new TypeReference<EpisodeComment>() {};

	private final ObjectMapper mMapper = new ObjectMapper();
	private final SharedPreferences mPrefs;
	private String mToken;
	private int mClientId;
	private User mUser = new User();
	private boolean mAutoGenerated;
	private int mLineupId;
	private boolean mRemotesEnabled;
	private TagType mFilter;

	public static TalraLinClient getInstance()
	{
		return instance;
	}

	/**
	 * Starts the client; the app's start calls this once with any Context. It also starts the
	 * database helper and the data cleansers, and restores the session the last run left.
	 */
	public static synchronized void init(Context context)
	{
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		DatabaseHelper.setContext(app);
		DataCleanserFactory.init();
		baseUrl = System.getProperty(BASE_URL_PROPERTY, app.getString(R.string.api_base_url));
		if (!baseUrl.endsWith("/"))
		{
			baseUrl += "/";
		}
		instance = new TalraLinClient(app);
	}

	private TalraLinClient(Context context)
	{
		mMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mMapper.setVisibility(JsonMethod.GETTER, Visibility.NONE);
		mMapper.setVisibility(JsonMethod.IS_GETTER, Visibility.NONE);
		mMapper.setVisibility(JsonMethod.SETTER, Visibility.NONE);
		mPrefs = context.getSharedPreferences("talralin_client", Context.MODE_PRIVATE);
		mToken = mPrefs.getString("token", null);
		mClientId = mPrefs.getInt("clientId", 0);
		mUser.Id = mPrefs.getInt("userId", 0);
		mUser.Name = mPrefs.getString("userName", null);
		mAutoGenerated = mPrefs.getBoolean("autoGenerated", false);
		mLineupId = mPrefs.getInt("lineupId", -1);
		mRemotesEnabled = mPrefs.getBoolean("remotesEnabled", true);
	}

	private void saveSession()
	{
		mPrefs.edit().putString("token", mToken).putInt("clientId", mClientId).putInt("userId", mUser.Id)
			.putString("userName", mUser.Name).putBoolean("autoGenerated", mAutoGenerated)
			.putInt("lineupId", mLineupId).putBoolean("remotesEnabled", mRemotesEnabled).commit();
	}

	/**
	 * The URL of image imageId at the given size, served by the backend.
	 */
	public static String getImageUrl(int imageId, int mode, int width, int height)
	{
		return String.format("%simage/%d?mode=%d&width=%d&height=%d", baseUrl, imageId, mode, width, height);
	}

	public static boolean hasCacheExpired(CachedObject o)
	{
		return new Date().after(o.getCachedExpireTime());
	}

	// ---------------------------------------
	// Web calls
	// ---------------------------------------

	/**
	 * Posts the named arguments (name, value, name, value...) to api/{method} and returns the
	 * reply's Result. A non-zero status code becomes an ApiException.
	 */
	private JsonNode post(String method, Object... args) throws Exception
	{
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		for (int i = 0; i < args.length; i += 2)
		{
			body.put((String) args[i], args[i + 1]);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "api/" + method).openConnection();
		try
		{
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(30000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			if (mToken != null)
			{
				connection.setRequestProperty("X-User-Token", mToken);
				connection.setRequestProperty("X-Client-Id", Integer.toString(mClientId));
			}
			mMapper.writeValue(connection.getOutputStream(), body);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new IOException(String.format("HTTP %d from %s", connection.getResponseCode(), method));
			}
			JsonNode reply = mMapper.readTree(connection.getInputStream());
			ResponseStatus status = mMapper.readValue(reply.get("Status"), ResponseStatus.class);
			if (status.Code != 0)
			{
				Logger.Log.v(LOG_TAG, "%s refused: %d %s", method, status.Code, status.Message);
				throw new ApiException(status);
			}
			return reply.get("Result");
		}
		finally
		{
			connection.disconnect();
		}
	}

	private <T> T call(TypeReference<T> type, String method, Object... args) throws Exception
	{
		JsonNode result = post(method, args);
		return result == null || result.isNull() ? null : mMapper.<T>readValue(result, type);
	}

	/**
	 * A call whose result needs nothing done to it.
	 */
	private <T> ApiCall<T> web(final TypeReference<T> type, final String method, final Object... args)
	{
		return new ApiCall<T>()
		{
			@Override
			public T execute() throws Exception
			{
				return call(type, method, args);
			}
		};
	}

	// ---------------------------------------
	// Cache
	// ---------------------------------------

	private static DatabaseHelper db()
	{
		return DatabaseHelper.get();
	}

	/**
	 * Writes items in one transaction, replacing rows with the same id; with replaceAll the table
	 * is emptied first.
	 */
	private static <T, ID> void persist(final Dao<T, ID> dao, final Collection<T> items, final boolean replaceAll) throws SQLException
	{
		TransactionManager.callInTransaction(db().getConnectionSource(), new Callable<Void>()
		{
			@Override
			public Void call() throws Exception
			{
				if (replaceAll)
				{
					dao.deleteBuilder().delete();
				}
				for (T item : items)
				{
					dao.createOrUpdate(item);
				}
				return null;
			}
		});
	}

	/**
	 * Drops the items whose cache time has run out.
	 */
	private static <T extends CachedObject> List<T> fresh(List<T> items)
	{
		for (Iterator<T> it = items.iterator(); it.hasNext();)
		{
			if (hasCacheExpired(it.next()))
			{
				it.remove();
			}
		}
		return items;
	}

	private static List<Long> ids(List<Station> stations)
	{
		List<Long> ids = new ArrayList<Long>();
		if (stations != null)
		{
			for (Station station : stations)
			{
				ids.add(station.Id);
			}
		}
		return ids;
	}

	// ---------------------------------------
	// Session
	// ---------------------------------------

	/**
	 * The signed-in user; a blank user (Id 0) before anyone signs in.
	 */
	public User getUser()
	{
		return mUser;
	}

	/**
	 * -1 while the user has no lineup.
	 */
	public int getLineupId()
	{
		return mLineupId;
	}

	public void setLineupId(int lineupId)
	{
		mLineupId = lineupId;
		saveSession();
	}

	public boolean getIsAutoGeneratedUser()
	{
		return mAutoGenerated;
	}

	public void logout()
	{
		mToken = null;
		mClientId = 0;
		mUser = new User();
		mAutoGenerated = false;
		saveSession();
	}

	public boolean remotesEnabled()
	{
		return mRemotesEnabled;
	}

	public void setRemotesAvailable(boolean available)
	{
		mRemotesEnabled = available;
		saveSession();
	}

	/**
	 * The tag the grid and recommendations are narrowed to; null for none.
	 */
	public TagType getFilter()
	{
		return mFilter;
	}

	/**
	 * Narrows the grid and recommendations to the tag; null clears the filter.
	 */
	public void setFilter(TagType filter)
	{
		mFilter = filter;
	}

	/**
	 * Keeps the session of a sign-in or registration, and the program types the images need.
	 */
	private void startSession(UserDetails details, boolean autoGenerated) throws Exception
	{
		mToken = details.UserToken;
		mClientId = details.ClientId;
		mUser = details.Handle != null ? details.Handle : new User();
		mAutoGenerated = autoGenerated;
		saveSession();
		persist(db().getProgramTypeDao(), call(PROGRAM_TYPES, "programTypes"), true);
	}

	public ApiCall<UserDetails> signInWithDetails(Context context, final String userName, final String password)
	{
		return new ApiCall<UserDetails>()
		{
			@Override
			public UserDetails execute() throws Exception
			{
				UserDetails details = call(USER_DETAILS, "signIn", "UserName", userName, "Password", password);
				startSession(details, false);
				return details;
			}
		};
	}

	/**
	 * Registers a user with a generated name and the given password, and signs it in.
	 */
	public ApiCall<User> autoRegisterWithPassword(final String password)
	{
		return new ApiCall<User>()
		{
			@Override
			public User execute() throws Exception
			{
				UserDetails details = call(USER_DETAILS, "register", "Password", password);
				startSession(details, true);
				return details.Handle;
			}
		};
	}

	/**
	 * Gives the signed-in user a name, password and e-mail of its own.
	 */
	public ApiCall<User> updateUserIdWithUserNameAndHash(final String userName, final String password, final String email)
	{
		return new ApiCall<User>()
		{
			@Override
			public User execute() throws Exception
			{
				User user = call(USER, "updateUser", "UserName", userName, "Password", password, "Email", email);
				mUser = user;
				mAutoGenerated = false;
				saveSession();
				return user;
			}
		};
	}

	/**
	 * The lineup the backend holds for the user, -1 for none. The session's lineup is left as it is.
	 */
	public ApiCall<Integer> getLineupIdForUser()
	{
		return web(INTEGER, "getLineup");
	}

	public ApiCall<Integer> setLineupInfoForUser(String postalCode, int lineupId)
	{
		return web(INTEGER, "setLineup", "PostalCode", postalCode, "LineupId", lineupId);
	}

	public ApiCall<ProviderLineupInfo> getLineupInfoForPostalCode(String postalCode)
	{
		return web(LINEUP_INFO, "lineupsForPostalCode", "PostalCode", postalCode);
	}

	/**
	 * The lineup of the postal code that best holds the given channel numbers and call signs.
	 */
	public ApiCall<ProviderLineupInfoMatch> getLineupInfoForPostalCodeAndChannels(String postalCode, List<String> channels, List<String> callSigns)
	{
		return web(LINEUP_MATCH, "matchLineup", "PostalCode", postalCode, "Channels", channels, "CallSigns", callSigns);
	}

	// ---------------------------------------
	// Stations and grid
	// ---------------------------------------

	/**
	 * The cached stations of the session's lineup by id, each with its channels; hidden ones only
	 * when asked.
	 */
	public TreeMap<Long, Station> getCachedStations(boolean includeHidden)
	{
		TreeMap<Long, Station> ret = new TreeMap<Long, Station>();
		try
		{
			QueryBuilder<Station, Long> query = db().getStationDao().queryBuilder();
			Where<Station, Long> where = query.where().eq("LineupId", mLineupId);
			if (!includeHidden)
			{
				where.and().eq("Visible", true);
			}
			for (Station station : query.query())
			{
				station.Channels = new ArrayList<Station.Channel>();
				ret.put(station.Id, station);
			}
			if (ret.size() > 0)
			{
				for (Station.Channel channel : db().getChannelDao().queryBuilder().where().in("StationId", ret.keySet()).query())
				{
					channel.setStation(ret.get(channel.StationId));
					channel.Station.Channels.add(channel);
				}
				for (Station station : ret.values())
				{
					Collections.sort(station.Channels);
				}
			}
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read cached stations: " + e);
		}
		return ret;
	}

	public HashMap<Long, Station> getCachedFavoriteStations()
	{
		HashMap<Long, Station> ret = new HashMap<Long, Station>();
		for (Station station : getCachedStations(false).values())
		{
			if (station.getIsFavorite())
			{
				ret.put(station.Id, station);
			}
		}
		return ret;
	}

	public int getStationsCount(boolean favoritesOnly)
	{
		return favoritesOnly ? getCachedFavoriteStations().size() : getCachedStations(false).size();
	}

	/**
	 * The visible stations of the user's lineup.
	 */
	public ApiCall<List<Station>> getStationsForUser()
	{
		return web(STATIONS, "stations", "Filtered", true);
	}

	/**
	 * Every station of the user's lineup, hidden ones with Visible false.
	 */
	public ApiCall<List<Station>> getUnfilteredStationsForUser()
	{
		return web(STATIONS, "stations", "Filtered", false);
	}

	private ApiCall<List<Station>> persistedStations(final String method, final Object... args)
	{
		return new ApiCall<List<Station>>()
		{
			@Override
			public List<Station> execute() throws Exception
			{
				final List<Station> stations = call(STATIONS, method, args);
				final Dao<Station.Channel, Long> channelDao = db().getChannelDao();
				persist(db().getStationDao(), stations, true);
				TransactionManager.callInTransaction(db().getConnectionSource(), new Callable<Void>()
				{
					@Override
					public Void call() throws Exception
					{
						channelDao.deleteBuilder().delete();
						for (Station station : stations)
						{
							for (Station.Channel channel : station.Channels != null ? station.Channels : new ArrayList<Station.Channel>())
							{
								channel.setStation(station);
								channelDao.create(channel);
							}
						}
						return null;
					}
				});
				return stations;
			}
		};
	}

	/**
	 * Fetches every station of the lineup and replaces the cached ones before the callback runs.
	 */
	public void getAndRefreshStations(ApiCallback<List<Station>> callback)
	{
		persistedStations("stations", "Filtered", false).beginExecute(callback);
	}

	/**
	 * Hides the black-listed stations and shows the white-listed ones; the result, every station
	 * of the lineup, replaces the cached stations.
	 */
	public ApiCall<List<Station>> setStationsForUser(List<Station> blackList, List<Station> whiteList)
	{
		return persistedStations("setStations", "BlackList", ids(blackList), "WhiteList", ids(whiteList));
	}

	private void setCachedFavorites(List<Long> ids, boolean favorite, boolean othersCleared) throws SQLException
	{
		UpdateBuilder<Station, Long> update = db().getStationDao().updateBuilder();
		if (othersCleared)
		{
			update.updateColumnValue("Favorite", false);
			update.update();
			update = db().getStationDao().updateBuilder();
		}
		if (ids.size() > 0)
		{
			update.updateColumnValue("Favorite", favorite).where().in("Id", ids);
			update.update();
		}
	}

	/**
	 * The ids of the user's favourite stations, which the cached stations are marked with.
	 */
	public ApiCall<List<Long>> getFavoriteStations()
	{
		return new ApiCall<List<Long>>()
		{
			@Override
			public List<Long> execute() throws Exception
			{
				List<Long> ids = call(IDS, "favoriteStations");
				setCachedFavorites(ids, true, true);
				return ids;
			}
		};
	}

	private ApiCall<Boolean> favorite(final long stationId, final boolean favorite)
	{
		return new ApiCall<Boolean>()
		{
			@Override
			public Boolean execute() throws Exception
			{
				Boolean ret = call(BOOLEAN, favorite ? "addFavoriteStation" : "removeFavoriteStation", "StationId", stationId);
				setCachedFavorites(DataHelpers.toList(new Long[] { stationId }), favorite, false);
				return ret;
			}
		};
	}

	public ApiCall<Boolean> addFavoriteStation(long stationId)
	{
		return favorite(stationId, true);
	}

	public ApiCall<Boolean> removeFavoriteStation(long stationId)
	{
		return favorite(stationId, false);
	}

	/**
	 * Cached airings overlapping start..end, grouped by station like getStationsWithAirings, for at
	 * most count stations.
	 */
	public List<StationAirings> getCachedStationsAirings(List<Station> stationsToSkip, long start, long end, boolean favoritesOnly, boolean tagFilter, int count)
	{
		try
		{
			QueryBuilder<Airing, Long> query = db().getAiringDao().queryBuilder();
			Where<Airing, Long> where = query.where().lt("AirTime", end).and().gt("EndTime", start).and().eq("UserId", mUser.Id);
			if (stationsToSkip != null && stationsToSkip.size() > 0)
			{
				where.and().notIn("StationId", ids(stationsToSkip));
			}
			List<Airing> airings = query.query();
			// The cache answers for the next stations of the lineup, in channel order, only as far
			// as each has airings for the whole window; from the first that lacks them, the server
			// is asked, so no row of the guide is left out.
			List<Station> lineup = new ArrayList<Station>(getCachedStations(false).values());
			Collections.sort(lineup);
			List<Long> skipped = ids(stationsToSkip);
			List<Long> whole = new ArrayList<Long>();
			for (Station station : lineup)
			{
				if (skipped.contains(station.Id) || (favoritesOnly && !station.getIsFavorite()))
				{
					continue;
				}
				long from = Long.MAX_VALUE, to = Long.MIN_VALUE;
				for (Airing airing : airings)
				{
					if (airing.StationId == station.Id)
					{
						from = Math.min(from, airing.AirTime);
						to = Math.max(to, airing.EndTime);
					}
				}
				if (from > start || to < end)
				{
					break;
				}
				whole.add(station.Id);
			}
			for (Iterator<Airing> i = airings.iterator(); i.hasNext();)
			{
				if (!whole.contains(i.next().StationId))
				{
					i.remove();
				}
			}
			if (airings.size() > 0)
			{
				Airing.populate(airings);
				List<StationAirings> ret = StationAirings.getFromAirings(airings, favoritesOnly, tagFilter);
				return ret.size() > count ? new ArrayList<StationAirings>(ret.subList(0, count)) : ret;
			}
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read cached airings: " + e);
		}
		return new ArrayList<StationAirings>();
	}

	/**
	 * The airings from start to end of the next count stations of the lineup, leaving out the
	 * stations to skip; cached, and grouped by station.
	 */
	public void getStationsWithAirings(final List<Station> stationsToSkip, final long start, final long end, final int count,
			final boolean favoritesOnly, final boolean filtered, ApiCallback<List<StationAirings>> callback)
	{
		new ApiCall<List<StationAirings>>()
		{
			@Override
			public List<StationAirings> execute() throws Exception
			{
				List<Airing> airings = call(AIRINGS, "stationsWithAirings", "Skip", ids(stationsToSkip), "Start", start, "End", end,
						"Count", count, "FavoritesOnly", favoritesOnly);
				persist(db().getAiringDao(), airings, false);
				Airing.populate(airings);
				return StationAirings.getFromAirings(airings, favoritesOnly, filtered);
			}
		}.beginExecute(callback);
	}

	/**
	 * At most count airings from start to end of the given stations, cached; with populate each
	 * gets its station, program and tags.
	 */
	public void getAirings(final List<Station> stations, final long start, final long end, final int count, final boolean populate,
			ApiCallback<List<Airing>> callback)
	{
		new ApiCall<List<Airing>>()
		{
			@Override
			public List<Airing> execute() throws Exception
			{
				List<Airing> airings = call(AIRINGS, "airings", "StationIds", ids(stations), "Start", start, "End", end, "Count", count);
				persist(db().getAiringDao(), airings, false);
				if (populate)
				{
					Airing.populate(airings);
				}
				return airings;
			}
		}.beginExecute(callback);
	}

	public List<StationCategoryType> getCachedStationCategoriesWithTarget()
	{
		try
		{
			return db().getStationCategoryTypeDao().queryForAll();
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read station categories: " + e);
			return new ArrayList<StationCategoryType>();
		}
	}

	public ApiCall<List<StationCategoryType>> getStationCategoriesWithTarget()
	{
		return new ApiCall<List<StationCategoryType>>()
		{
			@Override
			public List<StationCategoryType> execute() throws Exception
			{
				List<StationCategoryType> types = call(STATION_CATEGORIES, "stationCategories");
				persist(db().getStationCategoryTypeDao(), types, true);
				return types;
			}
		};
	}

	public List<StationCategoriesIdFlag> getCachedLineUpPreferences()
	{
		try
		{
			return db().getStationCategoryIdFlagDao().queryForAll();
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read lineup preferences: " + e);
			return new ArrayList<StationCategoriesIdFlag>();
		}
	}

	public void getLineUpPreferences(ApiCallback<LineUp> callback)
	{
		new ApiCall<LineUp>()
		{
			@Override
			public LineUp execute() throws Exception
			{
				LineUp lineUp = call(LINEUP, "lineupPreferences");
				persist(db().getStationCategoryIdFlagDao(), Arrays.asList(lineUp.StationCategories), true);
				return lineUp;
			}
		}.beginExecute(callback);
	}

	/**
	 * Sets whether HD is preferred and, for each category id, whether its stations are included.
	 */
	public void setLineUpPreferences(final boolean preferHd, final List<Long> categoryIds, final List<Boolean> doInclude,
			ApiCallback<List<StationCategoriesIdFlag>> callback)
	{
		new ApiCall<List<StationCategoriesIdFlag>>()
		{
			@Override
			public List<StationCategoriesIdFlag> execute() throws Exception
			{
				List<StationCategoriesIdFlag> flags = call(CATEGORY_FLAGS, "setLineupPreferences", "PreferHd", preferHd,
						"CategoryIds", categoryIds, "DoInclude", doInclude);
				persist(db().getStationCategoryIdFlagDao(), flags, true);
				return flags;
			}
		}.beginExecute(callback);
	}

	// ---------------------------------------
	// Programs, series and formats
	// ---------------------------------------

	public Program getCachedProgram(long programId)
	{
		return getCachedPrograms(DataHelpers.toList(new Long[] { programId })).get(programId);
	}

	/**
	 * The cached, unexpired programs of the given ids, with their cached series.
	 */
	public HashMap<Long, Program> getCachedPrograms(List<Long> programIds)
	{
		HashMap<Long, Program> ret = new HashMap<Long, Program>();
		if (programIds.size() > 0)
		{
			try
			{
				DatabaseHelper.waitForPendingWrites(db().getProgramDao());
				List<Program> programs = fresh(db().getProgramDao().queryBuilder().where().in("Id", programIds).query());
				List<Long> seriesIds = new ArrayList<Long>();
				for (Program program : programs)
				{
					seriesIds.add(program.SeriesId);
				}
				HashMap<Long, Series> series = getCachedSeries(seriesIds);
				for (Program program : programs)
				{
					program.Series = series.get(program.SeriesId);
					ret.put(program.Id, program);
				}
			}
			catch (SQLException e)
			{
				Logger.Log.e(LOG_TAG, "Failed to read cached programs: " + e);
			}
		}
		return ret;
	}

	public ApiCall<List<Program>> getPrograms(List<Long> programIds)
	{
		return getPrograms(programIds, true);
	}

	/**
	 * Fetches programs and caches their tags; with getRatings the user's ratings of them too.
	 */
	public ApiCall<List<Program>> getPrograms(final List<Long> programIds, final boolean getRatings)
	{
		return new ApiCall<List<Program>>()
		{
			@Override
			public List<Program> execute() throws Exception
			{
				List<Program> programs = call(PROGRAMS, "programs", "Ids", programIds);
				List<TagTypeMapping> mappings = new ArrayList<TagTypeMapping>();
				for (Program program : programs)
				{
					// Season and episode come as EpisodeInfo, read as the program's own numbers.
					if (program.EpisodeInfo != null)
					{
						program.SeasonNumber = program.EpisodeInfo.SeasonNum;
						program.EpisodeNumber = program.EpisodeInfo.EpisodeNum;
					}
					for (Long tagId : program.TagIds != null ? program.TagIds : new Long[0])
					{
						mappings.add(new TagTypeMapping(program.Id, tagId));
					}
				}
				TagTypeMapping.persist(mappings);
				if (getRatings)
				{
					persist(db().getUnityObjectRatingDao(), call(RATINGS, "ratings", "Ids", programIds), false);
				}
				return programs;
			}
		};
	}

	public Series getCachedSeries(long seriesId)
	{
		return getCachedSeries(DataHelpers.toList(new Long[] { seriesId })).get(seriesId);
	}

	/**
	 * The cached, unexpired series of the given ids, with their season numbers.
	 */
	public HashMap<Long, Series> getCachedSeries(List<Long> seriesIds)
	{
		HashMap<Long, Series> ret = new HashMap<Long, Series>();
		if (seriesIds.size() > 0)
		{
			try
			{
				DatabaseHelper.waitForPendingWrites(db().getSeriesDao());
				for (Series series : fresh(db().getSeriesDao().queryBuilder().where().in("Id", seriesIds).query()))
				{
					series.SeasonNums = new ArrayList<Integer>();
					ret.put(series.Id, series);
				}
				if (ret.size() > 0)
				{
					for (SeriesSeason season : db().getSeriesSeasonDao().queryBuilder().orderBy("SeasonNumber", true).where()
							.in("SeriesId", ret.keySet()).query())
					{
						ret.get(season.SeriesId).SeasonNums.add(season.SeasonNumber);
					}
				}
			}
			catch (SQLException e)
			{
				Logger.Log.e(LOG_TAG, "Failed to read cached series: " + e);
			}
		}
		return ret;
	}

	/**
	 * Fetches series and caches their season numbers.
	 */
	public ApiCall<List<Series>> getSeries(final List<Long> seriesIds)
	{
		return new ApiCall<List<Series>>()
		{
			@Override
			public List<Series> execute() throws Exception
			{
				List<Series> series = call(SERIES, "series", "Ids", seriesIds);
				List<SeriesSeason> seasons = new ArrayList<SeriesSeason>();
				for (Series s : series)
				{
					for (Integer number : s.SeasonNums != null ? s.SeasonNums : new ArrayList<Integer>())
					{
						seasons.add(new SeriesSeason(s.Id, number));
					}
				}
				persist(db().getSeriesSeasonDao(), seasons, false);
				return series;
			}
		};
	}

	/**
	 * The cached formats of the given programs, whatever start they were fetched for; an id with no
	 * cached format is left out.
	 */
	public HashMap<Long, List<ProgramFormat>> getCachedProgramFormats(List<Long> programIds)
	{
		HashMap<Long, List<ProgramFormat>> ret = new HashMap<Long, List<ProgramFormat>>();
		Set<String> seen = new HashSet<String>();
		for (ProgramFormat format : cachedFormats(programIds))
		{
			if (seen.add(String.format("%d:%d:%s:%d:%d:%s:%s", format.ProgramId, format.TypeId, format.NativeId, format.StationId,
					format.AirTime, format.IsHd, format.DvrId)))
			{
				add(ret, format);
			}
		}
		return ret;
	}

	/**
	 * The cached formats fetched for the given start, at most count a program; only programs whose
	 * formats were fetched for that start (even if none came back) have an entry.
	 */
	public HashMap<Long, List<ProgramFormat>> getCachedProgramFormats(List<Long> programIds, long start, int count)
	{
		HashMap<Long, List<ProgramFormat>> ret = new HashMap<Long, List<ProgramFormat>>();
		try
		{
			for (Long programId : programIds)
			{
				ApiCallCache fetched = db().getApiCallCacheDao().queryForId(ProgramFormat.getProgramFormatApiCallCacheKey(programId, start));
				if (fetched != null && !hasCacheExpired(fetched))
				{
					ret.put(programId, new ArrayList<ProgramFormat>());
				}
			}
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read the api call cache: " + e);
		}
		for (ProgramFormat format : cachedFormats(new ArrayList<Long>(ret.keySet())))
		{
			List<ProgramFormat> formats = ret.get(format.ProgramId);
			if (format.compositeKey.startsWith(Long.toString(start) + format.ProgramId) && formats.size() < count)
			{
				formats.add(format);
			}
		}
		return ret;
	}

	/**
	 * As above for one program; null when its formats were not fetched for that start.
	 */
	public List<ProgramFormat> getCachedProgramFormats(long programId, long start, int count)
	{
		return getCachedProgramFormats(DataHelpers.toList(new Long[] { programId }), start, count).get(programId);
	}

	private List<ProgramFormat> cachedFormats(List<Long> programIds)
	{
		if (programIds.size() > 0)
		{
			try
			{
				DatabaseHelper.waitForPendingWrites(db().getProgramFormatDao());
				return fresh(db().getProgramFormatDao().queryBuilder().orderBy("AirTime", true).where().in("ProgramId", programIds)
						.and().eq("UserId", mUser.Id).and().eq("LineupId", mLineupId).query());
			}
			catch (SQLException e)
			{
				Logger.Log.e(LOG_TAG, "Failed to read cached program formats: " + e);
			}
		}
		return new ArrayList<ProgramFormat>();
	}

	private static void add(HashMap<Long, List<ProgramFormat>> map, ProgramFormat format)
	{
		if (!map.containsKey(format.ProgramId))
		{
			map.put(format.ProgramId, new ArrayList<ProgramFormat>());
		}
		map.get(format.ProgramId).add(format);
	}

	/**
	 * The ways to watch each program from start on: airings, on-demand offers and recordings. The
	 * formats are cached for that start, and so is the fact that they were fetched.
	 */
	public ApiCall<List<ProgramFormatsInfo>> getProgramFormats(final List<Long> programIds, final long start)
	{
		return new ApiCall<List<ProgramFormatsInfo>>()
		{
			@Override
			public List<ProgramFormatsInfo> execute() throws Exception
			{
				List<ProgramFormatsInfo> infos = call(FORMATS, "programFormats", "Ids", programIds, "Start", start);
				List<ProgramFormat> formats = new ArrayList<ProgramFormat>();
				for (ProgramFormatsInfo info : infos)
				{
					for (ProgramFormat format : info.Formats != null ? info.Formats : new ArrayList<ProgramFormat>())
					{
						format.setQueryStartTime(start);
						format.prepareToPersist();
						formats.add(format);
					}
				}
				List<ApiCallCache> fetched = new ArrayList<ApiCallCache>();
				for (Long programId : programIds)
				{
					fetched.add(new ApiCallCache(ProgramFormat.getProgramFormatApiCallCacheKey(programId, start), 15));
				}
				persist(db().getProgramFormatDao(), formats, false);
				persist(db().getApiCallCacheDao(), fetched, false);
				return infos;
			}
		};
	}

	public ApiCall<List<ProgramFormatsInfo>> getProgramFormats(long programId, long start)
	{
		return getProgramFormats(DataHelpers.toList(new Long[] { programId }), start);
	}

	public List<ProgramFormatType> getCachedProgramFormatTypes()
	{
		try
		{
			return fresh(db().getprogramFormatTypeDao().queryForAll());
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read format types: " + e);
			return new ArrayList<ProgramFormatType>();
		}
	}

	public ApiCall<List<ProgramFormatType>> getProgramFormatTypes()
	{
		return new ApiCall<List<ProgramFormatType>>()
		{
			@Override
			public List<ProgramFormatType> execute() throws Exception
			{
				List<ProgramFormatType> types = call(FORMAT_TYPES, "formatTypes");
				persist(db().getprogramFormatTypeDao(), types, true);
				return types;
			}
		};
	}

	public List<IdFlag> getCachedProgramFormatPreferences()
	{
		try
		{
			return db().getIdFlagDao().queryForAll();
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read format preferences: " + e);
			return new ArrayList<IdFlag>();
		}
	}

	private ApiCall<List<IdFlag>> formatPreferences(final String method, final Object... args)
	{
		return new ApiCall<List<IdFlag>>()
		{
			@Override
			public List<IdFlag> execute() throws Exception
			{
				List<IdFlag> flags = call(ID_FLAGS, method, args);
				persist(db().getIdFlagDao(), flags, true);
				return flags;
			}
		};
	}

	/**
	 * For each format type in the settings, whether the user wants its formats.
	 */
	public void getProgramFormatPreferences(ApiCallback<List<IdFlag>> callback)
	{
		formatPreferences("formatPreferences").beginExecute(callback);
	}

	public void setProgramFormatPreferences(List<Long> ids, List<Boolean> flags, ApiCallback<List<IdFlag>> callback)
	{
		formatPreferences("setFormatPreferences", "Ids", ids, "Flags", flags).beginExecute(callback);
	}

	public List<TagType> getCachedTagTypes()
	{
		try
		{
			return fresh(db().getTagTypeDao().queryForAll());
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read tag types: " + e);
			return new ArrayList<TagType>();
		}
	}

	public ApiCall<List<TagType>> getTagTypes()
	{
		return new ApiCall<List<TagType>>()
		{
			@Override
			public List<TagType> execute() throws Exception
			{
				List<TagType> types = call(TAG_TYPES, "tagTypes");
				persist(db().getTagTypeDao(), types, true);
				return types;
			}
		};
	}

	/**
	 * The generic image of a program type, from the types cached when the session started; null
	 * when the type is not known.
	 */
	public String getProgramTypeImage(ProgramType.ProgramTypes type, int width, int height)
	{
		try
		{
			ProgramType programType = db().getProgramTypeDao().queryForId(type.getValue());
			return programType != null ? programType.getImageUrl(width, height) : null;
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read program types: " + e);
			return null;
		}
	}

	/**
	 * The cached program ids of a series, at most count; null when none are cached, or when they
	 * were fetched for a smaller count.
	 */
	public SeriesPrograms getCachedProgramIdsForSeries(long seriesId, int count)
	{
		try
		{
			List<SeriesProgram> rows = fresh(db().getSeriesProgramDao().queryBuilder().where().eq("SeriesId", seriesId)
					.and().eq("UserId", mUser.Id).and().eq("LineupId", mLineupId).query());
			if (rows.size() > 0 && rows.get(0).Count >= count)
			{
				SeriesPrograms ret = new SeriesPrograms(seriesId);
				for (int i = 0; i < rows.size() && i < count; i++)
				{
					ret.ProgramUnityIds.add(rows.get(i).ProgramId);
				}
				return ret;
			}
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read series programs: " + e);
		}
		return null;
	}

	/**
	 * For each series, at most count of its programs, those airing soonest first; cached.
	 */
	public ApiCall<List<SeriesPrograms>> getProgramIdsForSeries(final List<Long> seriesIds, final int count)
	{
		return new ApiCall<List<SeriesPrograms>>()
		{
			@Override
			public List<SeriesPrograms> execute() throws Exception
			{
				List<SeriesPrograms> result = call(SERIES_PROGRAMS, "seriesPrograms", "SeriesIds", seriesIds, "Count", count);
				List<SeriesProgram> rows = new ArrayList<SeriesProgram>();
				for (SeriesPrograms seriesPrograms : result)
				{
					for (Long programId : seriesPrograms.ProgramUnityIds)
					{
						SeriesProgram row = new SeriesProgram(seriesPrograms.SeriesUnityId, programId);
						row.Count = count;
						rows.add(row);
					}
				}
				db().getSeriesProgramDao().delete(db().getSeriesProgramDao().queryBuilder().where().in("SeriesId", seriesIds).query());
				persist(db().getSeriesProgramDao(), rows, false);
				return result;
			}
		};
	}

	/**
	 * The program ids of the given seasons of a series (of every season when seasonNums is null),
	 * each season bound to its programs.
	 */
	public ApiCall<SeriesSeasons> getSeasons(final long seriesId, final List<Integer> seasonNums)
	{
		return new ApiCall<SeriesSeasons>()
		{
			@Override
			public SeriesSeasons execute() throws Exception
			{
				SeriesSeasons seasons = call(SEASONS, "seasons", "SeriesId", seriesId, "SeasonNums", seasonNums);
				if (seasons != null)
				{
					seasons.bind();
				}
				return seasons;
			}
		};
	}

	/**
	 * Series and programs whose title holds the query, at most pageSize of each, the result bound
	 * to them.
	 */
	public ApiCall<SearchResult> search(final String query, final int maxTimeInMilliseconds, final int pageSize)
	{
		return new ApiCall<SearchResult>()
		{
			@Override
			public SearchResult execute() throws Exception
			{
				SearchResult result = call(SEARCH_RESULT, "search", "Query", query, "MaxTime", maxTimeInMilliseconds, "PageSize", pageSize);
				result.bind();
				return result;
			}
		};
	}

	public List<Article> getCachedArticles(long seriesId)
	{
		try
		{
			return db().getArticleDao().queryBuilder().orderBy("CreationDate", false).where().eq("UnityId", seriesId).query();
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read articles: " + e);
			return new ArrayList<Article>();
		}
	}

	public void getArticles(final long seriesId, final long count, ApiCallback<List<Article>> callback)
	{
		new ApiCall<List<Article>>()
		{
			@Override
			public List<Article> execute() throws Exception
			{
				List<Article> articles = call(ARTICLES, "articles", "SeriesId", seriesId, "Count", count);
				persist(db().getArticleDao(), articles, false);
				return articles;
			}
		}.beginExecute(callback);
	}

	public List<Slideshow> getCachedSlideShows(long seriesId, int count)
	{
		try
		{
			return db().getSlideShowDao().queryBuilder().orderBy("CreationDate", false).limit(count).where().eq("SeriesId", seriesId).query();
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read slideshows: " + e);
			return new ArrayList<Slideshow>();
		}
	}

	public void getSlideShows(final long seriesId, final long count, ApiCallback<List<Slideshow>> callback)
	{
		new ApiCall<List<Slideshow>>()
		{
			@Override
			public List<Slideshow> execute() throws Exception
			{
				List<Slideshow> slideshows = call(SLIDESHOWS, "slideshows", "SeriesId", seriesId, "Count", count);
				persist(db().getSlideShowDao(), slideshows, false);
				return slideshows;
			}
		}.beginExecute(callback);
	}

	public List<Slide> getCachedSlidesForSlideShow(Long slideshowId)
	{
		try
		{
			return db().getSlideDao().queryBuilder().orderBy("RelativeOrder", true).where().eq("SlideshowId", slideshowId).query();
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read slides: " + e);
			return new ArrayList<Slide>();
		}
	}

	public ApiCall<List<Slide>> getSlidesForSlideShow(final Long slideshowId)
	{
		return new ApiCall<List<Slide>>()
		{
			@Override
			public List<Slide> execute() throws Exception
			{
				persist(db().getSlideDao(), call(SLIDES, "slides", "SlideshowId", slideshowId), false);
				// Read back so that fetched slides come in RelativeOrder, as cached ones do.
				return getCachedSlidesForSlideShow(slideshowId);
			}
		};
	}

	// ---------------------------------------
	// Recommendations and quick lists
	// ---------------------------------------

	/**
	 * The cached recommendations for the window start..end, best rated first; count below 0 for
	 * all of them.
	 */
	private List<Recommendable> cachedRecommendables(long start, long end, long count)
	{
		try
		{
			Dao<Recommendable, Long> dao = db().getRecommendableDao();
			DatabaseHelper.waitForPendingWrites(dao);
			QueryBuilder<Recommendable, Long> query = dao.queryBuilder().orderBy("Rating", false);
			if (count >= 0)
			{
				query.limit(count);
			}
			query.where().eq("oldestAirtime", start).and().eq("newestAirtime", end).and().eq("UserId", mUser.Id)
				.and().eq("LineupId", mLineupId);
			return fresh(query.query());
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read recommendations: " + e);
			return new ArrayList<Recommendable>();
		}
	}

	private static List<Recommendable> loaded(List<Recommendable> recommendables)
	{
		for (Recommendable recommendable : recommendables)
		{
			recommendable.load();
		}
		return recommendables;
	}

	/**
	 * With filtered, only the items that carry the session's tag filter stay.
	 */
	private List<Recommendable> filtered(List<Recommendable> recommendables, boolean filtered, long start)
	{
		if (filtered)
		{
			Recommendable.filter(recommendables, getFilter(), null, start);
		}
		return recommendables;
	}

	public List<Recommendable> getCachedTopRecommended(long start, long end, int count)
	{
		return loaded(cachedRecommendables(start, end, count));
	}

	public ApiCall<List<Recommendable>> getTopRecommended(long start, long end, int count)
	{
		return getTopRecommended(start, end, count, false);
	}

	/**
	 * The count best rated programs airing from start to end, with their programs, series and
	 * formats; cached.
	 */
	public ApiCall<List<Recommendable>> getTopRecommended(final long start, final long end, final int count, final boolean filtered)
	{
		return new ApiCall<List<Recommendable>>()
		{
			@Override
			public List<Recommendable> execute() throws Exception
			{
				List<Recommendable> recommendables = call(RECOMMENDABLES, "topRecommended", "Start", start, "End", end, "Count", count);
				Recommendable.populateAndPersist(recommendables, start, end);
				return filtered(recommendables, filtered, start);
			}
		};
	}

	public List<Recommendable> getCachedTopRecommendedListOnly(long start, long end)
	{
		return cachedRecommendables(start, end, -1);
	}

	public List<Recommendable> getCachedTopRecommendedListOnly(long start, long end, int count)
	{
		return cachedRecommendables(start, end, count);
	}

	public List<Recommendable> getCachedTopRecommendedListOnly(long start, long end, boolean filtered)
	{
		return filtered(cachedRecommendables(start, end, -1), filtered, start);
	}

	public ApiCall<List<Recommendable>> getTopRecommendedListOnly(long start, long end)
	{
		return getTopRecommendedListOnly(start, end, false);
	}

	/**
	 * Every recommendation airing from start to end, best rated first, cached without their
	 * programs; the screens populate them page by page.
	 */
	public ApiCall<List<Recommendable>> getTopRecommendedListOnly(final long start, final long end, final boolean filtered)
	{
		return new ApiCall<List<Recommendable>>()
		{
			@Override
			public List<Recommendable> execute() throws Exception
			{
				List<Recommendable> recommendables = call(RECOMMENDABLES, "topRecommended", "Start", start, "End", end, "Count", -1);
				Recommendable.persist(recommendables, start, end, true);
				return filtered(recommendables, filtered, start);
			}
		};
	}

	/**
	 * The cached recommendations of the window that are on the user's watch list.
	 */
	public List<Recommendable> getCachedUpcomingAirings(long start, long end, int count)
	{
		List<Recommendable> ret = new ArrayList<Recommendable>();
		try
		{
			Set<Long> watched = new HashSet<Long>();
			for (WatchlistItem item : db().getWatchlistDao().queryForEq("UserId", mUser.Id))
			{
				watched.add(item.UnityId);
			}
			for (Recommendable recommendable : cachedRecommendables(start, end, -1))
			{
				if (ret.size() < count && (watched.contains(recommendable.NativeId) || watched.contains(recommendable.SeriesId)))
				{
					ret.add(recommendable);
				}
			}
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read the watch list: " + e);
		}
		return loaded(ret);
	}

	/**
	 * Programs on the user's watch list, or of series on it, airing from start to end; populated
	 * and cached.
	 */
	public ApiCall<List<Recommendable>> getUpcomingAirings(final long start, final long end, final int count)
	{
		return new ApiCall<List<Recommendable>>()
		{
			@Override
			public List<Recommendable> execute() throws Exception
			{
				List<Recommendable> recommendables = call(RECOMMENDABLES, "upcoming", "Start", start, "End", end, "Count", count);
				Recommendable.populateAndPersist(recommendables, start, end);
				return recommendables;
			}
		};
	}

	/**
	 * The count best rated series and films, whenever they air; populated and cached.
	 */
	public ApiCall<List<Recommendable>> getAllTimeRecommendation(final int userId, final int count)
	{
		return new ApiCall<List<Recommendable>>()
		{
			@Override
			public List<Recommendable> execute() throws Exception
			{
				List<Recommendable> recommendables = call(RECOMMENDABLES, "allTimeRecommended", "UserId", userId, "Count", count);
				Recommendable.populateAndPersist(recommendables, -1, -1);
				return recommendables;
			}
		};
	}

	/**
	 * The user's quick lists in the server's order; cached with that order.
	 */
	public void getUsersQuickLists(ApiCallback<List<QuickList>> callback)
	{
		new ApiCall<List<QuickList>>()
		{
			@Override
			public List<QuickList> execute() throws Exception
			{
				List<QuickList> quickLists = call(QUICK_LISTS, "quickLists");
				List<Long> ids = new ArrayList<Long>();
				for (QuickList quickList : quickLists)
				{
					quickList.prepareToPersist();
					ids.add(quickList.Id);
				}
				persist(db().getQuickListDao(), quickLists, true);
				persist(db().getQuickListInfoDao(), QuickListInfo.getQuickListInfos(ids), true);
				return quickLists;
			}
		}.beginExecute(callback);
	}

	/**
	 * The series and programs of a quick list for start..stop, in the list's order; cached.
	 */
	public void getQuickListData(final long quickListId, final Long start, final Long stop, ApiCallback<List<GenericUnityObject>> callback)
	{
		new ApiCall<List<GenericUnityObject>>()
		{
			@Override
			public List<GenericUnityObject> execute() throws Exception
			{
				List<GenericUnityObject> objects = call(UNITY_OBJECTS, "quickListData", "QuickListId", quickListId, "Start", start, "Stop", stop);
				for (int i = 0; i < objects.size(); i++)
				{
					GenericUnityObject object = objects.get(i);
					object.QuickListId = quickListId;
					object.QuickListOrderId = i;
					object.StartTime = start;
					object.StopTime = stop;
					object.prepareToPersist();
				}
				persist(db().getGenericUnityObjectDao(), objects, false);
				return objects;
			}
		}.beginExecute(callback);
	}

	// ---------------------------------------
	// User data
	// ---------------------------------------

	/**
	 * Fetches or changes the watch list; the result replaces the cached one, and a change tells
	 * the Watchlist cleaners.
	 */
	private ApiCall<List<WatchlistItem>> watchlist(final boolean changed, final String method, final Object... args)
	{
		return new ApiCall<List<WatchlistItem>>()
		{
			@Override
			public List<WatchlistItem> execute() throws Exception
			{
				List<WatchlistItem> items = call(WATCHLIST, method, args);
				for (WatchlistItem item : items)
				{
					item.prepareToPersist();
				}
				persist(db().getWatchlistDao(), items, true);
				if (changed)
				{
					DataCleanserFactory.sendCleanersMessage(DataCleanserFactory.DataMessage.Watchlist);
				}
				return items;
			}
		};
	}

	/**
	 * The user's watch list with its series and programs.
	 */
	public void getWatchlistItems(ApiCallback<Subscriptions> callback)
	{
		new ApiCall<Subscriptions>()
		{
			@Override
			public Subscriptions execute() throws Exception
			{
				return new Subscriptions(watchlist(false, "watchlist").execute());
			}
		}.beginExecute(callback);
	}

	public ApiCall<List<WatchlistItem>> addWatchlistItem(long unityId, UnityTypes type, int reminder, int minutesBefore, boolean publishToIcal)
	{
		return watchlist(true, "addWatchlistItem", "UnityId", unityId, "TypeId", type.getValue(), "Reminder", reminder,
				"MinutesBefore", minutesBefore, "PublishToIcal", publishToIcal);
	}

	public ApiCall<List<WatchlistItem>> removeWatchlistItem(long unityId, UnityTypes type)
	{
		return watchlist(true, "removeWatchlistItem", "UnityId", unityId, "TypeId", type.getValue());
	}

	/**
	 * Hides a series or program from the user's recommendations.
	 */
	public ApiCall<Boolean> blacklistUnity(final Long unityId)
	{
		return new ApiCall<Boolean>()
		{
			@Override
			public Boolean execute() throws Exception
			{
				Boolean ret = call(BOOLEAN, "blacklistUnity", "UnityId", unityId);
				UnityBlacklist row = new UnityBlacklist();
				row.UnityId = unityId;
				db().getUnityBlacklistDao().createOrUpdate(row);
				return ret;
			}
		};
	}

	public ApiCall<Boolean> whitelistUnities(final List<Long> unityIds)
	{
		return new ApiCall<Boolean>()
		{
			@Override
			public Boolean execute() throws Exception
			{
				Boolean ret = call(BOOLEAN, "whitelistUnities", "UnityIds", unityIds);
				db().getUnityBlacklistDao().deleteIds(unityIds);
				return ret;
			}
		};
	}

	public void getBlacklistedUnities(ApiCallback<List<Long>> callback)
	{
		new ApiCall<List<Long>>()
		{
			@Override
			public List<Long> execute() throws Exception
			{
				List<Long> ids = call(IDS, "blacklistedUnities");
				List<UnityBlacklist> rows = new ArrayList<UnityBlacklist>();
				for (Long id : ids)
				{
					UnityBlacklist row = new UnityBlacklist();
					row.UnityId = id;
					rows.add(row);
				}
				persist(db().getUnityBlacklistDao(), rows, true);
				return ids;
			}
		}.beginExecute(callback);
	}

	/**
	 * The cached, unexpired rating of a series or program; null when there is none.
	 */
	public UnityObjectRating getUnityObjectRating(long unityId)
	{
		try
		{
			UnityObjectRating rating = db().getUnityObjectRatingDao().queryForId(unityId);
			return rating == null || hasCacheExpired(rating) ? null : rating;
		}
		catch (SQLException e)
		{
			Logger.Log.e(LOG_TAG, "Failed to read ratings: " + e);
			return null;
		}
	}

	/**
	 * The user's and the recommended rating of each id; cached before the callback runs.
	 */
	public void getUnityRatings(final List<Long> unityIds, ApiCallback<List<UnityObjectRating>> callback)
	{
		new ApiCall<List<UnityObjectRating>>()
		{
			@Override
			public List<UnityObjectRating> execute() throws Exception
			{
				List<UnityObjectRating> ratings = call(RATINGS, "ratings", "Ids", unityIds);
				persist(db().getUnityObjectRatingDao(), ratings, false);
				return ratings;
			}
		}.beginExecute(callback);
	}

	/**
	 * Sends the user's rating (null clears it) on its own thread and caches it.
	 */
	public void setUnityRating(final long unityId, final Integer rating, final double predictedRating, final long timeMs)
	{
		new ApiCall<Boolean>()
		{
			@Override
			public Boolean execute() throws Exception
			{
				Boolean ret = call(BOOLEAN, "setRating", "UnityId", unityId, "Rating", rating, "PredictedRating", predictedRating, "Time", timeMs);
				UnityObjectRating cached = new UnityObjectRating();
				cached.NativeId = unityId;
				cached.UserRating = rating != null ? rating : -1;
				cached.RecommendedRating = predictedRating;
				db().getUnityObjectRatingDao().createOrUpdate(cached);
				return ret;
			}
		}.beginExecute(null);
	}

	private ApiCall<Boolean> checkins(final List<Long> programIds, final boolean checkedIn, final String method, final Object... args)
	{
		return new ApiCall<Boolean>()
		{
			@Override
			public Boolean execute() throws Exception
			{
				Boolean ret = call(BOOLEAN, method, args);
				db().getUserCheckinDao().deleteIds(programIds);
				if (checkedIn)
				{
					for (Long programId : programIds)
					{
						// A check-in read back meanwhile may already have stored it.
						db().getUserCheckinDao().createOrUpdate(new UserCheckin(programId));
					}
				}
				return ret;
			}
		};
	}

	/**
	 * Checks the user in to a program (of a series, at an airing; -1 for none).
	 */
	public ApiCall<Boolean> userCheckin(long seriesId, long programId, int eventId)
	{
		return checkins(DataHelpers.toList(new Long[] { programId }), true, "checkin", "SeriesId", seriesId, "ProgramId", programId, "EventId", eventId);
	}

	public ApiCall<Boolean> userCheckins(List<Long> seriesIds, List<Long> programIds, List<Integer> eventIds, List<Boolean> passive)
	{
		return checkins(programIds, true, "checkins", "SeriesIds", seriesIds, "ProgramIds", programIds, "EventIds", eventIds, "Passive", passive);
	}

	public ApiCall<Boolean> removeUserCheckins(List<Long> programIds)
	{
		return checkins(programIds, false, "removeCheckins", "ProgramIds", programIds);
	}

	/**
	 * The user's check-ins among the given programs; cached.
	 */
	public void getUserCheckins(final List<Long> programIds, ApiCallback<List<UserCheckin>> callback)
	{
		new ApiCall<List<UserCheckin>>()
		{
			@Override
			public List<UserCheckin> execute() throws Exception
			{
				List<UserCheckin> result = call(CHECKINS, "userCheckins", "ProgramIds", programIds);
				db().getUserCheckinDao().deleteIds(programIds);
				persist(db().getUserCheckinDao(), result, false);
				return result;
			}
		}.beginExecute(callback);
	}

	/**
	 * At most count comments on a program, newest first: older than cursor when one is given, or
	 * newer than delta.
	 */
	public ApiCall<EpisodeIntervalComment> getProgramComments(long programId, int count, String cursor, String delta)
	{
		return web(COMMENTS, "comments", "ProgramId", programId, "Count", count, "Cursor", cursor, "Delta", delta);
	}

	/**
	 * Adds a comment to a program, as a reply when replyToCommentId is not -1.
	 */
	public ApiCall<EpisodeComment> addCommentToProgram(long programId, String comment, Date date, long replyToCommentId, long timeMs)
	{
		return web(COMMENT, "addComment", "ProgramId", programId, "Comment", comment, "Date", date.getTime(),
				"ReplyToCommentId", replyToCommentId, "Time", timeMs);
	}

	public ApiCall<Boolean> deleteComment(long commentId)
	{
		return web(BOOLEAN, "deleteComment", "CommentId", commentId);
	}

	// ---------------------------------------
	// Remotes
	// ---------------------------------------

	public ApiCall<Boolean> uploadRemoteData(int deviceType, int dataType, String data, Date when)
	{
		return web(BOOLEAN, "uploadRemoteData", "DeviceType", deviceType, "DataType", dataType, "Data", data, "When", when.getTime());
	}

	/**
	 * Replaces the recordings the backend holds for a device; they come back as formats of their
	 * programs.
	 */
	public ApiCall<Boolean> replaceDVRs(String deviceName, ArrayList<Recording> recordings, ProgramFormat.Type type)
	{
		return web(BOOLEAN, "replaceDVRs", "DeviceName", deviceName, "Recordings", recordings, "TypeId", type.getValue());
	}

	/**
	 * The status part of a backend reply: a code, zero for success, and the server's message.
	 */
	public static class ResponseStatus
	{
		public int Code;
		public String Message;

		public String getMessage()
		{
			return Message;
		}
	}

	/**
	 * A callback run on the worker thread. The defaults log failures and do nothing else, and
	 * overrides may call them.
	 */
	public static class DefaultApiCallback<T> implements ApiCallback<T>
	{
		@Override
		public void onCompleted(T result)
		{
		}

		@Override
		public void onException(Exception ex)
		{
			Logger.Log.e(LOG_TAG, "Api call failed: " + ex);
		}

		@Override
		public void onApiException(ApiException ex)
		{
			Logger.Log.e(LOG_TAG, "Api call refused: " + ex.getMessage());
		}

		@Override
		public void onFinished()
		{
		}
	}

	/**
	 * A callback whose *Handler methods run on the UI thread, in the order the worker reports.
	 */
	public static class DefaultApiCallbackHandler<T> implements ApiCallback<T>
	{
		private final Handler mHandler = new Handler(Looper.getMainLooper());

		@Override
		public void onCompleted(final T result)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onCompletedHandler(result);
				}
			});
		}

		@Override
		public void onException(final Exception ex)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onExceptionHandler(ex);
				}
			});
		}

		@Override
		public void onApiException(final ApiException ex)
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onApiExceptionHandler(ex);
				}
			});
		}

		@Override
		public void onFinished()
		{
			mHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					onFinishedHandler();
				}
			});
		}

		public void onCompletedHandler(T result)
		{
		}

		public void onExceptionHandler(Exception ex)
		{
			Logger.Log.e(LOG_TAG, "Api call failed: " + ex);
		}

		public void onApiExceptionHandler(ApiException ex)
		{
			Logger.Log.e(LOG_TAG, "Api call refused: " + ex.getMessage());
		}

		public void onFinishedHandler()
		{
		}
	}
}
