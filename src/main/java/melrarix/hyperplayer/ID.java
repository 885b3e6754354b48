/*
 * Pair of USB vendor and product ids, one entry of IDList.
 */
package melrarix.hyperplayer;

class ID
{
    ID(int vid,int pid)
    {
        this.vid=vid;
        this.pid=pid;
    }
    public int vid;
    public int pid;
}
