/*
 * Remote interface through which the server drives a client: it sets a task with a splitting mode,
 * signals that the task ended, and pings to check that the client is alive.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.rmi.Remote;
import java.rmi.RemoteException;

import org.ow2.dsrg.fm.bptools.Preferences;

public interface Client extends Remote {

    /** Sets a model-checking task on the client */
    ClientTask setTask(ServerTask serverTask, Preferences.Splitting splittingType) throws RemoteException;


    void taskFinished() throws RemoteException;
    
    void ping() throws RemoteException;
    
}
