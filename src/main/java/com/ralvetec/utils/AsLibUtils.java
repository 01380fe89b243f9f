package com.ralvetec.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AsLibUtils {

	/**
	 * The stack trace as printStackTrace writes it, for a log line.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
