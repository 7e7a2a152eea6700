/*
 * Holds descriptive fields for a device, filled from a Parcel and then changed through plain
 * getters and setters. The Parcel constructor reads the fields in a fixed order and then moves the
 * parcel's read position so that whatever reads next starts at the right offset. CREATOR sends all
 * unparcelling through that constructor.
 */
package com.talralin.android.gtv.tv;

import android.os.Parcel;
import android.os.Parcelable;

public class Device {
	private String id;
	private String label;
	private String summary;
	private String manufacturer;
	private String model;
	private boolean isDefault = false;
	private String packageName;
	/**
	 * Left null by the Parcel constructor; only setCapabilities assigns it.
	 */
	private Capabilities capabilities;
	
	public Device(Parcel in){
		packageName = in.readString();
		id = in.readString();
		label = in.readString();
		summary = in.readString();
		manufacturer = in.readString();
		model = in.readString();
		int defaultBit = in.readInt();
		// Only an exact value of 1 marks the device as default; any other value keeps false.
		if (1 == defaultBit) isDefault = true;
		// Skip the next string value
		in.readString();
		
		// Skip past the private Bundle
		int i=in.dataPosition();
		// Tries a string read at each successive byte offset until one starts with
		// "com.google.tv". If none does, the position is left at the end of the data.
		while (in.dataPosition()<in.dataSize()) {
	        String param = in.readString();
	        if (param != null && param.startsWith("com.google.tv")) {
	            // Moves back four bytes from the offset where the match was read.
	            in.setDataPosition(i-4);
	            break;
	        }
	        i++;
	        in.setDataPosition(i);
        }
		 
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getManufacterer() {
		return manufacturer;
	}

	public void setManufacterer(String manufacterer) {
		this.manufacturer = manufacterer;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public Capabilities getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(Capabilities caps) {
		this.capabilities = caps;
	}

	@Override
	public String toString() {
		return String.format(
				"PackageName=%s, Id=%s, Label=%s, Summary=%s, Manufacturer=%s, Model=%s, isDefault=%b",
				packageName, id, label, summary, manufacturer, model,
				isDefault);
	}

	/**
	 * Writes the six strings in the same order the constructor reads them.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(id);
		dest.writeString(label);
		dest.writeString(summary);
		dest.writeString(manufacturer);
		dest.writeString(model);
	}

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

}
