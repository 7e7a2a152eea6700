/*
 * Stores a program type with its landscape and portrait image ids, and maps numeric type ids onto
 * the ProgramTypes enum.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.utility.TextHelpers;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProgramType implements PrimaryKey<ProgramType>
{
	@DatabaseField(id = true)
	public Long Id;
	@DatabaseField
	public String Description;
	@DatabaseField
	public int LandscapeImageId;
	@DatabaseField
	public int PortraitImageId;

	/**
	 * A size wider than tall tries the landscape image first; otherwise, or when that gives an
	 * empty URL, the portrait image is used. For 320x180 the landscape id is asked for and for
	 * 180x320 the portrait one; with both ids at -1 the result is an empty string.
	 */
	public String getImageUrl(int width, int height)
	{
		String imageUrl = "";
		if (height < width && LandscapeImageId != -1)
		{
			imageUrl = TalraLinClient.getImageUrl(LandscapeImageId, 0, width, height);
		}
		if (TextHelpers.isNullOrEmpty(imageUrl) && PortraitImageId != -1)
		{
			imageUrl = TalraLinClient.getImageUrl(PortraitImageId, 0, width, height);
		}
		return imageUrl;
	}
	@Override
	public Long getPrimaryKey()
	{
		return Id;
	}
	@Override
	public int compareTo(ProgramType paramT)
	{
		return Id.compareTo(paramT.Id);
	}

	public enum ProgramTypes 
	{ 
		Movie(2), 
		News(3), 
		Other(8), 
		Paid(5), 
		Series(1), 
		SportsEvent(4), 
		SportsNonEvent(9); 

		Long value;
		ProgramTypes(long value)
		{
			this.value = value;
		}
		public long getValue() { return value; }
		/**
		 * Any id not listed here, such as 7, falls through to Other.
		 */
		public static ProgramTypes convert(Long l)
		{
			return (ProgramTypes) (l == Movie.getValue() ? Movie :
				l == News.getValue() ? News :
					l == Paid.getValue() ? Paid :
						l == Series.getValue() ? Series :
							l == SportsEvent.getValue() ? SportsEvent :
								l == SportsNonEvent.getValue() ? SportsNonEvent : Other);
		}
	};
}
