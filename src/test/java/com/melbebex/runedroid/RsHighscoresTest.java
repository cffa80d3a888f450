/*
 * Unit tests for the RsHighscores parser and its XP and combat arithmetic, fed with synthetic
 * hiscore records. Every test shares the field p; with() replaces its source, so each check reads
 * the record set most recently. The tests cover which sources count as valid lookups, how stats
 * are read by index or by skill name, the level and elite XP tables, both combat formulas and the
 * percentage helpers with their bounds.
 */
package com.melbebex.runedroid;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RsHighscoresTest {
	private final RsHighscores p = new RsHighscores();

	// A hiscore record of the given skill lines, unranked but for "index=rank,level,xp" entries, then activity lines
	private static String record(int skills, String... set) {
		String[] lines = new String[skills];
		Arrays.fill(lines, "-1,-1,-1");
		String extra = "";
		for (String s : set)
			if (s.contains("="))
				lines[Integer.parseInt(s.split("=")[0])] = s.split("=")[1];
			else
				extra += "\n" + s;
		return String.join("\n", lines) + extra + "\n";
	}

	/**
	 * Returns the shared parser so a source can be set and checked in one expression.
	 */
	private RsHighscores with(String source) {
		p.setSource(source);
		return p;
	}

	@Test
	public void parsesRecordsAndRejectsOtherPages() {
		with(record(28, "1=100,99,13034431", "27=5,2,1346", "250,40", "-1,-1"));
		assertTrue(p.isValidLookup());
		assertEquals("99", p.getStat(1, 1));
		assertEquals("13,034,431", p.getStat(1, 2));
		assertEquals("N/A", p.getStat(4, 1));
		assertEquals(-1, p.getStatInt("Constitution", 2));
		assertEquals(1346, p.getStatInt("Invention", 2));
		assertEquals("40", p.getStat(28, 1));
		assertEquals("N/A", p.getStat(29, 1));
		// A shorter record of 24 skill lines followed by activity lines is also accepted.
		assertTrue(with(record(24, "3=9,75,1210421", "12,30", "-1,-1", "4,8")).isValidLookup());
		assertEquals("75", p.getStat(3, 1));

		// Rejected sources are an empty string, an HTML page, 23 lines only, a skill line with
		// four fields, a skill-shaped line after an activity line, and a non-numeric level. Each
		// is set after a valid record, so "N/A" from getStat shows that a rejected source also
		// drops the earlier data.
		String[] bad = {"", "<html><head><title>Page not found</title></head></html>", record(23), record(28, "5=1,2,3,4"),
			record(28, "250,40") + "1,99,13034431\n", record(28, "1=1,x,3")};
		for (String s : bad) {
			assertFalse(s, with(s).isValidLookup());
			assertEquals("N/A", p.getStat(1, 1));
		}
	}

	@Test
	public void xpTablesGiveLevelsVirtualLevelsAndEliteLevels() {
		// getLevelExp(n) is the xp where level n starts, and getLevelFromXP flips exactly at that
		// threshold: 82 gives 1 and 83 gives 2. At 13,034,431 (level 99), ExpToNextLevel reports
		// 1,356,729, so the next threshold is 14,391,160. Results are capped at 126 for levels and
		// at 0 remaining xp at the top.
		assertEquals(83, (int) p.getLevelExp(2));
		assertEquals(101333, (int) p.getLevelExp(50));
		assertEquals(13034431, (int) p.getLevelExp(99));
		assertEquals(188884740, (int) p.getLevelExp(126));
		assertEquals(1, p.getLevelFromXP(82));
		assertEquals(2, p.getLevelFromXP(83));
		assertEquals(98, p.getLevelFromXP(13034430));
		assertEquals(99, p.getLevelFromXP(13034431));
		assertEquals(120, p.getLevelFromXP(104273167));
		assertEquals(126, p.getLevelFromXP(200000000));
		assertEquals(83, p.ExpToNextLevel(0));
		assertEquals(1356729, p.ExpToNextLevel(13034431));
		assertEquals(0, p.ExpToNextLevel(200000000));
		// The elite table starts level 2 at 830 xp and also reports 0 remaining past its top.
		assertEquals(1, p.getEliteLevelFromXP(829));
		assertEquals(2, p.getEliteLevelFromXP(830));
		assertEquals(120, p.getEliteLevelFromXP(80618654));
		assertEquals(830, p.ExpToNextEliteSkillLevel(0));
		assertEquals(0, p.ExpToNextEliteSkillLevel(90000000));
	}

	@Test
	public void combatFormulasForBothGamesAndNextLevelNeeds() {
		// With every other argument at 1, raising the fourth to 99 gives 67 and raising the fifth
		// to 80 gives 54.
		assertEquals("67", p.CalcCombat(1, 1, 1, 99, 1, 1, 1, 10));
		assertEquals("54", p.CalcCombat(1, 1, 1, 1, 80, 1, 1, 10));
		assertEquals("98", p.CalcCombat(71, 70, 70, 1, 1, 71, 71, 72));

		// The no-argument forms read levels from the current source. On the same 24-line record
		// the old-school formula gives 50 while CalcCombat gives 67.
		with(record(24, "1=1,99,1", "2=1,99,1", "3=1,99,1", "4=1,99,1", "6=1,99,1", "7=1,99,1"));
		assertEquals("126", p.CalcCombatOldSchool());
		with(record(24, "1=1,1,1", "5=1,99,1"));
		assertEquals("50", p.CalcCombatOldSchool());
		assertEquals("67", p.CalcCombat());
		with(record(28, "1=1,50,1"));
		assertEquals("19", p.CalcCombat());
		with(record(28, "5=1,99,1"));
		assertEquals("N/A", p.CalcCombat());

		// When every level is 99 a fixed message is returned. Otherwise the next combat level is
		// listed with each skill that could reach it alone, shown as target level and increase.
		assertEquals("Maximum combat level reached.", p.CalcCombatRequiredLevels(99, 99, 99, 99, 99, 99, 99, 99));
		assertEquals("Combat level 114 needs one of:\nSummoning: 2 (+1)\nPrayer: 2 (+1)\n", p.CalcCombatRequiredLevels(99, 99, 99, 1, 1, 1, 1, 99));
	}

	@Test
	public void percentHelpersUseTheRightTableAndStayInRange() {
		with(record(28, "1=1,99,13373614", "2=1,99,200000000", "27=5,2,1346"));
		assertEquals(25, p.getPercentFromNextLevel(1));
		assertEquals(100, p.getPercentFromNextLevel(2));
		assertEquals(50, p.getPercentFromNextLevel(27));
		// 577 xp is half of the 1,154 that level 10 needs, giving 50. Xp past the target is capped
		// at 100, and targets outside the table give 0 or an empty string.
		assertEquals(50, p.calcPercentFromTargetLevel(577, 10));
		assertEquals(100, p.calcPercentFromTargetLevel(5000, 10));
		assertEquals(0, p.calcPercentFromTargetLevel(5000, 127));
		assertEquals("", p.getExpToTargetLevel(0, 127));
		assertEquals("", p.getExpToTargetLevel(0, 0));
	}
}
