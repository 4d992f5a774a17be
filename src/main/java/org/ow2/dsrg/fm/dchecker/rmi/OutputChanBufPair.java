/*
 * Sends FlyStates to one peer client over a blocking socket channel, packing them into a byte
 * buffer on its own writer thread. sendState queues a state and flush requests a write of the
 * partial buffer; both wake the thread, which drains the queue, flushes when asked and then waits.
 * An IOException on that thread is stored in e and closes the channel, and the next sendState or
 * flush then throws ClientLostException for target. terminate ends the loop and closes the
 * channel.
 */
package org.ow2.dsrg.fm.dchecker.rmi;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.LinkedList;

import org.ow2.dsrg.fm.dchecker.fly.FlyState;

class OutputChanBufPair implements Runnable{

    SocketChannel ch;
    ByteBuffer buf;
    int [] oneStateBuffer;
    LinkedList<FlyState> queue;
    boolean flushBit = false;
    boolean running = true;

    int stateSizeInInts;

    int clientId;

    /** The client this pair writes to: the one that is lost when writing fails. */
    int target;

    IOException e = null;


    int sent = 0;
    int queuedStates = 0;

    /**
     * Connects before anything else and closes the channel if connecting fails, so no half-open
     * channel is left behind.
     */
    public OutputChanBufPair(int target, int _stateSizeInInts, int clientId, InetSocketAddress isa)throws IOException{
        System.out.print("Connecting to "+isa+"... ");
        ch = SocketChannel.open();
        try{
            ch.connect(isa);
        }catch(IOException ex){
            ch.close();
            throw ex;
        }
        ch.configureBlocking(true);
        this.clientId = clientId;
        this.target = target;
        stateSizeInInts = _stateSizeInInts;
        buf = ByteBuffer.allocateDirect(stateSizeInInts * 4 * ClientStateQueue.BufferSizeInStates);
        oneStateBuffer = new  int[stateSizeInInts];
        queue = new LinkedList<FlyState>();
        // The writer thread starts last, because run reads queue, buf and oneStateBuffer as soon
        // as it gets the monitor.
        new Thread(this, "Client_"+clientId+" to "+target+" writer").start();
    }

    public synchronized void flush() throws ClientLostException {
        flushBit = true;
        notifyAll();
        // The error is checked after waking the writer, so a failure caused by this flush shows up
        // only on a later call.
        if (e != null){
            throw new ClientLostException(target);
        }

    }

    public synchronized void sendState(FlyState fs) throws ClientLostException{
        queue.add(fs);
        queuedStates++;
        notifyAll();
        if (e != null)
            throw new ClientLostException(target);
    }

    public synchronized void terminate(){
        running = false;
        notify();
    }

    /**
     * Holds the monitor except while in wait, so sendState and flush block while states are being
     * written.
     */
    public synchronized void run() {
        try{
            while(running){
                FlyState fs;
                while((fs = queue.poll()) != null){
                    writeState(fs);
                }
                if (flushBit){
                    flushImpl();
                    // After a flush, every queued state has been counted as sent in whole states.
                    assert queuedStates == sent;
                    flushBit = false;
                }
                try{
                    wait();
                }catch(InterruptedException ex){
                }
            }
            ch.close();
        }
        catch(IOException ex){
            e = ex;
            try{
                ch.close();
            }catch(IOException closing){
            }
        }
    }

    /**
     * Converts the state to ints and packs them. When the buffer is full it writes it out, clears
     * it and retries the same int. The buffer holds exactly BufferSizeInStates states, so it fills
     * at a state boundary. For example, with 3 ints per state it holds 12288 bytes, and a full
     * write counts 1024 states.
     */
    private void writeState(FlyState fs) throws IOException {
        fs.writeData(oneStateBuffer);
        int i = 0;
        while(i < stateSizeInInts){
            try{
                buf.putInt(oneStateBuffer[i]);
                i++;
            }catch(BufferOverflowException bue){
                buf.flip();
                int bytesWritten = ch.write(buf);
                sent += bytesWritten/(stateSizeInInts*4);
                buf.clear();
            }
        }
    }

    /**
     * Writes whatever partial buffer is left and then clears it, so the next state starts at
     * offset 0.
     */
    private boolean flushImpl() throws IOException {
        buf.flip();
        if(buf.hasRemaining()){
            int bytesWritten = ch.write(buf);
            sent += bytesWritten/(stateSizeInInts*4);
        }
        buf.clear();
        return true;
    }    
}
