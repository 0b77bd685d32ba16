package com.velnenor.entrance.utils;

import java.util.ArrayList;

/**
 * An implementation of a hierarchical state machine. States can have sub states in a
 * parent-child hierarchy, and a state forwards incoming messages to its active sub state.
 */
public abstract class AbstractSynchronousStateMachine implements StateMachine {

    /**
     * The only negative id sendMessage accepts. Every other id must be 0 or greater.
     */
    protected static final MessageId MSG_START = new MessageId(-1, "MSG_START");

    private boolean mInitCalled = false;

    protected State mCurrentState;

    /**
     * Sets the initial state without calling its onEnter().
     */
    public synchronized void init() {
        mInitCalled = true;
        mCurrentState = getInitialState();
    }

    public synchronized void start() {
        if (!mInitCalled) {
            throw new IllegalStateException("Init not called");
        }
        // Fails unless init() ran first, because dispatch reads mCurrentState.
        sendMessage(MSG_START);
    }

    @Override
    public synchronized void sendMessage(MessageId messageId, Object... data) {
        // A null id, or any negative id other than MSG_START's number, throws instead of
        // dispatching.
        if (messageId != null && (MSG_START.number == messageId.number || messageId.number >= 0)) {
            dispatchMessage(new Message(messageId, data));
        } else {
            throw new IllegalArgumentException("Bad message id");
        }
    }

    /**
     * The result of onMessage decides the outcome. Null means unhandled, the same state means
     * consumed, and any other state switches. Because the lock is reentrant, a message sent from
     * inside a handler dispatches nested, before this call returns.
     */
    protected void dispatchMessage(Message message) {
        onDispatchingMessage(message);
        State nextState = mCurrentState.onMessage(message);
        if (nextState == null) {
            onMessageNotHandled(message);
        } else if (nextState.equals(mCurrentState)) {
            onCurrentStateConsumedMessage(message);
        } else {
            onSwitchingState(mCurrentState, nextState, message);
            switchState(nextState);
        }
    }

    /**
     * Called when the machine is about to dispatch the incoming message, before performing any
     * action.
     *
     * @param message the incoming message
     */
    protected void onDispatchingMessage(Message message){
        //Default behaviour is no-op.
    }

    /**
     * Called when the state receives message that makes it exit the current state and
     * go into another.
     *
     * @param fromState the state to switch from
     * @param toState the state to switch in to
     * @param message the message that makes the state exit
     */
    protected void onSwitchingState(State fromState, State toState, Message message){
        //Default behaviour is no-op.
    }

    /**
     * Called when the current state consumed a message, keeping the same state
     * as the current one.
     *
     * @param message the message that was consumed
     */
    protected void onCurrentStateConsumedMessage(Message message){
        //Default behaviour is no-op.
    }

    /**
     * Called when the current state did not handle the message.
     *
     * @param message the unhandled message.
     */
    protected void onMessageNotHandled(Message message){
        //Default behaviour is no-op.
    }

    /**
     * Only the top-level current state is exited and entered. Each state's active sub state is
     * left untouched.
     */
    private void switchState(State toState) {
        mCurrentState.onExit();
        mCurrentState = toState;
        mCurrentState.onEnter();
    }

    public abstract State getInitialState();

    /**
     * This class holds data and an id. It will be passed to its corresponding state when sent to
     * the state machine.
     *
     */
    public static class Message {
        public MessageId id;
        public Object[] data;

        public Message(MessageId messageId, Object... data) {
            id = messageId;
            this.data = data;
        }

        @Override
        public boolean equals(Object o) {
            // Two messages are equal when they share the very same MessageId instance. Data is
            // ignored.
            return o != null && (o instanceof Message) && ((Message) o).id == this.id;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }

    /**
     * A state in the state machine, which may contain sub states.
     *
     */
    public static abstract class State {

        private State mParent;

        protected ArrayList<State> mSubStates = new ArrayList<State>();

        protected State mActiveSubState = null;

        /**
         * The first sub state added becomes the active one, and later additions do not replace it.
         */
        protected void addSubState(State subState) {
            mSubStates.add(subState);
            subState.mParent = this;

            if (mActiveSubState == null) {
                mActiveSubState = subState;
            }
        }

        public void onEnter() {
            // Default behavior is no-op.
        }

        public void onExit() {
            // Default behavior is no-op.
        }

        /**
         * With no active sub state, this returns null, meaning not handled.
         */
        public State onMessage(Message message) {
            State nextState = null;

            if (mActiveSubState != null) {
                nextState = mActiveSubState.onMessage(message);
                boolean consumed = nextState != null && nextState.equals(mActiveSubState);
                if (consumed) {
                    nextState = this;
                }
            }

            return nextState;
        }

        @Override
        public String toString() {
            // Prints the parent chain, for example "Root:Child".
            return ((mParent != null ? mParent + ":" : "")) + this.getClass().getSimpleName();
        }
    }
}
