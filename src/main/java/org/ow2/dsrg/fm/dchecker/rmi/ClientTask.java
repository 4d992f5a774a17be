package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import org.ow2.dsrg.fm.dchecker.distributed.Area;
import org.ow2.dsrg.fm.dchecker.fly.FlyState;

public interface ClientTask extends Remote {

    void addArea(Area area) throws RemoteException;

    Area getSubtask() throws RemoteException;

    /** Computes stack trace which leads to finding error on the client.*/
    List<FlyState> getStackTrace(FlyState errorState) throws RemoteException;
    
	void updateAreaMap(int[] minimalCorner, int owner) throws RemoteException;

    /** Stops task, makes it ready to accept a subsequent task. 
     * 
     * @return number of states in the queue. */
    long finish() throws RemoteException;
    
    void pause() throws RemoteException;

    void resume() throws RemoteException;    
}
