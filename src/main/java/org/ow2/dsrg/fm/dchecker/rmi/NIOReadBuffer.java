/*
 * Rebuilds FlyStates from ints that arrive on a socket channel, which is registered with a
 * selector for reads. fetchDataIntoBuffer pulls in bytes while keeping any partial int at the
 * front. readState then takes ints until a whole state is gathered, and data and position keep
 * that progress between calls. So a state split across reads is completed on a later call, and
 * until then readState returns null.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

class NIOReadBuffer {
    
    int [] data;
    int position;
    
    ByteBuffer buffer;
    SocketChannel channel;
    
    final int stateSizeInInts;
    
    public NIOReadBuffer(SocketChannel c, int _stateSizeInInts){
        channel = c;
        stateSizeInInts = _stateSizeInInts;
        buffer = ByteBuffer.allocateDirect(stateSizeInInts * 4 * ClientStateQueue.BufferSizeInStates);
        buffer.clear();
        // Clear then flip leaves the buffer empty in read mode with limit 0, so readState returns
        // null until the first fetch.
        buffer.flip();
        data = new int[stateSizeInInts];
        position = 0;
    }
    
    public synchronized FlyState readState(){
        while(position < stateSizeInInts) {
            try{
                data[position] = buffer.getInt();
            }catch(BufferUnderflowException bue){
                // Underflow happens only with fewer than 4 bytes left; position is kept, so the
                // next call resumes at the same int.
                assert buffer.remaining() < 4;
                return null;   
            }
            position++;
        } 
        // Resets position for the next state only after all stateSizeInInts ints are in data.
        position = 0;
        FlyState ret= new FlyState((8*stateSizeInInts*4)/2/*this division gives us odds and evens. The only information lost is about maximal used prefix, which is irrelevant*/);
        ret.readData(data);
        return ret;
    }
    
    public void register(Selector s) throws ClosedChannelException{
        channel.register(s, SelectionKey.OP_READ, this);
    }
    
    void close() throws IOException{
        channel.close();
    }

    /** Fetch data from socket channel into buffer, after the bytes left of an int not yet whole */
    synchronized void fetchDataIntoBuffer() throws IOException{
        // Must be called only after readState has used every whole int; the asserted remainder is
        // at most a partial int.
        int remaining = buffer.remaining(); 
        assert remaining < 4;
        // compact moves the partial int's bytes to the front, so the read appends right after
        // them.
        buffer.compact();
        try{
            channel.read(buffer);
        }finally{
            // Flips back to read mode even if the read throws, so readState always sees a readable
            // buffer.
            buffer.flip();
        }
    }

}
