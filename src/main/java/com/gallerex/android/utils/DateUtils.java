/*
 * Formats timestamps for display and wraps a shared Random, along with duration constants in
 * milliseconds. messageFormat sorts recent times into fixed-string buckets and otherwise uses the
 * platform's relative time text, while format uses the default-locale date style.
 */
package com.gallerex.android.utils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;

import java.text.DateFormat;
import java.util.Date;
import java.util.Random;

public class DateUtils {
    public static final long ONE_HOUR = 60 * 60 * 1000;

    public static final long ONE_DAY = 24 * 60 * 60 * 1000;

    public static final long TWO_DAYS = 2 * 24 * 60 * 60 * 1000;

    public static final long TEN_SECONDS = 10000;

    public static final long FIVE_MINUTES = 5 * 60 * 1000;

    public static final long FIVE_SECONDS = 5 * 1000;

    public static final long ONE_MINUTE = 60 * 1000;

    public static DateFormat sDateFormat = DateFormat.getDateInstance();

    public static Random sRandom = new Random();

    public static String messageFormat(long timeStamp) {
        long now = System.currentTimeMillis();
        long timeDif = now - timeStamp;
        // The buckets are under 5 s, under 50 s and under 70 s, so a timestamp 60 s old gives the
        // one-minute text. A future timestamp gives a negative difference and lands in the first
        // bucket.
        if (timeDif < FIVE_SECONDS) {
            return InviApplication.getInstance().getString(R.string.date_just_now);
        } else if (timeDif < FIVE_SECONDS * 10) {
            return InviApplication.getInstance().getString(R.string.date_seconds_ago);
        } else if (timeDif < FIVE_SECONDS * 14) {
            return InviApplication.getInstance().getString(R.string.date_one_minute_ago);
        } else {
            return (String) android.text.format.DateUtils.getRelativeTimeSpanString(timeStamp, now,
                    ONE_MINUTE, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE);
        }
    }


    /**
     * 按默认的日期格式格式化时间戳.
     *
     * @param timeStamp 时间戳
     * @return 格式化后的日期
     */
    public static String format(long timeStamp) {
        return sDateFormat.format(new Date(timeStamp));
    }

    public static int getRandom() {
        return sRandom.nextInt(Integer.MAX_VALUE);
    }

    public static int getRandom(int range) {
        return sRandom.nextInt(range);
    }
}
