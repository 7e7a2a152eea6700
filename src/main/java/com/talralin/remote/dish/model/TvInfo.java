package com.talralin.remote.dish.model;

/**
 * TV information: AV mode and type, channel and program.
 */
public final class TvInfo {

   /**
    * Sentinel for a channel number or program ID that has not been set.
    */
   public static final int NOT_SET = -1;

   private AvMode mAvMode;
   /**
    * Stays NOT_SET until setChannelNumber is called. AV mode and type stay null until their
    * setters are called.
    */
   private int mChannelNumber = NOT_SET;
   private int mProgramId = NOT_SET;
   private AvType mAvType;

   /**
    * AV type.
    */
   public enum AvType {
       /**
        * Kind of AV source being shown.
        */
       LIVE,
       NONE,
       PLAYBACK
   }

   /**
    * AV mode.
    */
   public enum AvMode {
       /**
        * How the AV output is shown on screen.
        */
       FULL_SCREEN,
       NONE,
       PARTIAL
   }

   /**
    * Set the av type.
    *
    * @param avType the av type
    */
   public void setAvType(final AvType avType) {
      mAvType = avType;
   }

   /**
    * Get the av type.
    *
    * @return the av type
    */
   public AvType getAvType() {
      return mAvType;
   }

   /**
    * Set the av mode.
    *
    * @param avMode the av mode
    */
   public void setAvMode(final AvMode avMode) {
      mAvMode = avMode;
   }

   /**
    * Get the av mode.
    *
    * @return the av mode
    */
   public AvMode getAvMode() {
      return mAvMode;
   }

   /**
    * Set the channel number.
    *
    * @param channelNumber the channel number
    */
   public void setChannelNumber(final int channelNumber) {
      mChannelNumber = channelNumber;
   }

   /**
    * Get the channel number.
    *
    * @return the channel number
    */
   public int getChannelNumber() {
      return mChannelNumber;
   }

   /**
    * Set the program id.
    *
    * @param programId the program id
    */
   public void setProgramId(final int programId) {
      mProgramId = programId;
   }

   /**
    * Get the program id.
    *
    * @return the program id
    */
   public int getProgramId() {
      return mProgramId;
   }

   @Override
   public String toString() {
      return "[TvInfo mode: " + mAvMode
              + " type: " + mAvType
              + " channel: " + mChannelNumber
              + " program: " + mProgramId
              + " event source: ]";
   }
}
