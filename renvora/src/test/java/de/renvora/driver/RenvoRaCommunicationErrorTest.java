/*
 * Checks the messages of RenvoRaCommunicationError: a known code puts a fixed prefix in English or
 * German before " - " and the given text, and an unknown code leaves only the text. In the
 * four-argument form the third argument picks the text: 1 gives English, while 2 and, in the case
 * shown, 0 give German.
 */
package de.renvora.driver;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class RenvoRaCommunicationErrorTest {

	@Test
	void knownCodesGetPrefixInTheChosenLanguage() {
		assertEquals("Timeout error on writing to the RenvoRa System - en",
				new RenvoRaCommunicationError("en", "de", 1, 1).getMessage());
		assertEquals("Timeout Fehler beim Schreiben zum RenvoRa System - de",
				new RenvoRaCommunicationError("en", "de", 2, 1).getMessage());
		assertEquals("Falsches Passwort. - de", new RenvoRaCommunicationError("en", "de", 0, 2002).getMessage());
		assertEquals("Wrong password. - x", new RenvoRaCommunicationError("x", 2002).getMessage()); // English by default
	}

	@Test
	void unknownCodesGiveOnlyTheText() {
		assertEquals("de", new RenvoRaCommunicationError("en", "de", 2, 0).getMessage());
		assertEquals("en", new RenvoRaCommunicationError("en", "de", 1, 205).getMessage());
		// The three-argument form carries no code and also gives just the chosen text.
		assertEquals("de", new RenvoRaCommunicationError("en", "de", 2).getMessage());
	}
}
