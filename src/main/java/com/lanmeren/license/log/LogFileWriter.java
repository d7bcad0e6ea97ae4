/*
 * Appends or overwrites single lines of text in a log file whose path is built from the static
 * logDir, a folder name and a date-based file name. getInstance hands out the shared writer. Each
 * construction first finds the time slot of the day that holds the current minute, then derives
 * the file name from the date and that slot, then the directory and full path. writeLine, reached
 * through append or overwrite, creates the directory and file if needed before opening the file,
 * and it is synchronized so that concurrent writes on one instance do not interleave.
 */
package com.lanmeren.license.log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LogFileWriter {

	private String dirPath;
	private String fileName;
	private String logFolderName = "log";
	private String filePath;
	private String filePrefix;

	public static String logDir;

	private static LogFileWriter instance = null;
	private static int logLevel = 0;

	/**
	 * Slot length in minutes; 1440 gives a single slot per day, so file names carry only the date.
	 */
	private static int minutesPerSlot = 1440;
	private int slotIndex = 0;
	/**
	 * Start minute of each slot, ascending from 0; slotIndex points at the slot that held the
	 * minute of construction.
	 */
	private Integer timeSlots[];

	private LogFileWriter(String prefixName) {
		initTimeSlots();
		filePrefix = prefixName;
		initPaths();
	}

	private void initTimeSlots() {
		int cm = currentMinuteOfDay();
		// The slot count is rounded up: 360 minutes gives 4 slots starting at 0, 360, 720 and
		// 1080, and a length that does not divide 1440 leaves a shorter last slot.
		timeSlots = new Integer[new Double(Math.ceil(1440f / minutesPerSlot)).intValue()];

		// With 360-minute slots at minute 800, the middle branch fires at index 3 (720 <= 800 <
		// 1080) and sets slotIndex to 2. A minute at or after the last start is caught only by the
		// final branch, once the last entry is filled.
		for (int min = 0, idx = 0; min < 1440; min += minutesPerSlot, ++idx) {
			timeSlots[idx] = min;
			if (min == 0 && cm == 0) {
				slotIndex = idx;
			} else if (min != 0 && cm >= timeSlots[idx - 1] && cm < timeSlots[idx]) {
				slotIndex = idx - 1;
			} else if (min != 0 && timeSlots[timeSlots.length - 1] != null && cm >= timeSlots[timeSlots.length - 1]) {
				slotIndex = timeSlots.length - 1;
			}
		}
	}

	/**
	 * Minutes of the day are never negative and slot 0 starts at 0, so this returns true on every
	 * call, resetting slotIndex to 0 when the current minute is before the stored slot's start.
	 */
	public boolean isCurrentSlot() {
		int cm = currentMinuteOfDay();
		if (timeSlots[slotIndex] <= cm) {
			return true;
		} else if (timeSlots[0] <= cm) {
			slotIndex = 0;
			return true;
		} else {
			return false;
		}
	}

	private int currentMinuteOfDay() {
		Calendar cal = Calendar.getInstance();
		return cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
	}

	public static int getLogLevel() {
		return logLevel;
	}

	public static void setLogLevel(int logLevel) {
		LogFileWriter.logLevel = logLevel;
	}

	/**
	 * Because isCurrentSlot returns true whenever it is reached, each call builds a new writer
	 * whose paths are recomputed from the current date and slot.
	 */
	public static LogFileWriter getInstance() {
		if (instance == null || instance.isCurrentSlot()) {
			instance = new LogFileWriter("License_");
		}

		return instance;
	}

	private void initPaths() {
		String slotSuffix = buildSlotSuffix();

		this.fileName = filePrefix + slotSuffix + ".log";
		this.dirPath = getDirectoryPath() + getLogFolderPath();
		this.filePath = this.dirPath + getFileName();
	}

	/**
	 * With 360-minute slots and a slot start of 720, this yields the date followed by _1200, since
	 * 720 is hour 12 and minute 0, each padded to two digits.
	 */
	private String buildSlotSuffix() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateString = sdf.format(cal.getTime());
		String slotString = "";

		if (timeSlots.length == 1) {
			return dateString;
		}

		slotString = dateString + "_";
		int slot = timeSlots[slotIndex];
		int hour = slot / 60;
		int min = slot % 60;

		if (hour < 10) {
			slotString += "0";
		}

		slotString += hour;

		if (min < 10) {
			slotString += "0";
		}

		slotString += min;

		return slotString;
	}

	public boolean append(String logText) {
		return writeLine(logText, true);
	}

	public boolean overwrite(String logText) {
		return writeLine(logText, false);
	}

	/**
	 * Paths are computed in the constructor, so this does not change the file this instance writes
	 * to.
	 */
	public void setLogFolderName(String logFolderName) {
		this.logFolderName = logFolderName;
	}

	public String getFileName() {
		if (fileName == null) {
			return "";
		}
		return fileName;
	}

	/**
	 * Appending keeps the existing content, while overwrite truncates the file to this one line.
	 * Returns false only if opening or writing fails; errors while closing are ignored and still
	 * yield true.
	 */
	private synchronized boolean writeLine(String logText, boolean append) {
		File targetFile;
		FileOutputStream fos = null;
		OutputStreamWriter ow = null;
		PrintWriter pw = null;

		createLogFile();
		targetFile = new File(filePath);

		try {
			fos = new FileOutputStream(targetFile, append);
			ow = new OutputStreamWriter(fos);
			pw = new PrintWriter(ow);
			pw.write(logText); // Main text
			pw.println(); // line separator
			pw.flush();
			ow.flush();
			fos.flush();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {

			try {
				if (pw != null) {
					pw.close();
					pw = null;
				}
			} catch (Exception e) {
			}

			try {
				if (ow != null) {
					ow.close();
					ow = null;
				}
			} catch (IOException e) {
			}

			try {
				if (fos != null) {
					fos.close();
					fos = null;
				}
			} catch (IOException e) {
			}
		}

		return true;
	}

	private void createDirectory() {
		File targetDir = new File(dirPath);
		if (!targetDir.exists()) {
			targetDir.mkdirs();
		}
	}

	private boolean directoryExists() {
		File targetDir = new File(dirPath);
		return targetDir.exists();
	}

	/**
	 * createNewFile returns false when the file already exists; writeLine ignores the result and
	 * opens the file either way.
	 */
	private boolean createLogFile() {
		if (!directoryExists()) {
			createDirectory();
		}

		File targetFile = new File(filePath);
		try {
			return targetFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Throws NullPointerException if logDir is still null. A separator is appended unless the
	 * value already ends in a slash or backslash.
	 */
	private String getDirectoryPath() {
		String path = this.logDir;

		if (!path.endsWith("\\") && !path.endsWith("/")) {
			path += this.fileSeparator();
		}

		return path;
	}

	private String getLogFolderPath() {
		return this.logFolderName + this.fileSeparator();
	}

	private String fileSeparator() {
		return System.getProperty("file.separator");
	}
}
