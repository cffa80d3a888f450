/*
 * Fetches a player's hiscore record, parses it into per-skill rows, and answers level, XP and
 * combat-level questions from those rows and from two XP tables. Lookup downloads the text and
 * setSource parses it into stats, so every stat getter reads the latest source and returns -1 or
 * "N/A" when nothing parsed. The static block builds the standard XP table once, while the elite
 * table is fixed. level and toNext walk either table, and combat holds the one formula used both
 * for looked-up records and for typed-in levels.
 */
package com.melbebex.runedroid;

import java.util.Arrays;
import java.util.Locale;

import android.graphics.Bitmap;

public class RsHighscores {

	private static final String[] STAT_NAMES = { "Overall", "Attack", "Defence", "Strength", "Constitution", "Ranged",
			"Prayer", "Magic", "Cooking", "Woodcutting", "Fletching", "Fishing", "Firemaking", "Crafting", "Smithing",
			"Mining", "Herblore", "Agility", "Thieving", "Slayer", "Farming", "Runecrafting", "Hunter", "Construction",
			"Summoning", "Dungeoneering", "Divination", "Invention" };

	// In CalcCombat's argument order.
	private static final String[] COMBAT_NAMES = { "Attack", "Defence", "Strength", "Ranged", "Magic", "Summoning",
			"Prayer", "Constitution" };

	// Elite skill (Invention) XP indexed by level, 1 to 120; a fixed table from Jagex, not a formula.
	private static final int[] ELITE_XP = {
		0, 0, 830, 1861, 2902, 3980, 5126, 6380, 7787, 9400,
		11275, 13605, 16372, 19656, 23546, 28134, 33520, 39809, 47109, 55535,
		65209, 77190, 90811, 106221, 123573, 143025, 164742, 188893, 215651, 245196,
		277713, 316311, 358547, 404634, 454796, 509259, 568254, 632019, 700797, 774834,
		854383, 946227, 1044569, 1149696, 1261903, 1381488, 1508756, 1644015, 1787581, 1939773,
		2100917, 2283490, 2476369, 2679907, 2894505, 3120508, 3358307, 3608290, 3870846, 4146374,
		4435275, 4758122, 5096111, 5449685, 5819299, 6205407, 6608473, 7028964, 7467354, 7924122,
		8399751, 8925664, 9472665, 10041285, 10632061, 11245538, 11882262, 12542789, 13227679, 13937496,
		14672812, 15478994, 16313404, 17176661, 18069395, 18992239, 19945833, 20930821, 21947856, 22997593,
		24080695, 25259906, 26475754, 27728955, 29020233, 30350318, 31719944, 33129852, 34580790, 36073511,
		37608773, 39270442, 40978509, 42733789, 44537107, 46389292, 48291180, 50243611, 52247435, 54303504,
		56412678, 58575823, 60793812, 63067521, 65397835, 67785643, 70231841, 72737330, 75303019, 77929820,
		80618654
	};

	/**
	 * The index is the level; entries 0 and 1 stay 0, and the static block fills 2 to 126.
	 */
	private static final int[] XP = new int[127];

	static
	{
		// XP(L) = floor(sum over l < L of floor(l + 300 * 2^(l / 7)) / 4), levels to 126.
		double points = 0;
		for (int l = 1; l < 126; l++)
		{
			// Worked start: l = 1 adds floor(1 + 300 * 2^(1/7)) = 332, so XP[2] = 83; l = 2 adds
			// 367 for a total of 699, so XP[3] = 174.
			points += Math.floor(l + 300 * Math.pow(2, l / 7.0));
			XP[l + 1] = (int) (points / 4);
		}
	}

	public Bitmap playerAvatar;
	private String source = "";
	private long[][] stats;
	private boolean connected;

	public void Lookup(String name, boolean oldSchool)
	{
		String body = "";
		try
		{
			// Any exception leaves body empty, which makes connected false and makes the parse
			// fail.
			body = Functions.getWebSource("http://services.runescape.com/m=hiscore" + (oldSchool ? "_oldschool" : "")
					+ "/index_lite.ws?player=" + Functions.encodeURL(name.trim()), false);
		}
		catch (Exception e)
		{
		}
		// Any body, even a 404 page, means the server answered.
		connected = body.length() > 0;
		// Parsing happens inside setSource, so stats always matches source.
		setSource(body);
	}

	public boolean couldConnect()
	{
		return connected;
	}

	public String getSource()
	{
		return source;
	}

	public void setSource(String s)
	{
		// An empty source splits into one empty field, and parseLong throws on it, so stats ends
		// up null.
		source = s == null ? "" : s;
		stats = parse(source);
	}

	public boolean isValidLookup()
	{
		return stats != null;
	}

	// Lines of "rank,level,xp" (skills, index 0 up) then "rank,score" (activities, index 28 up); null if not so.
	private static long[][] parse(String s)
	{
		// The array holds 28 skill rows followed by 13 activity rows; further lines of either kind
		// are counted but not kept.
		long[][] rows = new long[41][];
		int skills = 0, acts = 0;
		try
		{
			for (String line : s.trim().split("\\s+"))
			{
				String[] f = line.split(",");
				long[] v = new long[f.length];
				for (int i = 0; i < f.length; i++)
					v[i] = Long.parseLong(f[i]);
				// A three-field line that comes after any activity line falls to the else branch,
				// so a record with the two kinds out of order is rejected.
				if (f.length == 3 && acts == 0)
				{
					if (skills < 28)
						rows[skills] = v;
					skills++;
				}
				else if (f.length == 2)
				{
					if (acts < 13)
						rows[28 + acts] = v;
					acts++;
				}
				else
					return null;
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		// Old school records have 24 skill lines, RS3 ones 28 or more.
		return skills >= 24 ? rows : null;
	}

	private long value(int index, int column)
	{
		// An out-of-range index or column, a missing row and a failed parse all come back as -1,
		// the same value an unranked entry stores.
		long[] row = stats == null || index < 0 || index >= stats.length ? null : stats[index];
		return row == null || column < 0 || column >= row.length ? -1 : row[column];
	}

	public String getStat(int index, int column)
	{
		long v = value(index, column);
		if (v < 0)
			return "N/A";
		// The level column prints plainly, while rank and XP get separators, so 13034431 becomes
		// "13,034,431".
		return column == 1 ? "" + v : String.format(Locale.ENGLISH, "%,d", v);
	}

	public int getStatInt(int index, int column)
	{
		// XP above the int range is clamped; -1 passes through unchanged.
		return (int) Math.min(value(index, column), Integer.MAX_VALUE);
	}

	public int getStatInt(String statName, int column)
	{
		return getStatInt(getStatIDfromString(statName), column);
	}

	public int getStatIDfromString(String statName)
	{
		return Arrays.asList(STAT_NAMES).indexOf(statName);
	}

	private static int level(int[] table, int xp)
	{
		// Counts up from level 1 while the next level's XP has been reached. For example, 100 XP
		// passes 83 but not 174, giving level 2. The table length caps the result at 126, or 120
		// for the elite table.
		int l = 1;
		while (l + 1 < table.length && table[l + 1] <= xp)
			l++;
		return l;
	}

	private static int toNext(int[] table, int xp)
	{
		int l = level(table, xp);
		// At the top level no further level exists, so 0 is returned; for 100 XP the answer is 174
		// - 100 = 74.
		return l + 1 < table.length ? table[l + 1] - xp : 0;
	}

	public int getLevelFromXP(int xp)
	{
		return level(XP, xp);
	}

	public int getEliteLevelFromXP(int xp)
	{
		return level(ELITE_XP, xp);
	}

	public int ExpToNextLevel(int xp)
	{
		return toNext(XP, xp);
	}

	public int ExpToNextEliteSkillLevel(int xp)
	{
		return toNext(ELITE_XP, xp);
	}

	public int getPercentFromNextLevel(int statIndex)
	{
		// Index 27 is Invention, the only skill read from the elite table.
		int[] table = statIndex == 27 ? ELITE_XP : XP;
		// An unranked -1 becomes 0 XP, which is level 1 at 0 percent.
		int xp = Math.max(0, getStatInt(statIndex, 2));
		int l = level(table, xp);
		if (l + 1 >= table.length)
			return 100;
		// Gives progress through the current level: for 100 XP, (100 - 83) * 100 / (174 - 83) =
		// 18. The long multiply keeps large XP from overflowing.
		return (int) ((xp - table[l]) * 100L / (table[l + 1] - table[l]));
	}

	public Integer getLevelExp(int level)
	{
		// level must be 0 to 126, or the array access throws.
		return XP[level];
	}

	public String getExpToTargetLevel(int currXP, int targetLevel)
	{
		if (targetLevel < 1 || targetLevel > 126)
			return "";
		// A currXP already past the target gives a negative number, which is formatted the same
		// way.
		return String.format(Locale.ENGLISH, "%,d", XP[targetLevel] - currXP);
	}

	// Share of the target level's XP already earned.
	public int calcPercentFromTargetLevel(int currXP, int targetLevel)
	{
		if (targetLevel < 1 || targetLevel > 126)
			return 0;
		// Math.max(1, ...) keeps target level 1, whose XP is 0, from dividing by zero; for
		// example, 40 XP toward level 2 gives 4000 / 83 = 48.
		return (int) Math.max(0, Math.min(100, currXP * 100L / Math.max(1, XP[targetLevel])));
	}

	// l = att, def, str, ran, mag, sum, pra, con.
	private static int combat(int[] l, boolean oldSchool)
	{
		// RS3: floor((1.3 * max(att + str, 2 * mag, 2 * ran) + def + con + floor(pra / 2) + floor(sum / 2)) / 4).
		if (!oldSchool)
			return (13 * Math.max(l[0] + l[2], 2 * Math.max(l[3], l[4])) + 10 * (l[1] + l[7] + l[6] / 2 + l[5] / 2)) / 40;
		// Old school: floor((def + hp + floor(pra / 2)) / 4 + 0.325 * max(att + str, floor(1.5 * ran), floor(1.5 * mag))).
		return (13 * Math.max(l[0] + l[2], Math.max(l[3] * 3 / 2, l[4] * 3 / 2)) + 10 * (l[1] + l[7] + l[6] / 2)) / 40;
	}

	// Unranked skills count at their starting level.
	private int recordLevel(int index, int min)
	{
		// Constitution is passed a minimum of 10 and every other skill a minimum of 1.
		return (int) Math.max(min, value(index, 1));
	}

	private String recordCombat(boolean oldSchool)
	{
		// Reads the rank column: "N/A" results only when attack, defence, strength and
		// constitution all have a negative or missing rank.
		if (value(1, 0) < 0 && value(2, 0) < 0 && value(3, 0) < 0 && value(4, 0) < 0)
			return "N/A";
		return "" + combat(new int[] { recordLevel(1, 1), recordLevel(2, 1), recordLevel(3, 1), recordLevel(5, 1),
				recordLevel(7, 1), recordLevel(24, 1), recordLevel(6, 1), recordLevel(4, 10) }, oldSchool);
	}

	public String CalcCombat()
	{
		return recordCombat(false);
	}

	public String CalcCombatOldSchool()
	{
		return recordCombat(true);
	}

	public String CalcCombat(int att, int def, int str, int ran, int mag, int sum, int pra, int con)
	{
		return "" + combat(new int[] { att, def, str, ran, mag, sum, pra, con }, false);
	}

	public String CalcCombatRequiredLevels(int att, int def, int str, int ran, int mag, int sum, int pra, int con)
	{
		int[] l = { att, def, str, ran, mag, sum, pra, con };
		int now = combat(l, false);
		String s = "";
		for (int i = 0; i < l.length; i++)
		{
			int[] t = l.clone();
			// Raises one skill at a time, capped at 99, until the combat level ticks over, so a
			// skill already at 99 is never listed.
			while (t[i] < 99 && combat(t, false) == now)
				t[i]++;
			if (combat(t, false) > now)
				s += COMBAT_NAMES[i] + ": " + t[i] + " (+" + (t[i] - l[i]) + ")\n";
		}
		// From all skills at level 1, attack 4, ranged 3 or constitution 5 each reach combat 2.
		return s.equals("") ? "Maximum combat level reached." : "Combat level " + (now + 1) + " needs one of:\n" + s;
	}

	public static byte getUsernameAvailability(String name)
	{
		RsHighscores p = new RsHighscores();
		p.Lookup(name, false);
		// Returns 2 when a record parsed, 1 when the server answered without one, and -1 when
		// nothing came back.
		return (byte) (p.isValidLookup() ? 2 : p.couldConnect() ? 1 : -1);
	}

	public void downloadPlayerAvatar(String url)
	{
		playerAvatar = Functions.loadImageFromUrl(url);
	}
}
