package tap.unclege.autoclick.autotap.statemachine;

import android.os.Message;

/**
 * A state of a {@link StateMachine}. All methods run on the machine's thread.
 */
public class State {

    public void enter() {
    }

    public void exit() {
    }

    /**
     * Returns true when the message is handled; false passes it to the parent state.
     */
    public boolean processMessage(Message message) {
        return false;
    }
}
