// Stand-in for the host server's CalypsoRequest, which can't be had: a TiVo box's request for an
// item, here only its seek position.
package com.torvatro.calypso;

public class CalypsoRequest
{
    private final long seek;

    /** @param seek where to start playing, in ms */
    public CalypsoRequest(long seek)
    {
        this.seek = seek;
    }

    public long getSeek()
    {
        return seek;
    }
}
