/*
 * Turns a number from AccountNumberGenerator into an account number made of base-26 letters, at
 * least two of them, followed by numDigits zero-padded digits.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.persistence.AccountNumberGenerator;
import com.galvedex.internal.service.AccountNumberService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("accountNumberService")
public class DefaultAccountNumberService implements AccountNumberService {

	private static final char[] CODE = { 'A', 'B', 'C', 'D', 'E', 'F', 'G',
			'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T',
			'U', 'V', 'W', 'X', 'Y', 'Z' };

	@Autowired
	private AccountNumberGenerator generator;

	private int numDigits = 6;

	public final void setGenerator(AccountNumberGenerator generator) {
		this.generator = generator;
	}

	public final int getNumDigits() {
		return this.numDigits;
	}

	public final void setNumDigits(int numDigits) {
		this.numDigits = numDigits;
	}

	@Override
	@Transactional
	public String next() {
		// The low numDigits digits form the numeric tail and the rest is spelled in letters. With
		// 6 digits and generator value 27000123, mod is 123 and quot is 27, which encodes as BB
		// (27 = 1×26 + 1), giving BB000123; the value 42 gives AA000042.
		long base = (long) Math.pow(10, numDigits);
		long accountNumber = generator.next();
		long mod = accountNumber % base;
		long quot = accountNumber / base;
		return encode(quot) + String.format("%0" + numDigits + "d", mod);
	}

	private String encode(long num) {
		assert num >= 0;
		StringBuilder buf = encode(num, new StringBuilder());
		// pad to at least two letters
		while (buf.length() < 2) {
			buf = encode(0, buf);
		}
		return buf.toString();
	}

	private StringBuilder encode(long num, StringBuilder buf) {
		if (num < CODE.length) {
			buf.insert(0, CODE[(int) num]);
			return buf;
		}

		long mod = num % CODE.length;
		long quot = num / CODE.length;
		buf.insert(0, CODE[(int) mod]);
		return encode(quot, buf);
	}
}
