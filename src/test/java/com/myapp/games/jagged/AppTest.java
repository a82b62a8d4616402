/*
 * Runs the whole headless game through App.main and checks what it logs, which the root log4j
 * logger hands to a writer one message per line.
 */
package com.myapp.games.jagged;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

class AppTest {

	@Test
	void headlessBattleIsPlayedUntilOneTeamWins() {
		StringWriter log = new StringWriter();
		WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), log);
		Logger.getRootLogger().addAppender(appender);
		try {
			App.main(new String[0]);
		} finally {
			Logger.getRootLogger().removeAppender(appender);
		}

		String output = log.toString();
		assertTrue(output.contains("Next team's turn"), output);
		assertTrue(output.contains(" killed "), output);
		// With (?s) the dots span line breaks, so the game-over line naming a single winning team
		// must close the log, followed by whitespace only.
		assertTrue(output.matches("(?s).*Game over\\. winners: \\[(A - Green|B - Blue)\\]\\s*"), output);
	}
}
