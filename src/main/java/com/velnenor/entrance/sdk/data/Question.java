package com.velnenor.entrance.sdk.data;

/**
 * A question to the user, shown as a card. The kind of question is given by its type, see
 * {@link Constants.Type#TWO_CHOICES}.
 */
public abstract class Question {

    private int id;
    private String key;
    private String type;
    private String title;
    private String question;

    protected Question() {
    }

    protected Question(int id, String key, String type, String title, String question) {
        this.id = id;
        this.key = key;
        this.type = type;
        this.title = title;
        this.question = question;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getQuestion() {
        return question;
    }
}
