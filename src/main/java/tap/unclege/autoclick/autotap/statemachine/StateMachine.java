package tap.unclege.autoclick.autotap.statemachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A small hierarchical state machine running on its own thread. A message goes to the current
 * state, then to its parents until one handles it. A transition exits the states up to the
 * common parent and enters those down to the target; enter() may transition again.
 */
public class StateMachine {

    private static final int MSG_START = -1;

    private final HandlerThread mThread;
    private final Map<State, State> mParents = new HashMap<>();
    private Handler mHandler;
    private State mInitialState;
    private volatile State mCurrentState;
    private State mDestState;

    protected StateMachine(String name) {
        mThread = new HandlerThread(name);
    }

    public void addState(State state, State parent) {
        mParents.put(state, parent);
        if (parent != null && !mParents.containsKey(parent)) {
            mParents.put(parent, null);
        }
    }

    public void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    public void start() {
        mThread.start();
        mHandler = new Handler(mThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_START) {
                    mDestState = mInitialState;
                } else {
                    State state = mCurrentState;
                    while (state != null && !state.processMessage(message)) {
                        state = mParents.get(state);
                    }
                }
                performTransitions();
            }
        };
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START));
    }

    public void sendMessage(int what) {
        mHandler.sendMessage(mHandler.obtainMessage(what));
    }

    public void sendMessage(int what, Object obj) {
        mHandler.sendMessage(mHandler.obtainMessage(what, obj));
    }

    public void sendMessage(int what, int arg1) {
        mHandler.sendMessage(mHandler.obtainMessage(what, arg1, 0));
    }

    /**
     * Takes effect once the current processMessage or enter returns.
     */
    protected void transitionTo(State destState) {
        mDestState = destState;
    }

    public State getCurrentState() {
        return mCurrentState;
    }

    private void performTransitions() {
        while (mDestState != null) {
            State dest = mDestState;
            mDestState = null;
            List<State> enterPath = new ArrayList<>();
            for (State state = dest; state != null && !isActive(state); state = mParents.get(state)) {
                enterPath.add(0, state);
            }
            State common = enterPath.isEmpty() ? dest : mParents.get(enterPath.get(0));
            while (mCurrentState != null && mCurrentState != common) {
                mCurrentState.exit();
                mCurrentState = mParents.get(mCurrentState);
            }
            for (State state : enterPath) {
                mCurrentState = state;
                state.enter();
            }
        }
    }

    /**
     * Whether the state is the current state or one of its parents.
     */
    private boolean isActive(State state) {
        for (State active = mCurrentState; active != null; active = mParents.get(active)) {
            if (active == state) {
                return true;
            }
        }
        return false;
    }
}
