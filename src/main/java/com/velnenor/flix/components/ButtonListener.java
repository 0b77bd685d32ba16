package com.velnenor.flix.components;

/**
 * Simple button events listeners
 *
 */
public interface ButtonListener {

    /**
     * Called when the button is pressed.<br/>
     * To not trigger if the user starts to drag the finger where the button was pressed, don't react until the
     * {@link ButtonListener#onRelease(Button, float, float)} is called.
     * @param button The button triggered
     * @param x The x coordinate of the event
     * @param y The y coordinate of the event
     */
    void onPress(Button button, float x, float y);

    /**
     * Called when the button is released
     * @param button The button triggered
     * @param x The x coordinate of the event
     * @param y The y coordinate of the event
     * @see Button#setReleaseOnClick(boolean)
     * @see Button#setReleaseOnDrag(int)
     * @see Button#setReleaseOnLongPress(boolean)
     */
    void onRelease(Button button, float x, float y);

    /**
     * Called when the button is clicked.<br/>
     * A click is defined as when the user releases the finger from the button
     * and the depressed finger hasn't been dragged outside the TouchArea or longpressed.
     * @param button The button triggered
     * @param x The x coordinate of the event
     * @param y The y coordinate of the event
     */
    void onClick(Button button, float x, float y);

    /**
     * Called when the button is long pressed
     * @param button The button triggered
     * @param x The x coordinate of the event
     * @param y The y coordinate of the event
     */
    void onLongPress(Button button, float x, float y);

    /**
     * Called when the finger starts to drag over the button
     * @param button The button triggered
     * @param x The x coordinate of the finger's position. This is different from the release position.
     * @param y The y coordinate of the finger's position. This is different from the release position.
     */
    void onDragStart(Button button, float x, float y);

    /**
     * Called when the user drags the finger when it has been depressed from the button
     * @param x The x coordinate of the finger's position. This is different from the release position.
     * @param y The y coordinate of the finger's position. This is different from the release position.
     */
    void onDrag(Button button, float x, float y);

    /**
     * Called when the user drags the finger over the button's touch area. It's also called when the user starts to touch the button while it's already pressed.
     * but after the finger has been depressed
     * @param x The x coordinate of the finger's position. This is different from the release position.
     * @param y The y coordinate of the finger's position. This is different from the release position.
     */
    void onDragEnter(Button button, float x, float y);


    /**
     * Called when the user drags the finger out the button's touch area.
     * @param x The x coordinate of the finger's position. This is different from the release position.
     * @param y The y coordinate of the finger's position. This is different from the release position.
     */
    void onDragExit(Button button, float x, float y);

    /**
     * Called when the user starts to hover the button
     */
    void onHoverEnter(Button button);

    /**
     * Called when the user stops hovering the button
     */
    void onHoverExit(Button button);

    /**
     * An adapter class for {@link ButtonListener}
     */
    public static abstract class Adapter implements ButtonListener {

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onPress(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onPress(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onRelease(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onRelease(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onClick(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onClick(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onLongPress(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onLongPress(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onDragStart(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onDragStart(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onDrag(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onDrag(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onDragEnter(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onDragEnter(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onDragExit(com.velnenor.flix.components.Button, float, float)
         */
        @Override
        public void onDragExit(Button button, float x, float y) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onHoverEnter(com.velnenor.flix.components.Button)
         */
        @Override
        public void onHoverEnter(Button button) {}

        /* (non-Javadoc)
         * @see com.velnenor.flix.components.ButtonListener#onHoverExit(com.velnenor.flix.components.Button)
         */
        @Override
        public void onHoverExit(Button button) {}
    }
}
