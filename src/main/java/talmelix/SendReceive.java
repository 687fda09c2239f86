package talmelix;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Broadcast Tester
 *
 * Sends a broadcast once in a while. It receives its own broadcasts.
 * Also receives broadcasts send by others.
 * A reply is sent to received broadcasts if replying is enabled.
 *
 */
public class SendReceive implements Runnable {

    // Ports and timing
    private int targetPort = 31110;   // Target Port, all nodes
    /**
     * Broadcasts leave from this port, and replies to them come back to it.
     */
    private int localPort = 32110;    // Local Port only for sending and receiving
    /**
     * Interval is in seconds. One cycle sleeps 200 + 200 + 600 = 1000 * interval ms, so 5 gives
     * about 5 s plus receive timeouts.
     */
    private int interval = 5;         // Interval between broadcasts sends.
    
    // Internal processing flags
    private volatile Boolean 
        reset,          // Flag to reset sockets and other variable to initial state
        exit,           // Flag to finish this thread
        doSend,         // Must send broadcasts
        doReceive,      // Must receive broadcast
        doReply;        // Must reply to those received
    
    // Sockets for listening to received broacdasts and replies and for sending broadcasts
    DatagramSocket sndSock;  // Socket for sender
    DatagramSocket rcvSock;  // Socket for receiving replies and others broadcasts
    /**
     * These flags, not the socket fields, say whether a socket may be used. A closed socket keeps
     * its field set.
     */
    Boolean sndSockOpen = false, rcvSockOpen = false;           //Sockets open and ready?

    // Updated and accessed by the UI Thread
    private String
      status,      // Status of the app
      current,     // Current broadcasts received
      historic;    // Historic broadcasts received
    
    // Related to the current broadcast and statistics
    private int bNum;                     //Current number of broadcasts send
    private int numLocalAddresses;        //Number of acceptable localaddresses (no v6, no loopback)
    /**
     * Holds at most 20 addresses, and any further ones are ignored.
     */
    private final String[] localAddresses = new String[20];  // Will store them
    
    
    // This block of data registers what is received
    // each item is related to the other 5
    private int numMsgs;             // Number of items in each of the registers related with messages
    /**
     * Parallel arrays of 40 slots. Only indexes below numMsgs hold valid data.
     */
    private final String[] recMsg = new String[40];   // Stores the contents of the packet (message)
    private final String[] recIp = new String[40];    // From where it came from
    private final int[] recPort = new int[40];        // The port the sender used
    private final Boolean[] isLocal = new Boolean[40];   // Was sent by ourselves?
    private final Boolean[] isReply = new Boolean[40];   // Was a reply?
    /**
     * Set to 10 on each receipt and lowered by one each cycle. An entry stays current while it is
     * above 0, so about 10 silent cycles (about 50 s at interval 5) move it to historic.
     */
    private final int[] freshness = new int[40];      // Freshness counter
    
    // Data related to communication
    static InetAddress bcastIP;   // Broadcast Address
    /**
     * Static, so every instance shares these addresses.
     */
    static InetAddress localIP;   // Local IP address

    /* *****************************************************************************
     *
     *  Main loop
     *
     * ****************************************************************************/
    @Override
    public void run() {

        // Starts with a reset, so sockets are opened on the first pass. Send and receive are on
        // and reply is off, whatever was set before.
        reset = true;
        exit = false;
        doSend = true;
        doReceive = true;
        doReply = false;

        while (true) {

            // Finish
            if (exit) {
                setStatus("Exiting ...");
                if(sndSockOpen) sndSock.close();
                if(rcvSockOpen) rcvSock.close();
                return;
            }
            
            // Reset variable to initial state
            if (reset) {
               setStatus("Reseting ...");
               // Sockets are reopened before the registry is cleared. A failure status set here
               // may be overwritten later in the same pass.
               openSockets(); 
               getLocalAddresses();
               
               // Old entries are not erased. Setting the count to zero hides them.
               numMsgs = 0;
               bNum = 0;
               reset = false;
               current = historic = "";
            }

            // Send a broadcast
            if(sndSockOpen) sendBroadcast();
            else setStatus("Sending disabled");
            
            
            // Wait for replies: no need to process broadcasts received
            // since they will be processed under receive
            if (!(reset || exit)) try {
                // Sleeps are skipped once reset or exit is set, so the next pass handles it
                // sooner. An interrupt ends the thread as exit does.
                Thread.sleep(200 * interval);
            } catch (InterruptedException ie) {
                exit = true;
            }
            
            // Process others broadcasts
            if(rcvSockOpen) receiveBroadcasts();
            else  setStatus("Receiving disabled");

            // Wait for more replies...and more broadcasts received...
            if (!(reset || exit)) try {
                Thread.sleep(200 * interval);
            } catch (InterruptedException ie) {
                exit = true;
            }
            
            // Process received replles and added to current list as fresh replies
            if(sndSockOpen) receiveReplies();
            
            // Age the freshness of the received messages
            for(int j = 0; j < numMsgs; j++){
                // Aging happens after replies are read, so an entry received this cycle shows with
                // 9.
                if(freshness[j] > 0) freshness[j]--;
            }
            
            // Build current and historic list
            buildLists();

            // Wait fot the next send period: should aprox interval seconds
            if (!(reset || exit)) try {
                Thread.sleep(600 * interval);
            } catch (InterruptedException ie) {
                exit = true;
            }
        }
    }

    void openSockets() {
        // Close previousc ppenned sockets
        if(sndSockOpen) sndSock.close();
        if(rcvSockOpen) rcvSock.close();
        
        // Open sockets again
        try {
            // Open sockets
            // A MulticastSocket turns reuse on before it binds, so other sockets may share the port
            if(doSend) sndSock = new MulticastSocket(new InetSocketAddress(localIP, localPort));
            // When doSend is false the flag stays false and no socket is used.
            sndSockOpen = doSend;
        } catch (IOException ex) {
            setStatus("Failed to open local port");
            sndSockOpen = false;
         }
        try {
            if(doReceive) rcvSock = new MulticastSocket(new InetSocketAddress(localIP, targetPort));
            rcvSockOpen = doReceive;
        } catch (IOException ex) {
            setStatus("Failed to open target port");
            rcvSockOpen = false;
        }
        
        try {
            // Setup sockets for broadcast and timeout
            if(sndSockOpen) {
                sndSock.setBroadcast(true);
                // The 50 ms timeout is what ends the receive loops once no datagram arrives for 50
                // ms.
                sndSock.setSoTimeout(50);
            }
            if(rcvSockOpen) {
                rcvSock.setSoTimeout(50);
            }
        } catch (SocketException ex) {
            setStatus("Failed to setup sockets");
        }

    }
    /* *****************************************************************************
     +
     +  Method sendBroadcast: Creates packet and sends it on the socket
     *
     * ****************************************************************************/

    void sendBroadcast() {

        // creates packet with straightforward message
        bNum++;
        // The counter wraps after 9999, so the next message is "BCAST 0".
        if(bNum > 9999) bNum = 0;
        String msg = "BCAST " + bNum;
        // The message is ASCII, so its character count equals its byte count.
        DatagramPacket request = new DatagramPacket(msg.getBytes(), msg.length(), bcastIP, targetPort);

        // sends packet to the broadcast address
        try {
            sndSock.send(request);

        } catch (IOException ex) {
            setStatus("Failed to send broadcast");
            return;
        }
        setStatus("Sent broadcast number " + bNum );
    }


    public void setBroadcastAddress(String addr){
        try {
            // Accepts a literal address or a host name. On failure the previous address stays in
            // use.
            bcastIP = InetAddress.getByName(addr);
        } catch (UnknownHostException ex) {
            setStatus("Failed to get broadcast address");
        }
    }
    
    public void setLocalAddress(String addr){
        try {
            localIP = InetAddress.getByName(addr);
        } catch (UnknownHostException ex) {
            setStatus("Failed to get local address");
        }
    }
    
    public void setLocalPort(int port) {
        localPort = port;
    }
    
    public void setTargetPort(int port) {
        targetPort = port;
    }

    public void setInterval(int val) {
        interval = val;
    }

    /**
     * Keeps one broadcast entry per source IP. The source port is recorded only the first time
     * that IP is seen.
     */
    void receiveBroadcasts() {
        // create a buffer for un message put it in a packet
        byte[] data = new byte[300];

        // listens for datagrams until the socket times out
        while (true) {
            // The 300-byte buffer is reused, and longer datagrams are cut to 300 bytes.
            DatagramPacket msg = new DatagramPacket(data, data.length);
            try {
                rcvSock.receive(msg);
            } catch (SocketTimeoutException ex) {
                return;
            } catch (IOException ex) {
                setStatus("Failed to receive broadcast");
                return;
            }
            String receivedIP = msg.getAddress().getHostAddress();
            int receivedPort = msg.getPort();

            // Searches registry for a broadcast from the same source
            int j;
            for (j = 0; j < numMsgs; j++) {
                if ( !isReply[j] && receivedIP.compareTo(recIp[j]) == 0) 
                    break;
            }
            
            // Registry full: new sources are not registered
            if (j == numMsgs && numMsgs >= recMsg.length)
                continue;

            // Adds to registry if not present
            if (j == numMsgs) {
                isReply[j] = false;
                recIp[j] = receivedIP;
                recPort[j] = receivedPort;

                isLocal[j] = false;
                for (int l = 0; l < numLocalAddresses; l++) {
                    if (receivedIP.compareTo(localAddresses[l]) == 0) {
                        isLocal[j] = true;
                        break;
                    }
                }
                numMsgs++;
            }

            // Updates registry with current message and freshness data
            recMsg[j] = new String(msg.getData(), 0, msg.getLength());
            freshness[j] = 10;

            // Send a reply if settings say so 
            String frase;
            if (doReply) {
                frase = "REPLY to " + recMsg[j] + " from " + recIp[j];
                // Replies go from targetPort back to the sender's port. For our own broadcasts
                // that is localPort, so receiveReplies reads them on sndSock.
                DatagramPacket reply = new DatagramPacket(frase.getBytes(), frase.length(), msg.getAddress(), msg.getPort());

                try {
                    rcvSock.send(reply);

                } catch (IOException ex) {
                    setStatus("Failed to send reply");
                }
            }

        }
    }

    /**
     * Replies are kept apart from broadcasts by isReply, so one IP can have both a broadcast entry
     * and a reply entry.
     */
    void receiveReplies() {
        // creates a buffer for a datagram
        byte[] data = new byte[300];

        // listens for datagrams until the socket times out (50ms)
        while (true) {
            DatagramPacket replyMsg = new DatagramPacket(data, data.length);
            try {
                sndSock.receive(replyMsg);

            } catch (SocketTimeoutException ex) {
                return;
            } catch (IOException ex) {
                setStatus("Failed to receive reply");
                return;
            } 
            String receivedIP = replyMsg.getAddress().getHostAddress();
            int receivedPort = replyMsg.getPort();

            //searches the registry for an earlier reply from the same source
            int j;
            for (j = 0; j < numMsgs; j++) {
                if (isReply[j] && receivedIP.compareTo(recIp[j]) == 0) 
                    break;
            }
            
            //registry full: new sources are not registered
            if (j == numMsgs && numMsgs >= recMsg.length)
                continue;

            //adds to registry if not present
            if (j == numMsgs) {
                isReply[j] = true;
                recIp[j] = receivedIP;
                recPort[j] = receivedPort;
                isLocal[j] = false;
                for (int l = 0; l < numLocalAddresses; l++) {
                    if (receivedIP.compareTo(localAddresses[l]) == 0) {
                        isLocal[j] = true;
                        break;
                    }
                }
                numMsgs++;
            }

            //places received datagram on the registry and renews its freshness
            recMsg[j] = new String(replyMsg.getData(), 0, replyMsg.getLength());
            freshness[j] = 10;
        }
    }

    //builds Current and historic registries depending on freshness value
    void buildLists() {
        String tmpC = "", tmpH = "";
        for (int j = 0; j < numMsgs; j++) {
            String tmp = recMsg[j] + " <- " + recIp[j] + " " + recPort[j];
            // LOCAL marks a source IP that matches one of this host's interface addresses.
            if (isLocal[j]) 
                tmp += " (LOCAL)";
            if (freshness[j] > 0) 
                tmpC += tmp + "\n";
            else 
                tmpH += tmp + "\n";
        }
        //updates current and historic registries
        current = tmpC;
        historic = tmpH;
    }

    /**
     * Holds only the latest status. Each setStatus replaces the previous one.
     */
    public String getStatus() {
        return status;
    }
    public String getCurrent() {
        return current;
    }

    public String getHistoric() {
        return historic;
    }

    public void setDoReply(Boolean doit) {
        doReply = doit;
    }

    public void setDoSend(Boolean doit) {
        doSend = doit;
    }

    public void setDoReceive(Boolean doit) {
        doReceive = doit;
    }

    /**
     * Read at the top of the worker loop, which then closes the open sockets and returns.
     */
    public void doExit() {
        exit = true;
    }
    
    public void doReset() {
        reset = true;
    }

    // Get valid interafce addresses into localAddresses register
    void getLocalAddresses() {
        numLocalAddresses = 0;
        try {
            for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                e.hasMoreElements();) {
                    NetworkInterface n = e.nextElement();
                    for (Enumeration<InetAddress> ee = n.getInetAddresses();
                        ee.hasMoreElements();) {
                            InetAddress i = ee.nextElement();
                            String hostAddress = i.getHostAddress();
                            // Loopback addresses are skipped, and IPv6 ones are skipped by the ':'
                            // in their text form.
                            if(!i.isLoopbackAddress() && hostAddress.indexOf(':') == -1
                                    && numLocalAddresses < localAddresses.length) {
                                localAddresses[numLocalAddresses++] = hostAddress;
                            }                      
                    }
            }
        } catch (SocketException ex) {
             setStatus("Failed to get local addresses");
        }
    }

    // Updates the status messge
    void setStatus(String stat) {
        status = stat;
    }
}
