/*
 * Carries an error text chosen at construction from an English and a German variant, together with
 * a numeric code. getMessage puts a fixed description of the code, in the stored language, in
 * front of that text when the code is one of the listed values.
 */
package de.renvora.driver;

/**
 * Communication error occurred. <br>
 * Readable error messages for the used language can be obtained by
 * {@link #getMessage()}.
 *
 */
public class RenvoRaCommunicationError extends Exception {

	private static final long serialVersionUID = -5442029274320045585L;
	private int code = 0; // error code
	/**
	 * A value of 1 selects English, and any other value selects German, both here and in
	 * getMessage.
	 */
	private int LangId = 1; // language of error message. Default is English

	public RenvoRaCommunicationError(String StrEnglish, String StrGer, int LangID, int code) {
		// Only LangID 1 passes the English string to the superclass, and any other id stores the
		// German one.
		super(LangID == 1 ? StrEnglish : StrGer);
		this.code = code;
		LangId = LangID;
	}

	public RenvoRaCommunicationError(String StrEnglish, String StrGer, int LangID) {
		super(LangID == 1 ? StrEnglish : StrGer);
		LangId = LangID;
	}

	/**
	 * These constructors leave LangId at 1, so any code prefix from getMessage comes out in
	 * English.
	 */
	public RenvoRaCommunicationError(String Str, int code) {
		super(Str);
		this.code = code;
	}

	public RenvoRaCommunicationError(String Str) {
		super(Str);
	}

	public RenvoRaCommunicationError() {
		super();
	}

	public int getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		// Codes not listed below, including the default 0, add no prefix and return the stored
		// text alone.
		String t = "";
		switch (getCode()) {
		case 1:
			t = LangId == 1 ? "Timeout error on writing to the RenvoRa System - "
					: "Timeout Fehler beim Schreiben zum RenvoRa System - ";
			break;
		case 2:
			t = LangId == 1 ? "Timeout error when reading from the RenvoRa System. - "
					: "Timeout Fehler beim Lesen vom RenvoRa-System. - ";
			break;
		case 20:
			t = LangId == 1 ? "Incompatible versions of RenvoRa operating system ,\ndriver and/or ADbasic binary-file. - "
					: "Inkompatible Versionen von RenvoRa-Betriebssystem, Treiberdatei und / oder ADbasic-Bin\u00e4rdatei. - ";
			break;
		case 100:
			t = LangId == 1 ? "The Data is too small. - " : "Das DATA-Feld ist zu klein. - ";
			break;
		case 101:
			t = LangId == 1 ? "The Fifo is too small or not enough values. - "
					: "Das FIFO-Feld ist zu klein oder nicht genug Daten. - ";
			break;
		case 150:
			t = LangId == 1 ? "Not enough memory or memory access error. -" : "Nicht genug Speicher oder Speicherzugriffsfehler";
			break;
		case 200:
			t = LangId == 1 ? "File not found. - " : "Datei konnte nicht gefunden werden. - ";
			break;
		case 202:
			t = LangId == 1 ? "The file is not an ADBasic binary-file. - " : "Die Datei ist keine ADbasic Bin\u00e4rdatei. - ";
			break;
		case 204:
			t = LangId == 1 ? "The file is not a BTL. - " : "Die Datei ist keine BTL. - ";
			break;
		case 2000:
			t = LangId == 1 ? "Network error (TcpIp). - " : "Netzwerk Fehler (TCP/IP). - ";
			break;
		case 2001:
			t = LangId == 1 ? "Network timeout. - " : "Netzwerk timeout. - ";
			break;
		case 2002:
			t = LangId == 1 ? "Wrong password. - " : "Falsches Passwort. - ";
			break;
		}

		// For example, code 2001 with LangId 1 and stored text "x" gives "Network timeout. - x".
		return t + super.getMessage();
	}
}
