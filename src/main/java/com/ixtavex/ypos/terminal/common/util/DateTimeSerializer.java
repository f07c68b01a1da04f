/*
 * Gson serializer that writes a Joda DateTime either as a legacy "/Date(millis)/" string or as
 * ISO-8601 text. The flag given at construction picks the format.
 */
package com.ixtavex.ypos.terminal.common.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ixtavex.ypos.terminal.common.application.Application;

import java.lang.reflect.Type;
import java.util.Locale;

import net.danlew.android.joda.JodaTimeAndroid;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class DateTimeSerializer implements JsonSerializer<DateTime> {

    private Boolean legacyFormat;

    public DateTimeSerializer(Boolean legacyFormat)
    {
        JodaTimeAndroid.init(Application.getInstance());
        this.legacyFormat = legacyFormat;
    }

    @Override
    public JsonElement serialize(DateTime src, Type typeOfSrc, JsonSerializationContext context) {
        if (legacyFormat) {
            // The legacy form carries only epoch milliseconds with no offset, such as
            // "/Date(1500000000000)/", so the deserializer reads it back as UTC.
            return new JsonPrimitive(String.format(Locale.US, "/Date(%d)/", src.getMillis()));
        }

        return new JsonPrimitive(src.toString(ISODateTimeFormat.dateTime()));
    }
}
