/*
 * Writes an OrmLite table configuration file for a fixed list of model classes when run through
 * its main method. The static array names each persisted type, including the nested
 * Station.Channel, and main passes it with the file name to the inherited writeConfigFile.
 */
package com.talralin.android.api.model.persistance;

import com.talralin.android.api.model.Airing;
import com.talralin.android.api.model.ApiCallCache;
import com.talralin.android.api.model.Article;
import com.talralin.android.api.model.GenericUnityObject;
import com.talralin.android.api.model.Program;
import com.talralin.android.api.model.ProgramFormat;
import com.talralin.android.api.model.ProgramFormatType;
import com.talralin.android.api.model.ProgramType;
import com.talralin.android.api.model.QuickList;
import com.talralin.android.api.model.QuickListInfo;
import com.talralin.android.api.model.Recommendable;
import com.talralin.android.api.model.Series;
import com.talralin.android.api.model.SeriesProgram;
import com.talralin.android.api.model.SeriesSeason;
import com.talralin.android.api.model.Slide;
import com.talralin.android.api.model.Slideshow;
import com.talralin.android.api.model.Station;
import com.talralin.android.api.model.StringCode;
import com.talralin.android.api.model.TagType;
import com.talralin.android.api.model.TagTypeMapping;
import com.talralin.android.api.model.TrendingProgramId;
import com.talralin.android.api.model.UnityBlacklist;
import com.talralin.android.api.model.UnityObjectRating;
import com.talralin.android.api.model.UserCheckin;
import com.talralin.android.api.model.WatchlistItem;
import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class DatabaseConfigUtil extends OrmLiteConfigUtil {

	/**
	 * Only classes in this array get a table configuration in the output, so a new persisted model
	 * must be added here to appear in ormlite_config.txt.
	 */
	private static final Class<?>[] classes = new Class[] {
		Airing.class,
       ApiCallCache.class,
       Article.class,
       Station.Channel.class,
       GenericUnityObject.class,
       Program.class,
       ProgramFormat.class,
       ProgramType.class,
       ProgramFormatType.class,
       QuickList.class,
       QuickListInfo.class,
       Recommendable.class,
       Series.class,
       SeriesProgram.class,
       SeriesSeason.class,
       Slide.class,
       Slideshow.class,
       Station.class,
       StringCode.class,
       TagType.class,
       TagTypeMapping.class,
       TrendingProgramId.class,
       UnityBlacklist.class,
       UnityObjectRating.class,
       UserCheckin.class,
       WatchlistItem.class
	};
	
	public static void main(String[] args) {
		try 
		{
			writeConfigFile("ormlite_config.txt", classes);
		} catch (Exception e) 
		{
			// A failure only prints a stack trace, so main still returns normally and the process
			// exit status does not report the error.
			e.printStackTrace();
		}
	}
}
