package com.velnenor.entrance.sdk.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads a {@link Date} sent by the server, either as milliseconds since the epoch or as an
 * ISO 8601 time such as "2017-06-30T23:59:59Z". Dates that Gson itself wrote, for example in
 * stored bookmarks, are read in Gson's default US format.
 */
public class DateDeserializer implements JsonDeserializer<Date> {

    private static final String ISO_8601 = "yyyy-MM-dd'T'HH:mm:ssXXX";

    @Override
    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonPrimitive()) {
            throw new JsonParseException("Not a date: " + json);
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isNumber()) {
            return new Date(primitive.getAsLong());
        }
        String text = primitive.getAsString();
        try {
            return new SimpleDateFormat(ISO_8601, Locale.US).parse(text);
        } catch (ParseException e) {
            try {
                return DateFormat.getDateTimeInstance(DateFormat.DEFAULT, DateFormat.DEFAULT,
                        Locale.US).parse(text);
            } catch (ParseException e2) {
                throw new JsonParseException("Not a date: " + json, e);
            }
        }
    }
}
