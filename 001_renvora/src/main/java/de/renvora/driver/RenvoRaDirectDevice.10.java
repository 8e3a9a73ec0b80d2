package de.renvora.driver;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants
{
	/**
	 * 1: English messages, otherwise German
	 */
	int Language = 1;

	enum renvora_data_type_t {
    	RENVORA_DATA_TYPE_INVALID,

	    RENVORA_BYTE,
	    RENVORA_SHORT,
	    RENVORA_LONG,
	    RENVORA_INTEGER,
	    RENVORA_FLOAT,
	    RENVORA_DOUBLE,
	    RENVORA_INT64,
	    RENVORA_STRING,
	    RENVORA_VARIANT,
	};

    public class renvora_tcp_buffer_t
	{
		/**
		 * used is the number of valid bytes in data. The setters here always set do_convert to 0
		 * because they build the stream themselves.
		 */
		public int max, used, do_convert;
		public byte[] data;
		public boolean as_char;
	};

	/**
	 * Every request and response goes through this one shared object, and each call starts by
	 * preparing it with init_ati.
	 */
	volatile renvora_tcp_info_t ati;

    String renvora_tcp_get_data_string(int datanumber, int max_count) throws RenvoRaCommunicationError
    {
    	byte[] str = new byte[max_count];

    	if (max_count < 1)
    		return "";

    	if (ati.processortype == 1012)
    	{
    		// On processor type 1012 the string is read as plain bytes with start index 0, not as
    		// one 32-bit value per character.
    		renvora_tcp_get_data_or_fifo_int8(datanumber, str, 0, max_count, 0);
    		// This returns exactly max_count characters, including any zero bytes after the text.
    		return new String(str);
    	}

    	str = new byte[4 * (max_count + 1)];
    	int[] idata = new int[max_count + 1];

    	// One extra value is read because element 1 holds the length and the characters follow it.
    	// This matches the layout written by renvora_tcp_set_data_string.
    	renvora_tcp_get_data_or_fifo_int32(datanumber, idata, 1, max_count + 1, 0);

    	int i;
    	for (i=0; i<max_count + 1; i++)
    	{
    		// The cast keeps only the low 8 bits of each 32-bit value, so 0x141 becomes 0x41.
    		str[i] = (byte)idata[i];
    	}

    	// the first value holds the string length
    	int strlen = str[0];

    	byte[] tmp = new byte[strlen];
    	for (i=0; i<strlen; i++)
    	{
    		int val;
    		val = str[i * 4 + 3];
    		if ((val > 0) && (val < 256))
    			tmp[i] = (byte)val;
			else
			{
				// a zero or negative byte ends the string
				tmp[i] = 0;
				break;
			}
    	}

    	tmp[strlen - 1] = 0;
    	// new String keeps zero bytes as characters instead of stopping at the first one, so the
    	// result is always strlen characters long and ends in a zero character. It decodes with
    	// the platform default charset.
    	return new String(tmp);
    }

    int renvora_tcp_string_length(int datanumber) throws RenvoRaCommunicationError
    {
    	int[] from_values = new int[4];

    	if (ati.processortype == 1012)
    	{
    		// Processor type 1012 reports the string length through a direct command; the first
    		// reply value is the length.
    		int to_values2[] = new int[] {44,  datanumber, 0, 0};
    		command_4p4(to_values2, from_values);
    	}
    	else
    	{
    		// Element 1 of the array holds the string length, as written by
    		// renvora_tcp_set_data_string.
    		renvora_tcp_get_data_or_fifo_int32(datanumber, from_values, 1, 1, 0);
    	}
    	return from_values[0];
    }

    /**
     * Fills values with four ints from the device. The setters read them as type code, declared
     * size, fifo flag (1 means fifo) and fifo fill count. On a failed write or read, values is
     * left untouched and the caller must check ati.error_number.
     */
    void renvora_tcp_get_data_info(int datanumber, int[] values) throws RenvoRaCommunicationError
    {
    	init_ati(45);
    	setInteger(ati.req.data, 0, datanumber);
    	ati.req.used = 4; 											// used bytes in Buffer
    	if (tcp_write_request(ati, null) == -1)
    		return; //Error
    	// The reply is exactly 16 bytes: four 4-byte ints.
    	if (tcp_read_response(ati, 4*4, null) == -1)          		// don't convert anything
    		return; //Error

    	// convert the received 4*4 bytes to the 4 integers
    	values[0] = extractInt(ati.resp.data, 0);
    	values[1] = extractInt(ati.resp.data, 4);
    	values[2] = extractInt(ati.resp.data, 8);
    	values[3] = extractInt(ati.resp.data, 12);
    }

    void renvora_tcp_set_data_or_fifo_int8(int datanumber, byte[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    	if (count < 1)
    		throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return;

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check array size
        if (data_size < start - 1 + count)
        {
        	throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == 1012)
        {
        	// Free fifo space is declared size minus fill count. With size 100 and 90 filled, at
        	// most 10 values fit.
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("There is not enough space left in fifo "+datanumber, "Nicht genug Platz übrig in Fifo "+datanumber, Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        // The payload size follows the device's declared type, not the caller's array type. For
        // example, 10 doubles need 80 bytes.
        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_BYTE:
        	case RENVORA_STRING:
        		// The caller's array is sent as is. req.used still says count_b bytes, so the
        		// array should hold at least that many.
        		req.data = data;
        		break;
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		int[] idata = new int[count];
        		// Bytes are sign-extended, so (byte)0xFF is sent as -1.
        		convert_data_from_byte_to_int(data, idata, count);
        		convert_data_from_int_to_stream(idata, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		float[] fdata = new float[count];
        		for (int i = 0; i < count; i++) {
        			fdata[i] = (float)data[i];
        		}
        		convert_data_from_float_to_stream(fdata, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		double[] ddata = new double[count];
        		for (int i = 0; i < count; i++) {
        			ddata[i] = (double)data[i];
        		}
        		convert_data_from_double_to_stream(ddata, req.data, count);
        		break;
        	default:
        		break;
        }

        // A separate command is used for fifo and for DATA. The four header parameters and the
        // payload layout are the same for both.
        if (set_fifo == 1)
        	init_ati(25);
        else
        	init_ati(8);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        // The device's own type code is echoed back so the payload is read with the declared
        // element width.
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        // The payload is already in stream form, so no further conversion is asked for.
        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }

    void renvora_tcp_set_data_or_fifo_int32(int datanumber, int[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

    	if (count < 1)
    		throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return;

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check if array is declared
        if (adt == renvora_data_type_t.RENVORA_DATA_TYPE_INVALID)
        {
        	throw new RenvoRaCommunicationError("The Data array is not declared", "Das Data ist nicht deklariert", Language, 103);
        }
    	// check array size
        if (data_size < start - 1 + count)
        {
        	// The message depends on whether a fifo or a DATA was addressed. Both use the same
        	// size test.
        	if (set_fifo == 0)
        		throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        	else
        		throw new RenvoRaCommunicationError("The Fifo is too small or not enough values", "Das Fifo-Feld ist zu klein oder nicht genug Daten", Language, 101);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == 1012)
        {
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("The Fifo is too small or not enough values", "Das Fifo-Feld ist zu klein oder nicht genug Daten", Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		convert_data_from_int_to_stream(data, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		float[] fdata = new float[count];
        		for (int i = 0; i < count; i++) {
        			fdata[i] = (float)data[i];
        		}
        		convert_data_from_float_to_stream(fdata, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		double[] ddata = new double[count];
        		for (int i = 0; i < count; i++) {
        			ddata[i] = (double)data[i];
        		}
        		convert_data_from_double_to_stream(ddata, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(25);
        else
        	init_ati(8);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }

    void renvora_tcp_set_data_or_fifo_float(int datanumber, float[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

        if (count < 1)
        	throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return;

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check array size
        if (data_size < start - 1 + count)
        {
        	throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == 1012)
        {
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("There is not enough space left in fifo "+datanumber, "Nicht genug Platz übrig in Fifo "+datanumber, Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		int[] idata = new int[count];
        		// The cast truncates toward zero: 2.7f gives 2 and -2.7f gives -2. NaN gives 0,
        		// and values out of range clamp to the int limits.
        		convert_data_from_float_to_int(data, idata, count);
        		convert_data_from_int_to_stream(idata, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		convert_data_from_float_to_stream(data, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		double[] ddata = new double[count];
        		convert_data_from_float_to_double(data, ddata, count);
        		convert_data_from_double_to_stream(ddata, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(25);
        else
        	init_ati(8);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }

    void renvora_tcp_set_data_or_fifo_double(int datanumber, double[] data, int start/*start with 1*/, int count, int set_fifo/*1=set_fifo, 0=set_data*/) throws RenvoRaCommunicationError
    {
    	renvora_data_type_t adt;
    	int is_fifo, fifo_full, data_size;

    	renvora_tcp_buffer_t req = new renvora_tcp_buffer_t();

        if (count < 1)
        	throw new IllegalArgumentException((Language == 1) ? "setting DATA_" + datanumber + ": Only a positive Number of elements can be set!" : "Nur eine positive Anzahl von Elementen kann bei DATA_" + datanumber + " gesetzt werden!");

    	int[] info = new int[4];
    	renvora_tcp_get_data_info(datanumber, info);
    	if (ati.error_number != 0)
    		return; //Error

    	adt = int_to_renvora_data_type(info[0]);
    	data_size = info[1];
    	is_fifo = info[2];
    	fifo_full = info[3];

    	// check array size
        if (data_size < start - 1 + count)
        {
        	throw new RenvoRaCommunicationError("Data is too small", "Data zu klein", Language, 100);
        }
        // throw an error, if we want to write more data into a fifo than still fits into the fifo
        if (ati.processortype == 1012)
        {
        	if (is_fifo == 1 && set_fifo == 1 && count > data_size - fifo_full)
        		throw new RenvoRaCommunicationError("There is not enough space left in fifo "+datanumber, "Nicht genug Platz übrig in Fifo "+datanumber, Language, 101);
        	// throw an error, if we use renvora_tcp_set_data_or_fifo on a DATA
    		if (set_fifo == 1 && is_fifo == 0)
    			throw new RenvoRaCommunicationError("Data "+datanumber+" isn't a fifo!", "Data "+datanumber+" ist nicht als FIFO deklariert!", Language, 101);
        }

        int count_b = count * bytes_per_value(adt);
        req.data = new byte[count_b];

        switch (adt)
        {
        	case RENVORA_LONG:
        	case RENVORA_INTEGER:
        		int[] idata = new int[count];
        		for (int i = 0; i < count; i++) {
        			// Same truncation as the float case: 3.9 gives 3. Values out of range clamp to
        			// Integer.MIN_VALUE or Integer.MAX_VALUE.
        			idata[i] = (int)data[i];
        		}
        		convert_data_from_int_to_stream(idata, req.data, count);
        		break;
        	case RENVORA_FLOAT:
        		float[] fdata = new float[count];
        		// Narrowing to float rounds to about 7 significant digits.
        		convert_data_from_double_to_float(data, fdata, count);
        		convert_data_from_float_to_stream(fdata, req.data, count);
        		break;
        	case RENVORA_DOUBLE:
        		convert_data_from_double_to_stream(data, req.data, count);
        		break;
        	default:
        		break;
        }

        if (set_fifo == 1)
        	init_ati(25);
        else
        	init_ati(8);

        setInteger(ati.req.data, 0, datanumber);               // parameter[1]
        setInteger(ati.req.data, 4, start);                 // parameter[2]
        setInteger(ati.req.data, 8, count);                 // parameter[3]
        setInteger(ati.req.data, 12, info[0]);             // parameter[4]
        ati.req.used = 16;        // used bytes in Buffer

        req.do_convert = 0;
        req.used = count_b;
        if (tcp_write_request(ati, req) == -1)
        	return; //Error
        tcp_read_response(ati, 0, null);           // don't convert anything
    }

    void renvora_tcp_set_data_string(int datanumber, String s, int max_count) throws RenvoRaCommunicationError
    {
        int length = s.length();
        if (length > max_count)
        	length = max_count;

        if (ati.processortype == 1012)
        {
        	// the string bytes from the 0. index, followed by a terminating zero
        	byte[] stringdata =  s.getBytes();
        	int strlen = stringdata.length + 1;
        	byte[]data = new byte[strlen];
        	System.arraycopy(stringdata, 0, data, 0, strlen - 1);
        	data[strlen - 1] = 0;
        	// Written as DATA with start index 0, with strlen counting the terminating zero.
        	renvora_tcp_set_data_or_fifo_int8(datanumber, data, 0, strlen, 0);
        }
        else
        {
        	// the string length first, then the string from the 1. index
        	int[] data = new int[length + 2];    // +1 for the additional char and +1 for the length
        	// Layout is {length, chars..., 0}, so "abc" becomes {3, 'a', 'b', 'c', 0}, which is 5
        	// values written from element 1. Each char is stored as its UTF-16 code unit.
        	data[0] = length;
        	for (int i = 0; i < length; ++i)
        		data[i + 1] = s.charAt(i);
        	data[length + 1] = 0;
        	renvora_tcp_set_data_or_fifo_int32(datanumber, data, 1, length + 2, 0);
        }
    }

    void convert_data_from_stream_to_int(byte[] from_data, int[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		// Ints are 4 bytes each at offset i * 4.
    		to_data[i] = extractInt(from_data, i * 4);
    	}
    }

    void convert_data_from_stream_to_long(byte[] from_data, long[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		to_data[i] = extractLong(from_data, i * 8);
    	}
    }

    void convert_data_from_stream_to_float(byte[] from_data, float[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		// The float's raw bit pattern is carried as a 32-bit int, so the value is kept
    		// exactly.
    		to_data[i] = Float.intBitsToFloat(extractInt(from_data, i * 4));
    	}
    }

    void convert_data_from_stream_to_double(byte[] from_data, double[] to_data, int count)
    {
    	for (int i = 0; i < count; i++) {
    		// Doubles are 8 bytes each at offset i * 8, always little-endian.
    		to_data[i] = ByteBuffer.wrap(from_data, i * 8, 8).order(ByteOrder.LITTLE_ENDIAN).getDouble();
    	}
    }

	void convert_data_from_int_to_stream(int[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			setInteger(to_data, i * 4, from_data[i]);
		}
	}

	void convert_data_from_long_to_stream(long[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			setLong(to_data, i * 8, from_data[i]);
		}
	}

	void convert_data_from_float_to_stream(float[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Sends the raw IEEE 754 bits. NaN payloads are folded to the canonical NaN.
			setInteger(to_data, i * 4, Float.floatToIntBits(from_data[i]));
		}
	}

	void convert_data_from_double_to_stream(double[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Writes 8 little-endian bytes per value. to_data must hold at least count * 8 bytes.
			ByteBuffer.wrap(to_data, i * 8, 8).order(ByteOrder.LITTLE_ENDIAN).putDouble(from_data[i]);
		}
	}

	void convert_data_from_float_to_int(float[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (int)from_data[i];
		}
	}

	void convert_data_from_float_to_long(float[] from_data, long[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (long)(from_data[i]);
		}
	}

	void convert_data_from_float_to_double(float[] from_data, double[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (double)from_data[i];
		}
	}

	void convert_data_from_byte_to_int(byte[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = from_data[i];
		}
	}

	void convert_data_from_int_to_byte(int[] from_data, byte[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Keeps only the low 8 bits: 300 becomes 44 and 255 becomes -1.
			to_data[i] = (byte)from_data[i];
		}
	}

	void convert_data_from_int_to_float(int[] from_data, float[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (float)from_data[i];
		}
	}

	void convert_data_from_int_to_double(int[] from_data, double[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (double)from_data[i];
		}
	}

	void convert_data_from_int_to_long(int[] from_data, long[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (long)from_data[i];
		}
	}

	void convert_data_from_long_to_int(long[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			// Keeps only the low 32 bits of each long.
			to_data[i] = (int)from_data[i];
		}
	}

	void convert_data_from_double_to_float(double[] from_data, float[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (float)from_data[i];
		}
	}

	void convert_data_from_double_to_int(double[] from_data, int[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (int)from_data[i];
		}
	}

	void convert_data_from_double_to_long(double[] from_data, long[] to_data, int count)
	{
		for (int i = 0; i < count; i++) {
			to_data[i] = (long)from_data[i];
		}
	}

	/**
	 * Maps the device's negative codes to the library's error numbers, with -100 and -31 both
	 * giving 100. Any other code is returned unchanged.
	 */
	int map_error_code(int renvora_error)
	{
	  switch(renvora_error) {
	    case -100:
	    case -31:
	      renvora_error = 100;
	      break;
	    case -35:
	      renvora_error = 205;
	      break;
	    case -32:
	      renvora_error = 102;
	      break;
	    case -5:
	      renvora_error = 2002;
	      break;
	    case -1:
	      renvora_error = 2001;
	      break;
	    default:
	      break;
	  }
	  return renvora_error;
	}
}
