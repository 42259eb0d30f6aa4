package com.handmark.express.data;

import com.handmark.express.common.ProxyServerBase;
import com.handmark.mpp.PEX.R;
import com.handmark.mpp.util.Utils;

import java.io.EOFException;

/**
 * One sign of an ASTR_astrology reply. Its record is Id!@~Name!@~Stars!@~Date!@~Message, where
 * Name is the sign's key (as "Aries") and Date the sign's dates.
 */
public class HoroscopeItem
{
	/**
	 * The twelve signs, then the birthday entry, with their images and names.
	 */
	private static final String[] KEYS = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius", "Capricorn", "Aquarius", "Pisces", "BIRTHDAYS"};
	private static final int[] DRAWABLES = {R.drawable.sign_aries, R.drawable.sign_taurus, R.drawable.sign_gemini, R.drawable.sign_cancer, R.drawable.sign_leo, R.drawable.sign_virgo, R.drawable.sign_libra, R.drawable.sign_scorpio, R.drawable.sign_sagittarius, R.drawable.sign_capricorn, R.drawable.sign_aquarius, R.drawable.sign_pisces, R.drawable.sign_birthdays};
	private static final int[] STRINGS = {R.string.aries, R.string.taurus, R.string.gemini, R.string.cancer, R.string.leo, R.string.virgo, R.string.libra, R.string.scorpio, R.string.sagittarius, R.string.capricorn, R.string.aquarius, R.string.pisces, R.string.birthdays};

	public String Id = "";
	public String Name = "";
	public int Stars = 0;
	public String Date = "";
	public String Message = "";

	public HoroscopeItem(ProxyServerBase ps) throws EOFException
	{
		Id = ps.NextToken();
		Name = ps.NextToken();
		Stars = Utils.ParseInteger(ps.NextToken());
		Date = ps.NextToken();
		Message = ps.NextToken().trim();
	}

	private static int indexOf(String key)
	{
		for (int i = 0; i < KEYS.length; i++)
			if (KEYS[i].equalsIgnoreCase(key))
				return i;
		return -1;
	}

	/**
	 * The sign's image, or 0 for an unknown key.
	 */
	public static int getDrawableId(String key)
	{
		int i = indexOf(key);
		return i < 0 ? 0 : DRAWABLES[i];
	}

	/**
	 * The sign's localized name, or 0 for an unknown key.
	 */
	public static int getStringId(String key)
	{
		int i = indexOf(key);
		return i < 0 ? 0 : STRINGS[i];
	}
}
