/*
 * Gson deserializer that turns a JSON string into a Joda DateTime. The flag given at construction
 * picks the input format: a legacy value of epoch millis with an optional signed hhmm offset, or
 * ISO-8601 text. Both paths return a UTC DateTime whose fields show the wall-clock time at the
 * source offset. A parse failure is logged and rethrown.
 */
package com.ixtavex.ypos.terminal.common.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.ixtavex.ypos.terminal.common.application.Application;

import java.lang.reflect.Type;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class DateTimeDeserializer implements JsonDeserializer {

    Boolean legacyFormat;

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        return parseDate(json, typeOfT, context);
    }

    public DateTimeDeserializer(Boolean legacyFormat)
    {
        // Joda's Android time-zone data is initialised before any zone is resolved, and this runs
        // on every construction.
        JodaTimeAndroid.init(Application.getInstance());
        this.legacyFormat = legacyFormat;
    }

    public DateTime parseDate(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        String jsonString = json.getAsJsonPrimitive().getAsString();

        try {
            int jsonLength = jsonString.length();
            // Only signs and digits count; all other characters are skipped. A sign before any
            // date digit becomes the date's sign, a later sign starts the offset, and every digit
            // after that belongs to the offset. "/Date(1500000000000+0200)/" gives date
            // 1500000000000 and offset "+0200".
            if (legacyFormat) {
                StringBuilder date = new StringBuilder();
                StringBuilder timezone = new StringBuilder();
                for (int i = 0; i < jsonLength; i++) {
                    char c = jsonString.charAt(i);

                    if (c == '-' || c == '+')
                    {
                        if (date.length()==0) {
                            date.append(c);
                        }
                        else {
                            timezone.append(c);
                        }
                    }

                    if (c >= '0' && c <= '9') {
                        if (timezone.length()>0) {
                            timezone.append(c);
                        }
                        else {
                            date.append(c);
                        }
                    }
                }
				Long dateTimeCastValue = Long.valueOf(date.toString());

				if (Utilities.isEmptyText(timezone.toString()))
				{
					return new DateTime(dateTimeCastValue, DateTimeZone.UTC);
				} else
				{
					// The first three characters are the signed hours and the rest are the
					// minutes, so "+0200" gives 2 hours and 0 minutes.
					Integer timezoneHours = Integer.parseInt(timezone.substring(0, 3));

					Integer timezoneMinutes = Integer.parseInt(timezone.substring(3, timezone.length()));
					DateTimeZone datetimeZone = DateTimeZone.forOffsetHoursMinutes(timezoneHours, timezoneMinutes);
					int offset = datetimeZone.getOffsetFromLocal(dateTimeCastValue);
					// Adding the offset makes the UTC result read the source's local time, so
					// 1500000000000 with +0200 becomes 1500007200000.
					DateTime dateTime = new DateTime(dateTimeCastValue + offset);

					return dateTime.toDateTime(DateTimeZone.UTC);
				}
			}
            // ISO-8601 format
			DateTime dateTime = DateTime.parse(jsonString.substring(0, jsonLength));

			// The zone is compared by identity with UTC. Any other zone has its offset added after
			// conversion, so "2020-01-01T10:00:00+02:00" becomes 10:00 UTC rather than 08:00.
			if (!(dateTime.getZone() == DateTimeZone.UTC)) {
				int offset = dateTime.getZone().getOffsetFromLocal(dateTime.getMillis());
				DateTime reZoneDateTime = dateTime.toDateTime(DateTimeZone.UTC);
				DateTime corrected = reZoneDateTime.plus(offset);

				return corrected;
			}

			return dateTime;
        } catch (Exception ex) {
            AppLogger.logException(ex);
            AppLogger.logError("DateTimeDeserializer", "UNABLE PARSE dateString " + jsonString + " from " + json);
            throw ex;
        }
    }
}
