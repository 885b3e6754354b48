/*
 * Thin wrappers over Object.notify and Object.wait: the instance methods use the Event itself as
 * the monitor, and the static ones use any given object.
 */
package melrarix.hyperplayer;

public class Event {
    void set_event() {
        set_event(Event.this);
        }
    void wait_event() {
        wait_event(Event.this);
        }

    static void set_event(Object object) {
        synchronized(object) {
            try {
                // Wakes one waiter; a set with no one waiting is lost, since no flag is kept.
                object.notify();
                } catch( Exception e ) {}
            }
        }

    static void wait_event(Object object) {
        synchronized(object) {
            try {
                // Any exception, including interruption, is swallowed, so the wait returns as if
                // signalled.
                object.wait();
                } catch( Exception e ) {}
            }
        }
    }
