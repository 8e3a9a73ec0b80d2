package de.renvora.driver;

class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants{
    
    enum renvora_data_type_t {
	RENVORA_DATA_TYPE_INVALID,
	RENVORA_BYTE, /* 8 bit signed integer */
	RENVORA_SHORT, /* 16 bit signed integer */
	RENVORA_LONG, /* 32 bit signed integer */
	RENVORA_INTEGER, /* 32 bit signed integer */
	RENVORA_FLOAT, /* 32 bit IEEE Float (single) */
	RENVORA_DOUBLE, /* 64 bit IEEE Double */
	RENVORA_INT64, /* 64 bit signed integer */
	RENVORA_STRING, /* string, one byte per value */
	RENVORA_VARIANT

    }
    
    /**
     * Describes one request or reply buffer. used must not exceed max, and data must hold at least
     * max bytes.
     */
    public class renvora_tcp_buffer_t{
        
        /**
        * maximum number of bytes that can be stored in this buffer
        */
        public int max;
        
        /**
        * number of bytes that have been stored in this buffer
        */
        public int used;
        
        /**
        * conversion mode of the data
        */
        public int do_convert;
        
        /**
        * the data itself
        */
        public byte []data;
        
        /**
        * as char field for TCP answer
        */
        public boolean as_char;
    }
    
    /**
    * the connection info
    */
    volatile renvora_tcp_info_t ati;
    
    /**
     send a binary file to the RenvoRa system
     * @param filename name of the binary file
     * @param command command passed to init_ati
     * @throws JavaIO.FileNotFoundException on problems with filename
     * @throws RenvoRaCommunicationError if TCP-ERROR occurres
     * @throws JavaIO.IOException if some problems with reading the file occur.
     */
    void boot_or_loadprocess(String filename,int command)	 
	throws java.io.FileNotFoundException, java.io.IOException, RenvoRaCommunicationError {
	// The file variant builds its request from the file bytes rather than from ati.req.
	renvora_tcp_buffer_t req=new renvora_tcp_buffer_t();
	req.max = 0;
	req.used = 0;
	req.do_convert=0;
	req.data=null;
	init_ati (command) ;
	
	java.io.FileInputStream fis=new java.io.FileInputStream(filename);
	byte Binary[]=new byte [fis.available()];
	fis.read(Binary);
	fis.close();	
	// An empty file sends nothing, but init_ati has already run for this command.
	if( Binary.length == 0 ){ // empty file
	    return ;
	}	
	// tcp_write_request
	req.data=Binary;	
	// The whole image goes out in a single request of Binary.length bytes.
	req.max=req.used=Binary.length;
	if (tcp_write_request (ati, req) ==   -1 ){
	    check_tcp_ret (0, 1) ;
	    return ;
	}
	// The response to a boot or load carries no payload, so 0 bytes are expected and no conversion
	// is done.
	ati.resp.do_convert=0;
	tcp_read_response (ati,  0, null);
    }
    
    
    /**
    * send binary data to the RenvoRa system
    * @param Binary the binary data
    * @param command command passed to init_ati
    * @throws JavaIO.FileNotFoundException declared for symmetry with the file variant
    * @throws RenvoRaCommunicationError if TCP-ERROR occurres
    * @throws JavaIO.IOException declared for symmetry with the file variant
    */
    void boot_or_loadprocess(byte []Binary,int command)	
	throws java.io.FileNotFoundException, java.io.IOException, RenvoRaCommunicationError {
	renvora_tcp_buffer_t req=new renvora_tcp_buffer_t();
	req.max = 0;
	req.used = 0;
	req.do_convert=0;
	req.data=null;
	init_ati (command) ;
	
	// An empty array sends nothing after init_ati has reset the connection state.
	if( Binary.length == 0 ){ // nothing to send
	    return ;
	}	
	// tcp_write_request
	req.data=Binary;	
	req.max=req.used=Binary.length;
	if (tcp_write_request (ati, req) ==   -1 ){
	    check_tcp_ret (0, 1) ;
	    return ;
	}
	ati.resp.do_convert=0;
	tcp_read_response (ati,  0, null);
    }
    
    

    
    
    /**
    * send four integer parameters to an RenvoRa system and reads four integers of the response
    *@param to integer parameter to be send out to the RenvoRa system
    *@param from integer values to be received from  the RenvoRa system
    @throws RenvoRaCommunicationError on some TCP-problems
    */
    
    void command_4p4(int to[],int from[])
	throws RenvoRaCommunicationError{
	// Every command sent through here is exactly four 32-bit words out and four back. If either
	// transfer returns -1, this returns without writing from, so callers that pass a fresh int[4]
	// read back 0.
	renvora_tcp_buffer_t req=new renvora_tcp_buffer_t(),resp=new renvora_tcp_buffer_t();
	req.max=16;
	req.used=16;
	req.do_convert=1;
	req.data=new byte[16];
	setInteger(req.data,0,to[0]); // save integer to init request block
	setInteger(req.data,4,to[1]);
	setInteger(req.data,8,to[2]);
	setInteger(req.data,12,to[3]);
	
	resp.max=16;
	resp.used=0;
	resp.do_convert=2;
	resp.data=new byte [16];
	init_ati (0);
	
	// create tcp_write_request
	if (tcp_write_request (ati,req) ==   -1 ){
	    return;
	}
	
	if (tcp_read_response (ati,  16,resp) ==   -1 ){
	    return;
	}
	from[0]=extractInt(resp.data,0);
	from[1]=extractInt(resp.data,4);
	from[2]=extractInt(resp.data,8);
	from[3]=extractInt(resp.data,12);	
    }
    
    
    /**
     start the process process_number.
     */
    void renvora_tcp_start_process (int processnumber)
	throws RenvoRaCommunicationError {
	int from[]=new int[4];
	int to[]={ 2, processnumber, 0, 0};
	command_4p4(to,from);			
	return;
    }

    /**
     stop the process process_number.
     */
    void renvora_tcp_stop_process (int processnumber)
	throws RenvoRaCommunicationError {
	int from[]=new int[4];
	int to[]={ 3, processnumber, 0, 0};
	command_4p4(to,from);			
	return;
    }

    
    /**
     clear the process process_number.
     */
    void renvora_tcp_clear_process (int processnumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 14, processnumber, 0, 0};
	command_4p4(to,from);		
	return;
    }

    /**
     Reads the status of the process process_number as an integer value.
     */
    int renvora_tcp_process_status (int processnumber)
	throws RenvoRaCommunicationError{
	// overall status of process is in the par:
	return renvora_tcp_get_par (-100 + processnumber);
    }
    
    /**
     Reads the process delay of the process process_number.
     */
    int renvora_tcp_get_processdelay (int processnumber)
	throws RenvoRaCommunicationError{
	// processdelay is in the par:
	return renvora_tcp_get_par (-90 + processnumber);
    }

    /**
     Sets the process delay of the process process_number to "delay". 
     */
    
    void renvora_tcp_set_processdelay (int processnumber,int delay)
	throws RenvoRaCommunicationError{
	// processdelay is in the par:
	renvora_tcp_set_par (-90 + processnumber, delay);
    }
    
    /**
     Returns the workload of the controller in percent, limited to 0 .. 100.
     Returns -1 on errors.
     */  
    float renvora_tcp_workload()
	throws RenvoRaCommunicationError {
	float workload=-1;
	int val1,t1,i1;
	float help1;
	init_ati (20) ;
	// The workload request has no body. The reply of 16 bytes is left in ati.resp.
	if (tcp_write_request (ati,  null) ==   -1 ){		
	    return -1 ;			
	}
	if (tcp_read_response (ati,  16,  null) ==   -1 ){		
	    return -1 ;
	}
	
	if (ati.status != 0) {
	    return -1;
	}
	
	// Type 1012 delivers the workload directly in the first word. Other types send a value, a time
	// and a flag word.
	if (ati.processortype != 1012 ){
	    
	    val1 = extractInt(ati.resp.data,0);	
	    t1    = extractInt(ati.resp.data,4);
	    i1    = extractInt(ati.resp.data,8); // non-zero if the workload was calculated by the DSP
	    
	    // With no DSP value, the load comes from the ratio r = val1/t1, and a zero time or a zero
	    // ratio counts as 100 percent.
	    if (i1 == 0) {
		if (t1 == 0) {
		    workload = (float)(100.0);
		}else {
		    help1 = val1/((float)t1);
		    if (help1 == 0.0F) {
			workload = (float)(100.0);
		    }else {
			if (ati.processortype == 1011 ){
			    // Scales so that r = 1/9 gives 0 percent. For example, r = 0.05 gives
			    // 100*(0.1111-0.05)*9 = 55.
			    workload = 100.0F *((0.11111111F-help1)* 9.0F );
			}  
			else {
			    // Scales so that r = 0.25 gives 0 percent. For example, r = 0.1 gives
			    // 100*(0.25-0.1)/0.25 = 60.
			    workload = 100.0F *((0.25F -help1)/0.25F  );
			}
		    }
		}
	    }else{
		workload = (float)val1;
	    }
	} else{
	    workload=extractInt(ati.resp.data,0);
	}
	
	// Clamped to 0..100. The -1 error returns above leave before this clamp, so callers can still
	// tell a failure from zero load.
	if (workload > 100.0) {
	    return (float)100.0;
	}else if (workload < 0.0) {
	    return (float)0.0;
	}
	return workload;
    }
    
    /**
    * Gets the value of a process parameter from the RenvoRa system.
    * @param par_no parameter no 1 .. 80
    * @return  parameter value of the parameter specified by par_no
    @throws RenvoRaCommunicationError on some TCP-problems 
    */
    
    int renvora_tcp_get_par(int par_no)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	// Integer parameters are addressed as par_no + 1000, float parameters as + 1100 and double
	// float parameters as + 1200. For example, Par_5 goes out as 1005. Command word 1 reads and 6
	// writes.
	int to[]={ 1, par_no + 1000, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }
    
    /**
    * Sets the parameter par_no to value.
    * @param par_no parameter no 1 .. 80
    * @param value new value of the parameter
    @throws RenvoRaCommunicationError on some TCP-problems    
*/
    void renvora_tcp_set_par(int par_no,int value)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 6, par_no + 1000, value, 0};
	command_4p4(to,from);
    }
    
    /**
    * Reads the float par par_no.
    * @param par_no parameter no 1 .. 80
    * @return  parameter value of the parameter specified by par_no
    * @throws RenvoRaCommunicationError on some TCP-problems 
    */
    
    float renvora_tcp_get_fpar(int par_no)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 1, par_no + 1100, 0, 0};
	command_4p4(to,from); 
	return Float.intBitsToFloat(from[0]);
	
    }
    /**
    * Sets the float parameter par_no to value.
    * @param par_no no of parameter to be set
    * @param value of parameter
    @throws RenvoRaCommunicationError on some TCP-problems   
     *
     */
    void renvora_tcp_set_fpar(int par_no, float value)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 6, par_no+1100, Float.floatToIntBits(value), 0};
	command_4p4(to,from);
    }
    
    /**
    * Reads the float par par_no as double. Other processor types than 1012 read the single float parameter.
    * @param par_no parameter no 1 .. 80
    * @return  double parameter value of the parameter specified by par_no
    @throws RenvoRaCommunicationError on some TCP-problems   
    */
    
    double renvora_tcp_get_fpar_double (int par_no)
	throws RenvoRaCommunicationError{
	// Any processor type other than 1012 only has single floats, so the value is widened from the
	// float parameter.
	if(ati.processortype != 1012 )
	    return renvora_tcp_get_fpar(par_no);	
	// The two returned words are laid back into 8 bytes in the order from[0], from[1] and read as
	// a little-endian double.
	byte bdata[]=new byte[8];
	int from[]=new int[4];
	int to[]={ 1, par_no + 1200, 0, 0};
	command_4p4(to,from); 
	setInteger(bdata,0,from[0]);
	setInteger(bdata,4,from[1]);
	return java.nio.ByteBuffer.wrap(bdata).order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble();
    }
    
    /**
    * Sets the float parameter par_no to a double value. Other processor types than 1012 set the single float parameter. 
    */
    void renvora_tcp_set_fpar_double (int par_no, double value)
	throws RenvoRaCommunicationError{
	if (ati.processortype != 1012 ){
	    renvora_tcp_set_fpar(par_no, (float)value);	
	    return ;
	}
	int from[]=new int[4];
	long dummy= Double.doubleToLongBits(value);
	// The high 32 bits of the double go in to[2] and the low 32 bits in to[3].
	int to[]={ 6, par_no+1200, (int)(dummy>>32), (int)(dummy)};
	command_4p4(to,from);
    }
    

    /**
    * Receives count parameters beginning at par no. start and stores them in pars.   
     @param start: The index of the first parameter.
     @param count: Number of parameters to be read.
     @param pars: Array of integer values.It has to have at least the Count value.
     @throws RenvoRaCommunicationError on some TCP-problems
    */
    
    void renvora_tcp_get_par_block(int start, int count,int []pars)
	throws RenvoRaCommunicationError{
	
	init_ati (13) ;
	// Block reads use the raw start number without the 1000 offset. Float blocks add 100 and
	// double blocks add 200, so float par 1 is 101.
	setInteger(ati.req.data,0,start);
	setInteger(ati.req.data,4,count);
	
	ati.req.used = 2*4;
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t();
	// The reply holds count*4 bytes. count 80 gives 320 bytes, and a negative count throws
	// NegativeArraySizeException here. pars needs at least count entries and is left untouched on
	// failure.
	resp.data=new byte[count*4];
	resp.max=count*4;
	resp.used=0;
	resp.do_convert=0;
	
	if (tcp_read_response (ati,  resp.max,  resp) ==   -1 ){		
	    return ;
	}
	// fill the destination array. (from bytestream)
	for (int i=0; i< count;i++){
	    pars[i]=extractInt(resp.data,i*4);	
	}	
    }
    
    
    /**
    * Receives all Parameters and stores it in Pars.
     @param pars: Array of integer values.It has to have at least 80 values.
     @throws RenvoRaCommunicationError on some TCP-problems  
     */
    void renvora_tcp_get_par_all(int  []pars)
	throws RenvoRaCommunicationError{	
	renvora_tcp_get_par_block(1,80,pars);
    }

    
    /**
     * Receives count float parameters beginning at float par no. start and stores them in fPars.
     * 
     @param start: The index of the first float parameter.
     @param count: Number of parameters to be read.
     @param fPars: Array of float values. It has to have at least the Count value.
     @throws RenvoRaCommunicationError on some TCP-problems  
     */
    void renvora_tcp_get_fpar_block(int start, int count, float []fPars)
	throws RenvoRaCommunicationError{
	
	int idummy[]=new int[count];
	renvora_tcp_get_par_block(100 + start, count, idummy);
	for (int i=0;i<count;i++){	
	    // The device returns float bits in integer words, so they are reinterpreted rather than
	    // converted numerically.
	    fPars[i]=Float.intBitsToFloat(idummy[i]);
	}
    }
    
    /**
    * Receives all float Parameters and stores it in fPars.
    *  @param fPars: Array of float values. It has to have at least 80 values.
    @throws RenvoRaCommunicationError on some TCP-problems  
    */
    void renvora_tcp_get_fpar_all(float fPars[])
	throws RenvoRaCommunicationError{	
	int idummy[]=new int[80];
	renvora_tcp_get_par_block(101, 80, idummy);	
	for (int i=0;i<80;i++){	
	    fPars[i]=Float.intBitsToFloat(idummy[i]);
	}	    
    }
    
    /**
    * Receives count float parameters beginning at start as doubles and stores them in dPars.
    */
   
    void renvora_tcp_get_fpar_block_double(int start, int count, double []dPars)
	throws RenvoRaCommunicationError{	
	if (ati.processortype != 1012 ){
	    int []pars=new int[count];
	    renvora_tcp_get_par_block(100 + start, count, pars);
	    for(int i=0;i<count;i++){
		dPars[i]=Float.intBitsToFloat(pars[i]);
	    }
	    return;
	}
	init_ati (13) ;
	setInteger(ati.req.data,0,200 + start);
	// Each double travels as two 32-bit words. count 80 requests 160 words, which is 640 bytes.
	setInteger(ati.req.data,4,count*2); // x2 to receive double as 2 ints
	
	ati.req.used = 2*4;
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t();
	resp.data=new byte[count*8];
	resp.max=count*8;
	resp.used=0;	
	resp.do_convert=0;
	
	if (tcp_read_response (ati,  resp.max,  resp) ==   -1 ){		
	    return ;
	}
	for (int i=0; i< count;i++){
	    // Each value is its own 8-byte slice, decoded little-endian.
	    java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(resp.data,i*8,8 );	// wrap data in bytebuffer
	    dPars[i]=bb.order(java.nio.ByteOrder.LITTLE_ENDIAN).getDouble();
	}
    }
    
    
    
    
    /**
    * Receives all float Parameters as doubles and stores it in dPars.
    */
    void renvora_tcp_get_fpar_all_double(double dPars[])
	throws RenvoRaCommunicationError{	
	if (ati.processortype != 1012 ){
	    int idummy[]=new int[80];
	    renvora_tcp_get_par_block(101, 80, idummy);	
	    for (int i=0;i<80;i++){	
		dPars[i]=Float.intBitsToFloat(idummy[i]);
	    }	    
	    return;
	}
	renvora_tcp_get_fpar_block_double(1, 80, dPars);
    }
    

    
    /**
    * 
    * Requests the free memory specified by mem_spec.
    * @param mem_spec the memory to query
    * @return the value returned by the RenvoRa system
    * @throws RenvoRaCommunicationError 
    */
    int renvora_tcp_free_mem(int mem_spec)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 12, mem_spec, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }
    
    /**
     Copies count memory cells from the RenvoRa system starting at address to pc_array.
      Be aware that the function is working with 4 bytes per field.
     @param adr Source address
     @param count number of cells to read
     @param pc_array: integer buffer for received data.
    * @throws RenvoRaCommunicationError */
    void renvora_tcp_peek(int adr,int count,int pc_array[])
	throws RenvoRaCommunicationError{	
	// Peek uses its own command number and sends address and count as two words.
	init_ati (1000000) ;	
	ati.req.used =2*4;
	setInteger(ati.req.data,0,adr);
	setInteger(ati.req.data,4,count);	
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return;
	}
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t();
	resp.data=new byte[count*4];
	resp.max=count*4;
	resp.used=0;
	resp.do_convert=0;
	
	if (tcp_read_response (ati,  resp.max,  resp) ==   -1 ){		
	    return;
	}
	// A 4-byte trailer follows the peeked cells and must be read so the connection stays aligned.
	// Its value is not examined.
	if( tcp_read_pending (ati,  4,  null) ==   -1 ){
	    return;
	}  
	for(int i=0;i<count;i++) {
	    pc_array[i]=extractInt(resp.data,(i*4));
	}
    }
    
    /**
     Get number of bytes per element of a specific data type.
     @param adt the data type
     @return the number of bytes per value of the requested data type
    
    */
    
    int bytes_per_value(renvora_data_type_t adt){
	switch (adt){
	    case RENVORA_BYTE: return 1;
	    case RENVORA_SHORT: return 2;      
	    case RENVORA_LONG: return 4;      
	    case RENVORA_INTEGER: return 4;      
	    case RENVORA_FLOAT: return 4;  
	    case RENVORA_DOUBLE: return 8;
	    case RENVORA_INT64: return 8;
	    case RENVORA_STRING: return 1;      
	    // VARIANT and INVALID have no fixed element size. Callers test for a negative result.
	    default: return -1; // unknown
	}
    }

    
    /**
     Convert a value from the type value received via TCP to the renvora_data_type_t
     @param value int value
     @return the renvora_data_type_t
    */
    renvora_data_type_t int_to_renvora_data_type(int value){
	// Wire type codes are 1 to 8 plus 20. Anything else maps to RENVORA_DATA_TYPE_INVALID, which
	// bytes_per_value turns into -1.
	switch (value){
	    case 1: return renvora_data_type_t.RENVORA_BYTE;
	    case 2: return renvora_data_type_t.RENVORA_SHORT;      
	    case 3: return renvora_data_type_t.RENVORA_LONG;      
	    case 4: return renvora_data_type_t.RENVORA_INTEGER;      
	    case 5: return renvora_data_type_t.RENVORA_FLOAT;  
	    case 6: return renvora_data_type_t.RENVORA_DOUBLE;
	    case 7: return renvora_data_type_t.RENVORA_INT64;
	    case 8: return renvora_data_type_t.RENVORA_STRING;      
	    case 20: return renvora_data_type_t.RENVORA_VARIANT;      
	    default: return renvora_data_type_t.RENVORA_DATA_TYPE_INVALID;
	}
    }

    
    /** 
     Get the data type of array Data_Number
     @param datanumber data array number
     @return the data type of Data_Number, 0 on errors
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_get_data_type(int datanumber)
	throws RenvoRaCommunicationError{
	init_ati (100) ;
	setInteger(ati.req.data,0,datanumber);
	ati.req.used = 1*4;
	if (tcp_write_request ( ati,  null) ==   -1 ){
	    return 0;			
	}
	if (tcp_read_response (ati,  4, null)  ==   -1 ){		
	    return 0 ;
	}
	// This is the raw wire code, and int_to_renvora_data_type maps it to the enum. 0 is also what a
	// failed transfer returns.
	return extractInt (ati.resp.data,0);
    }
    
    /** 
     Get the length of the specified data field.
     
     @param datanumber data array number
     @return the Data_Number array length 
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_get_data_length (int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 11, datanumber, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }
    
    /** 
     clear data array.
     @throws RenvoRaCommunicationError
     */
    void renvora_tcp_clear_data(int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 9, datanumber, 0, 0};
	command_4p4 (to,from);			
    }
    
    
    
    /**
        Check whether fifo is full.
     @param datanumber data array number of the fifo
    
     @return the value returned by the RenvoRa system
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_fifo_full (int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 23, datanumber, 0, 0};
	command_4p4(to,from);			
	return from[0];

    }
    /** 
     Check whether fifo is empty.
     @param datanumber data array number of the fifo
     @return the value returned by the RenvoRa system
     @throws RenvoRaCommunicationError
     */
    int renvora_tcp_fifo_empty (int datanumber)
	throws RenvoRaCommunicationError{
	
	int from[]=new int[4];
	int to[]={ 22, datanumber, 0, 0};
	command_4p4(to,from);			
	return from[0];
    }
    
    /** 
     Clear FIFO.
     @param datanumber data array number of the fifo
     @throws RenvoRaCommunicationError
     */
    void renvora_tcp_fifo_clear (int datanumber)
	throws RenvoRaCommunicationError{
	int from[]=new int[4];
	int to[]={ 21, datanumber, 0, 0};
	command_4p4(to,from);			
	return;
    }
    

    // throw IllegalArgumentsException if count < 1
    void renvora_tcp_get_data_or_fifo_int32(int datanumber, int []data, int start, int count, int get_fifo)
	throws RenvoRaCommunicationError, IllegalArgumentException{// picks array or fifo
	renvora_data_type_t renvora_datatype;
	float [] fdata;
	double [] ddata;
	int count_b;
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t() ;

	
	// The count is rejected before anything is sent, so a bad argument leaves the connection
	// untouched.
	if (count < 1) {
	    throw(new IllegalArgumentException("get_data count < 1"));
	}
	// Only get_fifo == 1 selects command 24. Every other value, including 2 or -1, reads the data
	// array with command 7.
	if (get_fifo == 1 ) {
	    init_ati ( 24) ;
	} else{
	    init_ati ( 7) ;
	}
	
	ati .req.used=3 * 4 ;
	
	setInteger(ati.req.data,0, datanumber); 
	setInteger(ati.req.data,4,   start );
	setInteger(  ati.req.data ,  8, count);
	
	// The expected payload size is recorded in req.max as 4 bytes per element.
	ati .req.max=count * 4 ;
	
	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	// get the datatype first:
	if (tcp_read_response ( ati,  3 * 4, null) ==   -1 ){		
	    return ;
	}
	if (ati .status != 0 ) {
	    return ;
	}    
	
	renvora_datatype = int_to_renvora_data_type( extractInt( ati.resp.data, 0));
	// The size is computed before the type is validated, so the check below must stay ahead of the
	// allocation. An unknown type gives -1 bytes per value, and new byte[count*-1] would throw
	// NegativeArraySizeException.
	count_b = count*bytes_per_value( renvora_datatype);
	if (bytes_per_value( renvora_datatype) < 0) {
	    // Status 150 marks an unsupported type. The pending payload is discarded so the next
	    // command does not read leftover bytes as its own reply.
	    ati .status= 150 ;
	    tcp_discard_pending (  ati ) ;
	    return ;		
	}
	// create buffer for datatype 
	resp.data=new byte [count_b];
	byte []buf=	resp.data;
	if ( resp.data == null ) 	{
	    return ;
	}	
	
	resp.max=count_b;  // max length in bytes
	resp.do_convert=0 ;
	resp.used=0 ;   /* keep data as bytes */
	
	// The payload is read separately from the header, count_b bytes kept raw for conversion below.
	if (tcp_read_pending ( ati,  count_b, resp) ==   -1 ){		
	    return ;
	}
	if (tcp_read_pending ( ati,  4, null) ==   -1 ){
	    return ;
	}
	// A 4-byte trailer follows the payload and lands in ati.resp. Any nonzero value aborts before
	// conversion, so data keeps its previous contents.
	if (extractInt( ati .resp.data, 0) != 0) {
	    return ;
	}	
	// convert the received bytes to int values
	switch( renvora_datatype) {
	  case RENVORA_FLOAT:
	      fdata = new float [count];
	      convert_data_from_stream_to_float( buf, fdata, count);
	      convert_data_from_float_to_int(fdata, data, count);
	      break;
	  case RENVORA_DOUBLE:
	      ddata=new double[count];
	      convert_data_from_stream_to_double( buf, ddata, count);
	      convert_data_from_double_to_int( ddata,  data,  count);
	      break;
	  case RENVORA_LONG:
	  case RENVORA_INTEGER:
	      convert_data_from_stream_to_int( buf,  data, count);
	      break;
	  default: 
	      break;
	}
    }
    
    
    void renvora_tcp_get_data_or_fifo_int8(int datanumber, byte []data, int start, int count, int get_fifo)
	throws RenvoRaCommunicationError, IllegalArgumentException {// picks array or fifo, 8 bit
	renvora_data_type_t renvora_datatype;
	int count_b;
	renvora_tcp_buffer_t resp=new renvora_tcp_buffer_t() ;


	if (count < 1) {
	    throw(new IllegalArgumentException("get_data count < 1"));
	}
	if (get_fifo == 1 ) {
	    init_ati ( 24) ;
	} else{
	    init_ati ( 7) ;
	}

	ati .req.used=3 * 4 ;

	setInteger(ati.req.data,0, datanumber); 
	setInteger(ati.req.data,4, start);
	setInteger(ati.req.data,8, count);

	if (tcp_write_request ( ati,  null) ==   -1 ){		
	    return ;
	}
	/* get the datatype first: */
	if (tcp_read_response ( ati,  3 * 4, null) ==   -1 ){		
	    return ;
	}
	if (ati .status != 0 ) {
	    return ;
	}    

	renvora_datatype = int_to_renvora_data_type( extractInt( ati.resp.data, 0));
	// Only 1-byte types, BYTE or STRING, are accepted. Any other type returns with data unchanged.
	if (bytes_per_value( renvora_datatype) != 1) {
	    return ;
	}
	count_b = count;

	/* create buffer for byte data */

	resp.data=new byte [count_b];
	byte []bbuf=	resp.data;
	if ( resp.data== null ) 	{
	    return ;
	}

	resp.max=count_b;  /* max length in bytes */
	resp.do_convert=0 ;
	resp.used=0 ;   /* keep data as bytes */

	if (tcp_read_pending ( ati,  count_b, resp) ==   -1 ){		
	    return ;
	}
	if (tcp_read_pending ( ati,  4, null) ==   -1 ){
	    return ;
	}
	// A nonzero trailer means failure, and the copy into data is skipped.
	if (extractInt( ati .resp.data, 0) != 0) {
	    return ;
	}

	// data must hold at least count bytes, otherwise arraycopy throws.
	System.arraycopy(bbuf,0,data,0,count);
    }
}
