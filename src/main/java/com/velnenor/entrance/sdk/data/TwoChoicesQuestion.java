/*
 * Holds a question with two answers. Gson fills the choice fields from server JSON, while
 * createDummy builds one in code with the type fixed to TWO_CHOICES.
 */
package com.velnenor.entrance.sdk.data;

import com.google.gson.annotations.SerializedName;

/**
 * A question with two answers, each with a label and a response shown once it is chosen.
 */
public class TwoChoicesQuestion extends Question {

    /**
     * SerializedName maps the server's snake_case keys onto these fields. A field can be renamed
     * safely, but changing an annotation stops that key from being read.
     */
    @SerializedName("first_choice_label")
    private String firstChoiceLabel;
    @SerializedName("second_choice_label")
    private String secondChoiceLabel;
    @SerializedName("first_choice_response")
    private String firstChoiceResponse;
    @SerializedName("second_choice_response")
    private String secondChoiceResponse;

    /**
     * Gson uses this no-argument constructor. Fields whose keys are missing from the JSON stay
     * null.
     */
    public TwoChoicesQuestion() {
    }

    /**
     * Kept private so createDummy is the only way to build a question in code, and it always
     * passes the TWO_CHOICES type.
     */
    private TwoChoicesQuestion(int id, String key, String title, String question) {
        super(id, key, Constants.Type.TWO_CHOICES, title, question);
    }

    /**
     * Creates a question that does not come from the server.
     */
    public static TwoChoicesQuestion createDummy(int id, String key, String title, String question,
            String firstChoiceLabel, String secondChoiceLabel, String firstChoiceResponse,
            String secondChoiceResponse) {
        // Question's constructor sets only the shared fields, so the four choice fields are
        // assigned afterwards.
        TwoChoicesQuestion result = new TwoChoicesQuestion(id, key, title, question);
        result.firstChoiceLabel = firstChoiceLabel;
        result.secondChoiceLabel = secondChoiceLabel;
        result.firstChoiceResponse = firstChoiceResponse;
        result.secondChoiceResponse = secondChoiceResponse;
        return result;
    }

    public String getFirstChoiceLabel() {
        return firstChoiceLabel;
    }

    public String getSecondChoiceLabel() {
        return secondChoiceLabel;
    }

    public String getFirstChoiceResponse() {
        return firstChoiceResponse;
    }

    public String getSecondChoiceResponse() {
        return secondChoiceResponse;
    }
}
