package de.renvora.driver;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * One RenvoRa device, reached over UDP through ds or over TCP. Every public operation switches on
 * renvora_tcp_or_udp(): 0 runs the TCP path, 2 runs the UDP path, and any other value throws error
 * 2000. The optional listener adl gets an enter at the start of each call and a matching leave on
 * exit.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants 
{
	// connection-specific variables
	private final DatagramSocket ds;
	private final InetAddress Connection;
	/**
	 * This is the number of consecutive confirmation timeouts tolerated while loading a process.
	 */
	final int AllowedErrors;
	final int DataBlockSize;
	
	RenvoRaDebugListener adl=null;
	
	/**
	 * A value of 1 selects the English text of IllegalArgumentException messages, and any other
	 * value selects the German text. It is also passed to every RenvoRaCommunicationError.
	 */
	int Language=1;
	
	volatile int version;
	
	/**
	 * ati.processortype -1 means the type has not been read yet, and loadProcessFile then fetches
	 * it once.
	 */
	volatile renvora_tcp_info_t ati;  
  	/**
	 * Get the length of a global data-array or FIFO.
	 * A length of 0 is reported as an error.
	 * @param DataNr Array- or Fifo-ID
	 * @return the length reported by the device
	 */
	public synchronized int getDataLength(int DataNr) throws RenvoRaCommunicationError
	{
	    int RetVal=0;
	    
        if(adl!=null) adl.enter("getDatalength ("+DataNr+")");
        switch(renvora_tcp_or_udp()) 
        {
            case 0: // TCP
                RetVal = renvora_tcp_get_data_length(DataNr);
                break;

            case 2: // UDP
                
                // Values[2] and Values[3] stay 0 for this request.
                int[] Values=new int[4];
                Values[0]=11;
                Values[1]=DataNr;
                // no data for Values[3];
                
                RetVal = standardCall(0,Values,8,
                    "Unable to determine length of DATA_"+DataNr+".",
                    "length of DATA_"+DataNr,
                    "Kann  Länge von DATA_"+DataNr+" nicht bestimmen",
                    "Länge von DATA_"+DataNr,false,null); 
   
		        // Only the UDP path treats a zero length as failure (error 100). The TCP result is
		        // returned unchanged.
		        if (RetVal==0) 
		        {
		            if (adl!=null) {adl.message("Datalength == 0 -> RenvoRaCommunicationError",1); adl.leave();}
		            throw new RenvoRaCommunicationError("Unable to determine length of DATA_"+DataNr+".",
		                "Kann Länge von DATA_"+DataNr+" nicht bestimmen."
		                ,Language,100);
		        }
		        break;
		    default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
        }            
        if (adl!=null) adl.leave();

		return RetVal;		
	}
	/**
	 * Start a process on the device.
	 * @param ProcessNo Process to be started.
	 */
	public synchronized void startProcess(int ProcessNo) throws RenvoRaCommunicationError
	{
    	if (adl!=null) adl.enter("startProcess ("+ProcessNo+")");
			
        switch(renvora_tcp_or_udp()) {
            case 0:
                renvora_tcp_start_process(ProcessNo);
                break;
            case 2: 
                
                int[] Values=new int[4];
                Values[0]=2;
                Values[1]=ProcessNo;
                Values[2]=0; // no data for Values[3];

                standardCall(0,Values,4,
                    "Cannot start process "+ProcessNo,
                    "starting process "+ProcessNo,
                    "Kann Prozess "+ProcessNo+" nicht starten",
                    "Starten von Prozess "+ProcessNo,false,null);
                break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
        }
        if (adl!=null) adl.leave();
    }
    /**
	 * Loads a Binaries-file to the Device.
	 *
	 * The file must be named <name>.T<x><n>, where <x> identifies the
	 * processor type and <n> the process number. The processor
	 * character is checked against the processor type of the device.
	 * @param FileName Filename with Path of Binaries-file ("process
	 * 	file") to be sent to the RenvoRa.
	 */
	public synchronized void loadProcessFile (final String FileName)  throws IOException, RenvoRaCommunicationError
	{
		// On RenvoRa-X the 'T' of the extension sits one place further from the end of the name.
		int t_pos=3;
		if((is_adwinx(version))) t_pos=4; 
		if (adl!=null) adl.enter("loadProcess ("+FileName+")");
			
		// check file extension
		char c = (FileName==null || FileName.length()<4) ? 0 : FileName.charAt(FileName.length()-t_pos);
		
		if (FileName==null || FileName.length()<4
		    || (c!='T' && c!='t'))
		{
		    if (adl!=null) adl.leave();
		    throw new RenvoRaCommunicationError("Filename "+FileName+
					" not in ADBasic executable file format "+
					"(<fffff>.T<x><n> - <fff> = program name, <x> "+
					"= processor, <n> = process no.)",
					"Dateiname "+FileName+" nicht im Format "+
					"für ADBasic Binärdateien "+
					"(<fffff>.T<x><n> - <fffff> = Programmname, <x> "+
					"= Prozessor, <n> = Prozessnummer",
					Language,202);
		}
		else
		{
		    // The processor character is always read at length-2, whatever t_pos is. Only '0'-'9',
		    // 'A'-'E' and 'a'-'e' pass. For "prog.T91" this character is '9'.
		    int FileProcID = FileName.charAt(FileName.length()-2);
		    if (!((FileProcID >=48 && FileProcID <=57)   // 0-9
				  || (FileProcID >=65 && FileProcID <=69)  // A-E
				  || (FileProcID >=97 && FileProcID <=101) // a-e
				     ))
			{
			    if (adl!=null) adl.leave();
			    throw new RenvoRaCommunicationError("Filename "+FileName+
					" not in ADBasic executable file format "+
					"(<fffff>.T<x><n> - <fff> = program name, <x> = processor, <n> = process no.)",
					"Dateiname "+FileName+" nicht im Format "+
					"für ADBasic Binärdateien (<fffff>.T<x><n> - <fffff> = Programmname, <x> = Prozessor, <n> = Prozessnummer",
					Language,202);
			}
			else
			{
			    // get processor type if unknown
			    if(ati.processortype==-1) ati.processortype = getProcessorType();
			    // check file extension and processor type
			    switch(ati.processortype)
			    {
			        // Only processor types 8, 9, 1010, 1011 and 1012 are checked against the file.
			        // Any other value lets every character that passed the range check through.
			        case 8: 
			            if(!(FileProcID == '8')) 
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            break;
			        case 9: 
			            if(!(FileProcID == '9')) 
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            break;
			        case 1010: 
			            if(!(FileProcID == 'A' || FileProcID == 'a')) 
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            break;
			        case 1011: 
			            if(!(FileProcID == 'B' || FileProcID == 'b'))
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            break;
			        case 1012:
			            if(!(FileProcID == 'C' || FileProcID == 'c')) 
			                throw new RenvoRaCommunicationError("ADbasic-file is for another processor-type!","ADbasic-Binärdatei ist für den falschen Prozessor!",Language,205);
			            break;
			        default: break;
			    }// switch(ati.processortype)
			}// else
		} // else
						
						
		switch(renvora_tcp_or_udp()) 
        {
            case 0:
                renvora_tcp_load_process(FileName);
                break;
            case 2:
			    // read file into byte array
			    FileInputStream fis = new FileInputStream(FileName);
                byte [] Binary = new byte[fis.available()];
                fis.read(Binary);
                fis.close();
                // An empty file is not sent to the device.
                if (Binary.length==0) return;

                loadProcessArray(Binary, FileName);
                break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}        
		if (adl!=null) adl.leave();
	}	
	/**
	 * Loads a Process-Code contained in a byte-array to the RenvoRa device.
	 * @param process byte-array containing the process to be sent to the RenvoRa
	 * @param fileName name of the binary file that has been read into the array, used in messages.
	 */
	public synchronized void loadProcessArray(byte[] process, final String fileName)
	    throws RenvoRaCommunicationError, IOException
	{
        if (adl!=null) adl.enter("loadProcessArray (byte[], \""+fileName+"\")");

        switch(renvora_tcp_or_udp()) 
        {
            case 0: // TCP
                renvora_tcp_load_process(process);
                break;
            case 2: // UDP

                // buffer for the confirmation packet
                byte[] ConfirmationData = new byte[32];
                DatagramPacket ConfPacket = new DatagramPacket(ConfirmationData, ConfirmationData.length);

                // program request data
                int[] requestIndex = new int[1];
			    int[] Values=new int[4];
			    Values[0]=0;
			    // The block size travels in the upper 16 bits of Values[1], and the lower 16 bits
			    // stay 0. For example, DataBlockSize 1024 gives 0x04000000. Values[3] carries the
			    // total byte count of the process.
			    Values[1]=(DataBlockSize<<16);
                Values[2]=9;
                Values[3]=process.length;
                
		        // Holding the socket's own lock across the setup call, the data transfer and the
		        // confirmation read keeps these three steps together as one exchange for any code
		        // that also locks ds. The instance lock alone does not give that.
		        synchronized(ds) 
		        {
			        // send start and set up receiver.
                    standardCall(4,Values,4, // setup
				        "Cannot start loading process "+fileName,
                        "loading process "+fileName,
				        "Kann nicht damit beginnen, Prozess "+fileName+" zu laden",
				        "Laden von Prozess "+fileName, false,requestIndex);

			        // start datafield transfer object to transmit the data in plain UDP
			        DataFieldTransfer dft = new DataFieldTransfer(Connection,ds,this);
                    // This passes on the index that the setup standardCall wrote into
                    // requestIndex, so the setup call has to run first.
                    dft.send(process.length,process,"Process "+fileName,requestIndex[0]);

			        // wait for the confirmation packet
			        int TimeoutsOccured=0;
			        // The loop runs until one packet arrives. A successful receive resets the
			        // counter to 0, which ends the loop. Only consecutive timeouts count, so with
			        // AllowedErrors 3 the fourth timeout in a row throws error 2001.
			        do
			        {
			            try 
			            {
                            ds.receive(ConfPacket);
                            TimeoutsOccured=0;
                        } 
                        catch(SocketTimeoutException ste) 
                        {
                            if (adl!=null) adl.message("Timeout when receiving confirmation...",50);
                            TimeoutsOccured++;
                            if (TimeoutsOccured>AllowedErrors) 
                            {
                                if (adl!=null) {adl.message("Too many timeouts -> RenvoRaCommunicationError...",1); adl.leave();}
                                throw new RenvoRaCommunicationError("Process could not be loaded, "+ste.getMessage(),
                                    "Prozess konnte nicht geladen werden, "+ste.getMessage(),Language,2001);
                            }
                        }	        		        
			        } while(TimeoutsOccured>0);
		        }

		        // The first int of the confirmation is the result, where 0 means loaded. -35
		        // becomes error 205, -100 becomes error 150, and any other value is thrown with
		        // itself as the error number.
		        if(extractInt(ConfirmationData,0)!=0)
                {
                    if (adl!=null) {adl.message("Errorcode "+extractInt(ConfirmationData,0)+" -> RenvoRaCommunicationError",1); adl.leave();}
			        // load error because of processorversion error (file for other processor type)?
			        if((extractInt(ConfirmationData,0)==-35))
				        throw new RenvoRaCommunicationError("The binary file has been built for different processor","Die Binaerdatei wurde fuer einen anderen Prozessor erzeugt",Language,205);
			        if((extractInt(ConfirmationData,0)==-100))
				        throw new RenvoRaCommunicationError("Not enough memory or memory damaged","Nicht genug Speicher frei oder Speicher beschädigt",Language,150);
			        throw new RenvoRaCommunicationError("Error "+extractInt(ConfirmationData,0)+" occured after loading "+fileName+".","Fehler "+extractInt(ConfirmationData,0)+" nach dem Laden von "+fileName+" aufgetreten",Language,extractInt(ConfirmationData,0));
		        }
                break;
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		// leaving method
		if (adl!=null) adl.leave();
	}

    /**
     * Versions 400 to 499 count as RenvoRa-X, so 450 does and 500 does not.
     */
    public boolean is_adwinx(int version) {
        return (version >= 400 && version < 500);
    }
    
	/**
	 * Sends byte-values to a Global data-array on the RenvoRa. The
	 * destination array must be of a byte type.
	 *
	 * If DataContents are longer than Count only the first Count data
	 * are taken. If the array is too short, an IllegalArgumentException
	 * is thrown.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataByteRenvoRaX
		(final int DataNr, final byte []DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		// Only destination types 8 and 1 are accepted. The bytes go out with transfer type 1 and
		// without a TCP/UDP switch.
		if (adl!=null) adl.enter("setDataByte ("+DataNr+", <int[]>, "+IndexFirst+", "+Count+")");

		// A Count of 0 or less is rejected, as is one larger than the array, so at least one value
		// is always sent. The last device index is inclusive: IndexFirst 1 with Count 10 writes
		// indices 1 to 10.
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The passed array is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		// check array type, at the moment array type must me the same as the dest one
        int DestType = getDataType(DataNr);
                
        // error checking if operation is valid (data and fifo must have a compatible type)
        if (!(DestType == 8 || DestType == 1))
		{
		    if (adl!=null) adl.leave();
		    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
		}
		else setData(DataContents,DataNr,IndexFirst,IndexFirst+Count-1,1);

		if (adl!=null) adl.leave();		
	}
	/**
	 * Sends 32-bit integer-values to a Global data-array on the RenvoRa.
	 *
	 * If DataContents are longer than Count only the first Count data
	 * are taken. If the array is too short, an IllegalArgumentException
	 * is thrown.
	 *
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataInt(final int DataNr, final int []DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataInt ("+DataNr+", <int[]>, "+IndexFirst+", "+Count+")");

		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The passed array is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) 
		{
	        case 0: // TCP
			    renvora_tcp_set_data_or_fifo_int32(DataNr, DataContents, IndexFirst, Count, 0); break;
		    case 2: // UDP

			    // check array type, at the moment array type must me the same as the dest one
                int DestType = getDataType(DataNr);

                // type 4 is handled like type 3
                if(DestType==4) DestType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (!(DestType >= 3 && DestType <= 6))
				{
				    if (adl!=null) adl.leave();
				    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
				}
				else 
				{	
					// Each value takes four bytes. Type 4 was folded into 3 above, so DestType is
					// 3, 5 or 6 here.
					byte []DataBytes = new byte[Count*4];

					switch(DestType) 
					{
						// DataInt
						case 3:
						case 6:
							// Types 3 and 6 receive the int bit pattern unchanged.
							for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,DataContents[n]);
							break;
						// DataFloat
                        case 5:
					        // The int is first widened to float, so values above 2^24 can round:
					        // 16777217 is sent as 16777216.
					        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits(DataContents[n]));
					        break;
					    default: break;
					// switch(DestType)
					}
					// RenvoRa-X sends transfer type 0, or 3 for destination type 6. Other devices
					// always use 3.
					if (is_adwinx(version))
					{
					    int type = 0;
					    if (DestType == 6) type = 3;
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
					}
					else
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,3);
				}
			    break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}
    /**
	 * Sends 64-bit integer-values to a Global data-array.
	 *
	 * If DataContents is longer than Count, then only the first Count
	 * values will be taken. If the array is too short, an
	 * IllegalArgumentException is thrown.
	 *
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataLong(final int DataNr, final long[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataLong ("+DataNr+", <int[]>, "+IndexFirst+", "+Count+")");
			
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The passed array is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) {
		    case 0: // TCP
			{
				// convert to a temporary int array
				int[] tmp = new int[Count];
		        // The TCP path always sends 32-bit values, built in a temporary int array of
		        // length Count.
		        convert_data_from_long_to_int(DataContents,tmp,Count);
			    renvora_tcp_set_data_or_fifo_int32(DataNr, tmp, IndexFirst, Count, 0);	
			} break;
		    case 2: // UDP

			    // check array type, at the moment array type must me the same as the dest one
                int DestType = getDataType(DataNr);

                // type 4 is handled like type 3
                if(DestType==4) DestType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (!(DestType >= 3 && DestType <= 7))
				{
				    if (adl!=null) adl.leave();
				    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
				}
				else 
				{	
					byte []DataBytes;	
					
					// Types 6 and 7 get eight bytes per value, and the others get four.
					if (DestType==6 || DestType==7) DataBytes = new byte[Count*8];
					else DataBytes = new byte[Count*4];

					switch(DestType) 
            		{
            			// DataInt && DataLong
            			case 3:
            			case 6:
            				// The cast keeps only the low 32 bits, so 0x100000005L is sent as 5.
            				for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,(int)DataContents[n]);
            				break;
            			// DataFloat
                        case 5:
    					        // A long widened to float keeps only 24 bits of precision, so
    					        // large values are rounded.
    					        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits(DataContents[n]));
    					        break;
                        case 7:
						        // Type 7 carries the full 64-bit value in eight bytes per entry.
						        for(int n=0;n<Count;n++) setLong(DataBytes,n*8,DataContents[n]);
						        break;
            			default: break;
            		}			
					// RenvoRa-X sends transfer type 0, or 3 for destination type 6. Other devices
					// always use 3.
					if (is_adwinx(version))
					{
		        		int type = 0;
                        if (DestType==6) type = 3;
            			setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
					}
					else
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,3);
				}
				break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}
	/**
	 * Sends single precision float-data to a Global data-array.
	 *
	 * If DataContents is longer than Count, then only the first Count
	 * values will be taken. If the array is too short, an
	 * IllegalArgumentException is thrown.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataFloat(final int DataNr, final float[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataFloat ("+DataNr+", <float []>, "+IndexFirst+", "+Count+")");
		
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The array passed is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) {
		    case 0: // TCP
			    renvora_tcp_set_data_or_fifo_float(DataNr, DataContents, IndexFirst, Count, 0);
			    break;
		    case 2: // UDP
			    // check array type, at the moment array type must me the same as the dest one
                int DestType = getDataType(DataNr);

                // type 4 is handled like type 3
                if(DestType==4) DestType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (!(DestType >= 3 && DestType <= 6))
				{
				    if (adl!=null) adl.leave();
				    throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
				}
				else 
				{	
					byte []DataBytes = new byte[Count*4];	

                    // Types 5 and 6 receive the float's bit pattern. Type 3 receives the value
                    // truncated toward zero, so 2.9f becomes 2 and -2.9f becomes -2.
                    if(DestType==5 || DestType==6)
                    {
                        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits(DataContents[n]));
                    }
                    else
                    {
                        for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,(int)DataContents[n]);
                    }
					// RenvoRa-X sends transfer type 0, or 5 for destination type 6. Other devices
					// always use 5.
					if (is_adwinx(version))
					{
					    int type = 0;
					    if (DestType == 6) type = 5;
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
					}
					else
					    setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,5);
				}
			    break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}
	/**
	 * Sends double-precision float-values to a Global data-array.
	 *
	 * If DataContents is longer than Count, then only the first Count
	 * values will be taken. If the array is too short, an
	 * IllegalArgumentException is thrown.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataDouble(final int DataNr, final double[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataDouble ("+DataNr+", <double []>, "+IndexFirst+", "+Count+")");
		
		if (Count<=0 || Count>DataContents.length) 
		{
		    if (adl!=null) adl.leave();
		    throw new IllegalArgumentException(
			Language==1 ?
			"The array passed is too small for the given range" : 
			"Das übergebene Array ist zu klein für den angegebenen Bereich");
		}

		switch(renvora_tcp_or_udp()) {
		    case 0: // TCP
			    renvora_tcp_set_data_or_fifo_double(DataNr, DataContents, IndexFirst, Count, 0);
			    break;
		    case 2: // UDP
		        // Only RenvoRa-X takes doubles directly. Other devices get the values narrowed to
		        // float and sent through setDataFloat, which repeats the Count check and the type
		        // lookup and does its own enter/leave on the listener. The nested call is allowed
		        // because synchronized locks are reentrant.
		        if (is_adwinx(version))
                    setDataDoubleRenvoRaX(DataNr, DataContents, IndexFirst, Count);
		        else
                {   // create a buffer for single-precision floats and convert to then call setDataFloat
                    // Narrowing keeps only about 7 significant digits, so 0.1 is sent as the
                    // nearest float to it.
                    float[] fdata = new float[Count];
                    convert_data_from_double_to_float(DataContents,fdata,Count);
                    setDataFloat(DataNr,fdata,IndexFirst,Count);
		        }
			    break;
			default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
		}
		if (adl!=null) adl.leave();		
	}
	/**
	 * Sends double-precision float-values to a Global data-array,
	 * converted to the type of the destination array.
	 * @param DataNr Number of data-array on the RenvoRa.
	 * @param DataContents Data-array sent to RenvoRa.
	 * @param IndexFirst Index of array on RenvoRa, where the array is to be
	 * put.
	 * @param Count Amount of data to be sent to the RenvoRa.
	 */
	public synchronized void setDataDoubleRenvoRaX(final int DataNr, final double[] DataContents, final int IndexFirst, final int Count)
		throws RenvoRaCommunicationError
	{
		if (adl!=null) adl.enter("setDataFloat ("+DataNr+", <float []>, "+IndexFirst+", "+Count+")");

		// check array type, at the moment array type must me the same as the dest one
        int DestType = getDataType(DataNr);

        // type 4 is handled like type 3
        if(DestType==4) DestType = 3;

		byte []DataBytes;
		
		switch(DestType)
		{
		    case 3:
				DataBytes = new byte[Count*4];
				// The cast truncates toward zero and saturates, so 2.9 becomes 2, 1e10 becomes
				// 2147483647, and NaN becomes 0.
				for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,(int)DataContents[n]);
				break;
		    case 5:
				DataBytes = new byte[Count*4];
				for(int n=0;n<Count;n++) setInteger(DataBytes,n*4,Float.floatToIntBits((float)DataContents[n]));
				break;
			case 6:
				DataBytes = new byte[Count*8];
				convert_data_from_double_to_stream(DataContents,DataBytes,Count);
				break;
            // Any destination type other than 3, 5 or 6 (with 4 already folded into 3) is rejected
            // with error 100 before anything is sent.
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Data ist too small","Data zu klein",Language,100);				
		}

		// RenvoRa-X sends transfer type 0, or 6 for a double destination. The other branch always
		// passes 5.
		if (is_adwinx(version)) 
		{
		    int type = 0;
            if (DestType==6) type = 6;
            setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,type);
		}
        else
            setData(DataBytes,DataNr,IndexFirst,IndexFirst+Count-1,5);
        if (adl!=null) adl.leave();		
	}
	/**
	 * Get integer data from a FIFO.
	 * @param FifoNr Number of the FIFO to be read.
	 * @param Count Number of values to be read from FIFO.
	 * @return An array of the read values.
	 */
	public synchronized int[] getFifoInt (final int FifoNr, final int Count)
		throws RenvoRaCommunicationError
	{
		int idata[];

		if (adl!=null) adl.enter("getFifoInt ("+FifoNr+", "+Count+")");
		
        switch(renvora_tcp_or_udp()) 
        {
            case 0:
                idata = new int[Count];
                renvora_tcp_get_data_or_fifo_int32(FifoNr,idata,1,Count,1);
                break;

            case 2: 
                // check array type, at the moment array type must me the same as the dest one
                int SourceType = getDataType(FifoNr);

                // type 4 is handled like type 3
                if(SourceType==4) SourceType = 3;

                // error checking if operation is valid (data and fifo must have a compatible type)
                if (SourceType >= 3 && SourceType <= 6)
                {
                    // array fits, so do the transfer
                    DataToIntArray dtia = new DataToIntArray(Count,SourceType);
                    // RenvoRa-X reads with type 0, or 6 for source type 6. Other devices pass the
                    // source type itself.
                    if (is_adwinx(version))
                    {
                        int type = 0;
                        if (SourceType == 6) type = 6;
                        readFifo(FifoNr,Count,dtia,type);
					}
                    else
                        readFifo(FifoNr,Count,dtia,SourceType); 
                    if (adl!=null) adl.leave();
                    // The UDP path returns here with the values already converted according to
                    // SourceType.
                    return dtia.getArray(); // Daten sind aufbereitet        
                }
                else
                {
                    throw new RenvoRaCommunicationError("Fifo ist too small","Fifo zu klein",Language,102);
                }
            default:
                if (adl!=null) adl.leave();
                throw new RenvoRaCommunicationError("Network-error!","Netzwerk-Fehler!",Language,2000);
        }// switch   
            
		// Only the TCP path reaches this point.
		if (adl!=null) adl.leave();		
		return idata;		
	}
}
