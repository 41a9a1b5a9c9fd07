/*
 * Checks EmailValidator.validate on sample inputs. Two well-formed addresses pass. A six-character
 * address, one without an @, the empty string and null all fail.
 */
package com.welvotra.dairyqueen.mydq.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailValidatorTest {

	@Test
	public void acceptsOnlyWellFormedAddressesOfSevenCharactersOrMore() {
		assertTrue(EmailValidator.validate("ann@mail.example"));
		assertTrue(EmailValidator.validate("a@b.com"));
		assertFalse(EmailValidator.validate("a@b.co"));
		assertFalse(EmailValidator.validate("ann.mail.example"));
		assertFalse(EmailValidator.validate(""));
		assertFalse(EmailValidator.validate(null));
	}
}
