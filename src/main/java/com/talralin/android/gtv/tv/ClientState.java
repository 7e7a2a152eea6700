package com.talralin.android.gtv.tv;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.EnumSet;

/**
 * Fixed set of features that a client reports to the broker by broadcast. It cannot be changed
 * after it is built.
 */
public class ClientState implements Parcelable {

    public static final String ACTION_CHANGED =
            "com.google.tv.mediadevices.CLIENT_STATE_CHANGED";
    private static final String EXTRA_STATE = "state";

    /**
     * Enumeration of various features of an registered client application that can
     * be reported to the broker.
     */
    public static enum Feature {
        /**
         * The value numbers start at 1 and are separate from the ordinals (0 to 3). Only the
         * ordinals are parcelled.
         */
        FOCUSED("FOCUSED", 1),
        PINNED("PINNED", 2),
        COVERED("COVERED", 3),
        VISIBLE("VISIBLE", 4);

        private String name;
        private int value;

        private Feature(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Builder class to construct a well-formatted {@link ClientState}.
     */
    public static final class Builder {

        private final EnumSet<Feature> mFeatures;

        /**
         * Constructs a new builder.
         */
        public Builder(Feature[] features) {
            // The EnumSet holds each feature once, in declaration order, so duplicates in the
            // array collapse. An empty array gives no features, and a null array throws
            // NullPointerException.
            mFeatures = EnumSet.noneOf(Feature.class);
            for (Feature feature : features) {
                mFeatures.add(feature);
            }
        }

        /**
         * Sets the {@code has} characteristic for a given {@link Feature}.
         * 
         * Default values are {@code false} for each feature.
         * 
         * @param feature Feature to set the value for.
         * @param has Whether this ClientState should have that feature.
         * @return This builder, for chaining.
         */
        public Builder set(Feature feature, boolean has) {
            if (has) {
                mFeatures.add(feature);
            } else {
                mFeatures.remove(feature);
            }
            return this;
        }

        /**
         * Builds and returns a new ClientState. The provided feature values are
         * populated, all others set to {@code false}.
         * 
         * @return The newly built ClientState.
         */
        public ClientState build() {
            return new ClientState(mFeatures);
        }
    }

    public static final Parcelable.Creator<ClientState> CREATOR = new Parcelable.Creator<ClientState>() {

        @Override
        public ClientState createFromParcel(Parcel in) {
            return new ClientState(in);
        }

        @Override
        public ClientState[] newArray(int size) {
            return new ClientState[size];
        }
    };

    private final ArrayList<Feature> mFeatures;

    private ClientState(EnumSet<Feature> features) {
        // Copying into a list detaches the result from the builder, so later set() calls on the
        // builder do not change a built state.
        mFeatures = new ArrayList<Feature>(features);
    }

    private ClientState(Parcel source) {
        // The parcel holds a count, then one ordinal per feature. A count larger than the ints
        // present, or an ordinal outside 0 to 3, makes the read fail.
        int count = source.readInt();
        mFeatures = new ArrayList<Feature>(count);
        while (count-- > 0) {
            mFeatures.add(Feature.values()[source.readInt()]);
        }
    }

    /**
     * @param source Intent for the change request
     * @return {@link ClientState} represented by the specified intent, or null.
     */
    public static ClientState extract(Intent source) {
        if (source != null) {

            String action = source.getAction();
            // Both the action and the extra must be present. Otherwise this returns null, the same
            // as for a null intent.
            if (ACTION_CHANGED.equals(action) && source.hasExtra(EXTRA_STATE)) {
                return source.getParcelableExtra(EXTRA_STATE);
            }
        }

        return null;
    }

    /**
     * @param feature the Feature to query for
     * @return true if the specified feature is supported by the current
     *         configuration.
     */
    public boolean has(Feature feature) {
        return mFeatures.contains(feature);
    }

    /**
     * Call this method to report the specified state change to the broker
     * application
     * 
     * @param context The Android context
     */
    public void report(Context context) {
        // Parcels this object into the intent under the same key that extract() reads.
        Intent intent = new Intent(ACTION_CHANGED);
        intent.putExtra(EXTRA_STATE, this);
        context.sendBroadcast(intent);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("[ ");
        for (Feature feature : mFeatures) {
            builder.append(feature.name()).append(" ");
        }
        builder.append("]");
        return builder.toString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // For example, a state with FOCUSED and VISIBLE is written as 2, 0, 3.
        dest.writeInt(mFeatures.size());
        for (Feature feature : mFeatures) {
            dest.writeInt(feature.ordinal());
        }
    }
}
