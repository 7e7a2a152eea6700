/*
 * Holds an immutable recording-timer record that is assembled through the nested Builder and
 * checked when build() is called. The chained builder methods write package-private builder
 * fields, and the private constructor copies them one by one. build() then runs validate(), which
 * throws IllegalStateException naming the first required value that is missing. A built Timer only
 * exposes getters, plus two derived values: a duration in minutes, and a wire frequency number
 * that depends on both the timer type and the frequency.
 */
package com.talralin.remote.dish.model;

import android.text.TextUtils;

import com.talralin.remote.dish.utils.DataUtils;

/**
 * Holds timer data.
 */
public final class Timer {

   /**
    * Frequency number sent for every timer whose type is not EVENT, whatever frequency it holds;
    * no Frequency constant carries this value.
    */
   private static final int MANUAL_ONCE_WIRE_VALUE = 4;
   /**
    * Each constant carries the number sent over the wire for it; DAILY and WEEKLY both carry 1, so
    * the wire value alone does not tell them apart.
    */
   public enum Frequency {
      ALL(5),
      DAILY(1),
      MON_FRI(2),
      NEW(6),
      ONCE(0),
      WEEKLY(1);

      private int mWireValue;

      /**
       * Constructor
       *
       * @param wireValue The wire value
       */
      Frequency(int wireValue) {
         mWireValue = wireValue;
      }

      public int getWireValue() {
         return mWireValue;
      }
   }

   public enum TimerType {
      EVENT,
      MANUAL
   }

   private final String mEventName;
   private final String mProgramId;
   private final boolean mGlobal;
   private final int mTimerId;
   private final Channel mChannel;
   private final long mStartTime;
   private final long mEndTime;
   private final int mStartPaddingMinutes;
   private final int mEndPaddingMinutes;
   private final int mEventCount;
   private final Frequency mFrequency;
   private final int mPriority;
   private final TimerType mTimerType;

   /**
    * Constructor.
    *
    */
   private Timer(Builder builder) {
      // Reached only through Builder.build(), and copies builder fields as they stand, so any
      // setter never called leaves Java's default: null for references, 0 for numbers and false
      // for mGlobal.
      mGlobal = builder.mGlobal;
      mTimerId = builder.mTimerId;
      mChannel = builder.mChannel;
      mPriority = builder.mPriority;
      mTimerType = builder.mTimerType;
      mFrequency = builder.mFrequency;
      mStartPaddingMinutes = builder.mStartPaddingMinutes;
      mEndPaddingMinutes = builder.mEndPaddingMinutes;
      mEventName = builder.mEventName;
      mProgramId = builder.mProgramId;
      mEventCount = builder.mEventCount;
      mStartTime = builder.mStartTime;
      mEndTime = builder.mEndTime;
   }

   public String getEventName() {
      return mEventName;
   }

   public int getTimerId() {
      return mTimerId;
   }

   public boolean isGlobal() {
      return mGlobal;
   }

   public Channel getChannel() {
      return mChannel;
   }

   public long getStartTime() {
      return mStartTime;
   }

   public int getDuration() {
      // Converts the millisecond span to whole minutes and drops any remainder: start 0 with end
      // 5,430,000 gives 90, and end 90,000 gives 1.
      return (int)(mEndTime - mStartTime) / 60000;
   }

   public int getStartPadding() {
      return mStartPaddingMinutes;
   }

   public int getEndPadding() {
      return mEndPaddingMinutes;
   }

   public int getEventCount() {
      return mEventCount;
   }

   public Frequency getFrequency() {
      return mFrequency;
   }

   public String getProgramId() {
      return mProgramId;
   }

   public int getPriority() {
      return mPriority;
   }

   public TimerType getType() {
      return mTimerType;
   }

   /**
    * Get the wire value for frequency.
    * @return the wire value.
    */
   public int getFrequencyWireValue() {
      // Non-event timers always use the fixed manual wire value.
      return mTimerType == TimerType.EVENT ? mFrequency.getWireValue() : MANUAL_ONCE_WIRE_VALUE;
   }

   @Override
   public String toString() {
      // Builds one labelled line per field, each starting with a space, and joins them with
      // newlines; mTimerType is not included.
      final String name = " name: " + mEventName;
      final String programId = " programId: " + mProgramId;
      final String global = " isGlobal: " + mGlobal;
      final String timerID = " timerID: " + mTimerId;
      final String channel = " channel: " + mChannel;
      final String priority = " priority: " + mPriority;
      final String frequency = " frequency: " + mFrequency;
      final String startPadding = " startPadding: " + mStartPaddingMinutes;
      final String endPadding = " endPadding: " + mEndPaddingMinutes;
      final String eventCount = " eventCount: " + mEventCount;
      final String startTime = " startTime: " + mStartTime;
      final String endTime = " endTime: " + mEndTime;

      return name + "\n" + programId + "\n" + global + "\n" + timerID + "\n" + channel + "\n"
              + priority + "\n" + frequency + "\n" + startPadding + "\n" + endPadding + "\n"
              + eventCount + "\n" + startTime + "\n" + endTime;
   }

   /**
    * Each setter stores its argument and returns this so calls can be chained, and a later call to
    * the same setter, or to its overload, overwrites the earlier value.
    */
   public static final class Builder {
      Channel mChannel;
      int mEndPaddingMinutes;
      int mEventCount;
      Frequency mFrequency;
      boolean mGlobal;
      int mPriority;
      int mStartPaddingMinutes;
      TimerType mTimerType;
      long mEndTime;
      long mStartTime;
      String mEventName;
      String mProgramId;
      int mTimerId;

      /**
       * Construct a new {@link Timer}.
       *
       * @return The timer object.
       */
       public Timer build() {
          // The Timer is created before validate() runs; if validation throws, that object is
          // discarded and never reaches the caller.
          Timer timer = new Timer(this);
          validate();
          return timer;
       }

      /**
       * Validate values.
       */
      private void validate() {
         StringBuilder errorMessage = new StringBuilder();

         // Times are required for every MANUAL timer and for an EVENT timer whose frequency is
         // ONCE, so an EVENT timer with DAILY frequency, or a builder with no type set, may leave
         // both times at 0.
         boolean requiresTime = mTimerType == TimerType.MANUAL ||
                 (mTimerType == TimerType.EVENT && mFrequency == Frequency.ONCE);

         // The checks form one else-if chain, so at most one message is appended: an EVENT timer
         // with no program ID and no channel reports only the program ID. A null or empty program
         // ID counts as missing only for EVENT timers.
         if (TextUtils.isEmpty(mProgramId) && mTimerType == TimerType.EVENT) {
            errorMessage.append("Program ID is missing. ");
         } else if (mChannel == null) {
            errorMessage.append("Channel is missing. ");
         } else if (mStartTime == 0 && requiresTime) {
            errorMessage.append("Start time is missing. ");
         } else if (mEndTime == 0 && requiresTime) {
            errorMessage.append("End time is missing. ");
         }

         if (errorMessage.length() > 0) {
            throw new IllegalStateException(errorMessage.toString());
         }
      }

      public Builder isGlobal(boolean isGlobal) {
          mGlobal = isGlobal;
          return this;
      }

      public Builder eventName(String eventName) {
          mEventName = eventName;
          return this;
      }

      public Builder programId(String programId) {
          mProgramId = programId;
          return this;
      }

      public Builder programId(String tmsSeriesId, String tmsEpisodeId, long originalAirDate) {
          mProgramId = DataUtils.createUpid(tmsSeriesId, tmsEpisodeId, originalAirDate);
          return this;
      }

      public Builder channel(Channel channel) {
          mChannel = channel;
          return this;
      }

      public Builder channel(String channelName, int channelNumber) {
         // Builds a new Channel from the name and number, which replaces any Channel passed in
         // earlier.
         Channel channel = new Channel();
         channel.setChannelName(channelName);
         channel.setChannelNumber(channelNumber);
         mChannel = channel;
         return this;
      }

      public Builder frequency(Frequency frequency) {
         mFrequency = frequency;
         return this;
      }

      public Builder priority(int priority) {
         mPriority = priority;
         return this;
      }

      public Builder startPadding(int startTime) {
         mStartPaddingMinutes = startTime;
         return this;
      }

      public Builder endPadding(int endTime) {
         mEndPaddingMinutes = endTime;
         return this;
      }

      public Builder startTime(long startTime) {
         mStartTime = startTime;
         return this;
      }

      public Builder endTime(long endTime) {
         mEndTime = endTime;
         return this;
      }

      public Builder timerType(TimerType timerType) {
         mTimerType = timerType;
         return this;
      }

      public Builder timerId(int timerId) {
         mTimerId = timerId;
         return this;
      }

      public Builder eventCount(int eventCount) {
         mEventCount = eventCount;
         return this;
      }
   }
}
