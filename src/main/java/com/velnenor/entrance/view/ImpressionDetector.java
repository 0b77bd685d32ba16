package com.velnenor.entrance.view;

import com.velnenor.flix.components.Component;
import com.velnenor.flix.components.ComponentListeners;
import com.velnenor.flix.components.Scene;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Detector that can be used to determine whether a card has been slightly visible at least one time.
 */
public class ImpressionDetector extends Component {

    /**
     * Callback for impression
     */
    public interface ImpressionListener {
        /**
         * Called when this impression detector has made an impression.
         * @param impressed the detector that made the impression
         */
        void onImpression(ImpressionDetector impressed);
    }

    /**
     * This is never reset, so each detector notifies its listeners at most once.
     */
    private boolean mHasMadeImpression;
    /**
     * A copy-on-write list lets a listener remove itself inside onImpression without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ImpressionListener> mListeners;

    public ImpressionDetector(Scene scene) {
        super(scene);
        setCullingEnabled();
    }

    /**
     * Check if this detector has made an impression
     * @return true if this detector has made an impression, otherwise false
     */
    public boolean hasMadeImpresssion() {
        return mHasMadeImpression;
    }

    /**
     * Add an impression listener to notify
     */
    public void addImpressionListener(ImpressionListener listener) {
        // The visibility listener is installed only on the first add. Visibility before any
        // listener is added is not recorded. Removing every listener leaves it installed.
        if (mListeners == null) {
            mListeners = new CopyOnWriteArrayList<>();
            getListeners().addListener(new ComponentListeners.VisibilityChangeListener() {
                @Override
                public void onVisibilityChanged(Component component,
                        boolean visibleOnScreen) {
                    if (visibleOnScreen && !mHasMadeImpression) {
                        mHasMadeImpression = true;
                        notifyImpressionListeners();
                    }
                }
            });
        }
        mListeners.add(listener);
    }

    /**
     * Remove an impression listener
     */
    public void removeImpressionListener(ImpressionListener listener) {
        if (mListeners != null) {
            mListeners.remove(listener);
        }
    }

    private void notifyImpressionListeners() {
        for (ImpressionListener listener : mListeners) {
            listener.onImpression(this);
        }
    }
}
