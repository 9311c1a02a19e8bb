package com.torvibex.tool.wizard2;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Dispatches the state changes of a wizard to its listeners <br>
 */
public final class WizardEventManager {

    /**
     * Listener of the changes of a wizard <br>
     */
    public interface Listener {

        /**
         * The list of steps has changed <br>
         */
        public void changedStepConfiguration();

        /**
         * The current step has changed <br>
         */
        public void changedStepIndex();

        /**
         * The enabled or completed state of some step has changed <br>
         */
        public void changedStepStates();

        /**
         * The wizard can, or can no longer, be cancelled <br>
         * @param enabled Can the wizard be cancelled
         */
        public void canCancel(boolean enabled);

        /**
         * The wizard can, or can no longer, be finished <br>
         * @param enabled Can the wizard be finished
         */
        public void canFinish(boolean enabled);
    }

    /**
     * Registered listeners; a copy is walked so listeners may register or leave while an event runs <br>
     */
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();

    /**
     * Add a listener; a listener already registered is not added twice <br>
     * @param listener Listener to add
     */
    public void addListener(Listener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    /**
     * Remove a listener <br>
     * @param listener Listener to remove
     */
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Inform the listeners that the list of steps has changed <br>
     */
    public void fireStepConfigurationChange() {
        for (Listener listener : listeners) {
            listener.changedStepConfiguration();
        }
    }

    /**
     * Inform the listeners that the current step has changed <br>
     */
    public void fireStepIndexChange() {
        for (Listener listener : listeners) {
            listener.changedStepIndex();
        }
    }

    /**
     * Inform the listeners that the enabled or completed state of a step has changed <br>
     */
    public void fireStepStatesChange() {
        for (Listener listener : listeners) {
            listener.changedStepStates();
        }
    }

    /**
     * Inform the listeners whether the wizard can be cancelled <br>
     * @param enabled Can the wizard be cancelled
     */
    public void fireCanCancel(boolean enabled) {
        for (Listener listener : listeners) {
            listener.canCancel(enabled);
        }
    }

    /**
     * Inform the listeners whether the wizard can be finished <br>
     * @param enabled Can the wizard be finished
     */
    public void fireCanFinish(boolean enabled) {
        for (Listener listener : listeners) {
            listener.canFinish(enabled);
        }
    }
}
