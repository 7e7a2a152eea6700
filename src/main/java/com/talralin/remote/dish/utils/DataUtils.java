/*
 * Converts between the protocol's time and program identifier encodings and Java millisecond
 * timestamps. The colon-separated text form is read and written in UTC. The packed integer form
 * uses the device's default time zone, because it builds Time with no zone. createUpid packs a
 * series id, an episode id and the modified julian day of an air date into eight bytes rendered as
 * dot-separated hex, and parseUpid turns such a string back into one BigInteger. All methods are
 * static and keep no state.
 */
package com.talralin.remote.dish.utils;

import android.text.TextUtils;
import android.text.format.Time;

import com.talralin.remote.Logger;

import java.math.BigInteger;

/**
 * Utility class to parse protocol data.
 */
public final class DataUtils {
    private static String LOG_TAG = DataUtils.class.getName();

    private static final int MJD_OFFSET_EPOCH = 40587;
    private static final long HOUR_MS = 60 * 60 * 1000;
    private static final int DAY_MS = 60 * 60 * 24 * 1000;

    /**
     * Parses a fixed format time string in the form of hh:mm:ss:MM:dd:yyyy:dow.
     * @param t the time string
     * @return returns the time
     */
    public static long parseTime(String t) {
        // Fields are hour, minute, second, month (1-based), day of month and year; the trailing
        // day of week is ignored. Fewer than six fields throws ArrayIndexOutOfBoundsException, and
        // a non-numeric field throws NumberFormatException.
        String[] s = t.split(":");
        // Note: this means you'll lose local time information, but the device
        // will render the time using device local time, negating the effect of
        // losing time info anyways.
        Time outTime = new Time("UTC");
        // Time.set takes second, minute, hour, monthDay, month, year in that order, which is why
        // the indices are reordered and the month is shifted to 0-based.
        outTime.set(Integer.parseInt(s[2]), Integer.parseInt(s[1]), Integer.parseInt(s[0]),
                Integer.parseInt(s[4]), Integer.parseInt(s[3]) - 1, Integer.parseInt(s[5]));

        // normalize rolls out-of-range fields over, so minute 60 becomes the next hour before
        // conversion to millis.
        outTime.normalize(false);
        return outTime.toMillis(false);
    }

    /**
     * Converts a time in millis to a string in the form of hh:mm:ss:MM:dd:yyyy:dow.
     * @param time in ms
     * @return string representation
     */
    public static String getTime(long time) {
        // Note: this means you'll lose local time information, but the device
        // will render the time using device local time, negating the effect of
        // losing time info anyways.
        Time t = new Time("UTC");
        t.set(time);

        StringBuilder s = new StringBuilder();
        // The month is shifted back to 1-based so the string matches what parseTime reads. weekDay
        // is 0 for Sunday. Numbers are not zero-padded, so five past nine starts 9:5:0.
        s.append(t.hour).append(":").append(t.minute).append(":").append(t.second).append(":")
                .append(t.month + 1).append(":").append(t.monthDay).append(":")
                .append(t.year).append(":").append(t.weekDay);
        return s.toString();
    }

    /**
     * Gets the UPID for an EPG program as eight dot-separated hex bytes built
     * from the series id, the episode id and the modified julian day of the
     * original air date.
     * @param tmsSeriesId program series id
     * @param tmsEpisodeId program episode id
     * @param originalAirdate number of millis since the epoch
     * @return returns the UPID
     */
    public static String createUpid(String tmsSeriesId, String tmsEpisodeId,
            long originalAirdate) {
        int mjulFormat = getModifiedJulianDay(originalAirdate);

        int tribSeriesId;
        // A null or empty id counts as 0. A non-numeric id throws NumberFormatException.
        if (!TextUtils.isEmpty(tmsSeriesId)) {
            tribSeriesId = Integer.parseInt(tmsSeriesId);
        } else {
            tribSeriesId = 0;
        }
        int tribProgramId;
        if (!TextUtils.isEmpty(tmsEpisodeId)) {
            tribProgramId = Integer.parseInt(tmsEpisodeId);
        } else {
            tribProgramId = 0;
        }

        byte[] upid = new byte[8];
        upid[0] = 0; // just in case
        // Byte 0 is 126 ORed with bits 26–27 of the series id in its low two bits. Bytes 1 to 3
        // hold bits 18–25, 10–17 and 2–9, and byte 4 starts with bits 0–1. Series id bits above 27
        // are dropped.
        upid[0] |= 126; // srid
        upid[0] |= (0xC000000 & tribSeriesId) >> 26; // Most significant 2-bits
        upid[1] = (byte) ((0x03FC0000 & tribSeriesId) >> 18);
        upid[2] = (byte) ((0x0003FC00 & tribSeriesId) >> 10);
        upid[3] = (byte) ((0x000003FC & tribSeriesId) >> 2);
        upid[4] = (byte) ((0x00000003 & tribSeriesId) << 6); // lowest 2 bits into the top of the byte
        // The rest of byte 4 gets bits 8–13 of the episode id, and byte 5 gets its low 8 bits. For
        // series id 1 and episode id 0x0105, byte 4 is 0x41 and byte 5 is 0x05.
        upid[4] |= ((0x00003F00 & tribProgramId) >> 8); // next 6 bits of the program id
        upid[5] = (byte) (0x000000FF & tribProgramId); // lowest 8 bits of the program id
        // Only the low 16 bits of the day number are kept, high byte first.
        upid[6] = (byte) ((0x0000FF00 & mjulFormat) >> 8); // high byte of the day
        upid[7] = (byte) (0x000000FF & mjulFormat); // low byte of the day

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < upid.length; ++i) {
            if (i > 0) {
                sb.append(".");
            }
            sb.append(HexDump.toHexString(upid[i]));
        }
        return sb.toString();
    }

    /**
     * Gets the modified julian day of a given time in ms.
     * @param time in ms since the epoch
     * @return returns the modified julian day
     */
    public static int getModifiedJulianDay(long time) {
        // Returns whole days since the epoch plus MJD_OFFSET_EPOCH. A time of 86,400,000 ms (one
        // day) gives 40588.
        return MJD_OFFSET_EPOCH + (int) Math.floor(time / DAY_MS);
    }

    /**
     * Parse integer encode date into milliseconds.
     * @param time integer encoded time and date
     * @return milliseconds
     */
    public static long getTimeFromIntegerEncodedTime(int time) {
        // In the packed layout, minute is in bits 0–5, hour in bits 8–12, day of month in bits
        // 16–20, month in bits 21–25 and years since 2000 in bits 26–29. Bits 14–15 (day of week)
        // are ignored here, and seconds are always 0.
        Time t = new Time();

        // Sec not defined
        t.set(0,
                time & 0x3f, // lower 6 bits
                (time >> 8) & 0x1f, // next 5bits
                (time >> 16) & 0x1F, // next 5bits
                ((time >> 21) & 0x1F) - 1, // next 5bits
                ((time >> 26) & 0xF) + 2000); // next 4bits

        t.normalize(false);

        return t.toMillis(false);
    }

    /**
     * Parse a time in ms to an integer encoded date.
     * @param timeMs value in ms
     * @return integer encoded date
     */
    public static int getIntegerEncodedTimeFromTime(long timeMs) {
        // Inverse of getTimeFromIntegerEncodedTime, plus the day of week in bits 14–15, masked to
        // two bits. For 10:30 the low bits are 30 | 10 << 8 = 2590 before the day of week is
        // added. Only four year bits are kept, so years outside 2000–2015 wrap.
        Time t = new Time();
        t.set(timeMs);

        int result = (t.minute & 0x3f); // lower 6 bits
        result |= (t.hour & 0x1f) << 8; // next 5bits
        result |= (t.weekDay & 0x03) << 14; // next 2bits
        result |= (t.monthDay & 0x1F) << 16; // next 5bits
        result |= ((t.month + 1) & 0x1F) << 21; // next 5bits
        result |= ((t.year - 2000) & 0xF) << 26; // next 4bits

        return result;
    }

    /**
     * Get the number of ms in a given number of hours.
     * @param numHours number of hours
     * @return number of ms
     */
    public static long getHourMs(int numHours) {
        // HOUR_MS is a long, so the product is computed in long arithmetic; 2 hours gives
        // 7,200,000.
        return numHours * HOUR_MS;
    }

    /**
     * Parses a string upid into a bigint.
     * @param upidString the upid
     * @return returns the big integer
     */
    public static BigInteger parseUpid(String upidString) {
        BigInteger upid;
        try {
            // Dots are removed and the rest is read as one hex number, so 7e.01 becomes 0x7e01.
            // Null or non-hex input is logged and yields zero.
            String parsedUpid = upidString.replaceAll("\\.", "");
            upid = new BigInteger(parsedUpid, 16);
        } catch (Exception e) {
            Logger.Log.v(LOG_TAG, "%s", e);
            upid = new BigInteger("0", 10);
        }
        return upid;
    }

}
