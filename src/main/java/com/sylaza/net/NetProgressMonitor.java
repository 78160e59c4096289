/*
 * Contract for a transfer progress display: callers set the mode and total, announce each file,
 * report the running byte count, and learn from count or canContinue whether to go on.
 */
package com.sylaza.net;

import java.io.File;

public interface NetProgressMonitor
{
    public void initMonitor(File src, String dest);
    
    public void initMonitor(String src, String dest);


    public void setMonitorType(int oper);

    public abstract boolean count(long count);

    public abstract long getBytesToRead();

    public abstract void setBytesToRead(long bytesToRead);

    public abstract boolean canContinue();

    public abstract void setCanContinue(boolean canContinue);

    public abstract boolean isVisible();

    public void setVisible(boolean visible);

    public long getBytesTransferred();


    public void keepVisible(boolean keep);

}
