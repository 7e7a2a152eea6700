package com.talralin.android.api.model.comparator;

import android.text.TextUtils;

import com.talralin.android.api.model.ProgramFormat;

import java.util.Comparator;
import java.util.Date;

/**
 * Orders formats: DVR recordings first, then airings within 5 minutes of start, free on-demand,
 * airings underway, paid on-demand by price, then scheduled airings by air time.
 */
public class ProgramFormatComparator implements Comparator<ProgramFormat>
{
    @Override
    public int compare(ProgramFormat lhs, ProgramFormat rhs)
    {
        // Deal with DVRs first
        if (!TextUtils.isEmpty(lhs.DvrId))
        {
            return TextUtils.isEmpty(rhs.DvrId) ? -1 : 0;
        }

        if (!TextUtils.isEmpty(rhs.DvrId))
        {
            return 1;
        }

        // Then deal with things that are live (or within 5min of being live)
        if (lhs.AirTime > 0 && rhs.AirTime <= 0)
        {
            if (isWithin5MinutesOfStarting(lhs.AirTime))
            {
                return -1;
            }
        } else if (lhs.AirTime <= 0 && rhs.AirTime > 0)
        {
            if (isWithin5MinutesOfStarting(rhs.AirTime))
            {
                return 1;
            }
        }
        // If they both have air times, sort by air time.
        else if (lhs.AirTime > 0 && rhs.AirTime > 0)
        {
            // AirTime is epoch milliseconds, so the earlier airing sorts first.
            return (new Date(lhs.AirTime)).compareTo(new Date(rhs.AirTime));
        }
        // A free on demand format without an air time goes first
        if (lhs.AirTime <= 0 && isFreeOnDemand(lhs))
        {
            return rhs.AirTime <= 0 && isFreeOnDemand(rhs) ? 0 : -1;
        }
        if (rhs.AirTime <= 0 && isFreeOnDemand(rhs))
        {
            return 1;
        }

        // Then airings that are already underway
        if (isUnderway(lhs))
        {
            return -1;
        }
        if (isUnderway(rhs))
        {
            return 1;
        }

        // A paid on demand format goes before a scheduled airing.
        if (!isFreeOnDemand(lhs) && rhs.AirTime > 0)
        {
            return -1;
        } else if (!isFreeOnDemand(rhs) && lhs.AirTime > 0)
        {
            return 1;
        }

        // If both are paid on demand, order by price.
        if ((lhs.AirTime <= 0 && !isFreeOnDemand(lhs))
                && (rhs.AirTime <= 0 && !isFreeOnDemand(
                        rhs)))
        {
            // A price such as "$3.99+" parses as 3.99; any other non-numeric character makes
            // parseDouble throw NumberFormatException.
            double lhsPrice = Double.parseDouble(lhs.Price.replace("$", "").replace("+", ""));
            double rhsPrice = Double.parseDouble(rhs.Price.replace("$", "").replace("+", ""));
            if (lhsPrice < rhsPrice)
            {
                return -1;
            } else if (rhsPrice < lhsPrice)
            {
                return 1;
            } else
            {
                return 0;
            }
        }

        // If both have air times, compare them.
        if (lhs.AirTime > 0 && rhs.AirTime > 0)
        {
            return (new Date(lhs.AirTime)).compareTo(new Date(rhs.AirTime));
        } else
        {
            return -1;
        }

    }

    /**
     * Uses the absolute distance, so this is true up to 5 minutes before or after the air time
     * (300,000 ms either way).
     */
    private boolean isWithin5MinutesOfStarting(long airTime)
    {
        Date startDate = new Date();
        long currentTime = startDate.getTime();

        long diffTime = currentTime - airTime;
        if (diffTime < 0)
        {
            diffTime = -diffTime; // The air time may be in the future.
        }

        long amount5MinutesInMillis = 5 * 60 * 1000;

        return (diffTime <= amount5MinutesInMillis);
    }

    private boolean isFreeOnDemand(ProgramFormat programFormat)
    {
        // A null or empty price, or "free" in any letter case, counts as free.
        return (TextUtils.isEmpty(programFormat.Price) || programFormat.Price.equalsIgnoreCase("free"));
    }

    private boolean isUnderway(ProgramFormat programFormat)
    {
        Date startDate = new Date();
        long currentTime = startDate.getTime();

        // Half-open window from AirTime up to AirTime plus the duration; for example, 30 minutes
        // adds 1,800,000 ms, and the end instant itself is not underway.
        if (programFormat.AirTime <= currentTime && currentTime < programFormat.AirTime + (programFormat.DurationMinutes * 60 * 1000))
        {
            return true;
        }

        return false;
    }


}
