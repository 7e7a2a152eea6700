package com.att.uverseconnected;

import java.io.Serializable;
import java.util.Date;

/**
 * Description: Represents the properties of a Uverse program, which is tuned on
 * a TV stb. This class is wrapped around the Programs node of the InfoCommand.
 */
public class UverseProgram implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = -1971567009618171851L;

	/** The Constant TAG. */
	private final static String TAG = "UverseProgram";

	/**
	 * Description: Types of Uverse programs.
	 */
	public enum uverseProgramType {
		/** Description: Uverse livetv program. */
		LiveTV,
		/** Description: Uverse recorded program. */
		DVR
	}

	/** The type. */
	private uverseProgramType type;
	/** The channel. */
	private int channel;
	/** The duration. */
	private String duration;
	/** The ref. */
	private int ref;
	/** The program start time. */
	private Date time;
	/** The title. */
	private String title;
	/** The description. */
	private String description;
	/** The tune uri. */
	private String tune;
	/** The episode. */
	private String episode;

	/**
	 * Instantiates a new uverse program with the values parsed from the
	 * InfoCommand.
	 * 
	 * @param Type
	 *          the type of program tuned
	 * @param channel
	 *          the channel
	 * @param duration
	 *          the program duration
	 * @param time
	 *          the start time of the program
	 * @param title
	 *          the title of the program
	 * @param description
	 *          the description for the program
	 * @param tune
	 *          the decoded tune uri, used for tuning the program
	 * @param episode
	 *          the seasonal episode information for the program
	 */
	public UverseProgram(uverseProgramType Type, int channel, String duration, Date time, String title, String description, String tune, String episode) {
		// Every null string argument becomes an empty string, so the getters never return null for
		// objects built through this constructor.
		if (episode == null) {
			episode = "";
		}
		if (Type == null) {
			// A missing type, as produced by an unrecognised asset type, defaults to LiveTV.
			Type = uverseProgramType.LiveTV;
		}
		if (time == null) {
			// A missing or unparsable start time becomes the moment of construction.
			time = new Date();
		}
		if (duration == null) {
			duration = "";
		}
		if (title == null) {
			title = "";
		}
		if (description == null) {
			description = "";
		}
		if (tune == null) {
			tune = "";
		}

		// Defaults are applied before the setters, so the stored fields and the log lines below
		// show the same values.
		setType(Type);
		setChannel(channel);
		setDuration(duration);
		setTime(time);
		setTitle(title);
		setDescription(description);
		setTune(tune);
		setEpisode(episode);

		// Every construction logs all fields, including the full description, at debug level.
		Log.d(TAG, "Uverse program created ");
		Log.d(TAG, "Uverse program type: " + Type);
		Log.d(TAG, "Uverse program channel: " + channel);
		Log.d(TAG, "Uverse program duration: " + duration);
		Log.d(TAG, "Uverse program time: " + time);
		Log.d(TAG, "Uverse program title: " + title);
		Log.d(TAG, "Uverse program description: " + description);
		Log.d(TAG, "Uverse program tune: " + tune);
		Log.d(TAG, "Uverse program episode: " + episode);

	}

	/**
	 * Description: Builds a string representing the Uverse Program.
	 * 
	 * @return string buffer containing the Program's properties
	 */
	@Override
	public String toString() {
		// Description, tune and episode are left out of this string. The method relies on type and
		// time being non-null.
		StringBuilder buffer = new StringBuilder();
		buffer.append("Type: " + getType().toString() + "; ");
		buffer.append("Channel: " + getChannel() + "; ");
		buffer.append("Duration: " + getDuration() + "; ");
		// Date.toString prints in the default time zone, even though the time was parsed as GMT.
		buffer.append("Time: " + getTime().toString() + "; ");
		buffer.append("Title: " + getTitle());
		return buffer.toString();
	}

	/**
	 * Description: Sets the title of the program.
	 * 
	 * @param title
	 *          the title of the program
	 */
	protected void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Description: Gets the title of the program.
	 * 
	 * @return the title of the program
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Sets the description.
	 * 
	 * @param description
	 *          the new description
	 */
	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Gets the description.
	 * 
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the episode.
	 * 
	 * @param episode
	 *          the new episode
	 */
	protected void setEpisode(String episode) {
		this.episode = episode;
	}

	/**
	 * Gets the episode.
	 * 
	 * @return the episode
	 */
	public String getEpisode() {
		return episode;
	}

	/**
	 * Sets the duration.
	 * 
	 * @param duration
	 *          the new duration
	 */
	protected void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Gets the duration.
	 * 
	 * @return the duration
	 */
	public String getDuration() {
		return duration;
	}

	/**
	 * Sets the type of program, either LiveTV or DVR.
	 * 
	 * @param type
	 *          the new type
	 */
	void setType(uverseProgramType type) {
		this.type = type;
	}

	/**
	 * Gets the type.
	 * 
	 * @return the type
	 */
	public uverseProgramType getType() {
		return type;
	}

	/**
	 * Sets the channel number for the program.
	 * 
	 * @param channel
	 *          the new channel number
	 */
	protected void setChannel(int channel) {
		// Channel 0 means the info response had no ch attribute.
		this.channel = channel;
	}

	/**
	 * Gets the channel number.
	 * 
	 * @return the channel number
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Sets the tune parameter for the program.
	 * 
	 * @param tune
	 *          the new tune property
	 */
	protected void setTune(String tune) {
		this.tune = tune;
	}

	/**
	 * Gets the tune parameter for the program.
	 * 
	 * @return the tune property
	 */
	public String getTune() {
		// Returns an empty string, not null, when the response had no tune attribute.
		return tune;
	}

	/**
	 * Sets the start time of the program.
	 * 
	 * @param time
	 *          the new start timing
	 */
	protected void setTime(Date time) {
		this.time = time;
	}

	/**
	 * Gets the time.
	 * 
	 * @return the time
	 */
	public Date getTime() {
		// Returns the stored Date itself, so a caller that changes it changes this program too.
		return time;
	}

}
