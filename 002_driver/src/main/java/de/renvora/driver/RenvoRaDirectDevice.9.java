package de.renvora.driver;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Every transfer builds its header in the one shared ati and reads its reply through it, so a
 * reply's fields hold only until the next call.
 */
class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants
{

  enum renvora_data_type_t {
    /** Value is not defined */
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
   * This is the payload buffer passed alongside ati: max is its capacity and used is the byte
   * count to send or receive. All calls here set do_convert to 0, and data may be the caller's own
   * array.
   */
  public class renvora_tcp_buffer_t
  {
    public int max;
    public int used;
    public int do_convert;
    public byte[] data;
    public boolean as_char;
  }

  /* * * * * * * * * *
   *
   * Convert routines
   *
   * * * * * * * * */

  void convert_data_from_stream_to_int(byte[] from_data, int[] to_data, int count)
  {
    // Value i occupies bytes i*4 to i*4+3, so from_data must hold at least count*4 bytes.
    for (int i = 0; i < count; i++)
      to_data[i] = extractInt(from_data, (i * 4));
  }

  void convert_data_from_stream_to_long(byte[] from_data, long[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = extractLong(from_data, (i * 8));
  }

  void convert_data_from_stream_to_float(byte[] from_data, float[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = Float.intBitsToFloat(extractInt(from_data, (i * 4)));
  }

  void convert_data_from_stream_to_double(byte[] from_data, double[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = ByteBuffer.wrap(from_data, (i * 8), 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
  }

  void convert_data_from_int_to_stream(int[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      setInteger(to_data, (i * 4), from_data[i]);
  }

  void convert_data_from_long_to_stream(long[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      setLong(to_data, (i * 8), from_data[i]);
  }

  void convert_data_from_float_to_stream(float[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      setInteger(to_data, (i * 4), Float.floatToIntBits(from_data[i]));
  }

  void convert_data_from_double_to_stream(double[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++) {
      // This writes 8 little-endian bytes per value, so to_data needs count*8 bytes.
      ByteBuffer.wrap(to_data, (i * 8), 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(from_data[i]);
    }
  }

  /**
   * The cast truncates toward zero. NaN gives 0, and out-of-range values clamp to
   * Integer.MIN_VALUE or MAX_VALUE.
   */
  void convert_data_from_float_to_int(float[] from_data, int[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (int)from_data[i];
  }

  void convert_data_from_float_to_long(float[] from_data, long[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = Float.floatToIntBits(from_data[i]);
  }

  void convert_data_from_float_to_double(float[] from_data, double[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }

  /**
   * Sign extension applies: byte -1 (0xFF) becomes int -1, not 255.
   */
  void convert_data_from_byte_to_int(byte[] from_data, int[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }

  /**
   * Only the low 8 bits are kept, so 300 becomes 44 and -1 becomes 0xFF.
   */
  void convert_data_from_int_to_byte(int[] from_data, byte[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (byte)from_data[i];
  }

  /**
   * Ints above 2^24 in magnitude round to the nearest float.
   */
  void convert_data_from_int_to_float(int[] from_data, float[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }

  void convert_data_from_int_to_double(int[] from_data, double[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = from_data[i];
  }

  /**
   * Values beyond the float range become infinity, and small ones may round to zero.
   */
  void convert_data_from_double_to_float(double[] from_data, float[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (float)from_data[i];
  }

  /**
   * This truncates like the float cast: 2.7 becomes 2, NaN becomes 0, and out-of-range values
   * clamp.
   */
  void convert_data_from_double_to_int(double[] from_data, int[] to_data, int count)
  {
    for (int i = 0; i < count; i++)
      to_data[i] = (int)from_data[i];
  }

  /* * * * * * * * * *
   *
   * Other routines
   *
   * * * * * * * * */

  volatile renvora_tcp_info_t ati ;



  /**
   * Gets data from an RenvoRa system as float values.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param data       the returned data (float values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data
   * @param get_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_get_data_or_fifo_float(int datanumber, float data[], int start, int count, int get_fifo)
          throws RenvoRaCommunicationError, IllegalArgumentException
  {
    renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();

    // Here a count below 1 throws, while the setters return silently for the same input.
    if (count < 1)
      throw new IllegalArgumentException("get_data count < 1");

    if (get_fifo == 1)
      init_ati(24);   // get fifo
    else
      init_ati(7);    // get data
    // The request header is three int32 words (datanumber, start, count) at offsets 0, 4 and 8,
    // and used must equal their 12 bytes.
    ati.req.used = 12;
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    if (tcp_write_request(ati, null) == -1)
      return;
    if (tcp_read_response(ati, 12, null) == -1)  // read 12 bytes,
      return;                               // 1st word: dataformat (usually long = 3)
    // A nonzero status after the 12-byte header returns before any payload is read.
    if (ati.status != 0)
      return;

    // count_b is computed from the type the device reports, not from the caller's array type. If
    // bytes_per_value gives 8, then count 10 needs 80 bytes.
    renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt(ati.resp.data, 0));
    int count_b = count * bytes_per_value(renvora_datatype);

    // unknown data type: discard the rest of the response
    if (bytes_per_value(renvora_datatype) < 0)
    {
      // The status is set so the caller sees this reply failed, even though no communication call
      // failed.
      ati.status = 150;
      tcp_discard_pending(ati);
      return;
    }

    resp.data = new byte[count_b]; // 4 bytes per value or for 1 byte

    byte[] buf = resp.data;
    if (resp.data == null)
      return;

    resp.max = count_b;
    resp.do_convert = 0;
    resp.used = 0;

    // The payload must be read before the 4-byte return code, because the device sends them in
    // that order. Reading the code first would take payload bytes as the code.
    if (tcp_read_pending(ati, count_b, resp) == -1)
      return;

    // read the return code
    if (tcp_read_pending(ati, 4, null) == -1)
      return;

    // The return code is read into ati.resp.data at offset 0. Any nonzero code returns before
    // conversion, so the caller's array is left untouched.
    if (extractInt(ati.resp.data, 0) != 0)
      return;

    // convert data according to renvora_datatype
    switch (renvora_datatype)
    {
      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        // Going through int32 loses precision in float above 2^24, so 16777217 becomes
        // 16777216.0f.
        int[] idata = new int[count];

        convert_data_from_stream_to_int(buf, idata, count);
        convert_data_from_int_to_float(idata, data, count);
      }
      break;

      case RENVORA_FLOAT:
        convert_data_from_stream_to_float(buf, data, count);
        break;

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        convert_data_from_stream_to_double(buf, ddata, count);

        // Narrowing rounds to float. Values beyond the float range become infinity.
        convert_data_from_double_to_float(ddata, data, count);
      }
      break;

      // Types other than LONG, INTEGER, FLOAT and DOUBLE leave data unchanged and raise no error.
      default: // type error
        break;
    }

  }







  /**
   * Gets data from an RenvoRa system as double values.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param data       the returned data (double values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data
   * @param get_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_get_data_or_fifo_double(int datanumber, double data[], int start, int count, int get_fifo)
          throws RenvoRaCommunicationError, IllegalArgumentException
  {
    // This uses the same exchange as the float variant. Only the final conversion into double
    // differs, and every supported type converts exactly.
    renvora_tcp_buffer_t resp = new renvora_tcp_buffer_t();

    if (count < 1)
      throw new IllegalArgumentException("get_data count < 1");

    if (get_fifo == 1)
      init_ati(24);   // get fifo
    else
      init_ati(7);    // get data
    ati.req.used = 12;
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    if (tcp_write_request(ati, null) == -1)
      return;

    if (tcp_read_response(ati, 12, null) == -1)  // read 12 bytes,
      return;                               // 1st word: dataformat (usually LONG)
    if (ati.status != 0)
      return;

    renvora_data_type_t renvora_datatype = int_to_renvora_data_type(extractInt(ati.resp.data, 0));
    int count_b = count * bytes_per_value(renvora_datatype);

    // unknown data type: discard the rest of the response
    if (bytes_per_value(renvora_datatype) < 0)
    {
      ati.status = 150;
      tcp_discard_pending(ati);
      return;
    }

    resp.data = new byte[count_b]; // 4 bytes per value or for BW 1 byte

    byte[] buf = resp.data;
    if (resp.data == null)
      return;

    resp.max = count_b;
    resp.do_convert = 0;
    resp.used = 0;

    if (tcp_read_pending(ati, count_b, resp) == -1)
      return;

    // read the response
    if (tcp_read_pending(ati, 4, null) == -1)
      return;

    if (extractInt(ati.resp.data, 0) != 0)
      return;

    // convert data according to renvora_datatype
    switch (renvora_datatype) {
      default: // type error
        break;

      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        convert_data_from_stream_to_int(buf, idata, count);
        convert_data_from_int_to_double(idata, data, count);
      }
      break;

      case RENVORA_FLOAT:
      {
        float[] ldata = new float[count];

        convert_data_from_stream_to_float(buf, ldata, count);
        convert_data_from_float_to_double(ldata, data, count);
      }
      break;

      case RENVORA_DOUBLE:
        convert_data_from_stream_to_double(buf, data, count);
        break;
    }

  }


  /**
   * Gets a string from an RenvoRa system.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param max_count  maximum size of the string
   * @return string
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  String renvora_tcp_get_data_string(int datanumber, int max_count) throws RenvoRaCommunicationError
  {
    // A max_count below 1 returns an empty string without contacting the device.
    if (max_count < 1)
      return "";
    byte str[] = new byte[max_count];
    // Processor type 1012 stores strings as one byte per element, so a raw byte read is used.
    if (ati.processortype == 1012) { /* BW */
      renvora_tcp_get_data_or_fifo_int8(datanumber, str, 0, max_count, 0);
      // The whole max_count buffer becomes the string with the platform default charset, including
      // any zero bytes after the text.
      return new String(str);
    } else {
      str = new byte[4 * (max_count + 1)];
      int idata[] = new int[max_count + 1];

      // The device is asked for max_count + 1 values from element 1, because the first value holds
      // the length and the characters follow it.
      renvora_tcp_get_data_or_fifo_int32(datanumber, idata, 1, max_count + 1, 0);
      int i;
      // Only the low byte of each int32 value is kept.
      for (i = 0; i < max_count + 1; i++)
        str[i] = (byte) idata[i];

      // str[0] is lenght of string, string begins with str[1]==s[0]
      int strlen = str[0];
      byte tmp[] = new byte[strlen];
      // convert string
      for (i = 0; i < strlen; i++) {
        byte val = str[4 * i + 3];   // 0<value<256
        if  ((val <= 0) || (val >= 256)) {
          // not ended with 0
          tmp[i] = 0;
          break;
        }
        tmp[i]= val;
      }
      // truncate last character =0
      if (strlen > 0)
        tmp[strlen - 1]= 0;
      return new String(tmp);
    }
  }

  /**
   * Get length of string from an RenvoRa system.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @return lenght of string
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  int renvora_tcp_string_length(int datanumber) throws RenvoRaCommunicationError
  {
    if (ati.processortype == 1012) { /* BW is using pseudo code! */
      int from_values[] = new int[4];
      // For processor type 1012 the length comes from command_4p4, not from a data read, and only
      // from_values[0] is returned.
      int to_values[] = { 44, datanumber, 0, 0 };
      command_4p4(to_values, from_values);
      return from_values[0];
    } else {        /* SW FW */
      int from_values[] = new int[4];
      // The length is the first stored element, element 1, which renvora_tcp_set_data_string fills
      // with the string length.
      renvora_tcp_get_data_or_fifo_int32(datanumber, from_values, 1, 1, 0);
      return from_values[0];
    }
  }


  /** Reads data type, size, fifo flag and fifo count of a variable into values. */
  void renvora_tcp_get_data_info(int datanumber, int values[]) throws RenvoRaCommunicationError
  {
    init_ati(45);   // get data info
    setInteger(ati.req.data,0,datanumber);
    ati.req.used = 4;
    if (tcp_write_request(ati, null) == -1)
      return;

    // The reply holds four int32 words, read in order as type, size, FIFO flag and FIFO count. On
    // a failed write or read, values keeps what it held. The setters pass zeros and check
    // ati.error_number afterwards.
    if (tcp_read_response(ati, 16, null) == -1)
      return;

    values[0]= extractInt(ati.resp.data, 0);
    values[1]= extractInt(ati.resp.data, 4);
    values[2]= extractInt(ati.resp.data, 8);
    values[3]= extractInt(ati.resp.data, 12);
  }


  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (byte values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_int8(int datanumber, byte data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[]= new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    // Stops before sending anything when the info request failed.
    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);

    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    // The range check treats start as 1-based, so the last element written is start + count - 1.
    // With data_size 100 and start 95, count 6 reaches element 100 and passes, but count 7 reaches
    // 101 and the call returns without sending.
    if (data_size < (start - 1 + count))
      return;

    if (ati.processortype == 1012) //BW
    {
      // Only for processortype 1012, a FIFO write must fit the free space data_size - fifo_full.
      // For example, size 1000 with fifo_full 990 allows at most 10 values. Setting a FIFO on a
      // non-FIFO variable is refused here as well. Other processor types skip both checks.
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        return;
      else if ((set_fifo == 1) && (is_fifo == 0))
        return;
    }


    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);

    // The send buffer is sized by the variable's type on the device, not by the input type. Five
    // bytes written to a variable using 8 bytes per value need 40 bytes.
    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    switch (adt) {
      case RENVORA_BYTE:
      case RENVORA_STRING:
        // send bytes as sended, overwrite req->data
        req.data = data;
        break;

      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        // Bytes are sign-extended, so 0xC8 becomes -56, not 200.
        convert_data_from_byte_to_int(data, idata, count);

        // then convert from int_as_byte to byte stream (int32 little endian)
        convert_data_from_int_to_stream(idata, req.data, count);
        break;
      }

      case RENVORA_FLOAT:
      {
        float[] fdata = new float[count];

        for (int i = 0; i < count; i++)
          fdata[i] = data[i];

        // then convert from float_as_byte to byte stream (float32 little endian)
        convert_data_from_float_to_stream(fdata, req.data, count);
        break;
      }

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        for (int i = 0; i < count; i++)
          ddata[i] = data[i];

        // then convert from double_as_byte to byte stream (float64 little endian)
        convert_data_from_double_to_stream(ddata, req.data, count);
        break;
      }

      // Other types leave req.data as allocated, all zeros, and the request is still sent with
      // that payload.
      default: // type error
        break;
    }

    if (set_fifo == 1)
      init_ati(25);   // set fifo
    else
      init_ati(8);    // set data

    // The header is 16 bytes: datanumber, start, count and the type code from
    // renvora_tcp_get_data_info. ati.req.used must match it.
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]);
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0;
    req.used = count_b; // number of bytes

    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;

  }



  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (int values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_int32(int datanumber, int data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[]= new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);

    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    if (data_size < (start - 1 + count))
      return;

    if (ati.processortype == 1012) //BW
    {
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        return;
      else if ((set_fifo == 1) && (is_fifo == 0))
        return;
    }

    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);
    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    // For float variables, ints above 2^24 lose precision.
    switch (adt)
    {
      default: // type error
        break;
      case RENVORA_LONG:
      case RENVORA_INTEGER:
        // int32 values as little-endian stream
        convert_data_from_int_to_stream(data, req.data, count);
        break;

      case RENVORA_FLOAT:
      {
        float[] fdata = new float[count];

        // int values are converted to floats
        for (int i = 0; i < count; i++)
          fdata[i] = data[i];

        // then convert from float_as_byte to byte stream (float32 little endian)
        convert_data_from_float_to_stream(fdata, req.data, count);
      }
      break;

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        // int values are converted to doubles
        for (int i = 0; i < count; i++)
          ddata[i] = data[i];

        // then convert from double_as_byte to byte stream (float64 little endian)
        convert_data_from_double_to_stream(ddata, req.data, count);
      }
      break;
    }

    if (set_fifo == 1)
      init_ati(25);   // set fifo
    else
      init_ati(8);    // set data
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]); // data type of the variable
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0; // no convert of data before sending
    req.used = count_b; // number of bytes


    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;

  }


  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (float values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_float(int datanumber, float data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[]= new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);
    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    if (data_size < (start - 1 + count))
      return;

    if (ati.processortype == 1012) //BW
    {
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        return;
      else if ((set_fifo == 1) && (is_fifo == 0))
        return;
    }

    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);

    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    switch (adt)
    {
      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        // float values are converted to int32
        convert_data_from_float_to_int(data, idata, count);
        convert_data_from_int_to_stream(idata, req.data, count);
        break;
      }

      case RENVORA_FLOAT:
        // float values can be send as is, little endian
        convert_data_from_float_to_stream(data, req.data, count);
        break;

      case RENVORA_DOUBLE:
      {
        double[] ddata = new double[count];

        // float values are converted to doubles
        convert_data_from_float_to_double(data, ddata, count);

        // then convert from double_as_byte to byte stream (float64 little endian)
        convert_data_from_double_to_stream(ddata, req.data, count);
        break;
      }

      default: // type error
        break;
    }

    if (set_fifo == 1)
      init_ati(25);   // set fifo
    else
      init_ati(8);    // set data
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]); // data type of the variable
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0; // no convert of data before sending
    req.used = count_b; // number of bytes

    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;

  }


  /**
   * Sets data to an RenvoRa system.
   *
   * @param datanumber define which variable (number) or
   *                   fifo (number) is addressed
   * @param data       the data (double values) buffer, allocated by user
   * @param start      startposition of data
   * @param count      number of elements in data, if get_fifo != 1, else only 1 is valid!
   * @param set_fifo   set to 1 for accessing fifos or to 0 for accessing variables
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_or_fifo_double(int datanumber, double data[], int start, int count, int set_fifo)
          throws RenvoRaCommunicationError
  {
    int info[] = new int[4];
    renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    if (count < 1)
      return;

    renvora_tcp_get_data_info(datanumber, info);

    if (ati.error_number != 0)
      return;

    renvora_data_type_t adt = int_to_renvora_data_type(info[0]);
    int data_size = info[1];
    int is_fifo = info[2];
    int fifo_full = info[3];

    if (data_size < (start - 1 + count)) // Datasize ERROR, because not enough space
      return;

    if (ati.processortype == 1012) //BW
    {
      if ((is_fifo == 1) && (set_fifo == 1) && (count > (data_size - fifo_full)))
        return;
      else if ((set_fifo == 1) && (is_fifo == 0))
        return;
    }

    // is converting data necessary ?
    int count_b = count * bytes_per_value(adt);
    req.data = new byte[count_b]; // all needed!!! data type (byte, int, float, ...)

    switch (adt) {
      case RENVORA_LONG:
      case RENVORA_INTEGER:
      {
        int[] idata = new int[count];

        // double values are converted to int32
        for (int i = 0; i < count; i++)
          idata[i] = (int) data[i];

        convert_data_from_int_to_stream(idata, req.data, count);
        break;
      }

      case RENVORA_FLOAT:
      {
        float[] fdata = new float[count];

        // double values are converted to float32
        convert_data_from_double_to_float(data, fdata, count);

        // ad data with byte conversion, little endian
        convert_data_from_float_to_stream(fdata, req.data, count);
        break;
      }

      case RENVORA_DOUBLE:
        // double value are converted to double = float64, no conversion, little endian
        convert_data_from_double_to_stream(data, req.data, count);
        break;

      default:
        break;
    }

    if (set_fifo == 1)
      init_ati(25);   // set fifo
    else
      init_ati(8);    // set data
    setInteger(ati.req.data, 0, datanumber);
    setInteger(ati.req.data, 4, start);
    setInteger(ati.req.data, 8, count);
    setInteger(ati.req.data, 12, info[0]); // data type of the variable
    ati.req.used = 16;

    // set data  and related info
    req.do_convert = 0; // no convert of data before sending
    req.used = count_b; // number of bytes

    // no convert necessary
    if (tcp_write_request(ati, req) == -1)
      return;

    // read response
    if (tcp_read_response(ati,0, null) == -1)
      return;

    if (ati.status != 0)
      return;
  }


  /**
   * Sets a string to an RenvoRa system.
   *
   * @param datanumber defines which variable or fifo is addressed
   * @param s          String to set
   * @param max_count  maximum size of the string (length +1 !)
   * @throws RenvoRaCommunicationError thrown if an error occurs
   */
  void renvora_tcp_set_data_string(int datanumber, String s, int max_count) throws RenvoRaCommunicationError
  {
    int length = s.length();

    // length is capped at max_count, so at most max_count characters go out in the int branch.
    if (length > max_count)
      length = max_count;
    if (ati.processortype == 1012) { // BW
      byte stringdata[] = s.getBytes();
      // One zero byte is appended, so "abc" is sent as 4 bytes.
      int strlen = stringdata.length + 1;  /* + ending */
      byte data[] = new byte[strlen];
      for (int i = 0; i < (strlen - 1); i++)
        data[i] = stringdata[i];
      data[strlen - 1]= 0;
      renvora_tcp_set_data_or_fifo_int8(datanumber, data, 0 , strlen, 0);
    } else {  // SW, FW
      // The int array layout is length, characters, then a zero. For example, "abc" becomes [3,
      // 'a', 'b', 'c', 0], which is length + 2 = 5 values, written from element 1.
      // renvora_tcp_get_data_string and renvora_tcp_string_length read that first element as the
      // length.
      int data[] = new int[length + 2];
      data[0]= length;
      for (int i = 0; i < length; i++)
        data[i + 1] = s.charAt(i);
      data[length + 1] = 0;
      renvora_tcp_set_data_or_fifo_int32(datanumber, data, 1, length + 2, 0);
    }
  }


}
