/*
 * Extends the repository so that, after giving an area to one client, it tells every registered
 * client that the area starting at its minimal corner now belongs to that client, keeping all
 * clients' area maps in step.
 */
package org.ow2.dsrg.fm.dchecker.distributed;

import java.rmi.RemoteException;
import java.util.Map;

import org.ow2.dsrg.fm.dchecker.rmi.ClientLostException;

public class ClientRepositoryDynamic extends ClientRepository {

    @Override
    public synchronized void addArea(int clientId, Area a) throws ClientLostException {
        try {
            clients.get(clientId).clientTask.clientTask.addArea(a);
            for (Map.Entry<Integer, ClientRepository.ClientInfo> me : clients.entrySet()) {
                me.getValue().clientTask.clientTask.updateAreaMap(a.getMinimalCoord(), clientId);
            }
        } catch (RemoteException e) {
            throw new ClientLostException(clientId);
        }
    }
}
