/*
 * Static helpers for payment cards in an Android app: masking, hex-encoded AES encryption, storage
 * in SharedPreferences, brand lookup and detection, and CVV field limits. saveCard,
 * getEncryptedCard, getMaskedCard and clearCard all use the preferences file named "CARTAONEPOS"
 * plus the given code. A card saved under one code is therefore read or cleared only through that
 * same code. saveCard stores an encrypted string supplied by the caller, such as the output of
 * encryptAes, next to a mask built from lastFourDigits.
 */
package br.com.ralratro.frameworknepos.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;

import br.com.ralratro.frameworknepos.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class CardHelper {

	/**
	 * Upper-case hex table indexed by a nibble value from 0 to 15; toHex reads from it.
	 */
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * Input shorter than four characters comes back unchanged; for example, "4111111111111111"
	 * gives "1111".
	 */
	public static String lastFourDigits(String card) {
		if (card.length() < 4) {
			return card;
		}
		return card.substring(card.length() - 4, card.length());
	}

	/**
	 * Matches only strings made of 13 to 19 digits, with nothing else.
	 */
	private static final Pattern CARD_NUMBER_PATTERN = Pattern
			.compile("^\\d{13,19}$");

	/**
	 * The key bytes use the platform default charset, and AES accepts only 16, 24 or 32 bytes. Any
	 * other length, or any other failure, is caught and printed, and the method returns null, so
	 * callers must handle null. The plain "AES" transformation leaves mode and padding to the
	 * provider default.
	 */
	public static String encryptAes(String key, String text) {
		try {
			SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, spec);
			return toHex(cipher.doFinal(text.getBytes()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each byte becomes two characters, high nibble first. For example, byte 0xA5 gives v=165;
	 * 165>>>4=10 gives 'A' and 165&0xF=5 gives '5', so the result is "A5". The & 0xFF keeps
	 * negative Java bytes from producing negative indexes.
	 */
	private static String toHex(byte[] encrypted) {
		char[] hex = new char[encrypted.length * 2];
		for (int j = 0; j < encrypted.length; ++j) {
			int v = encrypted[j] & 0xFF;
			hex[(j * 2)] = HEX_DIGITS[(v >>> 4)];
			hex[(j * 2 + 1)] = HEX_DIGITS[(v & 0xF)];
		}
		return new String(hex);
	}

	/**
	 * Removes every key in this code's preferences file; commit writes synchronously.
	 */
	public static void clearCard(Context context, String codigoNEPOS) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"CARTAONEPOS" + codigoNEPOS, Context.MODE_PRIVATE).edit();
		prefs.clear();
		prefs.commit();
	}

	public static void saveCard(Context context, String codigoNEPOS, String cartaoCriptografado,
			String numeroCartao) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(
				"CARTAONEPOS" + codigoNEPOS, Context.MODE_PRIVATE).edit();
		prefs.putString("CARTAOCRIPTOGRAFADO", cartaoCriptografado);
		// The mask is always three groups of "XXXX" plus the last four characters, whatever the
		// card length.
		prefs.putString("CARTAOMASCARADO",
				"XXXX-XXXX-XXXX-" + lastFourDigits(numeroCartao));
		prefs.commit();
	}

	public static String getEncryptedCard(Context context, String codigoNEPOS) {
		SharedPreferences prefs = context.getSharedPreferences("CARTAONEPOS"
				+ codigoNEPOS, Context.MODE_PRIVATE);

		// Returns "" when nothing was saved for this code.
		return prefs.getString("CARTAOCRIPTOGRAFADO", "");
	}

	public static String getMaskedCard(Context context, String codigoNEPOS) {
		SharedPreferences prefs = context.getSharedPreferences("CARTAONEPOS"
				+ codigoNEPOS, Context.MODE_PRIVATE);

		return prefs.getString("CARTAOMASCARADO", "");
	}

	/**
	 * Entry 0 of the result is always the first resource name, followed by one name per brand
	 * index in input order. Indexes at or beyond the array length are skipped, while a negative
	 * index throws. For example, brands {2, 99} over five names gives [names[0], names[2]].
	 */
	public static ArrayList<String> getBrandNames(Context context, int[] brands) {
		ArrayList<String> brandNames = new ArrayList<String>();
		String[] nullableBrandNames = context.getResources().getStringArray(
				R.array.bandeiras_ntk);

		brandNames.add(nullableBrandNames[0]);

		for (int i = 0; i < brands.length; i++) {
			if (brands[i] < nullableBrandNames.length) {
				brandNames.add(nullableBrandNames[brands[i]]);
			}
		}
		return brandNames;
	}

	/**
	 * The comparison ignores case. Returns 0 both when nothing matches (including a null brand)
	 * and when the first entry matches.
	 */
	public static int findBrandIndex(Context context, String brand) {
		String[] nullableBrandNames = context.getResources().getStringArray(
				R.array.bandeiras_ntk);
		for (int i = 0; i < nullableBrandNames.length; i++) {
			if (nullableBrandNames[i].equalsIgnoreCase(brand)) {
				return i;
			}
		}
		return 0;
	}

	public static String detectBrand(String creditCardNumber) {

		Pattern pattern;
		Matcher matcher;
		boolean result;

		// Rules run in a fixed order and the first match wins. ELO needs one of the listed
		// prefixes and a total length of exactly 16. Each pattern is compiled again on every call.
		pattern = Pattern
				.compile("^((((636368)|(438935)|(504175)|(451416)|(636297)|(509040)|(509042)|(509043)|(509045)|(509046)|(509047)|(509048)|(509049)|(509050)|(509051)|(509052)|(509064)|(509066)|(509067)|(509068)|(509069)|(509074))\\d{0,10})|((5067)|(4576)|(4011))\\d{0,12})$");

		matcher = pattern.matcher(creditCardNumber);
		result = matcher.find();

		if (result && creditCardNumber.length() == 16) {
			// ELO
			return "ELO";
		}

		// Hipercard is reported only for 16-character input, even though the pattern also allows
		// longer forms.
		pattern = Pattern.compile("^(606282\\d{10}(\\d{3})?)|(3841\\d{15})$");

		matcher = pattern.matcher(creditCardNumber);
		result = matcher.find();

		if (result && creditCardNumber.length() == 16) {
			// HIPERCARD
			return "Hipercard";

		}

		pattern = Pattern
				.compile("^((6011\\d{12})|(64[4-9]\\d{13})|(65\\d{14}))$");

		matcher = pattern.matcher(creditCardNumber);
		result = matcher.find();

		if (result && creditCardNumber.length() == 16) {
			// DISCOVER
			return "DISCOVER";

		}

		// Order matters here: "50" is tested before "5", so a 16-digit number starting with 50
		// gives AURA, not MASTERCARD. Numbers caught by the earlier ELO rule never reach the VISA
		// test.
		if (creditCardNumber.startsWith("4")
				&& (creditCardNumber.length() == 13 || creditCardNumber
						.length() == 16)) {
			// VISA
			return "VISA";

		} else if (creditCardNumber.startsWith("50")
				&& creditCardNumber.length() == 16) {
			// AURA
			return "AURA";

		} else if (creditCardNumber.startsWith("5")
				&& creditCardNumber.length() == 16) {
			// MASTERCARD
			return "MASTERCARD";

		} else if ((creditCardNumber.startsWith("34") || creditCardNumber
				.startsWith("37")) && creditCardNumber.length() == 15) {
			// AMEX
			return "AMEX";

		} else if (creditCardNumber.startsWith("35")
				&& creditCardNumber.length() == 16) {
			// JCB
			return "JCB";

		} else if ((creditCardNumber.startsWith("301")
				|| creditCardNumber.startsWith("305")
				|| creditCardNumber.startsWith("36") || creditCardNumber
					.startsWith("38"))
				&& (creditCardNumber.length() == 14 || creditCardNumber
						.length() == 16)) {
			// DINERSCLUB
			return "DINERS";

		}

		// Returned when no rule matches.
		return "INDETERMINADA";
	}

	/**
	 * Replaces every existing input filter on the field with a single length filter.
	 */
	public static void setMaxLength(EditText editText, final int maxLength) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
				maxLength) });
	}

	/**
	 * Has a side effect: sets the field's limit to 3, or to 4 for AMEX or DISCOVER, compared
	 * without case. Returns true only when the current text length equals that limit exactly.
	 */
	public static boolean isCvvLengthValid(EditText edtCVV, String codBandeira) {
		int maxLength = 3;
		setMaxLength(edtCVV, maxLength);
		if ("AMEX".equalsIgnoreCase(codBandeira)
				|| "DISCOVER".equalsIgnoreCase(codBandeira)) {
			maxLength = 4;
			setMaxLength(edtCVV, maxLength);
			return edtCVV.getText().length() == maxLength;
		} else {
			return edtCVV.getText().length() == maxLength;
		}
	}

	/**
	 * Each item is cast to String, so an adapter holding other types throws ClassCastException.
	 */
	public static String[] getSpinnerItems(Spinner spinner) {
		Adapter adapter = spinner.getAdapter();
		int count = adapter.getCount();

		String[] spinnerItems = new String[count];

		for (int i = 0; i < count; i++) {
			spinnerItems[i] = (String) adapter.getItem(i);
		}

		return spinnerItems;
	}
}
