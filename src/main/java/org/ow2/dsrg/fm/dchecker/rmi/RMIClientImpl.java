/*
 * Client process of the distributed checker. It looks up the server over RMI, registers with its
 * listening address and then runs assigned tasks one at a time. run waits on this object's monitor
 * until the server calls setTask, which builds a task for the requested splitting type and
 * notifies. Both methods are synchronized, so setTask can proceed only while run is waiting. run
 * then calls init, run and finalCleanup on the task, clears it and waits again.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.logging.Logger;

import org.ow2.dsrg.fm.bptools.Preferences;

public class RMIClientImpl extends UnicastRemoteObject implements Client {

    public int usedPort;

    private int port4listenning;

    private Server server;

    /** Each area of a task is dumped to the file DUMP_PREFIX_CLIENTID_N, N counting the areas; null: no dump. */
    String dumpPrefix;

    boolean end;

    public RMIClientImpl(String serverAddress, int p4l) throws Exception {
        port4listenning = p4l;

        // The server is bound under the name dcheckerServer at the given host and optional port.
        server = (Server) Naming.lookup("//" + serverAddress + "/dcheckerServer");

    }

    public int getPortForListenning() {
        // Also records the port in usedPort.
        this.usedPort = port4listenning;
        return port4listenning;
    }

    public synchronized void run() throws Exception {

        InetSocketAddress isa = new InetSocketAddress(InetAddress.getLocalHost(), getPortForListenning());
        // The server assigns the id; until then clientId is -1, which also appears in the logger
        // name.
        clientId = server.registerClient(this, isa);

        while(!end){
            // Loops so that a wake-up without a task waits again.
            while (task == null){
                logger().info("Client : Waiting for task");
                try{wait();}catch(InterruptedException ie){}
            }
            logger().info("Client : Task assigned");
            task.init();
            task.run();
            task.finalCleanup();
            logger().info("Client : Task finished");
            // Cleared while the monitor is still held, so the next setTask sees no task.
            task = null;
        }

    }
    
    private Logger logger(){
        return Logger.getLogger("dchecker.Client_"+Integer.toString(clientId));
    }

    int clientId = -1;

    RMIClientTaskImpl task;

    public synchronized ClientTask setTask(ServerTask serverTask, Preferences.Splitting splittingType) throws RemoteException {
        // A task can be set only while none is assigned.
        assert task == null;
        if (splittingType.equals(Preferences.Splitting.Hash)){
            task = new RMIClientTaskImplHash(this, serverTask);
        } else if (splittingType.equals(Preferences.Splitting.Dynamic)){
            task = new RMIClientTaskImplDynamic(this, serverTask);
        } else {
            // Any splitting type other than Hash and Dynamic gets the static task.
            task =  new RMIClientTaskImplStatic(this, serverTask);
        }
        notifyAll();
        return task;
    }

    // included to verify if the machine is alive.
    public void ping() throws RemoteException {};

    public void taskFinished() {
        task = null;
    }

    /**
     * Arguments: SERVER[:PORT] LISTEN_PORT [DUMP_PREFIX].
     */
    public static void main(String[] args) throws Exception {
        // Accepts two or three arguments; anything else prints usage and exits with status 1.
        if (args.length < 2 || args.length > 3) {
            System.err.println("Usage: RMIClientImpl SERVER[:PORT] LISTEN_PORT [DUMP_PREFIX]");
            System.exit(1);
        }
        RMIClientImpl client = null;
        try {
            client = new RMIClientImpl(args[0], Integer.parseInt(args[1]));
        } catch (Exception e) {
            System.err.println("Cannot reach the server " + args[0] + ": " + e.getMessage());
            System.exit(1);
        }
        if (args.length == 3) {
            client.dumpPrefix = args[2];
        }
        try {
            client.run();
        } catch (Exception e) {
            // A client that cannot go on must not look alive to the server.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
