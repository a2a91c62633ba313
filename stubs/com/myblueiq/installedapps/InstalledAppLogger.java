package com.myblueiq.installedapps;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the missing com.myblueiq library: the application log. A line is written, to the
 * console and to the log file, when its level is at or below the current logging level (0 is the
 * most important); fatal entries are always written.
 */
public class InstalledAppLogger
{
	public static String applicationName;
	public static String configFilePath;
	public static String dataPusherVersion;
	public static String organizationName;
	public static String blueServerVersion;
	public static String publicIP;
	public static String privateIPs;
	public static InstalledAppConfiguration configuration;

	private static volatile int loggingLevel = 2;
	private static volatile File logfile;

	/**
	 * With a null directory, lines go to the console only.
	 */
	public static void init(String logFileShortName, String logDirectoryPath)
	{
		if (logDirectoryPath != null)
		{
			new File(logDirectoryPath).mkdirs();
			logfile = new File(logDirectoryPath, logFileShortName);
		}
	}

	public static File getLogfile()
	{
		return logfile;
	}

	public static void setLoggingLevel(int level)
	{
		loggingLevel = level;
	}

	public static void write(String message, long threadID, int level)
	{
		writeAtLevel(level, "[thread " + threadID + "] " + message);
	}

	public static void write(String message, int level)
	{
		writeAtLevel(level, message);
	}

	public static void write(Throwable ex, int level)
	{
		writeAtLevel(level, stackTrace(ex));
	}

	public static void write(String message, Throwable ex, long threadID, int level)
	{
		writeAtLevel(level, "[thread " + threadID + "] " + message + " " + stackTrace(ex));
	}

	public static void write(String message, Throwable ex, int level)
	{
		writeAtLevel(level, message + " " + stackTrace(ex));
	}

	public static void writeFatal(String message)
	{
		append("FATAL", message);
	}

	/**
	 * The context strings (a message, a bot name, ...) precede the stack trace; null ones are left
	 * out.
	 */
	public static void writeFatal(Throwable ex, String... context)
	{
		StringBuilder line = new StringBuilder();
		for (String part : context)
		{
			if (part != null)
			{
				line.append(part).append(' ');
			}
		}
		append("FATAL", line + stackTrace(ex));
	}

	private static void writeAtLevel(int level, String message)
	{
		if (level <= loggingLevel)
		{
			append("L" + level, message);
		}
	}

	private static synchronized void append(String label, String message)
	{
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + label + "] " + message;
		System.out.println(line);
		File file = logfile;
		if (file != null)
		{
			try (FileWriter writer = new FileWriter(file, true))
			{
				writer.write(line + System.lineSeparator());
			}
			catch (IOException ex)
			{
				System.err.println("Cannot write to " + file + ": " + ex);
			}
		}
	}

	private static String stackTrace(Throwable ex)
	{
		StringWriter text = new StringWriter();
		ex.printStackTrace(new PrintWriter(text));
		return text.toString().trim();
	}
}
