package com.velnenor.entrance.sdk.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velnenor.entrance.sdk.data.Card;
import com.velnenor.entrance.sdk.data.Question;
import com.velnenor.entrance.sdk.internal.json.CardDeserializer;
import com.velnenor.entrance.sdk.internal.json.QuestionSerializer;

import java.util.Date;

/**
 * Utility class for creating a configured {@link com.google.gson.Gson} instance.
 */
public class GsonUtil {

    /**
     * Create a configured instance of {@link com.google.gson.Gson}.
     *
     * @return The configured Gson instance.
     */
    public static Gson getGson() {
        return new GsonBuilder()
                .registerTypeAdapter(Card.class, new CardDeserializer())
                .registerTypeAdapter(Question.class, new QuestionSerializer())
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .create();
    }

}
