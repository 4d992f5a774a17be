/*
 * RMI skeleton for RMIClientImpl. It receives a call, picks the operation, unmarshals the
 * arguments, invokes the implementation and marshals the result. A call carries either an
 * operation number, which is checked against interfaceHash, or a negative number with a per-method
 * hash that maps to an index into operations.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.ObjectInput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class RMIClientImpl_Skel implements Skeleton {
    
    /**
     * Must equal the stub's interface hash when the caller sends an operation number.
     */
    private static final long interfaceHash = -2387481246072374037L;
    
    /**
     * Entry order fixes the operation numbers that dispatch uses: 0 is ping, 1 is setTask and 2 is
     * taskFinished.
     */
    private static final Operation[] operations = {
            new Operation("void ping()"),
            new Operation("org.ow2.dsrg.fm.dchecker.rmi.ClientTask setTask(org.ow2.dsrg.fm.dchecker.rmi.ServerTask, org.ow2.dsrg.fm.bptools.Preferences.Splitting)"),
            new Operation("void taskFinished()")
        };
    
    public void dispatch(Remote remote, RemoteCall call, int opnum,
	    long hash) throws Exception {
	// A negative opnum means the method is named by its hash instead of its number.
	if (opnum < 0) {
	    if (hash == 5866401369815527589L)
		opnum = 0;
	    else if (hash == -8776906268698301709L)
		opnum = 1;
	    else if (hash == 3994253148088185418L)
		opnum = 2;
	    else
		throw new UnmarshalException("invalid method hash");
	} else
	    {
		if (hash != interfaceHash)
		    throw new SkeletonMismatchException("interface hash mismatch");
	    }
	RMIClientImpl impl = (RMIClientImpl)remote;
	switch (opnum) {
	case 0: // ping()
	    {
		// Calls with no arguments release the input at once, before the implementation runs.
		call.releaseInputStream();
		impl.ping();
		try {
		    // Requesting the result stream with true marks a normal return; void methods write
		    // nothing to it.
		    call.getResultStream(true);
		} catch (java.io.IOException ioe) {
		    throw new MarshalException("error marshalling return",
						    ioe);
		}
	    }
	    break;
	case 1: // setTask(ServerTask, Splitting)
	    {
		ServerTask $param_ServerTask_1;
		org.ow2.dsrg.fm.bptools.Preferences.Splitting $param_Splitting_2;
		try {
		    ObjectInput in = call.getInputStream();
		    $param_ServerTask_1 = (ServerTask)in.readObject();
		    $param_Splitting_2 = 
		      (org.ow2.dsrg.fm.bptools.Preferences.Splitting)in.readObject();
		} catch (java.io.IOException e) {
		    throw new UnmarshalException("error unmarshalling "+
						      "arguments", e);
		} catch (java.lang.ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling "+
						      "arguments", e);
		} finally {
		    // Released in finally, so the input stream is freed even when unmarshalling fails.
		    call.releaseInputStream();
		}
		ClientTask $result = impl.setTask($param_ServerTask_1, $param_Splitting_2);
		try {
		    call.getResultStream(true).writeObject($result);
		} catch (java.io.IOException ioe) {
		    throw new MarshalException("error marshalling return",
						    ioe);
		}
	    }
	    break;
	case 2: // taskFinished()
	    {
		call.releaseInputStream();
		impl.taskFinished();
		try {
		    call.getResultStream(true);
		} catch (java.io.IOException ioe) {
		    throw new MarshalException("error marshalling return",
						    ioe);
		}
	    }
	    break;
	default:
	    throw new UnmarshalException("invalid method number");
	}
    }
    
    @Override
	public Operation[] getOperations() {
    	// Returns a copy, so callers cannot change the shared operations array.
    	return operations.clone();
    }
}
