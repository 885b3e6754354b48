/*
 * Base of the tuner receivers: it declares the statistics query, the PID filter command codes, and
 * the active receiver that Native forwards statistics to.
 */
package melrarix.hyperplayer;

abstract class MyReceiver
{
    abstract int statistics(int cmd);
    
    static final int PID_REMOVE = 0;
    static final int PID_ADD = 1;
    static final int PID_RESET = -1;
    static final int PID_ENABLE = -2;
    static final int PID_DISABLE = -3;
    
    static MyReceiver current = null; // receiver currently in use
}
