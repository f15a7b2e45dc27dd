/*
 * Stateless helpers for document numbers: a SHA-1 hex digest and check-digit validation of
 * Brazilian CPF (11 digits) and CNPJ (14 digits). Both validators first strip punctuation. Each
 * then tests its two check digits with mod 11: a remainder of 0 or 1 requires digit 0, and any
 * other remainder r requires 11 - r.
 */
package br.com.ralratro.frameworknepos.analytics;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public final class DocumentUtils {
	
	
	/**
	 * @param text
	 *            Texto a ter o sha1 gerado
	 * @return Texto representando o sha1 do parametro
	 */
	public static String sha1(String text) {
		try {
			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
			mDigest.update(text.getBytes());
			byte[] digest = mDigest.digest();
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < digest.length; i++) {
				// Adding 0x100 and dropping the first character keeps the leading zero. For
				// example, 0x0A becomes "10a" and then "0a", so the output is 40 lower-case
				// characters.
				buf.append(Integer
						.toString((digest[i] & 0xff) + 0x100, 16)
						.substring(1));
			}

			return buf.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when SHA-1 is unavailable.
		return null;

	}
	
	public static boolean isValidCpf(String cpf) {
		// Only process formatted and unformatted CPFs
		cpf = cpf.replace(".", "");
		cpf = cpf.replace("-", "");

		if (cpf.length() != 11) {
			return false;
		}
		// All-equal sequences such as "11111111111" are rejected, and so is "12345678909".
		boolean isSeries = true;
		for (int i = 1; i < 11 && isSeries; i++) {
			char currentChar = cpf.charAt(i);
			if (currentChar != cpf.charAt(0)) {
				isSeries = false;
			}
		}
		if (!isSeries && !"12345678909".equals(cpf)) {
			int[] CPFNums = new int[11];
			for (int i = 0; i < 11; i++) {
				// A non-digit character throws NumberFormatException, which is not caught here.
				CPFNums[i] = Integer.parseInt(String.valueOf(cpf.charAt(i)));
			}

			// validates the first digit
			int mSum = 0;
			for (int i = 0; i < 9; i++) {
				// Weights run from 10 down to 2 over the first nine digits.
				mSum += (10 - i) * CPFNums[i];
			}
			int mResult = mSum % 11;
			if (mResult == 1 || mResult == 0)
			{
				if (CPFNums[9] != 0) {
					return false;
				}
			} else if (CPFNums[9] != 11 - mResult) {
				return false;
			}
			// validates the second digit
			mSum = 0;
			for (int i = 0; i < 10; i++) {
				// Weights run from 11 down to 2 over the first ten digits, including the first
				// check digit.
				mSum += (11 - i) * CPFNums[i];
			}

			mResult = mSum % 11;

			if (mResult == 1 || mResult == 0)
			{
				if (CPFNums[10] != 0) {
					return false;
				}
			} else if (CPFNums[10] != 11 - mResult) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * @param cnpj
	 *            CNPJ
	 * @return boolean
	 */
	public static boolean isValidCnpj(String cnpj) {

		String cnpj_Numbers = cnpj.replaceAll("[./-]", "");
		// Splitting on "" yields one-character strings; any empty entries are filtered out below.
		String arr[] = cnpj_Numbers.split("");
		List<String> listString = new ArrayList<String>();

		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null && !arr[i].isEmpty()) {
				listString.add(arr[i]);
			}
		}

		String[] cnpj_digits = listString.toArray(new String[listString.size()]);

		int[] CNPJNums = new int[14];
		int[] mSum = new int[2];
		int[] mResult = new int[2];
		boolean[] isValid = new boolean[] { false, false };

		try {
			for (int j = 0; j < 2; j++) {
				int weight = 2;
				// Pass j=0 sums the first 12 digits and j=1 the first 13, going right to left.
				// Weights cycle 2,3,…,9 and then restart at 2.
				for (int i = j + 11; i >= 0; i--) {
					CNPJNums[i] = Integer.parseInt(cnpj_digits[i]);
					mSum[j] = mSum[j] + CNPJNums[i] * weight;

					if (weight < 9) {
						weight++;
					} else {
						weight = 2;
					}
				}
			}

			for (int k = 0; k < 2; k++) {
				mResult[k] = mSum[k] % 11;
				// Compares against digits 13 and 14. Fewer than 14 characters, or any non-digit,
				// raises an exception that makes the method return false.
				int digit = Integer.parseInt(cnpj_digits[k + 12]);

				if (mResult[k] == 0 || mResult[k] == 1) {
					isValid[k] = (digit == 0);
				} else {
					isValid[k] = (digit == (11 - mResult[k]));
				}
			}
		} catch (Exception e) {
			return false;
		}

		return isValid[0] && isValid[1];

	}
}
