package de.renvora.driver;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Every request goes through the shared ati. Each call reinitialises ati before filling req, so
 * calls must not overlap.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {
	int Language = 1;
	
	enum renvora_data_type_t
	{
	  RENVORA_DATA_TYPE_INVALID,
	  RENVORA_BYTE,
	  RENVORA_SHORT,
	  RENVORA_LONG,
	  RENVORA_INTEGER,
	  RENVORA_FLOAT,
	  RENVORA_DOUBLE,
	  RENVORA_INT64,
	  RENVORA_STRING,
	  RENVORA_VARIANT
	};
	
	/**
	 * In every use shown, do_convert is 0, max equals the allocated size, and used starts at 0
	 * before a read.
	 */
	public class renvora_tcp_buffer_t
	{
	  public int max; // Max. count of bytes in buffer.
	  public int used; // Count of bytes in buffer to be send or after receiving.
	  public int do_convert; // Do byteorder convert ?
	  public byte[] data; // The buffer.
	  public boolean as_char;
	};
	
	volatile renvora_tcp_info_t ati;
	
	/**
	 * Returns -1 only when the request or response fails. Every value read from the device is
	 * clamped to 0..100, so -1 cannot be confused with a real workload.
	 */
	float renvora_tcp_workload() throws RenvoRaCommunicationError 
	{
	  int val1, t1, workload_calculated_by_dsp;
	  float workload = -1, help1;
	
	  init_ati (20);
	  if (tcp_write_request (ati, null) == -1)
	    return -1;
	  if (tcp_read_response (ati, 16, null) == -1)
	    return -1;
	
	  // Processor 1012 sends the percentage directly in the first int. Other processors send three
	  // ints: val1, t1 and a flag telling whether val1 is already a percentage.
	  if (ati.processortype != 1012)
	    {
	      val1 = extractInt (ati.resp.data, 0);
	      t1 = extractInt (ati.resp.data, 4);
	
	      workload_calculated_by_dsp = extractInt (ati.resp.data, 8);
	      if (workload_calculated_by_dsp==0)
		{ /* workload not calculated by dsp: derive it from the two values */
		  // When the DSP leaves the calculation to the host, val1/t1 gives an idle ratio that is
		  // scaled to a percentage. For 1011, a ratio of 0.05 gives 100*(1/9-0.05)*9 = 55%. A zero
		  // divisor or zero ratio is reported as 100% rather than dividing.
		  if (t1 == 0)
		    return 100.0f;
		  help1 = (float) val1 / t1;
		  if (help1 == 0)
		    return 100.0f;
		  if (ati.processortype == 1011)
		    workload =
		      100.0f * ((1.0f / 9 - help1) * 9.0f);
		  else
		    workload =
		      100.0f * ((0.25f - help1) / 0.25f);
		}
	      else
		{
		  workload = val1; /* this is already the workload in % */
		}
	    }
	  else
	    {
	      workload = extractInt (ati.resp.data, 0);
	    }
	
	  if (workload > 100)
	    return 100;
	  else if (workload < 0)
	    return 0;
	  else
	    return workload;
	}
	
	int renvora_tcp_get_par (int par_no) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  // par_no is sent offset by 1000. The FPar variants use the same command codes with 1100 and
	  // 1200, so only the offset selects the value set.
	  int[] params = { 1, par_no + 1000, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}
	
	void renvora_tcp_set_par (int par_no, int value) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { 6, par_no + 1000, value, 0 };
	
	  command_4p4 (params, result);
	}
	
	float renvora_tcp_get_fpar (int par_no) throws RenvoRaCommunicationError
	{
	  int[] idummy = new int[4];
	  int[] params = { 1, par_no + 1100, 0, 0 };
	
	  command_4p4 (params, idummy);
	  // The reply carries raw IEEE bits, so they are reinterpreted, not numerically converted.
	  return Float.intBitsToFloat(idummy[0]);
	}
	
	void renvora_tcp_set_fpar (int par_no, float value) throws RenvoRaCommunicationError
	{
	  int[] idummy = new int[4];
	  int[] params = { 6, par_no + 1100, Float.floatToIntBits(value), 0 };
	
	  command_4p4 (params, idummy);
	}
	
	double renvora_tcp_get_fpar_double (int par_no) throws RenvoRaCommunicationError
	{
	  // Without 1012 the value travels as a float, so doubles keep only float precision.
	  if (ati.processortype != 1012)
	    return (double)renvora_tcp_get_fpar (par_no);
	  else
	    {
		  byte bdata[] = new byte[8];
	      int[] hlp = new int[4];
	      int[] params = { 1, par_no + 1200, 0, 0 };
	      double result;

	      command_4p4 (params, hlp);
	      /* The double arrives as two ints; join them into one little-endian value */
	      setInteger(bdata, 0, hlp[0]);
	      setInteger(bdata, 4, hlp[1]);
	      
	      ByteBuffer bb = ByteBuffer.wrap(bdata);
	      bb.order(ByteOrder.LITTLE_ENDIAN);
	      
	      result = bb.getDouble();
	      return result;
	    }
	}
	
	void renvora_tcp_set_fpar_double (int par_no,double value) throws RenvoRaCommunicationError
	{
	  // On processors other than 1012 the value is rounded to float before sending.
	  if (ati.processortype != 1012)
	    renvora_tcp_set_fpar (par_no, (float)value);
	  else
	    {
	      int[] result = new int[4];
	      /* The double is sent as two ints: high half, then low half */
	      long dummy;
	      int[] params = {
		6, par_no + 1200, 0, 0
	      };

	      dummy = Double.doubleToLongBits(value);
	      params[2] = (int) (dummy >> 32);
	      params[3] = (int) (dummy);

	      command_4p4 (params, result);
	    }
	}
	
	/**
	 * pars must hold at least count entries. On a write or read failure the method returns
	 * silently and pars is left as it was.
	 */
	void renvora_tcp_get_par_block (int start, int count, int[] pars) throws RenvoRaCommunicationError
	{
	  int i;
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	  init_ati (13);
	  setInteger(ati.req.data, 0, start);
	  setInteger(ati.req.data, 4, count);
	  ati.req.used = 8;
	
	  if (tcp_write_request (ati, null) == -1)
	    return;
	
	  resp.data = new byte[count * 4];
	  resp.max = count * 4;
	  resp.used = 0;
	  resp.do_convert = 0;
	  if (tcp_read_response (ati, resp.max, resp) == -1)
	    return;
	
	  for (i = 0; i < count; i++)
	    pars[i] = extractInt (resp.data, i * 4);
	}
	
	void renvora_tcp_get_par_all (int[] pars) throws RenvoRaCommunicationError
	{
	  renvora_tcp_get_par_block (1, 80, pars);
	}
	
	void renvora_tcp_get_fpar_block (int start, int count, float[] fpars) throws RenvoRaCommunicationError 
	{
	  int i;
	
	  int[] idummy = new int[count];
	
	  // FPars are read as a par block offset by 100. For example, start 1 requests block index
	  // 101, which is why the _all variants pass 101.
	  renvora_tcp_get_par_block (100 + start, count, idummy);
	
	
	  for (i = 0; i < count; i++)
	    fpars[i] = Float.intBitsToFloat(idummy[i]);
	}
	
	void renvora_tcp_get_fpar_all (float[] fpars) throws RenvoRaCommunicationError
	{
	  int i;
	
	  int[] idummy = new int[80];
	
	  renvora_tcp_get_par_block (101, 80, idummy);
	
	  for (i = 0; i < 80; i++)
	    fpars[i] = Float.intBitsToFloat(idummy[i]);
	}
	
	void renvora_tcp_get_fpar_block_double (int start, int count, double[] dpars)
			throws RenvoRaCommunicationError 
	{
	  int i;
	
	  if (ati.processortype != 1012)
	    {
	      int[] pars = new int[count];
	      renvora_tcp_get_par_block (100 + start, count, pars);
	      for (i = 0; i < count; i++)
		dpars[i] = Float.intBitsToFloat(pars[i]);
	    }
	  else
	    {
	      renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	      init_ati (13);
	      // 1012 keeps double FPars at base 200 and counts in 32-bit words, so each double is
	      // requested as two words. Each 8-byte slice of the reply is then decoded little-endian.
	      setInteger(ati.req.data, 0, 200 + start);
	      setInteger(ati.req.data, 4, count * 2);
	      ati.req.used = 8;
	
	      if (tcp_write_request (ati, null) == -1)
		return;
	
	      resp.data = new byte[count * 8];
	      resp.max = count * 8;
	      resp.used = 0;
	      resp.do_convert = 0;
	      if (tcp_read_response (ati, resp.max, resp) == -1)
		return;

	      for (i = 0; i < count; i++)
		{
		  ByteBuffer bb = ByteBuffer.wrap(resp.data, i*8, 8);
		  bb.order(ByteOrder.LITTLE_ENDIAN);
		  dpars[i] = bb.getDouble();
		}
	  }
	}
	
	void renvora_tcp_get_fpar_all_double (double[] dpars) throws RenvoRaCommunicationError 
	{
	  if (ati.processortype != 1012)
	    {
	      int i;
	      int[] pars = new int[80];
	
	      renvora_tcp_get_par_block (101, 80, pars);
	
	      for (i = 0; i < 80; i++)
		dpars[i] = Float.intBitsToFloat(pars[i]);
	    }
	  else
	    renvora_tcp_get_fpar_block_double (1, 80, dpars);
	}
	
	int renvora_tcp_free_mem (int mem_spec) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { 12, mem_spec, 0, 0 };
	
	  command_4p4 (params, result);
	
	  return result[0];
	}
	
	void renvora_tcp_peek (int address, int count, int[] pc_array)
			throws RenvoRaCommunicationError 
	{
	  int i;
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	  init_ati (1000000);
	
	  ati.req.used = 8;
	  setInteger(ati.req.data, 0, address);
	  setInteger(ati.req.data, 4, count);
	
	  if (tcp_write_request (ati, null) == -1)
	    return;
	
	  resp.data = new byte[count * 4];
	  resp.max = count * 4;
	  resp.used = 0;
	  resp.do_convert = 0;
	  if (tcp_read_response (ati, resp.max, resp) == -1)
	    return;
	
	  // The 4-byte trailer after the values is read so the stream stays aligned, but its value is
	  // not checked here.
	  if (tcp_read_pending (ati, 4, null) == -1)
	    return;
	
	  for (i = 0; i < count; i++)
	    pc_array[i] = extractInt (resp.data, i * 4);
	}
	
	/**
	 * Returns -1 for INVALID and VARIANT. Callers test for a negative size before using it.
	 */
	int bytes_per_value (renvora_data_type_t adt) 
	{
	  switch (adt)
	    {
	    case RENVORA_BYTE:
	    case RENVORA_STRING:
	      return 1;
	    case RENVORA_SHORT:
	      return 2;
	    case RENVORA_LONG:
	    case RENVORA_INTEGER:
	    case RENVORA_FLOAT:
	      return 4;
	    case RENVORA_DOUBLE:
	    case RENVORA_INT64:
	      return 8;
	    default:
	      return -1;
	    }
	}
	
	/**
	 * Codes 9 to 19 and anything not listed map to INVALID, and so does the 0 returned by
	 * renvora_tcp_get_data_type on failure.
	 */
	renvora_data_type_t int_to_renvora_data_type (int type) 
	{
	  switch (type)
	    {
	    case 1:
	      return renvora_data_type_t.RENVORA_BYTE;
	    case 2:
	      return renvora_data_type_t.RENVORA_SHORT;
	    case 3:
	      return renvora_data_type_t.RENVORA_LONG;
	    case 4:
	      return renvora_data_type_t.RENVORA_INTEGER;
	    case 5:
	      return renvora_data_type_t.RENVORA_FLOAT;
	    case 6:
	      return renvora_data_type_t.RENVORA_DOUBLE;
	    case 7:
	      return renvora_data_type_t.RENVORA_INT64;
	    case 8:
	      return renvora_data_type_t.RENVORA_STRING;
	    case 20:
	      return renvora_data_type_t.RENVORA_VARIANT;
	    default:
	      return renvora_data_type_t.RENVORA_DATA_TYPE_INVALID;
	    }
	}
	
	/**
	 * Returns 0 when the request or response fails.
	 */
	int renvora_tcp_get_data_type (int datanumber) throws RenvoRaCommunicationError 
	{
	  init_ati (100);
	  setInteger(ati.req.data, 0, datanumber);
	  ati.req.used = 4;
	
	  if (tcp_write_request (ati, null) == -1)
	    return 0;
	
	  if (tcp_read_response (ati, 4, null) == -1)
	    return 0;
	
	  return extractInt (ati.resp.data, 0);
	}
	
	int renvora_tcp_get_data_length (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] idummy = new int[4];
	  int[] params = { 11, datanumber, 0, 0 };
	
	  command_4p4 (params, idummy);
	  return idummy[0];
	}
	
	void renvora_tcp_clear_data (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { 9, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	}
	
	int renvora_tcp_fifo_full (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { 23, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}
	
	int renvora_tcp_fifo_empty (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { 22, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	  return result[0];
	}
	
	void renvora_tcp_fifo_clear (int datanumber) throws RenvoRaCommunicationError
	{
	  int[] result = new int[4];
	  int[] params = { 21, datanumber, 0, 0 };
	
	  command_4p4 (params, result);
	}
	
	void renvora_tcp_get_data_or_fifo_int32 (int datanumber, int[] data, int start,
					    int count, int get_fifo)
			throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();
	
	  if (count < 1)
	    throw new IllegalArgumentException("get_data count < 1");
	
	  // get_fifo is treated as a flag. Only 1 reads a FIFO, and any other value reads the data
	  // array from start.
	  if (get_fifo == 1)
	    init_ati (24);
	  else
	    init_ati (7);
	  ati.req.used = 12;
	  setInteger(ati.req.data, 0, datanumber);
	  setInteger(ati.req.data, 4, start);
	  setInteger(ati.req.data, 8, count);
	  ati.req.max = count * 4;
	
	  if (tcp_write_request (ati, null) == -1)
	    return;
	
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type (extractInt (ati.resp.data, 0));
	
	  /* Translate this with the datatype information later */
	
	  int count_b = count * bytes_per_value (renvora_datatype);
	
	  // This check must stay before the allocation below. For INVALID or VARIANT types count_b is
	  // negative and new byte[count_b] would throw. The rest of the reply is discarded so that it
	  // does not stay in the stream for the next command.
	  if (bytes_per_value (renvora_datatype) < 0)
	    {
	      ati.status = 150;
	      tcp_discard_pending (ati);
	      return;
	    }
	
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
	    throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	
	  if (tcp_read_pending (ati, count_b, resp) == -1)
	    return;
	
	  if (tcp_read_pending (ati, 4, null) == -1)
	    return;
	
	  // The device appends a status int after the values. If it is non-zero, data is left
	  // untouched even though the bytes were already read.
	  if (extractInt (ati.resp.data, 0) != 0)
	    return;
	
	  // Types not listed here (BYTE, SHORT, STRING) fall through to default. Their bytes are
	  // consumed, but data is left unchanged.
	  switch (renvora_datatype) {
	  case RENVORA_LONG:
	  case RENVORA_INTEGER:
  		convert_data_from_stream_to_int(buf, data, count);
	    break;
	  case RENVORA_FLOAT:
	  {
	  	float[] fdata = new float[count];
	  	convert_data_from_stream_to_float(buf, fdata, count);
		convert_data_from_float_to_int(fdata, data, count);
  		break;
  	  }
	  case RENVORA_DOUBLE:
	  {
	  	double[] ddata = new double[count];
	  	convert_data_from_stream_to_double(buf, ddata, count);
		convert_data_from_double_to_int(ddata, data, count);
	    break;
	  }
	  default:
	    break;
	}  
	}
	
	void renvora_tcp_get_data_or_fifo_int64 (int datanumber, long[] data, int start,
			int count, int get_fifo)
						throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
	  	throw new IllegalArgumentException("get_data count < 1");
	  
	  if (get_fifo == 1)
	    init_ati (24);
	  else
	    init_ati (7);
	  
	  ati.req.used = 12;
	  setInteger (ati.req.data, 0, datanumber);
	  setInteger (ati.req.data, 4, start);
	  setInteger (ati.req.data, 8, count);
	  ati.req.max = count * 4;
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt (ati.resp.data, 0));
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value(renvora_datatype);
	  
	  if (bytes_per_value(renvora_datatype) < 0)
	    {
	    ati.status = 150;
	    tcp_discard_pending(ati);
	    return;
	    }
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending(ati, 4, null) == -1)
	    return;
	  
	  if (extractInt(ati.resp.data, 0) != 0)
	    return;
	  
	  switch (renvora_datatype) {
	  	case RENVORA_LONG:
	  	case RENVORA_INTEGER:
	  	{
		  	int[] idata = new int[count];
		  	convert_data_from_stream_to_int(buf, idata, count);
			convert_data_from_int_to_long(idata, data, count);
			break;
	  	}
	  	case RENVORA_FLOAT:
	  	{
		  	float[] fdata = new float[count];
		  	convert_data_from_stream_to_float(buf, fdata, count);
			convert_data_from_float_to_long(fdata, data, count);
	  		break;
	  	}
	  	case RENVORA_DOUBLE:
	  	{
		  	double[] ddata = new double[count];
		  	convert_data_from_stream_to_double(buf, ddata, count);
			convert_data_from_double_to_long(ddata, data, count);
	  		break;
	  	}
	  	default:
	  		break;
	  }  
	}

	void renvora_tcp_get_data_or_fifo_int8 (int datanumber, byte[] data, int start, int count, int get_fifo)
		throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
	  	throw new IllegalArgumentException("get_data count < 1");

	  if (get_fifo == 1)
	    init_ati (24);
	  else
	    init_ati (7);
	  ati.req.used = 12;
	  setInteger (ati.req.data, 0, datanumber);
	  setInteger (ati.req.data, 4, start);
	  setInteger (ati.req.data, 8, count);
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt(ati.resp.data, 0));
	  
	  // Only 1-byte types (BYTE, STRING) are accepted. Any other type returns with data unchanged.
	  if (bytes_per_value(renvora_datatype) != 1)
	    return;
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value (renvora_datatype);
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending(ati, 4, null) == -1)
	    return;
	  
	  if (extractInt(ati.resp.data, 0) != 0)
	    return;
	  
	  System.arraycopy(buf, 0, data, 0, count);
	}
	
	void renvora_tcp_get_data_or_fifo_float (int datanumber, float[] data, int start, int count, int get_fifo)
			throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
		throw new IllegalArgumentException("get_data count < 1");
	  
	  if (get_fifo == 1)
	    init_ati (24);
	  else
	    init_ati (7);
	  ati.req.used = 12;
	  setInteger( ati.req.data, 0, datanumber);
	  setInteger(ati.req.data, 4, start);
	  setInteger(ati.req.data, 8, count);
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type (extractInt (ati.resp.data, 0));
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value(renvora_datatype);
	  
	  if (bytes_per_value(renvora_datatype) < 0)
	    {
	    ati.status = 150;
	    tcp_discard_pending(ati);
	    return;
	    }
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending (ati, 4, null) == -1)
	    return;
	  
	  if (extractInt (ati.resp.data, 0) != 0)
	    return;
	  
	  switch (renvora_datatype)
	    {
	    	case RENVORA_LONG:
	    	case RENVORA_INTEGER:
	    	{
	    		int[] idata = new int[count];
	    		convert_data_from_stream_to_int(buf, idata, count);
	    		convert_data_from_int_to_float(idata, data, count);
	    		break;
	    	}
	    	case RENVORA_FLOAT:
	    	{
	  		 	convert_data_from_stream_to_float(buf, data, count);
	  			break;
	    	}
	    	case RENVORA_DOUBLE:
	    	{
			  	double[] ddata = new double[count];
			  	convert_data_from_stream_to_double(buf, ddata, count);
				convert_data_from_double_to_float(ddata, data, count);
				break;
	    	}
	    	default:
	    		break;
	    }
	}
	
	void renvora_tcp_get_data_or_fifo_double (int datanumber, double[] data, int start, int count, int get_fifo)
			throws RenvoRaCommunicationError, IllegalArgumentException
	{
	  renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t ();
	  
	  if (count < 1)
	  	throw new IllegalArgumentException("get_data count < 1");

	  if (get_fifo == 1)
	    init_ati (24);
	  else
	    init_ati (7);
	  ati.req.used = 12;
	  setInteger(ati.req.data, 0, datanumber);
	  setInteger(ati.req.data, 4, start);
	  setInteger(ati.req.data, 8, count);
	  
	  if (tcp_write_request (ati, null) == -1)
	    return;
	  
	  if (tcp_read_response (ati, 12, null) == -1)
	    return;
	  
	  renvora_data_type_t renvora_datatype = int_to_renvora_data_type (extractInt (ati.resp.data, 0));
	  
	  /* Translate this with the datatype information later */
	  
	  int count_b = count * bytes_per_value(renvora_datatype);
	  
	  if (bytes_per_value(renvora_datatype) < 0)
	    {
	    ati.status = 150;
	    tcp_discard_pending(ati);
	    return;
	    }
	  
	  resp.data = new byte[count_b];
	  byte buf[] = resp.data;
	  if (resp.data == null)
		  throw new RenvoRaCommunicationError("Not enough memory or memory access error.",
							"Nicht genug Speicher oder Speicherzugriffsfehler.",
							Language, 150);
	  resp.max = count_b;
	  resp.do_convert = 0;
	  resp.used = 0;
	  
	  if (tcp_read_pending(ati, count_b, resp) == -1)
	    return;
	  
	  if (tcp_read_pending(ati, 4, null) == -1)
	    return;
	  
	  if (extractInt(ati.resp.data, 0) != 0)
	    return;
	  
	  switch (renvora_datatype)
	    {
	    	case RENVORA_LONG:
	    	case RENVORA_INTEGER:
	    	{
	    		int[] idata = new int[count];
	    		convert_data_from_stream_to_int(buf, idata, count);
	    		convert_data_from_int_to_double(idata, data, count);
	    		break;
	    	}
	    	case RENVORA_FLOAT:
	    	{
			  	float[] fdata = new float[count];
			  	convert_data_from_stream_to_float(buf, fdata, count);
				convert_data_from_float_to_double(fdata, data, count);
	    		break;
	    	}
	    	case RENVORA_DOUBLE:
	    	{
	  		 	convert_data_from_stream_to_double(buf, data, count);
	  			break;
	    	}
	    	default:
	    		break;
	    }
	}
}
