/*
 * Describes a free-text answer with optional length bounds and a character class, and validates
 * each proposed answer against them before storing it.
 */
package com.ellatro.virtualcard;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApprovalData$StringData {

	public static final short ALPHA = 1;
	public static final short ALPHA_NUMERIC = 2;
	public static final short NUMERIC = 3;

	/**
	 * The value 0 never stays here, because the constructor maps any unknown type to ALPHA.
	 */
	private short type = 0;
	/**
	 * A negative bound means there is no limit on that side.
	 */
	private short minLen = -1;
	private short maxLen = -1;
	private String answer = null;

	/**
	 * Falls back to ALPHA for unknown types; for example, type 7 becomes ALPHA.
	 */
	public ApprovalData$StringData(short minLen, short maxLen, short type) {
		if (type == ALPHA || type == ALPHA_NUMERIC || type == NUMERIC) {
			this.type = type;
		} else {
			this.type = ALPHA;
		}
		this.minLen = minLen;
		this.maxLen = maxLen;
	}
	
	public ApprovalData$StringData(short minLen, short maxLen) {
		this(minLen, maxLen, ALPHA);
	}

	public short getType() {
		return this.type;
	}

	public short getMaxLen() {
		return this.maxLen;
	}

	public short getMinLen() {
		return this.minLen;
	}

	/**
	 * Checks run in order: minimum length, then maximum length, then character class. The first
	 * failure throws, and the stored answer stays unchanged; a null answer fails at length() with
	 * NullPointerException.
	 */
	public void setAnswer(String answer) throws IOException {
		Pattern pattern;
		Matcher matcher;

		if (this.minLen >= 0 && answer.length() < this.minLen) {
			throw new IOException("TOO_SHORT");
		}

		if (this.maxLen >= 0 && answer.length() > this.maxLen) {
			throw new IOException("TOO_LONG");
		}

		// Each pattern matches one disallowed character, so a single find rejects the answer; an
		// empty string passes this check. With NUMERIC, "12a" finds 'a' and gets WRONG_TYPE, and
		// with maxLen 4, "12345" fails earlier with TOO_LONG.
		if (this.type == ALPHA) {
			pattern = Pattern.compile("[^a-zA-Z]");
			matcher = pattern.matcher(answer);
			if (matcher.find()) {
				throw new IOException("WRONG_TYPE");
			}
		} else if (this.type == ALPHA_NUMERIC) {
			pattern = Pattern.compile("[^a-zA-Z0-9]");
			matcher = pattern.matcher(answer);
			if (matcher.find()) {
				throw new IOException("WRONG_TYPE");
			}
		} else if (this.type == NUMERIC) {
			pattern = Pattern.compile("[^0-9]");
			matcher = pattern.matcher(answer);
			if (matcher.find()) {
				throw new IOException("WRONG_TYPE");
			}
		}

		this.answer = answer;
	}

	public String getAnswer() {
		return this.answer;
	}

}
