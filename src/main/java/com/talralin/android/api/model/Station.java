/*
 * Holds a persisted broadcast station with its channels, favorite flag and image lookup. Stations
 * sort by their first channel number, and stations with no channels go last. Setting the favorite
 * flag updates the field and sends an add or remove request to the API. The constructor stamps the
 * current user and lineup when a client exists.
 */
package com.talralin.android.api.model;

import com.talralin.android.api.ApiCallback;
import com.talralin.android.api.TalraLinClient;
import com.talralin.android.api.PrimaryKey;
import com.talralin.android.api.model.persistance.Persistable;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@DatabaseTable
public class Station extends Persistable implements PrimaryKey<Station> {
	@Override
	public Long getPrimaryKey() {
		return this.Id;
	}

	@Override
	public int compareTo(Station another) {		
		// Only the first channel of each station is compared; a null channel list counts the same
		// as an empty one.
		if (this.Channels == null || this.Channels.size() == 0) {
			return (another.Channels == null || another.Channels.size() == 0) ? 0 : 1;
		} else if (another.Channels == null || another.Channels.size() == 0) {
			return -1;
		}
		
		return this.Channels.get(0).compareTo(another.Channels.get(0));
	}

	/**
	 * Holds one channel number of a station. Id is generated by the database and stays -1 until
	 * then.
	 */
	public static class Channel implements PrimaryKey<Channel> {
		@DatabaseField(generatedId = true)
		public int Id = -1;
		
		@DatabaseField
		public long StationId;
		
		@DatabaseField
		public String Number;
		
		@DatabaseField
		public int Tier;
		
		public Station Station;
		
		
		public void setStation(Station station) {
			// Keeps StationId in step with the linked object; station must be non-null.
			this.Station = station;
			this.StationId = station.Id;
		}

		@Override
		public int compareTo(Channel another) {
			// Shorter numbers sort first, so "9" comes before "12"; numbers of equal length
			// compare as text, so "12" comes before "13". Number must be non-null on both sides.
			if (this.Number.length() < another.Number.length()) {
				return -1;
			} else if (this.Number.length() > another.Number.length()) {
				return 1;
			}
			return this.Number.compareTo(another.Number);
		}

		@Override
		public Long getPrimaryKey() {
			return (long)this.Id;
		}
	}
	
	@DatabaseField(id = true)
	public long Id;
	
	@DatabaseField
	public long LineupId;

	@DatabaseField
	public int UserId;

	@DatabaseField
	public String ShortName;
	
	@DatabaseField
	public String Name;

	@DatabaseField
	public int ImageId;
	
	@DatabaseField
	public int TmsId;
	
	@DatabaseField
	@JsonIgnore
	public String ImageUrl;

	@DatabaseField
	public boolean HighDefinition;
	
	@DatabaseField(index = true)
	public boolean Visible;

	/**
	 * -1 means no HD sibling; AffiliateId below uses the same default.
	 */
	@JsonProperty
	@DatabaseField
	public long HdSiblingId = -1;

	@DatabaseField
	public long AffiliateId = -1;
	
	/**
	 * Affiliate, HdSibling, Channels and the id lists are not database columns.
	 */
	public Station Affiliate;

	@DatabaseField(index = true)
	public Boolean Favorite;

	public List<Channel> Channels;
	public List<Integer> InclusionIds;
	public List<Integer> AttributeIds;
	public List<Long> CategoryIds;

	public Station HdSibling;
	            
	public Station() {
		TalraLinClient client = TalraLinClient.getInstance();

		// Without a client, UserId and LineupId stay 0.
		if (client != null) {
			this.UserId = client.getUser().Id;
			this.LineupId = client.getLineupId();
		}
	}
	
	@Override
	public Date getCachedExpireTime() {
		// Returns the current time rather than a time derived from CachedTime.
		return new Date();
	}

	@Override
	public String toString() {
		StringBuilder channelsBuilder = new StringBuilder();

		if (this.Channels == null) {
			channelsBuilder.append("null");
		} else {
			for(Channel channel : this.Channels) {
				if (channelsBuilder.length() > 0) {
					channelsBuilder.append(",");
				}
				channelsBuilder.append(channel.Number);
			}
		}
		
		// For example: "Station: Name=KXYZ, Id=5, Channels=[4,104]".
		return String.format("Station: Name=%s, Id=%d, Channels=[%s]", ShortName, Id, channelsBuilder.toString());
	}
	/**
	 * @return the isFavorite
	 */
	public Boolean getIsFavorite() {
		// A null Favorite is reported as false.
		return this.Favorite == null ? new Boolean(false) : this.Favorite;
	}

	public void setIsFavorite(boolean favorite) {
		setIsFavorite(favorite, null);
	}
	
 	/**
	 * @param favorite the isFavorite to set
 	 * @param apiCallback callback for the favorite update request
	 */
	public void setIsFavorite(boolean favorite, ApiCallback<Boolean> apiCallback) {
		// Updates the local field at once, before the asynchronous request; the callback may be
		// null when the one-argument overload is used.
		this.Favorite = favorite;
		
		if (!favorite) {
			TalraLinClient.getInstance().removeFavoriteStation(Id).beginExecute(apiCallback);
		}
		else {
			TalraLinClient.getInstance().addFavoriteStation(Id).beginExecute(apiCallback);
		}
	}

	public String getImageUrl(int width, int height) {
		// ImageId -1 defers to the affiliate, which can chain through further affiliates; an
		// ImageId of 0 is not treated as missing.
		if (ImageId != -1) {
			return TalraLinClient.getImageUrl(ImageId, 0, width, height);
		} else if (Affiliate != null) {
			return Affiliate.getImageUrl(width, height);
		}

		return null;
	}
}
