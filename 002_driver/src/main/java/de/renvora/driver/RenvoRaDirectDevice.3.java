package de.renvora.driver;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class RenvoRaDirectDevice implements RenvoRaDebugListenerPrioConstants {

	private final DatagramSocket ds;

	private final InetAddress Connection;

	final String Password;

	final int AllowedErrors;
	final int MaxPacketDelay;
	final int DataBlockSize;
	final int ADwTimeout;
	final int NumWaits;
	final int WaitTime;
	final int Hostlink;
	final int Port;
	RenvoRaDebugListener adl = null;
	int Language = 1;

	/**
	 * 0 means not yet queried; getArmVersion fills it in.
	 */
	volatile int version = 0;

	/**
	 * Until the version is known, only UDP is assumed.
	 */
	volatile boolean supports_tcp = false, supports_udp = true;

	private void writeFifo(int FifoNr, int Typ, int NumWords, byte[] Data, int DataOffset)
			throws RenvoRaCommunicationError {

		if (adl != null) {

			adl.enter("writeFifo (" + FifoNr + ", " + Typ + ", " + NumWords + ", <byte[]>, " + DataOffset + ")");

		}

		int[] Values = new int[4];
		Values[0] = Typ;

		int StartPaket = DataBlockSize;	

		// FifoNr goes in the low 16 bits and DataBlockSize + 2 in the bits above. For example,
		// FifoNr 3 with DataBlockSize 350 gives 3 + (352 << 16).
		Values[1] = FifoNr + ((StartPaket + 2) << 16);
		Values[2] = 0;
		Values[3] = NumWords;
		RenvoRaCommand adwc = new RenvoRaCommand(version, 3000447, Port);

		adwc.setTimeout(ADwTimeout);
		adwc.setPwd(Password);

		int TryLatersLeft;

		boolean EverythingSent = false; // Zeigt an, ob alle Daten gesendet wurden.
		boolean ConfirmationReceived = true; // Zeigt an, ob eine Bestaetigung erhalten wurde (auch false, falls ein Timeout
												// auftrat).
		byte[] ConfirmData = new byte[32];
		TryLatersLeft = this.NumWaits;
		int SentIndex = 0, ExpectedPacketIndex = 0; // Enthaelt den Paketindex des Paketes, welches gesendet wurde.

		final DatagramPacket ConfirmPacket = new DatagramPacket(ConfirmData, 32);
		int NumAttemptsLeft = this.AllowedErrors; // Zaehlt, wieviele Fehlversuche noch zulaessig sind.
		int ErrorsOccured = 0;
		// Number of 350-word packets, rounded up: 700 words give 2 packets and 701 give 3. Because
		// Java division truncates toward zero, NumWords of 0 still gives 1.
		final int NumPacketsToSend = (NumWords - 1) / 350 + 1;
		boolean RetryActive = false, IllegalPacketIndexRecvd = false;

		// The socket stays locked for the whole exchange of request, data packets and
		// confirmation, so no other call on this device can send or take replies in between.
		synchronized (this.ds) {

			// The loop ends when everything is sent, when NumAttemptsLeft drops below 0, or when
			// try-laters run out (the break below). Each way except success leads to the throw
			// after the loop.
			while (!EverythingSent && (NumAttemptsLeft >= 0)) {

				if (ErrorsOccured > this.AllowedErrors) {

					if (adl != null) {

						adl.message("Too many errors in writeFifo...", 1);

						adl.leave();

					}

					throw new RenvoRaCommunicationError(

							"Number of errors occured exceeded AllowedErrors in writeFifo when writing to fifo "

									+ FifoNr + ".",

							"Anzahl der aufgetretenen Fehler \u00c3\u00bcbersteigt AllowedErrors beim Schreiben in Fifo " + FifoNr

									+ ".",

							this.Language, 2001);

				}

				if (TryLatersLeft <= 0)
					break;

				// After a rejected reply, no new request goes out. That round only reads the next
				// reply.
				if (!IllegalPacketIndexRecvd) {

					if (!RetryActive) {

						adwc.setCommand(25);
						ExpectedPacketIndex = SentIndex = incGetCurrentIndex();
						Values[2] = 0;
						adwc.setPacketIndex(SentIndex);

					} else {

						if (adl != null)
							adl.sendAgain(SentIndex, 0, 125);
						// A retry uses command 125 and a fresh packet index. Values[2] carries the
						// index of the first request, so SentIndex keeps that value while
						// ExpectedPacketIndex moves on to the new index.
						adwc.setCommand(125);
						Values[2] = SentIndex;
						adwc.setPacketIndex(ExpectedPacketIndex = incGetCurrentIndex());
						RetryActive = false;

					}

					adwc.setValues(Values);
					adwc.setLink(this.Hostlink);

					try {

						ds.send(adwc.getDatagram(this.Connection));

					} catch (java.io.IOException ioe) {

						if (adl != null) {

							adl.message("IOException -> RenvoRaCommunicationError when sending in writeFifo", 1);

							adl.leave();

						}

						throw new RenvoRaCommunicationError(

								"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
								2000);

					}

				}

				IllegalPacketIndexRecvd = false;
				ConfirmationReceived = true;

				try {

					// Set again on every round because the confirmation wait below uses a longer
					// timeout.
					ds.setSoTimeout(MaxPacketDelay);
					ds.receive(ConfirmPacket);

				} catch (java.net.SocketTimeoutException ste) {

					if (adl != null)
						adl.message("Timeout...", 100);

					ConfirmationReceived = false;

				} catch (java.io.IOException ioe) {

					if (adl != null) {

						adl.message("IOException -> RenvoRaCommunicationError when receiving in writeFifo", 1);

						adl.leave();

					}

					throw new RenvoRaCommunicationError(

							"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
							2000);

				}

				// Packetindex auf Gueltigkeit pruefen.

				if (ConfirmationReceived && (!newTryLater() && (extractInt(ConfirmData, 0) != -10) && (extractInt(ConfirmData, 4) != ExpectedPacketIndex)

						|| newTryLater() && (extractInt(ConfirmData, 4) != ExpectedPacketIndex))) {

					if (adl != null) {

						adl.message("Vor'm Schreiben der Datenpakete: Erwarteter Paket-Index: " + ExpectedPacketIndex

								+ ", erhaltener: " + extractInt(ConfirmData, 4) + ".", 1);

					}

					IllegalPacketIndexRecvd = true;

					// A reply with a foreign index counts neither as an error nor as an attempt.
					// The next round sends nothing and only receives again.
					continue;

				} else
					IllegalPacketIndexRecvd = false;

				// Wenn eine Bestaetigung vorliegt, diese auswerten
				if (ConfirmationReceived) {

					// Wenn nur Try Laters vorliegen (Rechner beschaeftigt)
					if (extractInt(ConfirmData, 0) == -10) {

						if (adl != null)
							adl.tryLater(SentIndex, this.NumWaits - TryLatersLeft);

						try {

							Thread.sleep(this.WaitTime);

						} catch (java.lang.InterruptedException e) {
						}

						TryLatersLeft--;

						// Wenn -41 vorliegt: nochmal ohne Retry versuchen
					} else if (extractInt(ConfirmData, 0) == -41) {

						ErrorsOccured++;

						if (adl != null)

							adl.message(
									"Fehler -41 beim Warten auf Best\u00c3\u00a4tigung in writeFifo - wird "
											+ "nochmal ohne Retry versucht",
									50);

						// Wenn -40 vorliegt: ohne Fehler beenden
					} else if (extractInt(ConfirmData, 0) == -40) {

						if (adl != null) {

							adl.message("Fehler -40: -> Mache weiter...", 50);

							adl.leave();

						}

						// -40 ends the call normally without any data packet being sent.
						return;

						// Wenn ein anderer negativer Code oder 5 vorliegt: nochmal mit Retry versuchen
					} else if (extractInt(ConfirmData, 0) < 0 || extractInt(ConfirmData, 0) == 5) {

						ErrorsOccured++;
						RetryActive = true;

						if (adl != null) {

							adl.message(
									"Fehler " + extractInt(ConfirmData, 0)
											+ " beim Warten auf Best\u00c3\u00a4tigung zum Anfangen in writeFifo...",
									50);
						}

						// Sonst: Erfolg (0) oder RenvoRa-Fehler (> 0)
					} else {

						if (extractInt(ConfirmData, 0) != 0) {

							if (adl != null) {

								adl.message("Error code " + extractInt(ConfirmData, 0) + " -> RenvoRaCommunicationError",
										1);

								adl.leave();

							}

							throw new RenvoRaCommunicationError(

									"error " + extractInt(ConfirmData, 0) + " on RenvoRa System when writing to fifo "
											+ FifoNr,

									"Fehler " + extractInt(ConfirmData, 0) + " auf dem RenvoRa-System "

											+ "beim Schreiben von Fifo " + FifoNr + ".",

									this.Language, extractInt(ConfirmData, 0));

						}

						// Start accepted: the error count before data begins again at 0.
						ErrorsOccured = 0;
						// Each packet has 8 header bytes (fifo packet index, packet number) and up
						// to 350 words, 1408 bytes in all. Every send uses the full length.
						byte[] FifoBytes = new byte[(350 + 2) * 4];

						final java.net.DatagramPacket dp = new java.net.DatagramPacket(FifoBytes, (350 + 2) * 4,
								this.Connection, this.Port);

						int Packet = 0;

						while (Packet < NumPacketsToSend) {

							// Fifo-Paket-Index schreiben.
							setInteger(FifoBytes, 0, ExpectedPacketIndex);

							// Paket-Index schreiben.
							setInteger(FifoBytes, 4, Packet);

							int NumDataWords;
							if (Packet != NumPacketsToSend - 1) {
								NumDataWords = 350;
							} else {
								// The last packet carries the remainder. A remainder of 0, as with
								// 700 words, means the last packet is full with 350 words.
								NumDataWords = NumWords % 350;
							}
							if (NumDataWords == 0)
								NumDataWords = 350;

							// 4 bytes per word. Packet p starts at Data byte DataOffset + p *
							// 1400, so Data must reach DataOffset + NumWords * 4.
							for (int n = 0; n < NumDataWords * 4; n++)
								FifoBytes[n + 8] = Data[n + (Packet * 350 * 4) + DataOffset];

							try {

								ds.send(dp);

								Packet++;

							} catch (java.io.IOException ioe) {

								if (adl != null) {

									adl.message(
											"IOException -> RenvoRaCommunicationError" + " when sending Data in writeFifo",
											1);

									adl.leave();

								}

								throw new RenvoRaCommunicationError(

										"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(),
										this.Language, 2000);

							}

						}

						ConfirmationReceived = true;

						try {

							// The confirmation may take longer than a single reply. For example,
							// MaxPacketDelay 100 and ADwTimeout 1000 give 1200 ms.
							ds.setSoTimeout(MaxPacketDelay * 2 + this.ADwTimeout);
							ds.receive(ConfirmPacket);

						} catch (java.net.SocketTimeoutException ste) {

							if (adl != null)
								adl.message("Timeout when waiting for confirmation....", 100);

							ConfirmationReceived = false;

						} catch (java.io.IOException ioe) {

							if (adl != null) {

								adl.message("IOException -> RenvoRaCommunicationError when receiving confirmation in writeFifo",
										1);

								adl.leave();

							}

							throw new RenvoRaCommunicationError(

									"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(),
									this.Language, 2000);

						}

						if (ConfirmationReceived && (extractInt(ConfirmData, 0) == -32)) {

							if (adl != null)
								adl.message("Fifo zu klein", 1);

							throw new RenvoRaCommunicationError(

									"There is not enough space left in fifo " + FifoNr,
									"Nicht genug Platz \u00c3\u00bcbrig in Fifo " + FifoNr, this.Language,
									101);

						} else if (ConfirmationReceived && ((extractInt(ConfirmData, 0) < 0) || (extractInt(ConfirmData, 0) == 5))) {

							if (adl != null)
								adl.message("Error " + extractInt(ConfirmData, 0) + " in confirmation", 50);

							// Confirmation errors use up NumAttemptsLeft rather than
							// ErrorsOccured. RetryActive makes the next round send command 125.
							NumAttemptsLeft--;
							RetryActive = true;

						} else if ((ConfirmationReceived) && (extractInt(ConfirmData, 0) > 0)) {

							if (adl != null) {

								adl.message("Error " + extractInt(ConfirmData, 0) + " -> RenvoRaCommunicationError in "

										+ "confirmation...", 1);

								adl.leave();

							}

							throw new RenvoRaCommunicationError(

									"error on RenvoRa System when writing Bytes to Fifo " + FifoNr + ", - error "

											+ extractInt(ConfirmData, 0),

									"Fehler " + extractInt(ConfirmData, 0) + " auf dem RenvoRa-System "

											+ "beim Schreiben von Fifo " + FifoNr + ".",

									this.Language, extractInt(ConfirmData, 0));

						} else if (ConfirmationReceived)
							EverythingSent = true;
						else {

							EverythingSent = false;
							RetryActive = true;

						}

					}

					// Wenn keine Bestaetigung vorliegt
				} else if (!ConfirmationReceived) {

					if (adl != null)
						adl.message("one attempt less left......", 50);

					// RenvoRa wird dieses Paket nicht mehr bestaetigen
					NumAttemptsLeft--;

					RetryActive = true;

					IllegalPacketIndexRecvd = false;

				}

			}

		}

		if (adl != null)
			adl.leave();

		if (!EverythingSent)
			throw new RenvoRaCommunicationError("Could not send everything...", "Es konnte nicht alles gesendet werden...",
					this.Language, 2000);

	}
	
	private int getArmVersion() throws RenvoRaCommunicationError {

		int[] Values = { 1000, 0, 0, 0 };

		// A positive version is cached, except 299, which calls for another query.
		if (version > 0 && version != 299)
			return version;

		int supports;
		if (version == 299) {
			standardCall(1000, Values, 0, "Unable to determine the version of the ethernet interface",
					"version of the ethernet interface",
					"Version des Ethernet-Interfaces konnte nicht bestimmt werden",
					"Version des Ethernet-Interfaces", true, null);
			version = Values[0];
			supports = Values[2];
		} else {
			// Set before the query because standardCall builds its command with the current
			// version.
			this.version = -1;
			standardCall(1000, Values, 0, "Unable to determine the version of the ethernet interface",
					"version of the ethernet interface",
					"Version des Ethernet-Interfaces konnte nicht bestimmt werden",
					"Version des Ethernet-Interfaces", true, null);
			version = Values[0];
			supports = Values[2];
			// If the answer is 299, the query is repeated, now with version 299.
			if (version == 299)
				getArmVersion();
		}

		// Bit 0: TCP, Bit 1: UDP
		if (version >= 304) {

			supports_tcp = (supports & 0x01) == 1;
			supports_udp = ((supports >> 1) & 0x01) == 1;

		} else {
			supports_udp = true;
			supports_tcp = false;
		}

		return version;

	}

	private void getParBlock(int IndexFirst, int NumParams, DataToArrayConverter dtac) throws RenvoRaCommunicationError {

		if (adl != null) {

			adl.enter("getParBlock (" + IndexFirst + ", " + NumParams + ", <DTAC>)");

		}

		// 8 header bytes (code, packet index) followed by the parameter data that storeBytes reads
		// from offset 8.
		byte[] PacketData = new byte[1008];

		int[] Values = new int[4];

		Values[0] = IndexFirst;
		Values[1] = NumParams;
		Values[3] = 0;
		Values[2] = 0;

		RenvoRaCommand adwc = new RenvoRaCommand(version, 3000447, Port);

		adwc.setCommand(13);
		adwc.setTimeout(ADwTimeout);
		adwc.setValues(Values);
		adwc.setPwd(Password);

		final DatagramPacket dp = new DatagramPacket(PacketData, 1008);

		int

		TryLatersLeft = this.NumWaits,

				ErrorsOccured = 0;

		boolean SuccessfullyReceived = false;

		while (!SuccessfullyReceived) {

			// Limits are checked at the top, so a round runs before an exceeded count throws.
			if (TryLatersLeft <= 0) {

				if (adl != null) {

					adl.message("Too many try-laters...", 1);

					adl.leave();

				}

				throw new RenvoRaCommunicationError(

						"Number of Try-Later-Packets received exceeded NumWaits", "Zu viele Try-Later-Pakete",
						this.Language, 16);

			}

			if (ErrorsOccured > this.AllowedErrors) {

				if (adl != null) {

					adl.message("Too many errors...", 1);

					adl.leave();

				}

				throw new RenvoRaCommunicationError(

						"Too many packet errors occured", "Zu viele Paket-Fehler", this.Language,
						2000);

			}
			int SentIndex;
			boolean SomethingReceived;

			// Anfrage in ein Paket verpacken und in ein DatagramPacket schreiben

			synchronized (this.ds) {

				try {

					adwc.setLink(this.Hostlink);
					adwc.setPacketIndex(SentIndex = incGetCurrentIndex());
					ds.send(adwc.getDatagram(Connection));
					// Only lets the receive loop start; a timeout clears it.
					SomethingReceived = true;

				} catch (java.io.IOException ioe) {

					if (adl != null) {

						adl.message("IOException -> RenvoRaCommunicationError when sending in getParBlock", 1);

						adl.leave();

					}

					throw new RenvoRaCommunicationError(

							"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
							2000);

				}

				// Replies with another packet index are dropped without a new send, until a match
				// arrives or a timeout occurs.
				do {

					try {

						ds.setSoTimeout(MaxPacketDelay);
						ds.receive(dp);

					} catch (java.net.SocketTimeoutException ste) {

						if (adl != null)
							adl.message("Timeout when receiving...", 50);

						ErrorsOccured++;
						SomethingReceived = false;

					} catch (java.io.IOException ioe) {

						if (adl != null) {

							adl.message("IOException -> RenvoRaCommunicationError when receiving in getParBlock", 1);

							adl.leave();

						}

						throw new RenvoRaCommunicationError(

								"I/O-Error: " + ioe.getMessage(), "E/A-Fehler: " + ioe.getMessage(), this.Language,
								2000);

					}

					// Antwort lesen

					if (SomethingReceived && extractInt(PacketData, 4) != SentIndex) {

						if (adl != null)
							adl.message("Invalid packet index received!", 50);

						// When newTryLater() is false, a -10 reply is given the sent index so the
						// loop accepts it as a try-later.
						if (extractInt(PacketData, 0) == -10 && !this.newTryLater())
							setInteger(PacketData, 4, SentIndex);

					}

				} while (SomethingReceived && extractInt(PacketData, 4) != SentIndex);

			}

			if (SomethingReceived) {

				if (extractInt(PacketData, 0) == 0) {

					dtac.storeBytes(PacketData, 8, 0, NumParams);

					SuccessfullyReceived = true;

				} else if (extractInt(PacketData, 0) == -10) {

					if (adl != null)
						adl.tryLater(SentIndex, this.NumWaits - TryLatersLeft);

					try {

						Thread.sleep(this.WaitTime);

					} catch (java.lang.InterruptedException e) {
					}

					TryLatersLeft--;

				} else {

					if (adl != null)
						adl.message("Error (" + extractInt(PacketData, 0) + ") ...", 50);

					ErrorsOccured++;

				}

			} else {

				if (adl != null) {

					adl.message("Nothing received.... ", 50);

				}

				ErrorsOccured++;

			}

		}

		if (adl != null)
			adl.leave();

	}

	/**
	 * Sends one command and returns the int at byte RetOffset of the reply. With RetOffset 0,
	 * nonzero codes are never thrown and go back to the caller. With ReturnValues, reply bytes
	 * 8..23 overwrite Values.
	 */
	private int standardCall(int Command, int[] Values, int RetOffset, String ErrorMsg, String RequestString,
			String GerErrorMsg, String GerRequestString, boolean ReturnValues, int[] sentIndex)
			throws RenvoRaCommunicationError {

		if (adl != null) {

			adl.enter("standardCall (" + Command + ", {" + Values[0] + ", " + Values[1] + ", " + Values[2] + ", "

					+ Values[3] + "}, " + RetOffset + ", \"" + ErrorMsg + "\", \"" + RequestString + "\", " + "\""

					+ GerErrorMsg + "\", \"" + GerRequestString + "\", " + ReturnValues + ")");

		}

		RenvoRaCommand adwc = new RenvoRaCommand(version, 3000447, Port);

		adwc.setCommand(Command);
		adwc.setTimeout(ADwTimeout);
		adwc.setValues(Values);
		adwc.setPwd(Password);

		DatagramPacket ResultPacket = null;

		try {

			ResultPacket = this.sendAndWaitForAnswer32Byte(adwc, sentIndex);

		} catch (java.net.SocketTimeoutException ste) {

			if (adl != null) {

				adl.message("RenvoRaCommunicationError: No answer... ", 1);

				adl.leave();

			}

			throw new RenvoRaCommunicationError(

					"No answer on request for " + RequestString + ", " + ste.getMessage(),

					"Keine Antwort auf die Anfrage nach " + GerRequestString + ", " + ste.getMessage(), this.Language,
					2001);

		}

		// Reply layout: code at byte 0, then four values from byte 8.
		byte[] Result = ResultPacket.getData();

		if ((extractInt(Result, 0) != 0) && (RetOffset != 0)) {

			if (adl != null) {

				adl.message("RenvoRaCommunicationError: Error " + extractInt(Result, 0) + " on RenvoRa System", 1);

				adl.leave();

			}

			if (extractInt(Result, 0) == -5) {

				throw new RenvoRaCommunicationError("Wrong Password", "Falsches Passwort", this.Language,
						2002);

			} else if (extractInt(Result, 0) == -30) {

				throw new RenvoRaCommunicationError("Wrong Version", "Falsche Version", this.Language,
						20);

			} else if (extractInt(Result, 0) == 1) {

				throw new RenvoRaCommunicationError("timeout to link", "Timeout beim Schreiben zum Link", this.Language, 1);

			} else if (extractInt(Result, 0) == 2) {

				throw new RenvoRaCommunicationError("timeout from link", "Timeout beim Lesen vom Link", this.Language,2);

			}

			throw new RenvoRaCommunicationError(

					"Error on RenvoRa System: " + extractInt(Result, 0) + " - " + ErrorMsg,

					"Fehler " + extractInt(Result, 0) + " auf dem RenvoRa-System" + " - " + GerErrorMsg, this.Language,
					((extractInt(Result, 0) > 0) ? extractInt(Result, 0) : 2000));

		}

		if (ReturnValues)
			for (int n = 0; n < 4; n++)
				Values[n] = extractInt(Result, 8 + (n * 4));

		if (adl != null)
			adl.leave();

		return extractInt(Result, RetOffset);

	}

	/**
	 * Reads a parameter.
	 * @param Index Index des Parameters, der gelesen werden soll.
	 * @throws IllegalArgumentException tritt auf, wenn {@code Index} gr&ouml;&szlig;er als 200 ist
	 * @throws RenvoRaCommunicationError tritt bei Kommunikationsfehlern auf.
	 */
	public int getPar(int Index) throws RenvoRaCommunicationError {

		int RetVal = 0;

		if (adl != null) {

			adl.enter("getPar (" + Index + ")");

		}

		// Only the upper bound is checked here.
		if (Index > 200) {

			if (adl != null)
				adl.leave();

			throw new IllegalArgumentException(Language == 1 ? "Index of requested parameter out of range"
					+ " (1 <= index <= 80)." : "Index des verlangten Parameters au"
					+ "\u00c3\u0178erhalb des g\u00c3\u00bcltigen Bereichs (1 <= Index <= 80).");

		}
		// 0 leads to the TCP read and 2 to the packet command; any other result is reported as a
		// network error.
		int method = renvora_tcp_or_udp();
		switch (method) {

		case 0:

			RetVal = renvora_tcp_get_par(Index);

			break;

		case 2:

			int[] Values = new int[4];

			Values[0] = 1;
			// For example, Index 5 gives 1005. The value comes from reply byte 8 (RetOffset).
			Values[1] = 1000 + Index;
			Values[3] = 0;
			Values[2] = 0;

			RetVal = standardCall(0, Values, 8,

					"Unable to load PAR_" + Index + ".", "PAR_" + Index,

					"Kann PAR_" + Index + " nicht laden", "PAR_" + Index, false, null);

			break;

		default:

			if (adl != null)
				adl.leave();

			throw new RenvoRaCommunicationError("Network-error!", "Netzwerk-Fehler!", Language,
					2000);

		}

		if (adl != null)
			adl.leave();

		return RetVal;

	}

}
