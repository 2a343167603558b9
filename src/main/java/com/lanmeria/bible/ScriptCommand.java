/*
 * Queued LinkView script whose kind defaults to QT_NOTHING, script to null and retries to 3.
 */
package com.lanmeria.bible;

/**
 * One script queued in a LinkView. retries counts how often a console message may re-run it
 * before it completes with an empty result.
 */
public class ScriptCommand {
	CommandType type = CommandType.QT_NOTHING;
	String script = null;
	int retries = 3;

	public ScriptCommand(LinkView view) {
	}
}
