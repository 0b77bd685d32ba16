package com.velnenor.entrance.utils;

/**
 * A state machine that takes messages, each one marked by a {@link MessageId}.
 */
public interface StateMachine {

    /**
     * Sends a message with its data to the state machine.
     */
    void sendMessage(MessageId messageId, Object... data);

    /**
     * Names a kind of message. Two ids are the same only when they are the same instance.
     */
    class MessageId {
        public final int number;
        public final String name;

        public MessageId(int number, String name) {
            this.number = number;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
