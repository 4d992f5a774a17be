/*
 * Keeps a server-side registry of connected worker clients, keyed by integer ids handed out in
 * increasing order. Each entry holds the client's remote handle, its socket address and, once a
 * task starts, its per-task data. Areas are added, split off, traced back, paused, resumed and
 * finished through that per-task data. A RemoteException from a client is turned into a
 * ClientLostException carrying that client's id, so callers can tell which worker failed.
 * Registration changes call notifyAll, waking threads waiting on the repository for the client set
 * to change.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;
import org.ow2.dsrg.fm.dchecker.rmi.Client;
import org.ow2.dsrg.fm.dchecker.rmi.ClientLostException;
import org.ow2.dsrg.fm.dchecker.rmi.RMIServerTaskImpl;

public class ClientRepository {

  protected HashMap<Integer, ClientInfo> clients = new HashMap<Integer, ClientInfo>();
  protected int idCounter;

  public synchronized int registerClient(Client c, InetSocketAddress ia) {
    // Ids start at 0 and are never reused, so after an unregister the keys can have gaps.
    int ret = idCounter++;
    clients.put(ret, new ClientInfo(c, ia));
    notifyAll();
    return ret;
  }

  public synchronized void unregisterClient(int clientId) throws IOException {
    @SuppressWarnings("unused")
    RMIServerTaskImpl.ClientData data = clients.get(clientId).clientTask;
    clients.remove(clientId);
    notifyAll();
  }

  public int size() {
    return clients.size();
  }

  public synchronized Client getClient(int clientId) {
    ClientInfo info = clients.get(clientId);
    return info == null ? null : info.client;
  }

  public synchronized Area getSubtask(int clientId) throws ClientLostException {
    try {
      // The client must be registered and have task data set through setClientTaskData; otherwise
      // the chain dereferences null.
      return clients.get(clientId).clientTask.clientTask.getSubtask();
    } catch (RemoteException e) {
      throw new ClientLostException(clientId);
    }
  }

  public synchronized void addArea(int clientId, Area a) throws ClientLostException {
    try {
      clients.get(clientId).clientTask.clientTask.addArea(a);
    } catch (RemoteException e) {
      throw new ClientLostException(clientId);
    }
  }

  public synchronized List<FlyState> getStackTrace(int clientId, FlyState last) throws ClientLostException {
    try {
      return clients.get(clientId).clientTask.clientTask.getStackTrace(last);
    } catch (RemoteException e) {
      throw new ClientLostException(clientId);
    }

  }

  public synchronized void setClientTaskData(int clientId, RMIServerTaskImpl.ClientData d) {
    clients.get(clientId).clientTask = d;
  }

  /**
   * Clears the per-task data of every client while keeping the registrations themselves.
   */
  public synchronized void cleanClientTaskData() {
    for (ClientInfo ci : clients.values()) {
      ci.clientTask = null;
    }
  }

  public synchronized int getMaxClientId() {
    // Returns the next id to be issued, not the number of clients; after three registrations and
    // one removal it is 3 while size is 2.
    return idCounter;
  }

  /**
   * Sums the values returned by each client's task data finish. Clients without task data add
   * nothing, and the first failing client aborts the sum with its id.
   */
  public synchronized long finish() throws ClientLostException {
    long ret = 0;
    for (Map.Entry<Integer, ClientInfo> ci : clients.entrySet()) {
      ClientInfo value = ci.getValue();
      try {
        RMIServerTaskImpl.ClientData taskData = value.clientTask;
        if (taskData != null) {
          ret += taskData.finish();
        }
      } catch (RemoteException ce) {
        throw new ClientLostException(ci.getKey());
      } catch (IOException ioe) {
        throw new ClientLostException(ci.getKey());
      }
    }
    return ret;
  }

  /**
   * Builds a fresh id-to-address map from the current registrations.
   */
  public Map<Integer, InetSocketAddress> createClientAddressMap() {
    Map<Integer, InetSocketAddress> ret = new HashMap<Integer, InetSocketAddress>();
    for (Map.Entry<Integer, ClientInfo> e : clients.entrySet()) {
      ret.put(e.getKey(), e.getValue().isa);
    }
    return ret;
  }

  public Set<Integer> getClientIds() {
    return clients.keySet();
  }

  /**
   * Stops at the first unreachable client, so later clients are not pinged.
   */
  public void pingThemAll() throws ClientLostException {
    for (Map.Entry<Integer, ClientInfo> ci : clients.entrySet()) {
      ClientInfo value = ci.getValue();
      try {
        value.client.ping();
      } catch (RemoteException ce) {
        throw new ClientLostException(ci.getKey());
      }
    }
  }

  /**
   * Unlike finish, this assumes every registered client has task data set.
   */
  public void resumeThemAll() throws ClientLostException {
    for (Map.Entry<Integer, ClientInfo> ci : clients.entrySet()) {
      ClientInfo value = ci.getValue();
      try {
        value.clientTask.clientTask.resume();
      } catch (RemoteException ce) {
        throw new ClientLostException(ci.getKey());
      }
    }
  }

  public void pauseThemAll() throws ClientLostException {
    for (Map.Entry<Integer, ClientInfo> ci : clients.entrySet()) {
      ClientInfo value = ci.getValue();
      try {
        value.clientTask.clientTask.pause();
      } catch (RemoteException ce) {
        throw new ClientLostException(ci.getKey());
      }
    }
  }

  protected static class ClientInfo {

    InetSocketAddress isa;
    Client client;
    RMIServerTaskImpl.ClientData clientTask;

    public ClientInfo(Client c, InetSocketAddress ai) {
      client = c;
      isa = ai;
    }
  }

}
