package de.renvora.driver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Device link that uses TCP or UDP. renvora_tcp_or_udp picks the path: 0 means TCP, 2 means UDP, and
 * 1 means neither is usable.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {

  
  private final DatagramSocket ds;
  private final InetAddress Connection;
  final String Password;
  final int AllowedErrors, DataBlockSize;
  /**
   * Copied into ati.timeout_ms by renvora_tcp_construct, so it must be set before that runs.
   */
  int ADwTimeout;
  
  final int Port;
  RenvoRaDebugListener adl=null;
  int Language=1;
  
  volatile int version;
  
  
  public class renvora_tcp_header_t
  {
    public int magic_flag;
    public int req_count;
    public int length;
    public int command_or_status;
  }
  public class renvora_tcp_buffer_t
  {
    public int max;
    public int used;
    public int do_convert;  //char
    public byte [] data;    //char*
    public boolean as_char;
  }  
  public class renvora_tcp_info_t
  {
    public InetAddress server_addr;
    public int firmware_version;
    public int firmware_version_beta;
    public int error_number;	/* error from last call */
    public int processortype;
    public boolean connected;
    public boolean initialized;
    public Socket socket;
    public int timeout_ms;	/* receive timeout (ms) */
    public int timeout_size;	/* max bytes written per call */
    public int dll_version;	/* version with do_convert, 3 values read */

    /* used to build valid headers */
    public int req_count;	/* incs for each request sent */
    public int command;	/* saves the current command */
    public int status;	/* saves the status from the recv */

    public renvora_tcp_buffer_t req;
    public int rx_pending;
    public renvora_tcp_buffer_t resp;
    
    InputStream stream_in;
    OutputStream stream_out;    
  }

  volatile boolean supports_tcp=false;

  /**
   * The epoch value 0 marks "never accessed"; renvora_tcp_or_udp checks for it so the 5 s expiry
   * only applies after a first access.
   */
  Date last_access=new Date(0);
  volatile renvora_tcp_info_t ati;
    
  public synchronized void bootArray(byte[] OS, String FileName, int Processor) throws RenvoRaCommunicationError, IOException {
    if(adl!=null) adl.enter("bootArray (<byte[]>, "+FileName+", "+Processor+")");
    switch(renvora_tcp_or_udp()) {
      case 0:
        renvora_tcp_boot(OS);
        break;
      case 2:
        byte[] ConfirmationData=new byte[32];
        // requestPacketIndex is a one-element out parameter: standardCall fills it and dft.send
        // continues from that index.
        DatagramPacket ConfPacket=new DatagramPacket(ConfirmationData, 32); int[] requestPacketIndex=new int[1];
        int[] Values=new int[4];
        Values[0]=1000;
        // The block size goes in the upper 16 bits, e.g. 1024<<16 = 67108864.
        Values[1]=DataBlockSize<<16; Values[2]=Processor; Values[3]=OS.length;
        synchronized(ds) {
          standardCall(50, Values, 4, "Unable to start booting.", "starting to boot", "Es konnte nicht mit dem Booten begonnen werden","Start des Bootens", false, requestPacketIndex);
          DataFieldTransfer dft=new DataFieldTransfer(Connection, ds, this);
          dft.send(OS.length, OS, "operating system "+FileName, requestPacketIndex[0]);
          // Repeats receive until a packet arrives. A success resets the counter to 0, which ends
          // the loop. AllowedErrors+1 consecutive timeouts abort the boot.
          int TimeoutsOccured=0;
          do
            try { ds.receive(ConfPacket); TimeoutsOccured=0; } catch(SocketTimeoutException ste) {
              TimeoutsOccured++;
              if(adl!=null) adl.message("Timeout...", 100);
              if(TimeoutsOccured>AllowedErrors) {
                if(adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("RenvoRa system could not be booted, "+ste.getMessage(), "RenvoRa-System konnte nicht gebootet werden, "+ste.getMessage(), Language, 2001);
              }
            } catch(IOException ioe) {
              if(adl!=null) { adl.message("IOException -> RenvoRaCommunicationError", 1); adl.leave(); }
              throw new RenvoRaCommunicationError("I/O-Error: "+ioe.getMessage(), "E/A-Fehler: "+ioe.getMessage(), Language, 2000);
            }
          while(TimeoutsOccured>0);
        }
        // A nonzero first word of the confirmation is the device error code, and it is reused as
        // the exception code.
        if(extractInt(ConfirmationData, 0)!=0) {
          if(adl!=null) {
            adl.message("Error Code: "+extractInt(ConfirmationData, 0), 1);
            adl.leave();
          }
          throw new RenvoRaCommunicationError("Error "+extractInt(ConfirmationData, 0)+" occured after loading operating system "+FileName+".", "Fehler "+extractInt(ConfirmationData, 0)+" nach dem Laden von Betriebssystem "+FileName+" aufgetreten", Language, extractInt(ConfirmationData, 0));
        }
        break;
      default:
        if(adl!=null) adl.leave();
        throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    }
    if(adl!=null) adl.leave();
  }
        
  int renvora_tcp_process_status(int processnumber) throws RenvoRaCommunicationError {
    // Process status is read as a parameter at index -100+n, e.g. process 3 -> -97.
    return renvora_tcp_get_par(-100 + processnumber);
  }
  int renvora_tcp_get_processdelay(int processnumber) throws RenvoRaCommunicationError {
    // Process delay is parameter index -90+n, e.g. process 3 -> -87.
    return renvora_tcp_get_par(-90 + processnumber);
  }
  void renvora_tcp_set_processdelay(int processnumber, int delay) throws RenvoRaCommunicationError {
    renvora_tcp_set_par(-90 + processnumber, delay);
  }
  void new_socket() throws SocketException {
    ati.socket=new Socket();
    // Send and receive buffers of 128 KiB each. The read timeout comes from ati.timeout_ms, so
    // that must be set before this call.
    ati.socket.setSendBufferSize(131072);
    ati.socket.setReceiveBufferSize(131072);
    ati.socket.setSoTimeout(ati.timeout_ms);
    ati.socket.setTcpNoDelay(true);
  }
  /**
   * Order matters: timeout_ms is assigned before new_socket(), which applies it as the socket read
   * timeout.
   */
  final void renvora_tcp_construct() throws SocketException {
    ati=new renvora_tcp_info_t();
    ati.server_addr=Connection;
    ati.req=new renvora_tcp_buffer_t();
    ati.resp=new renvora_tcp_buffer_t();
    ati.error_number=0;
    ati.firmware_version=0;
    ati.firmware_version_beta=0;
    ati.processortype=-1;
    ati.initialized=true;
    // 10 MiB (10485760 bytes) is the largest chunk per write or read call. Longer transfers are
    // split into chunks of this size.
    ati.timeout_size=1024*1024*10;
    
    // request buffer, guard word behind the data
    ati.req.max=10240;
    // Data area of 10240 bytes plus a 4-byte guard word at offset 10240.
    ati.req.data=new byte[10240+4];
    setInteger(ati.req.data, 10240, 0x12348765);

    // response buffer, guard word behind the data
    ati.resp.max=10240;
    ati.resp.data= new byte[10240+4];
    setInteger(ati.resp.data, 10240, 0x22334455);
    
    ati.dll_version=1;  // version with do_convert, 3 values read
    ati.timeout_ms=ADwTimeout;   // receive timeout (ms)
    new_socket();
  }

  /* init with given command */
  void init_ati(int command) {
    ati.command=command;
    if(extractInt(ati.req.data, 10240)!=0x12348765) {
      //POISON SPOILED
    }
    if(extractInt(ati.resp.data, 10240)!=0x22334455) {
      //RESPONSE BUFFER POISON SPOILED;
      
    }
    
    ati.req.do_convert=1;	// int32
    ati.req.used=0;
    ati.resp.do_convert=2;	// uint32
    ati.resp.used=0;

    // Placeholder status; tcp_read_response replaces it with the mapped device status.
    ati.status=-1111;
  }

  /**
   * Returns 0 when ret equals ref. Otherwise it closes streams and socket, clears connected and
   * returns 1. check_tcp_ret(0,1) is used as a forced disconnect, and the next renvora_tcp_or_udp
   * reconnects.
   */
  int check_tcp_ret(int ret, int ref) throws RenvoRaCommunicationError {
    if(ret==ref) return 0;
    
    // close failed sockets to avoid multiple nested connections
    try {
      if(ati.stream_in!=null) ati.stream_in.close();
      if(ati.stream_out!=null) ati.stream_out.close();
      ati.socket.close();
    } catch(IOException e) {
      System.out.println(e.getMessage());
      ati.connected=false;
      throw new RenvoRaCommunicationError("I/O-Error: "+e.getMessage(), "E/A-Fehler: "+e.getMessage(), Language, 2000);
    }
    ati.connected=false;
    return 1;
  }

  /**
   * Swaps only on little-endian hosts; on big-endian hosts the value passes through unchanged.
   */
  public int htonl( int value ){ 
    if(ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN))
      {return value;}
    else
    {return(Integer.reverseBytes(value)); } 
  } 
  public int ntohl(int value){ 
  if(ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN)) 
  {return value;} 
  else 
  {return (Integer.reverseBytes(value));} 
  }
  
  /**
   * Reads and drops the rest of the current response, in chunks of at most resp.max. Stops at the
   * first nonzero return from tcp_read_pending.
   */
  int tcp_discard_pending(renvora_tcp_info_t ati) throws RenvoRaCommunicationError {
    int discard;

    if(ati.rx_pending<=0)
      return(0);

    /* discard this data in chunks (allocate tmp each time) */
    discard=0;
    renvora_tcp_buffer_t tmp = new renvora_tcp_buffer_t();
    tmp.max=Math.min(ati.rx_pending, ati.resp.max);
    tmp.used=0;
    tmp.do_convert=0;
    tmp.data=new byte[tmp.max];
    while(ati.rx_pending>0 && discard==0) {
      discard=tcp_read_pending(ati, Math.min(ati.rx_pending, tmp.max), tmp);
    }

    return(discard);
  }

  public synchronized void renvora_tcp_connect() throws RenvoRaCommunicationError {
    // here we are connecting
    InetSocketAddress isa=new InetSocketAddress(Connection, Port);
   
    ati.connected=false; // connection is still not established
    // Connect timeout is 1000 ms. On failure the socket is closed and connected stays false, so
    // renvora_tcp_or_udp reports 1.
    try { new_socket(); ati.socket.connect(isa, 1000); } catch(IOException e) {
      check_tcp_ret(0,1); return;
    }
    init_ati(300); // connect command
    // Connect payload layout: 0 dll_version, 4..14 password (up to 10 chars plus a 0 terminator),
    // 16 five times the receive timeout, 20 chunk size; 24 bytes in total.
    setInteger(ati.req.data, 0, htonl(ati.dll_version));
    setInteger(ati.req.data, 16, htonl(5*ati.timeout_ms));
    setInteger(ati.req.data,20, htonl(ati.timeout_size));
    int n;
    //copy Password
    for(n=0;n<10&&n<Password.length();n++) {
      // Only the low byte of each char is sent.
      ati.req.data[n+4]=(byte)Password.charAt(n);
    }
    ati.req.data[n+4]=0;
    ati.req.used=24;
    // The fields are already byte-swapped by htonl. Conversion 1 here would swap them a second
    // time.
    ati.req.do_convert=0;
    try {
      ati.stream_in=ati.socket.getInputStream();
      ati.stream_out=ati.socket.getOutputStream();
    } catch(IOException e) {
      check_tcp_ret(0, 1);
      throw new RenvoRaCommunicationError("socket-error: "+e.getMessage(), "Socket-Fehler: "+e.getMessage(), Language, 2000);
    }
    if(tcp_write_request(ati, null)==-1) {
      check_tcp_ret(0,1); return;
    }
    if(tcp_read_response(ati, 16, null)==-1) {
      check_tcp_ret(0,1); return;
    }
    // Raw processor code +9, then mapped, e.g. raw 1 -> 10 -> 1010. Values outside 9..12 keep the
    // +9 result.
    ati.processortype=extractInt(ati.resp.data, 0)+9;
    // The second response word is read and ignored.
    extractInt(ati.resp.data, 4);
    ati.firmware_version=extractInt(ati.resp.data, 8);
    ati.firmware_version_beta=extractInt(ati.resp.data, 12);
    switch(ati.processortype) {
        case 9: ati.processortype=9; break;
        case 10: ati.processortype=1010; break;
        case 11: ati.processortype=1011; break;
        case 12: ati.processortype=1012; break;
    }

    ati.connected=(ati.error_number==0);
  }
  public synchronized int renvora_tcp_or_udp() throws RenvoRaCommunicationError {
    Date now=new Date();
    // Fast path: an initialized, connected TCP link counts as live for 5000 ms after the last
    // probe.
    if(ati.initialized &&ati.connected && last_access.getTime()+5000>now.getTime()) return 0;
    if(((version!=0 && last_access.getTime()!=0 && last_access.getTime()+5000<=now.getTime()) || getArmVersion()!=0)) {
        last_access=now;
        if(supports_tcp) {
          if(!ati.initialized) return 1;
          if(!ati.connected) renvora_tcp_connect();
          return ati.connected?0:1; // according to connect status
        } else return 2;
    }
    return 1;
  }

  /**
   * Swaps each whole 4-byte word in place; trailing bytes past a multiple of 4 stay as they are.
   * Cases 1 and 2 do the same swap. Converting a buffer twice restores the original order.
   */
  void do_convert(renvora_tcp_buffer_t buf) {
    int i;
    if(buf==null) {
      return;
    }
    switch(buf.do_convert) {
      case 1: // convert int32
        for(i=0;i<buf.used/4;i++) setInteger(buf.data, i*4, ntohl(extractInt(buf.data, i*4)));
        break;
      case 2: // convert uint32
        for(i=0;i<buf.used/4;i++) setInteger(buf.data, i*4, ntohl(extractInt(buf.data, i*4)));
        break;
      default: break;
    }
  }
  /**
   * Frame layout: 16-byte header (magic, request counter, payload length, command), then
   * ati.req.used bytes, then buf in chunks of timeout_size. The length excludes the header. Both
   * buffers are converted in place before sending. Returns 0, or throws.
   */
  int tcp_write_request(renvora_tcp_info_t ati, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
    int bytes_already_send,bytes_current_transfer;
    renvora_tcp_buffer_t tmp = new renvora_tcp_buffer_t();
    if(buf==null) buf=tmp;

    // The counter increases once per request sent, including requests that then fail.
    ati.req_count++;

    int req_len=ati.req.used+buf.used;

    bytes_already_send=0;

    do_convert(ati.req);
    do_convert(buf);

    // first packet is sent after the header
    bytes_current_transfer=Math.min(buf.used,ati.timeout_size);

    int header_len =16+ati.req.used;
    
    byte[] buffers= new byte[header_len];

    setInteger(buffers, 0,htonl(0x42AD4214)); // request magic
    setInteger(buffers, 4,htonl(ati.req_count));
    setInteger(buffers, 8,htonl(req_len));
    setInteger(buffers, 12,htonl(ati.command));
    System.arraycopy(ati.req.data, 0, buffers, 16, ati.req.used);
    try {
      ati.stream_out.write(buffers,0,header_len);
     }
    catch (IOException ex){
      check_tcp_ret(0, 1);
      throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);
    }

    if(bytes_current_transfer>0){
      try {
        ati.stream_out.write(buf.data,0,bytes_current_transfer);
        bytes_already_send=bytes_current_transfer;  
      }
      catch (IOException ex){
        check_tcp_ret(0, 1);
        throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);          
      }
      /* now we have at least one packet in xfer */
      /* send next packets */
      while(bytes_already_send<buf.used){
       if(bytes_already_send+ati.timeout_size<=buf.used){
          //still need to write full packet
          bytes_current_transfer=ati.timeout_size;
        }else{
          //still to write which not is a full length
          bytes_current_transfer=buf.used-bytes_already_send;
        }
        try {
            ati.stream_out.write(buf.data,bytes_already_send,bytes_current_transfer);
            bytes_already_send+=bytes_current_transfer;        
        }
        catch (IOException ex){
          check_tcp_ret(0, 1);
          throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);          
        }
      }
    }
    return(0);
  }
  /**
   * Reads the 16-byte header, checks the response magic and records the announced length in
   * rx_pending. It then reads min_bytes of payload, and only afterwards turns a nonzero device
   * status into an exception.
   */
  int tcp_read_response(renvora_tcp_info_t ati, int min_bytes, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
    byte[] mybytearray  = new byte[40];
    renvora_tcp_header_t ath = new renvora_tcp_header_t();
    renvora_tcp_buffer_t resp;
    if(buf==null) {
      resp=ati.resp;
    } else { resp=buf; }

    /* read header */
    try{
      // A single read; fewer than 16 bytes counts as failure and closes the connection.
      int ret=ati.stream_in.read(mybytearray,0,16);
      if(check_tcp_ret(ret, 16)==1) throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);
    }catch(IOException ex){
      throw new RenvoRaCommunicationError("Network-error: "+ex.getMessage(), "Netzwerk-Fehler: "+ex.getMessage(), Language, 2000);
    }
    // checking bytes from header
    ath.magic_flag=ntohl(extractInt(mybytearray, 0));
    ath.req_count=ntohl(extractInt(mybytearray, 4));
    ath.length=ntohl(extractInt(mybytearray, 8));
    ath.command_or_status=ntohl(extractInt(mybytearray, 12));
    /* TODO: compare ath.req_count <-> send.req_count */
    if(check_tcp_ret(ath.magic_flag, 0x42AD4253)==1) throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language, 2000);

    ati.rx_pending=ath.length;

    /* map device network error codes */
    ati.status=map_error_code(ath.command_or_status);

    int ret=tcp_read_pending(ati, min_bytes, resp);

    if(ati.status!=0) {
      if(ati.status==-5) throw new RenvoRaCommunicationError("Wrong Password", "Falsches Passwort", Language, 2002);
      if(ati.status==-30) throw new RenvoRaCommunicationError("Wrong Version", "Falsche Version", Language, 20);
      if(ati.status==1) throw new RenvoRaCommunicationError("Timeout to link", "Timeout beim Schreiben zum Link", Language, 1);
      if(ati.status==2) throw new RenvoRaCommunicationError("Timeout from link", "Timeout beim Lesen vom Link", Language, 2);

      if(ati.status==100) throw new RenvoRaCommunicationError("The Data is too small", "Das Data ist zu klein", Language, 100);
      if(ati.status==101) throw new RenvoRaCommunicationError("There is not enough space left in fifo", "Nicht genug Platz \u00fcbrig in Fifo", Language, 101);
      if(ati.status==102) throw new RenvoRaCommunicationError("The Fifo has not enough values", "Das Fifo-Feld hat nicht genug Daten", Language, 102);
      throw new RenvoRaCommunicationError("status error: "+ati.status, "Status-Fehler: "+ati.status, Language, ati.status);
    }
    return ret;
  }
  /**
   * Polls available() until maxBytes arrive, the deadline passes, or the stream ends. The result
   * may be smaller than maxBytes. Reads of length 0 return 0, so the loop spins while no data is
   * available.
   */
  public static int readInputStreamWithTimeout(InputStream is, byte[] b, int offset, int timeoutMillis, int maxBytes)
      throws IOException {
    int bufferOffset = 0;
    long maxTimeMillis = System.currentTimeMillis() + timeoutMillis;
    while (System.currentTimeMillis() < maxTimeMillis && bufferOffset < maxBytes) {
      int readLength = java.lang.Math.min(is.available(), maxBytes - bufferOffset);
      readLength = java.lang.Math.min(readLength, maxBytes);
      int readResult = is.read(b, bufferOffset + offset, readLength);
      if (readResult == -1) {
        break;
      }
      bufferOffset += readResult;
    }
    return bufferOffset;
  }
  /**
   * Needs resp.max >= min_bytes and rx_pending >= min_bytes. Reads in chunks of timeout_size into
   * resp.data at the running offset. A short chunk closes the link and throws 2001. min_bytes 0
   * reads nothing and sets used to 0.
   */
  int tcp_read_pending(renvora_tcp_info_t ati, int min_bytes, renvora_tcp_buffer_t buf) throws RenvoRaCommunicationError {
    renvora_tcp_buffer_t resp;
    int bytes_already_read;
    int bytes_current_transfer;
    int ret;
    bytes_already_read=0;

    if(buf==null) {
      resp=ati.resp;
    } else {
      resp=buf;
    }

    if(resp.max<min_bytes)
      throw new RenvoRaCommunicationError("memory-error: not enough room in destination memory", "Speicher-Fehler!", Language, 0);
    if(ati.rx_pending<min_bytes) {
      System.err.println("*** error: read pending ");
      throw new RenvoRaCommunicationError("memory-error: not enough room in destination memory", "Speicher-Fehler!", Language, 0);
    }
    while(min_bytes>bytes_already_read) {
      if(min_bytes>bytes_already_read+ati.timeout_size) {
        /* multiple transfers */
        bytes_current_transfer=ati.timeout_size;
      } else {
        /* last chunk, may smaller than others */
        bytes_current_transfer= min_bytes-bytes_already_read;
      }
      try  {
        ret=readInputStreamWithTimeout(ati.stream_in,resp.data,bytes_already_read,ati.timeout_ms,bytes_current_transfer);
        if(check_tcp_ret(ret, bytes_current_transfer)==1) {
          System.err.println("*** readInputStreamWithTimeout returned: " + ret + " expected " + bytes_current_transfer);
          throw new RenvoRaCommunicationError("Network timeout", "Netzwerk Timeout: ", Language, 2001);
        }
      }
      catch(IOException ex){
        System.err.println(ex.getMessage());
        return(-1);
      }
      bytes_already_read+=bytes_current_transfer;
    }
    resp.used=bytes_already_read;
    ati.rx_pending-=bytes_already_read;
    do_convert(resp);
    return(0);
  }
  /**
   * Command 50 boots the operating system; command 4 loads a process.
   */
  void renvora_tcp_boot(String filename) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(filename,50);}
  void renvora_tcp_boot(byte[] Binary) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(Binary,50);}
  void renvora_tcp_load_process(String filename) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(filename,4);}
  void renvora_tcp_load_process(byte[] Binary) throws IOException, RenvoRaCommunicationError {boot_or_loadprocess(Binary,4);}
  
  void boot_or_loadprocess(String filename, int command) throws IOException, RenvoRaCommunicationError {
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();
    req.max=0;
    req.used=0;
    req.do_convert=0;
    req.data=null;
    init_ati(command);
    FileInputStream fis= new FileInputStream(filename);
    // available() is taken as the file size.
    byte[] Binary=new byte[fis.available()];
    fis.read(Binary);
    fis.close();
    // An empty file sends nothing, though init_ati has already reset the request state.
    if(Binary.length==0) return; // empty file
    req.data=Binary;
    req.max=req.used=Binary.length;
    if(tcp_write_request(ati, req)==-1) {
      check_tcp_ret(0, 1);
      return;
    }
    // The response carries debug text, so its bytes stay unconverted.
    ati.resp.do_convert=0;	/* for debug text */
    tcp_read_response(ati, 0, null);
  }
  
  void boot_or_loadprocess(byte[] Binary, int command) throws IOException, RenvoRaCommunicationError {
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();
    req.max=0;
    req.used=0;
    req.do_convert=0;
    req.data=null;
    init_ati(command);
    if(Binary.length==0) return; // empty file
    req.data=Binary;
    req.max=req.used=Binary.length;
    if(tcp_write_request(ati, req)==-1) {
      check_tcp_ret(0, 1);
      return;
    }
    ati.resp.do_convert=0;	/* for debug text */
    tcp_read_response(ati, 0, null);
  }

  /**
   * Command 0 sends four int32 values and receives four. to_values[0] selects the subcommand (2
   * start, 3 stop, 14 clear). Values are stored in host order; do_convert 1 swaps them on send and
   * do_convert 2 swaps the reply back.
   */
  void command_4p4(int to_values[], int[] from_values) throws RenvoRaCommunicationError {
    renvora_tcp_buffer_t req= new renvora_tcp_buffer_t();
    renvora_tcp_buffer_t resp= new renvora_tcp_buffer_t();
    /* send 4 int32  receive 4 uint32 data */
    req.max=4*4;
    req.used=4*4;
    req.do_convert=1;
    req.data=new byte[16];
    setInteger(req.data, 0, to_values[0]);
    setInteger(req.data, 4, to_values[1]); // int32 #1
    setInteger(req.data, 8, to_values[2]); // int32 #2
    setInteger(req.data, 12, to_values[3]); // int32 #3

    resp.max=4*4;
    resp.used=0;
    resp.do_convert=2;	// uint32
    resp.data=new byte[16];

    // Runs after the buffers are built; it resets ati.req.used to 0, so the header carries no
    // extra payload and only req follows it.
    init_ati(0);

    // send
    if(tcp_write_request(ati, req)==-1) return;
    // receive
    if(tcp_read_response(ati, 4*4, resp)==-1) return;

    // copy the result
    from_values[0]=extractInt(resp.data, 0); // uint32
    from_values[1]=extractInt(resp.data, 4); // int32 -> uint32 ADBasic cardinal
    from_values[2]=extractInt(resp.data, 8); // int32 -> uint32 ADBasic cardinal
    from_values[3]=extractInt(resp.data, 12); // int32 -> uint32 ADBasic cardinal
  }

  void renvora_tcp_start_process(int processnumber) throws RenvoRaCommunicationError {
    int[] from_values=new int[4];
    int[] to_values={2,processnumber,0,0}; // start
    command_4p4(to_values,from_values);
  }
  void renvora_tcp_stop_process(int processnumber) throws RenvoRaCommunicationError {
    int[] from_values=new int[4];
    int[] to_values={3,processnumber,0,0}; // stop
    command_4p4(to_values,from_values);
  }
  void renvora_tcp_clear_process(int processnumber) throws RenvoRaCommunicationError {
    int[] from_values=new int[4];
    int[] to_values={14,processnumber,0,0}; // clear
    command_4p4(to_values,from_values);
  }

}
