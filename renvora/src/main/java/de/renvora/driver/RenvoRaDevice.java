package de.renvora.driver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The RenvoRaDevice class provides the functionality for most access to RenvoRa devices over the
 * RenvoRa driver.
 * <p>
 * This class should normally be used, because the access to several systems is supported and Fifos
 * and arrays can be transferred by direct copy. Communication with individual devices only
 * by UDP can be implemented using the RenvoRaDirectDevice class.
 */
public class RenvoRaDevice {

    /** Constant for English */
    public static final int LANGID_ENGLISH = 1;

    /** Constant for German */
    public static final int LANGID_GERMAN = 2;

    /** Constant for the System's default language */
    public static final int LANGID_SYSDEFAULT = 0;
    /**
     * The device table is static, so all instances in the JVM share it, including those made by
     * Get_Copy. Keys are autoboxed Integer device numbers and values are Dev entries. Every access
     * synchronizes on the map itself.
     */
    private static final java.util.HashMap Devices = new java.util.HashMap(); //key=Integer

    /**
     * LangID holds only LANGID_ENGLISH or LANGID_GERMAN. Messages are English when it equals
     * LANGID_ENGLISH and German otherwise.
     */
    private int LangID = LANGID_ENGLISH;
    /**
     * nm is the named mutex for CurrentDeviceNo. It exists only while UseFileLocks is true and a
     * device has been selected.
     */
    private NamedMutex nm = null;
    /**
     * The value 0 means no device is selected. Every device call checks this first and throws
     * error 0.
     */
    private int CurrentDeviceNo = 0;
    /**
     * add stays null until the first successful Set_DeviceNo and is replaced on every later call.
     */
    private RenvoRaDirectDevice add = null;
    private boolean UseFileLocks=false;

    /**
     * Creates a new empty RenvoRaDevice Object
     */
    public RenvoRaDevice() {
        try {
           // getISO3Language throws MissingResourceException when the locale has no three-letter
           // code. German is chosen only for "deu"; every other case, including that exception,
           // gives English.
           if (java.util.Locale.getDefault().getISO3Language().compareTo("deu")==0) LangID = LANGID_GERMAN;
           else LangID = LANGID_ENGLISH;
        } catch (java.util.MissingResourceException ex) {
           LangID = LANGID_ENGLISH;
        }
    }

    /**
     * Adds an entry to the device table.
     * To work with a device, it is necessary to add a corresponding entry here.
     * This method is identical with the method
     * <pre>
     * void Add_Entry(int DeviceNo, java.net.InetAddress IP, String Password, int Timeout,int HostLink, int Port)
     * </pre>
     * however, Timeout is automatically used for the communication and several other parameters
     * useful for practice are selected.
     * There are especially the last two parameters of the previous function that should generally
     * remain the selected values.
     * Therefore one generally only needs this function.
     *
     * @param DeviceNo The device number of the desired device; must be > 0.
     * @param IP Either the IP address of the device (if the HostLink address is 0)
     *  or the address of the computer to which the device is connected over USB (if the HostLink address is != 0)
     *  @param Password The password to access the device for the TCP-Port 1011. If left empty or null, access to the TCP-Port will simply be denied by RenvoRa. Passwords contain a maximum of 15 characters (NOT including the null character)
     * @param HostLink If the device is addressed either directly over the IP address or indirectly over a second RenvoRa reachable by USB, then the HostLink address is necessary (for indirect addressing).
     * @param Port The UDP-Port to be used (default = 1001).
     */

    public void Add_Entry(int DeviceNo, java.net.InetAddress IP, String Password, int HostLink, int Port) {
       // This uses 1000 ms for both timeouts, 3 allowed errors, a 100 ms wait time and block size
       // 5. The 20 passed as NumWaits is replaced by 10000000.
       Add_Entry(DeviceNo,IP,Password,1000,1000,3,20,100,5,HostLink,Port);
    }

    /**
     * Adds an entry to the device table.
     * To work with a device, it is necessary to add a corresponding entry here.
     * Timeout is used both as command timeout and as ADTimeout; several other parameters
     * useful for practice are selected.
     *
     * @param DeviceNo The device number of the desired device; must be > 0.
     * @param IP Either the IP address of the device (if the HostLink address is 0)
     *  or the address of the computer to which the device is connected over USB (if the HostLink address is != 0)
     *  @param Password The password to access the device for the TCP-Port 1011. If left empty or null, access to the TCP-Port will simply be denied by RenvoRa. Passwords contain a maximum of 15 characters (NOT including the null character)
     * @param Timeout The maximum time to wait in milliseconds for all requests.
     * @param HostLink If the device is addressed either directly over the IP address or indirectly over a second RenvoRa reachable by USB, then the HostLink address is necessary (for indirect addressing).
     * @param Port The UDP-Port to be used (default = 1001).
     */

    public void Add_Entry(int DeviceNo, java.net.InetAddress IP, String Password, int Timeout,int HostLink, int Port) {
       // This uses the same defaults as the shorter overload, except that Timeout serves as both
       // the command timeout and ADTimeout.
       Add_Entry(DeviceNo,IP,Password,Timeout,Timeout,3,20,100,5,HostLink,Port);
    }

    /**
     * Adds an entry to the device table.
     * To work with a device, it is necessary to add a corresponding entry here.
     * @param DeviceNo The device number of the desired device; must be > 0.
     * @param IP Either the IP address of the device (if the HostLink address is 0)
     *  or the address of the computer to which the device is connected over USB (if the HostLink address is != 0)
     *  @param Password The password to access the device for the TCP-Port 1011. If left empty or null, access to the TCP-Port will simply be denied by RenvoRa. Passwords contain a maximum of 15 characters (NOT including the null character)
     * @param Timeout The maximum time to wait for an answer when a command is transferred.
     * @param ADTimeout specifies the maximum time in ms that the software can take to read and write to the RenvoRa.
     * @param AllowedErrors specifies how many errors should remain or be allowed without the message being repeated, e.g. if there are clearly errors during transmission.
     * @param NumWaits ignored; 10000000 is always used.
     * @param WaitTime specifies how often and in which interval waiting should always occur, (in ms) and thus how much time the software may take to read and write to the RenvoRa.
     * @param Blocksize specifies the size of the package that is sent.
     * @param HostLink If the device is addressed either directly over the IP address or indirectly over a second RenvoRa reachable by USB, then the HostLink address is necessary (for indirect addressing).
     * @param Port The UDP-Port to be used (default = 1001).
     */
    public void Add_Entry(int DeviceNo, java.net.InetAddress IP, String Password, int Timeout,int ADTimeout, int AllowedErrors, int NumWaits, int WaitTime,int Blocksize, int HostLink, int Port) throws IllegalArgumentException {
       // The check for an existing entry and the put run under one lock, so two threads cannot
       // both add the same device number.
       synchronized(Devices) {
          if (DeviceNo <= 0) throw new IllegalArgumentException("Only positive device numbers are allowed");
          // A device number that is already present throws. Call Remove_Entry first to replace its
          // settings.
          if (Devices.get(DeviceNo)!=null) throw new IllegalArgumentException("Device-No "+DeviceNo+" already exists");
          Dev d = new Dev();
          // NumWaits is always stored as 10000000, and the argument is ignored.
          d.IP=IP;d.Password=Password;d.Timeout=Timeout;d.ADTimeout=ADTimeout;d.AllowedErrors=AllowedErrors;d.NumWaits=10000000;d.WaitTime=WaitTime;d.Blocksize=Blocksize;d.Hostlink=HostLink;d.Port=Port;
          Devices.put(DeviceNo,d);
       }
    }

    /**
    * Removes an entry from the device table.
    * @param DeviceNo The Device No belonging to the entry.
    */
    public boolean Remove_Entry(int DeviceNo) {
       synchronized(Devices) {
          // Removing an entry does not touch a device that some instance has already selected.
          // That instance keeps its connection object until Set_DeviceNo is called again.
          return Devices.remove(DeviceNo)!=null;
       }
    }

    /**
     * Specifies, if the Mutexes and Semaphores should be used that control access on the local computer.
     * @param use true = use Mutexes/Semaphores, false = don't do that
     */
    public void Use_FileLocks(boolean use) throws RenvoRaCommunicationError {
       // Turning locks off closes and drops the mutex. Turning them on creates a mutex only when a
       // device is already selected; otherwise Set_DeviceNo creates it. This keeps nm non-null
       // whenever locks are on and a device is selected.
       UseFileLocks = use;
       if (!UseFileLocks && nm!=null) {
          nm.close();nm=null;
       } else if (UseFileLocks && nm==null && CurrentDeviceNo>0) nm = new NamedMutex(CurrentDeviceNo,LangID);
    }

    /**
    * Sets the language of the error messages
    * @param LangID one of the RenvoRaDevice constants
    */
    public void Set_Language(int LangID) {
       try {
          // Any value other than the two language constants, including LANGID_SYSDEFAULT, falls
          // back to the default locale as in the constructor.
          if (LangID==RenvoRaDevice.LANGID_GERMAN || LangID==RenvoRaDevice.LANGID_ENGLISH) this.LangID=LangID;
          else if (java.util.Locale.getDefault().getISO3Language().compareTo("deu")==0) this.LangID = RenvoRaDevice.LANGID_GERMAN;
          else this.LangID = RenvoRaDevice.LANGID_ENGLISH;
       } catch (java.util.MissingResourceException ex) {
          this.LangID = RenvoRaDevice.LANGID_ENGLISH;
       }
       // The connection object keeps its own copy of the language, so it has to be updated here as
       // well.
       if (add!=null) add.Language=this.LangID;
    }

    /**
    * Returns an array with the device numbers defined.
    */
    public int[] Get_Known_DeviceNo() {
       synchronized(Devices) {
          // The order follows HashMap iteration and is unspecified. The key set and the size are
          // read under the same lock, so they match.
          Object keys[] = Devices.keySet().toArray();
          int res[] = new int[Devices.size()];
          for (int i = 0;i<res.length;i++) {
             res[i] = (Integer)keys[i];
          }
          return res;
       }
    }

    /**
    * Selects the device with the desired device number.
    * If no device with this device number is in the device list, an IllegalArgumentException error is generated.
    * @param DeviceNo Device number of the device
    */
    public void Set_DeviceNo(int DeviceNo) throws RenvoRaCommunicationError {
       // The whole selection runs while holding the device table lock, so a concurrent Add_Entry
       // or Remove_Entry waits until it is done.
       synchronized(Devices) {
          Dev d = (Dev)Devices.get(DeviceNo);
          if (d==null) throw new IllegalArgumentException(LangID==RenvoRaDevice.LANGID_GERMAN?("Device "+DeviceNo+" nicht in der Device-Tabelle"):("Device "+DeviceNo+" is not in the device table"));
          // The mutex is tied to a device number and is only replaced when the number changes.
          // Selecting the same device again keeps the existing mutex.
          if (UseFileLocks && CurrentDeviceNo!=DeviceNo) {
             if (nm!=null) nm.close();
             nm = new NamedMutex(DeviceNo,LangID);
          }
          try {
             // The connection object is built while holding the device mutex. A SocketException
             // from it is reported as error 2000.
             if (UseFileLocks) nm.enter();
             // A new connection object is created on every call, even for the same device number.
             // Only the language is carried over to it, so a debug listener set on the old object
             // is lost.
             add = new RenvoRaDirectDevice(d.IP, d.Port, d.Password, d.AllowedErrors, d.Timeout,d.Blocksize, d.ADTimeout, d.NumWaits,d.WaitTime, d.Hostlink);
             CurrentDeviceNo=DeviceNo;
          } catch (java.net.SocketException e) {
             throw new RenvoRaCommunicationError("The socket used to communicate with the RenvoRa system could not be created ("+e.toString()+")","Der Socket, der zur Kommunikation mit dem RenvoRa-System verwendet wird, konnte nicht erstellt werden ("+e.toString()+")",LangID, 2000);
          } finally {
             if (UseFileLocks) nm.leave();
          }
          add.Language = this.LangID;
       }
    }

    /**
    * Returns the device number of the currently selected device.
    */
    public int Get_DeviceNo() {
       return CurrentDeviceNo;
    }

    /**
     * Reads a global value of a processor.
     * @param ValueNo Number of the desired value, from 1 to 80.
     * @return Value of the desired value.
     */
    public int Get_Par(int ValueNo) throws RenvoRaCommunicationError {
          // CurrentDeviceNo stays 0 until Set_DeviceNo succeeds, so this check throws error 0
          // before any lock is taken.
          if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
          // enter() is called before the try, so leave() is never called for a mutex that was not
          // entered. leave() in finally releases it even when the device call throws. nm is
          // non-null here whenever UseFileLocks is set and a device is selected. Every device
          // method below follows this pattern.
          if (UseFileLocks) nm.enter();
          int res = 0;
          try {
             res = add.getPar(ValueNo);
          } finally {
             if (UseFileLocks) nm.leave();
          }
          return res;
    }

    /**
     * Reads out a global array of type long that holds two 16-bit values per element and returns the values element for element in an array.
     * @param Array Buffer (int-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data[], which must be > 0.
     */
    public void GetData_Packed(int Index, int[] Array, int Offset, int Count) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
      // Count 0 returns at once, before the buffer or the device selection is checked, so it
      // succeeds even when no device is selected.
      if (Count==0) return;
      if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
      if (Array.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
      if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
      if (UseFileLocks) nm.enter();
      try {
         // Each packed element holds two 16-bit values. The request covers Count/2 elements, plus
         // one more when either Offset or Count is odd. Offset=1 with Count=3 needs 1+(1|1)=2
         // elements, while Offset=2 with Count=4 needs exactly 2.
         int td[] = new int[(Count/2) + (Offset%2 | Count%2)];
         // The value at Offset sits in packed element Offset/2. Offset=5 starts in element 2 and
         // takes its high half first.
         int Offset2 = Offset/2;
         // The array allocated above only fixes how many packed elements are requested. td is then
         // replaced by the array that comes back.
         td=add.getDataInt(Index,Offset2,Offset2+td.length-1);
         // Value i is taken from td[(Offset%2 & i%2)+i/2]. When Offset+i is even the element is
         // shifted left 16 and then arithmetically right 16, which gives its low half
         // sign-extended. When Offset+i is odd it is only shifted right 16, which gives its high
         // half sign-extended. Results therefore lie between -32768 and 32767. For Offset=1 and
         // Count=3 the values are the high half of td[0], the low half of td[1] and the high half
         // of td[1].
         for (int i =0;i<Count;i++) Array[i] = (td[(Offset%2 & i%2)+i/2]<<(((Offset+i+1)%2)*16))>>16;
      } finally {
         if (UseFileLocks) nm.leave();
      }
    }

    /**
     * Returns the first Count 16-bit values of a Fifo whose elements each hold two values.
     * @param Index Value block number.
     * @param Data Buffer (int-Array) for the values.
     * @param Count Number of values in Data, which must be > 0.
     */
    public void GetFifo_Packed(int Index, int[] Data, int Count) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
            if (Count==0) return;
            if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
            if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
            if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
            if (UseFileLocks) nm.enter();
            try {
               // This is Count/2 rounded up. Count=5 needs 3 packed elements, and only the low
               // half of the last one is used.
               int td[] = new int[(Count/2) + Count%2];
               td = add.getFifoInt(Index,td.length);
               // Even i takes the sign-extended low 16 bits of td[i/2] and odd i the sign-extended
               // high 16 bits, so i=0 and i=1 both come from td[0].
               for (int i =0;i<Count;i++) Data[i] = (td[i/2]<<(((i+1)%2)*16))>>16;
            } finally {
               if (UseFileLocks) nm.leave();
            }
    }

    /**
     * Determines and returns the processor type of the current device as a Hex value.
     * @return Processor type as Hex value.
     */
    public int Processor_Type() throws RenvoRaCommunicationError {
      if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
      if (UseFileLocks) nm.enter();
      int res = 0;
      try {
         res = add.getProcessorType();
      } finally {
         if (UseFileLocks) nm.leave();
      }
      return res;
    }

    /**
     * Reads out a global array of type long and returns it element for in an array.
     * @param Data Buffer (long-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data, which must be >= 0.
     */
    public void GetData_Long(int Index, int[] Data, int Offset, int Count) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
       if (Count==0) return;
       if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
       if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        int td[] = null;
        try {
           // The device is asked for elements Offset to Offset+Count-1, so Offset=1 with Count=10
           // reads elements 1 to 10. Copying into Data happens after the mutex is released.
           td=add.getDataInt(Index,Offset,Offset+Count-1);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Data,0,Count);
    }

    /**
     * Reads out a global array of type long and returns it element for element in an array.
     * This version also allows access in starting with index 1 into the int[] array, which could potentially provide more comfort.
     * @param Data Buffer (long-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data, which must be >= 0.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void GetData_Long(int Index, int[] Data, int Offset, int Count, first_pcarray_index_t pci) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
       if (Count==0) return;
       if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
       // With pci one the buffer needs Count+1 elements, because the values are copied to index 1
       // onward.
       if (Data.length<Count+pci.ordinal()) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        int td[] = null;
        try {
           td=add.getDataInt(Index,Offset,Offset+Count-1);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Data,pci.ordinal(),Count);
    }

    /**
     * Reads out a global array of type float and returns it element for element in an array.
     * @param Data Buffer (Float-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data, which must be >= 0.
     */
    public void GetData_Float(int Index, float[] Data, int Offset, int Count) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
       if (Count==0) return;
       if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
       if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        float td[] = null;
        try {
           td=add.getDataFloat(Index,Offset,Offset+Count-1);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Data,0,Count);
    }

    /**
     * Reads out a global array of type float and returns it element for element in an array.
     * This version also allows access in starting with index 1 into the float[] array, which could potentially provide more comfort.
     * @param Data Buffer (float-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data, which must be >= 0.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void GetData_Float(int Index, float[] Data, int Offset, int Count, first_pcarray_index_t pci) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
       if (Count==0) return;
       if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
       if (Data.length<Count+pci.ordinal()) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        float td[] = null;
        try {
           td=add.getDataFloat(Index,Offset,Offset+Count-1);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Data,pci.ordinal(),Count);
    }

    /**
     * Reads out a global array of type double and returns it element for element in an array.
     * @param Data Buffer (Double-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data, which must be >= 0.
     */
    public void GetData_Double(int Index, double[] Data, int Offset, int Count) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
       if (Count==0) return;
       if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
       if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        double td[] = null;
        try {
           td=add.getDataDouble(Index,Offset,Offset+Count-1);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Data,0,Count);
    }

    /**
     * Reads out a global array of type double and returns it element for element in an array.
     * This version also allows access in starting with index 1 into the double[] array, which could potentially provide more comfort.
     * @param Data Buffer (double-Array) for the values.
     * @param Index Value block number.
     * @param Count Number of values in Data, which must be >= 0.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void GetData_Double(int Index, double[] Data, int Offset, int Count, first_pcarray_index_t pci) throws RenvoRaCommunicationError,IllegalArgumentException,IndexOutOfBoundsException {
       if (Count==0) return;
       if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
       if (Data.length<Count+pci.ordinal()) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        double td[] = null;
        try {
           td=add.getDataDouble(Index,Offset,Offset+Count-1);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Data,pci.ordinal(),Count);
    }

    /**
     * Writes a global array of type long. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!).
     * In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Data Buffer (long-Array) for the values. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!). In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Index value block number. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!) and in this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Count Number of values or the number of elements to be taken from the Data[] field, which must be > 0.
     */
    public void SetData_Long(int Index, int[] Data, int Offset, int Count)  throws RenvoRaCommunicationError,IllegalArgumentException {
       // Unlike the read methods, Count 0 is rejected here with an IllegalArgumentException.
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           // Offset is passed on as the start index of the device array, while Data is always read
           // from index 0.
           add.setDataInt(Index,Data,Offset,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Writes a global array of type long. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!).
     * In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Data Buffer (long-Array) for the values. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!). In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Index value block number. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!) and in this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Count Number of values or the number of elements to be taken from the Data[] field, which must be > 0.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void SetData_Long(int Index, int[] Data, int Offset, int Count, first_pcarray_index_t pci)  throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count+pci.ordinal()) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        int td[] = null;
        // With pci one, Data[1] to Data[Count] are copied into a new zero-based array. With zero,
        // Data is passed on unchanged. Offset still refers to the device array, not to Data.
        if (pci==first_pcarray_index_t.one) {
           td=new int[Count];
           System.arraycopy(Data,1,td,0,Count);
        } else td=Data;
        try {
           add.setDataInt(Index,td,Offset,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Writes a global array of type float. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!).
     * In this case Count <= Data.length.
     * @param Data Buffer (float-Array) for the values. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!). In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Index value block number. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!) and in this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Count must be > 0 and <= Data.length.
     */
    public void SetData_Float(int Index, float[] Data, int Offset, int Count) throws RenvoRaCommunicationError,IllegalArgumentException{
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
          add.setDataFloat(Index,Data,Offset,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Writes a global array of type float. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!).
     * In this case Count <= Data.length.
     * @param Data Buffer (float-Array) for the values. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!). In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Index value block number. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!) and in this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Count must be > 0 and <= Data.length.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void SetData_Float(int Index, float[] Data, int Offset, int Count, first_pcarray_index_t pci)  throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count+pci.ordinal()) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       float td[] = null;
        if (pci==first_pcarray_index_t.one) {
           td=new float[Count];
           System.arraycopy(Data,1,td,0,Count);
        } else td=Data;
        try {
           add.setDataFloat(Index,td,Offset,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Writes a global array of type double. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!).
     * In this case Count <= Data.length.
     * @param Data Buffer (double-Array) for the values. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!). In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Index value block number. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!) and in this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Count must be > 0 and <= Data.length.
     */
    public void SetData_Double(int Index, double[] Data, int Offset, int Count) throws RenvoRaCommunicationError,IllegalArgumentException{
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
          add.setDataDouble(Index,Data,Offset,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Writes a global array of type double. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!).
     * In this case Count <= Data.length.
     * @param Data Buffer (double-Array) for the values. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!). In this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Index value block number. Not more elements can be transferred than defined in the ADbasic program (error message otherwise!) and in this case Count outside of the range (up to the length of Data) must not be negative or 0.
     * @param Count must be > 0 and <= Data.length.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void SetData_Double(int Index, double[] Data, int Offset, int Count, first_pcarray_index_t pci)  throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count+pci.ordinal()) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       double td[] = null;
        if (pci==first_pcarray_index_t.one) {
           td=new double[Count];
           System.arraycopy(Data,1,td,0,Count);
        } else td=Data;
        try {
           add.setDataDouble(Index,td,Offset,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Writes a global long value into a processor.
     * @param ValueNo Number of the desired value.
     * @param Val Value, which is written into the desired value.
     */
    public void Set_Par(int ValueNo, int Val) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.setPar(ValueNo,Val);
        } finally {
           if (UseFileLocks) nm.leave();
        }

    }

    /**
     * Reads out Count consecutive values starting with From, and returns them in Arr.
     * If Arr is too small, the method generates an IllegalArgumentException error.
     * @param Arr int-array for the values.
     * @param From Number of the first value.
     * @param Count Number of values to be read (> 0).
     */
    public void Get_Par_Block(int[] Arr, int From, int Count) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Arr.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        int td[] = null;
        try {
           td=add.getParIntBlock(From,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Arr,0,Count);
    }

    /**
     * Reads out Count consecutive values starting with From, and returns them in Arr.
     * If Arr is too small, the method generates an IllegalArgumentException error.
     * @param Arr int-array for the values.
     * @param From Number of the first value.
     * @param Count Number of values to be read (> 0).
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void Get_Par_Block(int[] Arr, int From, int Count, first_pcarray_index_t pci) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Arr.length<Count+pci.ordinal()) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        int td[] = null;
        try {
           td=add.getParIntBlock(From,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Arr,pci.ordinal(),Count);
    }

    /**
     * Reads out Count consecutive float values starting with From, and returns them in Arr.
     * If Arr is too small, the method generates an IllegalArgumentException error.
     * @param Arr float-array for the values.
     * @param From Number of the first value.
     * @param Count Number of values to be read (> 0).
     */
    public void Get_FPar_Block(float[] Arr, int From, int Count) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Arr.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        float td[] = null;
        try {
           td=add.getParFloatBlock(From,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Arr,0,Count);
    }

    /**
     * Reads out Count consecutive float values starting with From, and returns them in Arr.
     * If Arr is too small, the method generates an IllegalArgumentException error.
     * @param Arr float-array for the values.
     * @param From Number of the first value.
     * @param Count Number of values to be read (> 0).
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void Get_FPar_Block(float[] Arr, int From, int Count, first_pcarray_index_t pci) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Arr.length<Count+pci.ordinal()) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        float td[] = null;
        try {
           td=add.getParFloatBlock(From,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Arr,pci.ordinal(),Count);
    }

    /**
     * Reads out Count consecutive double values starting with From, and returns them in Arr.
     * If Arr is too small, the method generates an IllegalArgumentException error.
     * @param Arr double-array for the values.
     * @param From Number of the first value.
     * @param Count Number of values to be read (> 0).
     */
    public void Get_FPar_Block_Double(double[] Arr, int From, int Count) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Arr.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        double td[] = null;
        try {
           td=add.getParFloatBlockDouble(From,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Arr,0,Count);
    }

    /**
     * Reads out Count consecutive double values starting with From, and returns them in Arr.
     * If Arr is too small, the method generates an IllegalArgumentException error.
     * @param Arr double-array for the values.
     * @param From Number of the first value.
     * @param Count Number of values to be read (> 0).
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void Get_FPar_Block_Double(double[] Arr, int From, int Count, first_pcarray_index_t pci) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Arr.length<Count+pci.ordinal()) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        double td[] = null;
        try {
           td=add.getParFloatBlockDouble(From,Count);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        System.arraycopy(td,0,Arr,pci.ordinal(),Count);
    }

    /**
     * Returns the length of a Data array.
     * @param Index Value block number.
     * @return Length of the array as reported by the device, minus one.
     */
    public int Data_Length(int Index) throws RenvoRaCommunicationError {
      if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
      if (UseFileLocks) nm.enter();
      int res = 0;
      try {
         res = add.getDataLength(Index)-1;
      } finally {
         if (UseFileLocks) nm.leave();
      }
      return res;
    }

    /**
     * Returns the number of remaining free elements in a Fifo (i.e. the number of additional values that can be placed into the Fifos.
     * @param Index Value block number.
     * @return The number of free values in the Fifos.
     */
    public int Fifo_Empty(int Index) throws RenvoRaCommunicationError {
      if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
      if (UseFileLocks) nm.enter();
      int res = 0;
      try {
         res = add.getFifoFree(Index);
      } finally {
         if (UseFileLocks) nm.leave();
      }
      return res;
    }

    /**
     * Returns the number of used values in a Fifo.
     * @param Index Value block number.
     * @return The number of used values in the Fifos.
     */
    public int Fifo_Full(int Index) throws RenvoRaCommunicationError {
      if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
      if (UseFileLocks) nm.enter();
      int res = 0;
      try {
         res = add.getFifoUsed(Index);
      } finally {
         if (UseFileLocks) nm.leave();
      }
      return res;
    }

    /**
     * Deletes all values from the Fifos.
     * @param Index Value block number.
     */
    public void Fifo_Clear(int Index) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.clearFifo(Index);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Copies Data  to the Fifos specified by Index including the Count long values.
     * @param Index Fifos to be written to.
     * @param Data Data to be written.
     * @param Count The number of elements to be written must be > 0.
     */
    public void SetFifo_Long(int Index,int[] Data,int Count) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.setFifoInt(Index,Count,Data);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Copies Data  to the Fifos specified by Index including the Count float values.
     * @param Index Fifos to be written to.
     * @param Data Data to be written.
     * @param Count The number of elements to be written must be > 0.
     */
    public void SetFifo_Float(int Index,float[] Data,int Count) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.setFifoFloat(Index,Count,Data);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Copies Data  to the Fifos specified by Index including the Count double values.
     * @param Index Fifos to be written to.
     * @param Data Data to be written.
     * @param Count The number of elements to be written must be > 0.
     */
    public void SetFifo_Double(int Index,double[] Data,int Count) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (Count<=0) throw new IllegalArgumentException();
       if (Data.length<Count) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.setFifoDouble(Index,Count,Data);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Read out all 80 long values and return them element-for-element in an array.
     * @param Values An int-array with the values.
     */
    public void Get_Par_All(int[] Values) throws RenvoRaCommunicationError {
        // This reads Par 1 to 80, so Values needs at least 80 elements, or 81 with pci one, or an
        // IllegalArgumentException is thrown.
        Get_Par_Block(Values,1,80);
    }

    /**
     * Read out all 80 long values and return them element-for-element in an array.
     * This version also allows access in starting with index 1 into the int[] array, which could potentially provide more comfort.
     * @param Values An int-array with the values.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */

    public void Get_Par_All(int[] Values, first_pcarray_index_t pci) throws RenvoRaCommunicationError {
        Get_Par_Block(Values,1,80,pci);
    }

    /**
     * Read out all 80 Float values and return them element by element in an array.
     * @param Values A float-array with the values.
     */
    public void Get_FPar_All(float[] Values) throws RenvoRaCommunicationError {
        Get_FPar_Block(Values,1,80);
    }

    /**
     * Read out all 80 Float values and return them element by element in an array.
     * This version also allows access in starting with index 1 into the float[] array, which could potentially provide more comfort.
     * @param Values A float-array with the values.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void Get_FPar_All(float[] Values, first_pcarray_index_t pci) throws RenvoRaCommunicationError {
        Get_FPar_Block(Values,1,80,pci);
    }

    /**
     * Read out all 80 Double values and return them element by element in an array.
     * @param Values A double-array with the values.
     */
    public void Get_FPar_All_Double(double[] Values) throws RenvoRaCommunicationError {
        Get_FPar_Block_Double(Values,1,80);
    }

    /**
     * Read out all 80 Double values and return them element by element in an array.
     * This version also allows access in starting with index 1 into the double[] array,
     * which could potentially provide more comfort.
     * @param Values A double-array with the values.
     * @param pci Controls whether ONE or ZERO is to be used as the first array element index
     */
    public void Get_FPar_All_Double(double[] Values, first_pcarray_index_t pci) throws RenvoRaCommunicationError {
        Get_FPar_Block_Double(Values,1,80,pci);
    }

    /**
     * Returns the first Count number of values of a Fifos as an array of type long.
     * If Data is too small, an IndexOutOfBoundsException error is generated.
     * @param Index Value block number.
     * @param Data Buffer (long-Array) for the values.
     * @param Count Number of values in Data, which must be > 0.
     */
    public void GetFifo_Long(int Index, int[] Data,int Count) throws RenvoRaCommunicationError, IllegalArgumentException,IndexOutOfBoundsException {
            if (Count==0) return;
            if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
            if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
            if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
            if (UseFileLocks) nm.enter();
            int td[] = null;
            try {
               td = add.getFifoInt(Index,Count);
            } finally {
               if (UseFileLocks) nm.leave();
            }
            System.arraycopy(td,0,Data,0,Count);
    }

    /**
     * Returns the first Count number of values of a Fifos as an array of type float.
     * If Data is too small, an IndexOutOfBoundsException error is generated.
     * @param Index Value block number.
     * @param Data Buffer (float-Array) for the values.
     * @param Count Number of values in Data, which must be > 0.
     */
    public void GetFifo_Float(int Index, float[] Data,int Count) throws RenvoRaCommunicationError,IllegalArgumentException, IndexOutOfBoundsException {
            if (Count==0) return;
            if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
            if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
            if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
            if (UseFileLocks) nm.enter();
            float td[] = null;
            try {
               td = add.getFifoFloat(Index,Count);
            } finally {
               if (UseFileLocks) nm.leave();
            }
            System.arraycopy(td,0,Data,0,Count);
    }

    /**
     * Returns the first Count number of values of a Fifos as an array of type double.
     * If Data is too small, an IndexOutOfBoundsException error is generated.
     * @param Index Value block number.
     * @param Data Buffer (double-Array) for the values.
     * @param Count Number of values in Data, which must be > 0.
     */
    public void GetFifo_Double(int Index, double[] Data,int Count) throws RenvoRaCommunicationError,IllegalArgumentException, IndexOutOfBoundsException {
            if (Count==0) return;
            if (Count<0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
            if (Data.length<Count) throw new IndexOutOfBoundsException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Data too small":"Das Data ist zu klein"));
            if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
            if (UseFileLocks) nm.enter();
            double td[] = null;
            try {
               td = add.getFifoDouble(Index,Count);
            } finally {
               if (UseFileLocks) nm.leave();
            }
            System.arraycopy(td,0,Data,0,Count);
    }

    /**
     * Returns the specified process parameter as a float value.
     * @param Index Address of the parameter; must be from 1 to 80.
     * @return Parameter as float value.
     */
    public float Get_FPar(int Index) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       float res = 0;
       try {
          res = add.getFPar(Index);
       } finally {
          if (UseFileLocks) nm.leave();
       }
       return res;
    }

    /**
     * Returns the specified process parameter as a double value.
     * @param Index Address of the parameter; must be be between 1 and 80.
     * @return Parameter as a double value.
    */
    public double Get_FPar_Double(int Index) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       double res = 0;
       try {
          res = add.getFParDouble(Index);
       } finally {
          if (UseFileLocks) nm.leave();
       }
       return res;
    }

    /**
     * Sets the specified process parameter from a float value.
     * @param Index Address of the parameter; must be be between 1 and 80.
     * @param Value Value to be set
     */
    public void Set_FPar(int Index, float Value) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       try {
          add.setFPar(Index,Value);
       } finally {
        if (UseFileLocks) nm.leave();
       }
    }

    /**
     * Sets the specified process parameter from a double value.
     * @param Index Address of the parameter; must be be between 1 and 80.
     * @param Value Value to be set
     */
    public void Set_FPar_Double(int Index, double Value) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       try {
          add.setFParDouble(Index,Value);
       } finally {
          if (UseFileLocks) nm.leave();
       }
    }

    /**
     * Returns the processor utilisation in percent times 100.
     * @return Processor utilisation in percent times 100.
    */
    public int Workload() throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       int res = 0;
       try {
          res = add.getWorkload();
       } finally {
          if (UseFileLocks) nm.leave();
       }
       return res;
    }

    /**
     * Determines how much memory is still available on the device.
     * @param Memtype Memory type to be read
     * @return The desired free memory type in bytes.
     */
    public int Free_Mem(int Memtype) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       int res = 0;
       try {
          res = add.getFreeMem(Memtype);
       } finally {
          if (UseFileLocks) nm.leave();
       }
       return res;
    }

    /**
     * Loads a program file into the RenvoRa system.
     * @param path Path to the program file
     */
    public void Load_Process(String path) throws RenvoRaCommunicationError {
        if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
        // The file is checked before the mutex is taken, so a missing file fails with error 200
        // without contacting the device.
        if (!(new File(path)).isFile()) throw new RenvoRaCommunicationError("File not Found - "+path,"Datei nicht gefunden - "+path,LangID, 200);
       if (UseFileLocks) nm.enter();
        try {
         add.loadProcessFile(path);
        } catch (FileNotFoundException ex) {
           throw new RenvoRaCommunicationError("File not Found - "+path,"Datei nicht gefunden - "+path,LangID, 200);
        } catch (IOException ex) {
           throw new RenvoRaCommunicationError("Error when reading "+path+"("+ex.getMessage()+")","Fehler beim Lesen von "+path+"("+ex.getMessage()+")",LangID, 200);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Starts a process.
     * @param ProcNo process number, a value from 1 to 10.
     */
    public void Start_Process(int ProcNo) throws RenvoRaCommunicationError {
        if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
        if (UseFileLocks) nm.enter();
        try {
           add.startProcess(ProcNo);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Stops a process.
     * @param ProcNo process number, a value from 1 to 10.
     */
    public void Stop_Process(int ProcNo) throws RenvoRaCommunicationError {
        if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
        if (UseFileLocks) nm.enter();
        try {
           add.stopProcess(ProcNo);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Stops a process and removes the process code from the processor memory.
     * @param ProcNo process number, a value from 1 to 10.
     */
    public void Clear_Process(int ProcNo) throws RenvoRaCommunicationError {
        if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
        if (UseFileLocks) nm.enter();
        try {
           add.clearProcess(ProcNo);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Determines the status of a process.
     * @param ProcNo process number, a value from 1 to 10.
     * @return 0      Process stopped and not initialised 1      Process running 2 Process stopped and prepared for another start
     */
    public int Process_Status(int ProcNo) throws RenvoRaCommunicationError {
        if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
        if (UseFileLocks) nm.enter();
        int res = 0;
        try {
           res = add.getProcessState(ProcNo);
        } finally {
           if (UseFileLocks) nm.leave();
        }
        return res;
    }

    /**
     * Reset the RenvoRa system.
     * @param BootFile File to be booted (BTL file)
     */
    public void Boot(String BootFile) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       // The boot file name is checked before the mutex is taken. A name that yields -1 fails with
       // error 204.
       int proc = getProcessorInt(BootFile);
       if (proc==-1) throw new RenvoRaCommunicationError("Invalid BTL-File: "+BootFile,"Ung\u00c3\u00bcltige BTL: "+BootFile,LangID, 204);
       if (UseFileLocks) nm.enter();
        try {
           add.bootFile(BootFile,proc);
        } catch (FileNotFoundException ex) {
          throw new RenvoRaCommunicationError("File "+BootFile+" not found","Datei "+BootFile+" nicht gefunden",LangID, 200);
        } catch (IOException ex) {
           throw new RenvoRaCommunicationError("Error when reading "+BootFile+"("+ex.getMessage()+")","Fehler beim Lesen von "+BootFile+"("+ex.getMessage()+")",LangID, 205);
        } finally {
           if (UseFileLocks) nm.leave();
        }
    }

    /**
    * Returns a String-Global Variable as a String.
    * @param Index Index of the string.
    * @return Current content of the string variable as String object.
    */
    public String GetData_String(int Index) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           return add.getString(Index);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Returns the string variable transferred as char-Array.
     * The result of the operation states how many characters of the string contents have been transferred to the char array.
     * @param Index Index of the String-Global variable on the RenvoRa system.
     * @param Chars char-Array for the result.
     * @param Count Intended number of characters to be transferred.
     * @return Number of actually transferred characters; can deviate from Count.
     */
    public int GetData_String(int Index, char[] Chars, int Count) throws RenvoRaCommunicationError {
       // A buffer shorter than Count returns 0 without contacting the device and without checking
       // that a device is selected.
       if (Chars.length<Count) return 0;
       int i =0;
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           String td = add.getString(Index);
           // At most Count characters are copied, and fewer when the string is shorter. i ends as
           // the number of characters copied.
           for (i = 0;i<Count && i<td.length();i++) Chars[i]=td.charAt(i);
        } finally {
          if (UseFileLocks) nm.leave();
        }
        return i;
    }

    /**
     * Sets the contents of a string variable (variable type String-Global)
     * @param Index Index of the String-Global variable on the RenvoRa system.
     * @param Content String whose content is to be written.
     */
    public void SetData_String(int Index, String Content) throws RenvoRaCommunicationError,IllegalArgumentException {
       // An empty Content is rejected. A null Content throws NullPointerException at length().
       if (Content.length()==0) throw new IllegalArgumentException();
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.setString(Index,Content);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Length of the string
     * @param Index Index of the String-Global variable on the RenvoRa system.
     * @return The length of the string
     */
    public int String_Length(int Index) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           return add.getStringLength(Index);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /** Sets the delay between the cycles of a given process.
     * @deprecated Replaced by Set_Processdelay
     * @param Index Index of the process (1 - 10).
     * @param Delay Value between 1 and 1000000
     */
    public void Set_Globaldelay(int Index, int Delay) throws RenvoRaCommunicationError {
       Set_Processdelay(Index,Delay);
    }

    /** Sets the delay between the cycles of a given process.
     * @param Index Index of the process (1 - 10).
     * @param Delay Value between 1 and 1000000
     */
    public void Set_Processdelay(int Index, int Delay) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           add.setGlobalDelay(Index,Delay);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /** Returns the delay between the cycles of a given process.
     * @deprecated Replaced by Get_Processdelay
     * @param Index Index of the process (1 - 10).
     * @return Delay in multiples of 2.5 microseconds
     */
    public int Get_Globaldelay(int Index) throws RenvoRaCommunicationError {
       return Get_Processdelay(Index);
    }

    /** Returns the delay between the cycles of a given process.
     * @param Index Index of the process (1 - 10).
     * @return Delay in multiples of 2.5 microseconds
     */
    public int Get_Processdelay(int Index) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
        try {
           return add.getGlobalDelay(Index);
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    public void setDebugListener(RenvoRaDebugListener d) {
       // add is null until Set_DeviceNo has succeeded, so calling this earlier throws
       // NullPointerException. The listener is attached to the current connection object and has
       // to be set again after each Set_DeviceNo.
       add.adl = d;
    }

    /**
     * @deprecated Not for customers
     */
    public int Test_Version() throws RenvoRaCommunicationError {
        if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
        if (UseFileLocks) nm.enter();
        int r;
        try {
           r = add.getDriverVersion();
        } catch (RenvoRaCommunicationError ex) {
           // Any communication error while querying makes the method return 3 instead of throwing.
           r = 3;
        }
        if (UseFileLocks) nm.leave();
        return r;

    }

    /**
     * Transfers values from an RenvoRa-Data[] to a file.
     * Data of type long (3) are written as 32-bit integers, data of type float (5) as 32-bit float bit patterns.
     * @param Path Path and name of the file
     * @param DataNo number of the Data[] from which the transfer should be executed
     * @param First index of the first element to be transferred.
     * @param Count Number of data elements to be transferred.
     * @param Mode Whether the data should be appended to an existing file instead of overwriting it. 0=overwrite, 1=append
     */
    public void Data2File(String Path, int DataNo, int First, int Count, int Mode) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       FileOutputStream rf=null;
       // Mode and Count are checked before the file is opened, so an invalid one never creates or
       // truncates a file.
       if (Mode !=0 && Mode !=1) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Mode must be 0 or 1":"Mode muss 0 oder 1 sein"));
        if (Count<=0) throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"Count must be > 0":"Count muss > 0 sein"));
        try {
            // Mode 1 opens the file for appending, and Mode 0 truncates an existing file.
            rf = new FileOutputStream(Path,Mode!=0);
        } catch (FileNotFoundException ex) {
            throw new RenvoRaCommunicationError("File not Found ("+ex.getMessage()+")","Datei nicht gefunden ("+ex.getMessage()+")",LangID, 200);
        }
        if (UseFileLocks) nm.enter();
        try {
           // Only type 3 (long) and type 5 (float) are written. Any other type, including the
           // double type 6 that File2Data accepts, throws error 100.
           switch (add.getDataType(DataNo)) {
              case RenvoRaDirectDevice.DATATYPE_INT:
                 {int td[] = add.getDataInt(DataNo,First,First+Count-1);
                 // Each value takes four bytes, so Count=10 gives a 40-byte buffer written in one
                 // call.
                 byte[] buf = new byte[Count*4];
                 for (int i = 0;i<Count;i++) RenvoRaDirectDevice.setInteger(buf,i*4,td[i]);
                 try {
                    rf.write(buf,0,Count*4);
                 } catch (IOException ex) {
                    throw new RenvoRaCommunicationError("Error when writing to file "+Path,"Fehler beim Schreiben zur Datei "+Path,LangID, 205);
                 }}
                 break;
              case RenvoRaDirectDevice.DATATYPE_FLOAT: {
                 float td[] = add.getDataFloat(DataNo,First,First+Count-1);
                 byte[] buf = new byte[Count*4];
                 // Floats are stored as their raw IEEE 754 bit pattern, laid out in the same four
                 // bytes as an int.
                 for (int i = 0;i<Count;i++) RenvoRaDirectDevice.setInteger(buf,i*4,Float.floatToIntBits(td[i]));
                 try {
                    rf.write(buf,0,Count*4);
                 } catch (IOException ex) {
                    throw new RenvoRaCommunicationError("Error when writing to file "+Path,"Fehler beim Schreiben zur Datei "+Path,LangID, 205);
                 }}
                 break;
              default: throw new RenvoRaCommunicationError("Invalid Type of Data_"+DataNo,"Data_"+DataNo+" hat einen ung\u00c3\u00bcltigen Typ",LangID, 100);
           }
        } finally {
           // The mutex is released first and the file is closed afterwards. This runs both on
           // success and when the device call throws. A failing close is reported as error 205.
           if (UseFileLocks) nm.leave();
           try {
              rf.close();
           } catch (IOException ex) {
              throw new RenvoRaCommunicationError("I/O-Error: "+ex.getMessage(),"E/A-Fehler: "+ex.getMessage(),LangID, 205);
           }
        }
    }

    /**
     * Transfers values from a file into the RenvoRa System.
     * The data type for the RenvoRa module must be one of type long, float or double.
     * @param Path Path and name of the file.
     * @param DataType Type of the data to be transferred. Permissible values: 3 = int (32 Bit), 5 = float, 6 = double (64 bit)
     * @param DataNo Number of Data- [] field to which the transfer should be done.
     * @param First not used; the data are always written starting at index 1.
     */
    public void File2Data(String Path, int DataType, int DataNo, int First) throws RenvoRaCommunicationError,IllegalArgumentException {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       byte[] res=null;
       if (UseFileLocks) nm.enter();
       // The device mutex is already held while the local file is read.
       try {
           try {
            FileInputStream rf = new FileInputStream(Path);
            // The whole file is read with a single read into a buffer sized by available().
            res = new byte[rf.available()];
            rf.read(res);
            rf.close();
             // An empty file is rejected with error 203 before any device call.
             if (res.length==0) throw new RenvoRaCommunicationError("The file is not valid.","Die Datei ist ung\u00c3\u00bcltig.",LangID, 203);
          } catch (FileNotFoundException ex) {
              throw new RenvoRaCommunicationError("File not found.","Datei konnte nicht gefunden werden.",LangID, 200);
           } catch (IOException ex) {
               throw new RenvoRaCommunicationError("The file is not valid.","Die Datei ist ung\u00c3\u00bcltig.",LangID, 203);
           }
           switch (DataType) {
              case RenvoRaDirectDevice.DATATYPE_INT: {
                 // Trailing bytes that do not form a whole value are dropped. A 10-byte file gives
                 // 2 int values for type 3, or 1 double for type 6.
                 int erg[] = new int[res.length/4];
                 add.convert_data_from_stream_to_int(res,erg,erg.length);
                 // Data is always written starting at index 1, and the First argument plays no
                 // part.
                 add.setDataInt(DataNo,erg,1,erg.length);
              } break;
              case RenvoRaDirectDevice.DATATYPE_FLOAT: {
                 float erg[] = new float[res.length/4];
                 add.convert_data_from_stream_to_float(res,erg,erg.length);
                 add.setDataFloat(DataNo,erg,1,erg.length);
              } break;
              case RenvoRaDirectDevice.DATATYPE_DOUBLE: {
                 double erg[] = new double[res.length/8];
                 add.convert_data_from_stream_to_double(res,erg,erg.length);
                 add.setDataDouble(DataNo,erg,1,erg.length);
              } break;
              // An invalid DataType is only detected after the file has been read. The mutex is
              // still released by the finally block.
              default: throw new IllegalArgumentException((LangID==RenvoRaDevice.LANGID_ENGLISH?"DataType must be 3, 5 or 6!":"Als DataType 3, 5 oder 6 angeben!"));
           }
        } finally {
          if (UseFileLocks) nm.leave();
        }
    }

    /**
     * Determine the type of a Data[] field.
     * @param DataNo Number of the Data[]-Field.
     * @return Type of the field, e.g. 3 for long and 5 for float.
     */
    public int Data_Type(int DataNo) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       try {
          return add.getDataType(DataNo);
       } finally {
          if (UseFileLocks) nm.leave();
       }
    }

    /**
     * Creates a new Object with the same language and file lock settings, in order to enable communication with the RenvoRa systems from another thread.
     */
    public RenvoRaDevice Get_Copy() {
       // The copy starts with no device selected and shares the static device table, so it needs
       // Set_DeviceNo before any device call.
       RenvoRaDevice d = new RenvoRaDevice();
       d.Set_Language(LangID);
       try {
          d.Use_FileLocks(UseFileLocks);
       } catch (RenvoRaCommunicationError ex) {
          // The copy has no selected device yet, so Use_FileLocks creates no mutex here, and an
          // error is only printed.
          System.out.println(ex.getMessage());
       }
       return d;
    }

    /**
     * Determination of the Processor type from BTL filename
     * @param name (file)name of the BTL binary file
     */
    private int getProcessorInt(String name) {
       int proc = -1;
       String sfile = name.toLowerCase();
       // The name is matched case-insensitively, and a name ending in renvora121.btl maps to 9.
       if (sfile.endsWith("renvora121.btl")) proc = 9;
       else {
          // Otherwise the fifth character from the end must be a digit, and that digit is used as
          // the processor number. That is the character just before ".btl", so "renvora9.btl" gives
          // 9. Any other character yields -1. A name shorter than five characters makes charAt
          // throw StringIndexOutOfBoundsException.
          char c = sfile.charAt(name.length()-5);
          if (c>='0' && c<='9') proc = c-'0';
       }
       return proc;
    }

    /**
     * Reset the RenvoRa-System; the booted module is contained in a binary array and not in a file.
     * @param data The binary array of the module.
     * @param name Name of the binary array (corresponds to the filename when loaded from a file).
     */
    public void Boot(byte[] data, String name) throws RenvoRaCommunicationError,IOException {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       int proc = getProcessorInt(name);
       if (proc==-1) throw new RenvoRaCommunicationError("Invalid BTL-File: "+name,"Ung\u00c3\u00bcltige BTL: "+name,LangID,204);
       if (UseFileLocks) nm.enter();
       try {
          add.bootArray(data,name,proc);
       } finally {
          if (UseFileLocks) nm.leave();
       }
    }

    /**
     * Copies a binary program module to the RenvoRa and loads it; the module is contained in a binary array and not in a file.
     * @param data The binary array of the module.
     * @param name Name of the binary array (corresponds to the filename when loaded from a file).
     */
    public void Load_Process(byte[] data,String name) throws RenvoRaCommunicationError {
       if (CurrentDeviceNo<=0) throw new RenvoRaCommunicationError("No device set yet","Noch keine Device-Nummer gesetzt",LangID, 0);
       if (UseFileLocks) nm.enter();
       try {
          add.loadProcessArray(data,name);
       } catch (IOException ex) {
          throw new RenvoRaCommunicationError("I/O-Error: "+ex.getMessage(),"E/A-Fehler: "+ex.getMessage(),LangID, 2000);
       } finally {
          if (UseFileLocks) nm.leave();
       }
    }

    /**
     * Reset the RenvoRa-System; the binary module is loaded from a URL.
     * @param url THe URL where the binary module is to be found.
     */
    public void Boot(java.net.URL url) throws RenvoRaCommunicationError,IOException {
       // The URL text serves as the module name, so the processor number is taken from the end of
       // the URL, as in ".../renvora9.btl".
       Boot(loadURL(url),url.toString());
    }
    /**
     * Copies a binary program module to the RenvoRa and loads it; the module is loaded from a URL.
     * @param url THe URL where the binary module is to be found.
     */
    public void Load_Process(java.net.URL url) throws RenvoRaCommunicationError {
       Load_Process(loadURL(url),url.toString());
    }

    private byte[] loadURL(java.net.URL url) throws RenvoRaCommunicationError {
       byte[] buf=null;
       try {
          java.io.InputStream is = url.openStream();
          // The stream is read to its end; what available() reports when it opens may be less.
          buf = is.readAllBytes();
          is.close();
       } catch (IOException ex) {
          throw new RenvoRaCommunicationError("I/O-Error: "+ex.getMessage(),"E/A-Fehler: "+ex.getMessage(),LangID, 200);
       }
       return buf;
    }

    /**
     * The order zero, one is relied on. ordinal() is used directly as the first buffer index and
     * as the extra length needed, so reordering the constants or adding one in front shifts every
     * copy.
     */
    public enum first_pcarray_index_t {
       zero,one
    }

    /* Internal class for keeping the device data */
    private static class Dev {
       java.net.InetAddress IP;
       String Password;
       int Timeout;
       int ADTimeout;
       int AllowedErrors;
       int WaitTime;
       int Blocksize;
       /**
        * Add_Entry overwrites this default with the same value.
        */
       int NumWaits=10000000;
       int Hostlink;
       int Port;
    }
}
