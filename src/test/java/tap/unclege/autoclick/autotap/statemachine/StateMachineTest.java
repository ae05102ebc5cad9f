/*
 * Tests the hierarchical StateMachine. It builds a small state tree whose states log each enter,
 * exit and handled message. It then sends four messages, runs them on the machine's own looper,
 * and compares the log and the final state. The expected log shows that a message a state declines
 * goes up to its parents. It also shows that a transition exits and enters only below the common
 * ancestor, and that a transition made inside enter() is carried out in turn.
 */
package tap.unclege.autoclick.autotap.statemachine;

import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StateMachineTest {

    /**
     * Shared by every state, since LoggedState is an inner class, so the log keeps one order
     * across the whole machine.
     */
    private final List<String> log = new ArrayList<>();

    /**
     * top > mid > a, top > b, top > c. top moves to b on 1; b moves to c on 2 (obj); c's enter
     * moves on to a; a logs 3's arg1; nobody handles 4.
     */
    private class Machine extends StateMachine {
        final LoggedState top = new LoggedState("top", 1, null);
        /**
         * 0 means mid handles nothing, since no message 0 is sent.
         */
        final LoggedState mid = new LoggedState("mid", 0, null);
        final LoggedState a = new LoggedState("a", 3, null);
        final LoggedState b = new LoggedState("b", 2, null);
        final LoggedState c = new LoggedState("c", 0, a);

        Machine() {
            super("TestMachine");
            addState(mid, top);
            addState(a, mid);
            addState(b, top);
            addState(c, top);
            // The targets are set after all states exist, because b and c refer to each other's
            // peers.
            top.target = b;
            b.target = c;
            // On start the machine enters from the root down to a, giving top, mid, a in the log.
            setInitialState(a);
        }

        class LoggedState extends State {
            final String name;
            final int handles;
            final State enterTarget;
            State target;

            LoggedState(String name, int handles, State enterTarget) {
                this.name = name;
                this.handles = handles;
                this.enterTarget = enterTarget;
            }

            @Override
            public void enter() {
                log.add("enter " + name);
                if (enterTarget != null) {
                    // c enters and moves on to a, so the log shows exit c, enter mid, enter a,
                    // while top stays entered.
                    transitionTo(enterTarget);
                }
            }

            @Override
            public void exit() {
                log.add("exit " + name);
            }

            @Override
            public boolean processMessage(Message message) {
                if (message.what != handles) {
                    // Returning false passes the message to the parent; 4 is declined by b and
                    // then by top, so it logs nothing.
                    return false;
                }
                // sendMessage(1) leaves obj null and arg1 0, hence "top handles 1 0".
                log.add(name + " handles " + message.what + " " + (message.obj != null ? message.obj : message.arg1));
                if (target != null) {
                    transitionTo(target);
                }
                return true;
            }
        }
    }

    @Test
    public void unhandledMessagesGoToParentsAndTransitionsPassTheCommonParent() {
        Machine machine = new Machine();
        machine.start();
        machine.sendMessage(3, 7);
        machine.sendMessage(1);
        machine.sendMessage(4);
        machine.sendMessage(2, "x");
        // The machine handles messages on its own thread, named by super("TestMachine"); only that
        // looper is idled to run the queued messages.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("TestMachine")) {
                shadowOf(looper).idle();
            }
        }
        assertEquals(Arrays.asList(
                "enter top", "enter mid", "enter a",
                "a handles 3 7",
                "top handles 1 0", "exit a", "exit mid", "enter b",
                "b handles 2 x", "exit b", "enter c", "exit c", "enter mid", "enter a"), log);
        assertSame(machine.a, machine.getCurrentState());
    }
}
