package com.velnenor.entrance.sdk.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.velnenor.entrance.sdk.data.Constants;
import com.velnenor.entrance.sdk.data.Question;
import com.velnenor.entrance.sdk.data.TwoChoicesQuestion;

import java.lang.reflect.Type;

/**
 * Writes a {@link Question} with all the fields of its kind, and reads it back as the kind of
 * question its "type" names. A question of an unknown type is read as null.
 */
public class QuestionSerializer implements JsonSerializer<Question>, JsonDeserializer<Question> {

    private static final String TYPE = "type";

    @Override
    public JsonElement serialize(Question src, Type typeOfSrc, JsonSerializationContext context) {
        return context.serialize(src, src.getClass());
    }

    @Override
    public Question deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonElement typeElement = json.getAsJsonObject().get(TYPE);
        if (typeElement != null && typeElement.isJsonPrimitive()
                && Constants.Type.TWO_CHOICES.equals(typeElement.getAsString())) {
            return context.deserialize(json, TwoChoicesQuestion.class);
        }
        return null;
    }
}
