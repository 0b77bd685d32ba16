/*
 * Picks a concrete Card class from the JSON "type" value, then lets Gson read the whole object as
 * that class. Anything that is not an object, or that carries an unknown type, comes back as null
 * instead of an error, so callers must allow for null cards.
 */
package com.velnenor.entrance.sdk.internal.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velnenor.entrance.sdk.data.Card;
import com.velnenor.entrance.sdk.data.Constants;
import com.velnenor.entrance.sdk.data.ImageListCard;
import com.velnenor.entrance.sdk.data.ItemListCard;
import com.velnenor.entrance.sdk.data.TextCard;
import com.velnenor.entrance.sdk.data.TextListCard;

import java.lang.reflect.Type;

/**
 * Reads a {@link Card} as the kind of card its "type" names. A card of an unknown type is read as
 * null.
 */
public class CardDeserializer implements JsonDeserializer<Card> {

    private static final String TYPE = "type";

    @Override
    public Card deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
            throws JsonParseException {
        if (!json.isJsonObject()) {
            return null;
        }
        JsonObject object = json.getAsJsonObject();
        JsonElement typeElement = object.get(TYPE);
        // A missing, JSON null or non-primitive type becomes null. Every equals check below then
        // fails, and the card is dropped.
        String type = typeElement != null && typeElement.isJsonPrimitive() ?
                typeElement.getAsString() : null;

        Class<? extends Card> cardClass;
        if (Constants.Type.CARD_ITEM_LIST.equals(type)) {
            cardClass = ItemListCard.class;
        } else if (Constants.Type.CARD_TEXT_LIST.equals(type)) {
            cardClass = TextListCard.class;
        } else if (Constants.Type.CARD_TEXT.equals(type)) {
            cardClass = TextCard.class;
        } else if (Constants.Type.CARD_IMAGE_LIST.equals(type)) {
            cardClass = ImageListCard.class;
        } else {
            return null;
        }
        // Passing the concrete class rather than Card keeps Gson from sending the same object back
        // through this deserializer again.
        return context.deserialize(json, cardClass);
    }
}
