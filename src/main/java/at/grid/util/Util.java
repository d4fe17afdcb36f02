package at.grid.util;

import com.sun.media.jai.codec.FileSeekableStream;
import com.sun.media.jai.codec.ImageCodec;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class Util {

	public static String DATETIME_FILE = "yyyyMMdd_HHmmss";
	public static String DATETIME_FILE_MILI = "yyyyMMdd_HHmmssSSS";
	public static String DATETIME_ISO = "yyyy-MM-dd HH:mm:ss.SSS";
	public static String DATETIME_ISO_NO_MILI = "yyyy-MM-dd HH:mm:ss";
	public static String DATETIME_PRETTY = "dd.MM.yyyy 'um' HH:mm";
	public static String DATETIME_READ = "dd.MM.yyyy HH:mm:ss";
	public static String DATETIME_SQL = "yyyy-MM-dd HH:mm:ss.SSS";
	public static String DATETIME_URL = "yyyyMMddHHmmss";
	public static String DATETIME_XML = "yyyy-MM-dd HH:mm:ss.SSS";
	public static String DATE_FILE = "yyyyMMdd";
	public static String DATE_FILE_YEAR_MONTH = "yyyyMM";
	public static String DATE_ISO = "yyyy-MM-dd";
	public static String DATE_READ = "dd.MM.yyyy";
	public static String DATE_READ_SHORT = "dd.MM.yy";
	public static String DATE_SQL = "yyyy-MM-dd";
	public static String DATE_URL = "yyyyMMdd";
	public static String DATE_XML = "yyyy-MM-dd";

	/**
	 * The result is today plus days, formatted dd.MM.yyyy in the default time zone.
	 */
	public static String addDaysToDate(int days) {
		Calendar cal = new GregorianCalendar();
		Format f = new SimpleDateFormat("dd.MM.yyyy");
		cal.add(Calendar.DAY_OF_MONTH, days);
		return f.format(cal.getTime());
	}

	public static String addDaysToDate(String days) {
		try {
			// A non-integer argument yields an empty string.
			return addDaysToDate(Integer.parseInt(days));
		} catch (Exception e) {
			return "";
		}
	}

	public static <T extends Comparable<? super T>> List<T> asSortedList(Collection<T> c) {
		// The input collection is copied, never sorted in place.
		List<T> list = new ArrayList<T>(c);
		Collections.sort(list);
		return list;
	}

	/** calculate location based on screen and dimension of window */
	public static void centerOnParent(final Window window, final boolean fullCoordinates) {
		// pack comes first so that getSize returns the laid-out size.
		window.pack();
		boolean hasParent = window.getOwner() != null && (window.getOwner() instanceof JFrame || window.getOwner() instanceof JDialog);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension parentSize = hasParent ? window.getOwner().getSize() : screenSize;
		Point parentPos = hasParent && window.getOwner().isShowing() ? window.getOwner().getLocationOnScreen() : new Point(0, 0);
		Dimension windowSize = window.getSize();
		// A window larger than the screen is shrunk to the screen size.
		windowSize.width = Math.min(windowSize.width, screenSize.width);
		windowSize.height = Math.min(windowSize.height, screenSize.height);
		window.setSize(windowSize);
		int x;
		int y;
		// If the owner is missing or not showing, the window is centered on the screen instead.
		if (window.getOwner() == null || !window.getOwner().isShowing()) {
			x = (screenSize.width - windowSize.width) / 2;
			y = (screenSize.height - windowSize.height) / 2;
		} else {
			x = (parentSize.width - windowSize.width) / 2 + parentPos.x;
			y = (parentSize.height - windowSize.height) / 2 + parentPos.y;
		}
		// With fullCoordinates false, both offsets are halved, which moves the window toward the
		// top left corner.
		if (!fullCoordinates) {
			x /= 2;
			y /= 2;
		}
		window.setLocation(x, y);
	}

	/** close stream ignore exception */
	public static void closeStream(final Closeable io) {
		if (io != null) {
			try {
				io.close();
			} catch (IOException e) {
			}
		}
	}

	public static byte[] compress(String str) {
		byte[] outByte = null;
		try {
			byte[] gzipByte = str.getBytes("UTF-8");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(baos);
			gzip.write(gzipByte);
			gzip.close();
			outByte = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This returns null when compression fails.
		return outByte;
	}

	public static String compressToString(String str) {
		return new String(compress(str), Charset.forName("ISO-8859-1"));
	}

	/**
	 * The image must be fully loaded. With a null observer, getWidth and getHeight return -1 for
	 * an image still loading, and BufferedImage rejects that size.
	 */
	public static BufferedImage convertToBufferedImage(Image image, int type) {
		// create a blank image of the given type, same width and height
		BufferedImage newImage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		// draw the image onto the new buffer
		Graphics2D g = newImage.createGraphics();
		g.drawImage(image, 0, 0, null);
		g.dispose();
		return newImage;
	}

	/** read content from one input stream and write in into an output stream */
	public static long copy(InputStream is, OutputStream os) throws IOException {
		long count = 0;
		byte[] buf = new byte[32768];
		int read;
		try {
			while ((read = is.read(buf)) > 0) {
				os.write(buf, 0, read);
				count += read;
			}
		} finally {
			// Both streams are closed here, on the caller's behalf too and also when the copy
			// fails, so neither may be used after the copy.
			closeStream(is);
			closeStream(os);
		}
		return count;
	}

	/** copy file or container recursively */
	public static void copy(final File src, final File dest) throws IOException {
		// A missing source is ignored without an error.
		if (!src.exists()) {
			return;
		}
		if (src.isDirectory()) {
			if (!dest.exists()) {
				dest.mkdirs();
			}
			String files[] = src.list();
			for (int i = 0; i < files.length; i++) {
				File f1 = new File(src, files[i]);
				File f2 = new File(dest, files[i]);
				copy(f1, f2);
			}
		} else {
			if (!dest.exists()) {
				dest.getParentFile().mkdirs();
			}
			InputStream in = new FileInputStream(src);
			try {
				// When dest is an existing directory, the file keeps its own name inside it.
				copy(in, dest.isDirectory() ? new FileOutputStream(new File(dest, src.getName())) : new FileOutputStream(dest));
			} finally {
				// copy closes both streams; this covers an output that cannot be opened
				closeStream(in);
			}
		}
	}

	/** count full days back to the given date, time of day of date1 is kept */
	public static int countDays(final Calendar cal, final Date date1, final Date date2) {
		return countDays(cal, date1, date2, true);
	}

	/** count full days back to the given date, time of day of date1 is kept */
	public static int countDays(final Calendar cal, final Date date1, final Date date2, boolean checkTimeOfDay) {
		if (date1 == null || date2 == null) {
			return 0;
		}
		// This is a first guess in whole 24-hour spans. The loops then step by calendar days in
		// cal's time zone, so a day of 23 or 25 hours still counts as one day.
		int deltaDays = (int) ((date1.getTime() - date2.getTime()) / (1000L * 60 * 60 * 24));
		cal.setTime(date1);
		cal.add(Calendar.DAY_OF_MONTH, deltaDays);
		if (cal.getTime().before(date2)) {
			while (cal.getTime().before(date2)) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
				deltaDays++;
			}
		} else if (cal.getTime().after(date2)) {
			while (cal.getTime().after(date2)) {
				cal.add(Calendar.DAY_OF_MONTH, -1);
				deltaDays--;
			}
		}
		// cal can miss date2 only when the times of day differ. With the check off, partial days
		// round away from zero: 1.5 days apart gives 2, and -1.5 gives -2.
		if (!cal.getTime().equals(date2) && checkTimeOfDay) {
			throw new IllegalArgumentException("Cannot count days, dates show different time of day");
		}
		return deltaDays;
	}

	public static String cutString(String str, int maxLen, boolean onWordBorder, boolean suffix) {
		// A string shorter than maxLen comes back unchanged; one of exactly maxLen is still cut.
		if (str.length() < maxLen) {
			return str;
		}
		if (suffix) {
			// This reserves room for the six characters of " (...)". For example, maxLen 20 keeps
			// 14 characters plus the suffix.
			maxLen = maxLen - 6;
		}
		String tmp = str.substring(0, maxLen);
		int border = tmp.lastIndexOf(" ");
		tmp = tmp.substring(0, onWordBorder && border >= 0 ? border : maxLen);
		if (suffix) {
			tmp += " (...)";
		}
		return tmp;
	}

	/** calculate julian day of given date */
	public static int dateToJulDay(Date date) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(date);

		int day = cal.get(Calendar.DAY_OF_MONTH);
		int month = cal.get(Calendar.MONTH);
		month++;
		int year = cal.get(Calendar.YEAR);
		if (year < 0) {
			year++;
		}
		int month2;
		int year2;
		// January and February count as months 13 and 14 of the previous year, so the leap day
		// falls at the end of the counted year.
		if (month > 2) {
			month2 = month + 1;
			year2 = year;
		} else {
			month2 = month + 13;
			year2 = year - 1;
		}
		int julianDay = (int) (365.25 * year2) + (int) (30.6001 * month2) + day;
		julianDay += 1720995;
		// Dates on or after 15 October 1582 get the Gregorian leap-year correction. The sum day +
		// 31 * (month + 12 * year) orders dates, so one comparison covers year, month and day.
		// Example, 1 January 2000: year2 1999, month2 14, 730134 + 428 + 1 + 1720995 = 2451558; ia
		// is 19, so 2451558 + 2 - 19 + 4 = 2451545.
		if (day + 31 * (month + 12 * year) >= 15 + 31 * (10 + 12 * 1582)) {
			int ia = (int) (0.01 * year2);
			julianDay = julianDay + 2 - ia + (int) (0.25 * ia);
		}
		return (julianDay);
	}

	/** calculate days between two dates, dates are counted not hours, hours are ignored */
	public static int daysBetweenDates(Date date1, Date date2) {
		try {
			// A null date1 means now. It is cut to local midnight by formatting and parsing, while
			// date2 keeps its time.
			date1 = date1 == null ? new GregorianCalendar().getTime() : date1;
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			Date d1 = sdf.parse(sdf.format(date1));
			if (date2 == null) {
				return 0;
			} else {
				// Integer division truncates toward zero. For example, any time on 1 March against
				// 3 March 18:00 gives 2, not 2.75.
				TimeZone tz = sdf.getTimeZone();
				long span = (date2.getTime() + tz.getOffset(date2.getTime())) - (d1.getTime() + tz.getOffset(d1.getTime()));
				return (int) ((span / (1000L * 60 * 60 * 24)));
			}
		} catch (ParseException ex) {
			Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
			return 0;
		}
	}

	/** decompress string found in byte[] */
	public static String decompress(byte[] bytesToDecompress) {
		String outStr = null;
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ByteArrayInputStream bis = new ByteArrayInputStream(bytesToDecompress);

			GZIPInputStream gis = new GZIPInputStream(bis);
			byte[] data = new byte[256];

			for (int read; (read = gis.read(data)) != -1;) {
				bos.write(data, 0, read);
			}
			outStr = new String(bos.toByteArray(), "UTF-8");
		} catch (Exception e) {
			System.out.println(e);
		}
		// This returns null when the input is not valid gzip data.
		return outStr;
	}

	/** decompress string found in byte[] */
	public static String decompressFromString(String gzipped) {
		return decompress(gzipped.getBytes(Charset.forName("ISO-8859-1")));
	}

	/** compress given string with deflate algorithm */
	public static byte[] deflate(String input) {
		Deflater deflater = new Deflater();
		byte[] output = new byte[256];
		try {
			deflater.setInput(input.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException ex) {
			return new byte[0];
		}
		deflater.finish();
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		while (!deflater.finished()) {
			result.write(output, 0, deflater.deflate(output));
		}
		deflater.end();
		return result.toByteArray();
	}

	/** delete file or directory including all child files */
	public static void delete(File currFile) {
		// Children go first, because a directory that still has entries cannot be deleted.
		if (currFile.isDirectory()) {
			for (File child : currFile.listFiles()) {
				delete(child);
			}
		}
		currFile.delete();
	}

	/**
	 * The directory itself is kept; only its entries are removed.
	 */
	public static void deleteContent(File currFile) {
		if (!currFile.isDirectory()) {
			return;
		}
		for (File child : currFile.listFiles()) {
			delete(child);
		}
	}

	/** when given string has not the needed length fill up with given character */
	public static String expandString(String str, String insert, int targetLen) {
		return expandString(str, insert, targetLen, false);
	}

	/** when given string has not the needed length fill up with given character */
	public static String expandString(String str, String insert, int targetLen, boolean insertBefore) {
		// Only the first character of insert is used, and an empty insert adds nothing. Example:
		// "7", "0", 3, true gives "007".
		insert = insert.length() > 1 ? insert.substring(0, 1) : insert;
		// A string longer than targetLen is cut to it, whatever insertBefore says.
		if (str.length() > targetLen) {
			return str.substring(0, targetLen);
		}
		StringBuilder s = new StringBuilder(targetLen - str.length());
		for (int i = 0; i < targetLen - str.length(); i++) {
			s.append(insert);
		}
		StringBuilder result = insertBefore ? new StringBuilder().append(s.toString()).append(str) : new StringBuilder().append(str).append(s.toString());
		return result.toString();
	}

	/** read file content into a string */
	public static String fileToString(File file) throws IOException {
		if (!file.exists() || file.isDirectory()) {
			return null;
		}
		byte[] b = new byte[(int) file.length()];
		BufferedInputStream r = new BufferedInputStream(new FileInputStream(file));
		r.read(b);
		closeStream(r);
		return new String(b);
	}

	/** format date object to string in time zone GMT+1 */
	@Deprecated
	/** please use formatDate(Date date, String pattern, TimeZone) */
	public static String formatDate(Date date, String pattern) {
		// GMT+1 is a fixed offset without daylight saving.
		return formatDate(date, pattern, TimeZone.getTimeZone("GMT+1"));
	}

	/** format date object to string based on given time zone */
	public static String formatDate(Date date, String pattern, TimeZone tz) {
		if (date == null) {
			// A null date yields the placeholder "<->" instead of an exception.
			return "<->";
		}
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(tz);
		return sdf.format(date);
	}

	/** get extension of the given file */
	public static String getFileExtension(File file) {
		String name = file.getName();
		// The extension is the text after the last dot, so "a.tar.gz" gives "gz". A name with no
		// dot gives "".
		int pos = name.lastIndexOf(".");
		if (pos < 0) {
			return "";
		} else {
			return name.substring(pos + 1);
		}
	}

	/** get logger writing into the given file, falls back to console when the file cannot be used */
	public static Logger getFileLogger(File logFile, String name) {
		if (loggers.get(name) == null) {
			Logger result = Logger.getLogger(name);
			result.setUseParentHandlers(false);
			Handler handler;
			try {
				// true appends to an existing file.
				handler = new FileHandler(logFile.getAbsolutePath(), true);
			} catch (IOException ex) {
				Logger.getLogger(Util.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
				handler = new ConsoleHandler();
			} catch (SecurityException ex) {
				Logger.getLogger(Util.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
				handler = new ConsoleHandler();
			}
			handler.setFormatter(new Formatter() {
				@Override
				public String format(LogRecord r) {
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.getMillis()) + " " + r.getLevel() + " [" + r.getSourceClassName() + ":"
							+ r.getSourceMethodName() + "] " + r.getMessage() + "\n";
				}
			});
			result.addHandler(handler);
			loggers.put(name, result);
			return result;
		} else {
			return loggers.get(name);
		}

	}

	/** get file name without extension */
	public static String getFileNameWithoutExtension(File file) {
		String name = file.getName();
		int pos = name.lastIndexOf(".");
		if (pos < 0) {
			return name;
		} else {
			return name.substring(0, pos);
		}
	}

	/** get size of given image file or null if file is not image file */
	public static Dimension getImageSize(File file) {
		ImageInputStream in;
		try {
			FileSeekableStream seekable = new FileSeekableStream(file);
			try {
				ImageCodec.createImageDecoder("tiff", seekable, null);
			} finally {
				seekable.close();
			}
			in = ImageIO.createImageInputStream(file);
			try {
				final Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (readers.hasNext()) {
					ImageReader reader = readers.next();
					try {
						reader.setInput(in);
						return new Dimension(reader.getWidth(0), reader.getHeight(0));
					} finally {
						reader.dispose();
					}
				}
				return null;
			} finally {
				if (in != null) {
					in.close();
				}
			}
		} catch (IOException ex) {
			return null;
		}
	}

	public static Logger getLogger(String name) {
		if (loggers.get(name) == null) {
			Logger result = Logger.getLogger(name);
			// Without this, records would also reach the root logger's handlers and print twice.
			result.setUseParentHandlers(false);
			ConsoleHandler ch = new ConsoleHandler();
			ch.setFormatter(new Formatter() {
				@Override
				public String format(LogRecord r) {
					String level = r.getLevel().getName();
					int max = Math.max(12, level.length());
					// Source class and method appear only for SEVERE records.
					String source = !r.getLevel().equals(Level.SEVERE) ? "" : " [" + r.getSourceClassName() + ":" + r.getSourceMethodName() + "] ";
					// substring(max) keeps only the blanks past position max. Since max is at
					// least 12, every level name up to 12 characters gets the same gap, and a name
					// longer than the blank literal makes substring throw.
					return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(r.getMillis()) + " " + level + "              ".substring(max)
							+ r.getMessage() + source + "\n";
				}
			});
			result.addHandler(ch);
			loggers.put(name, result);
			return result;
		} else {
			return loggers.get(name);
		}
	}

	/**
	 * This map is shared by getLogger and getFileLogger. The first call for a name decides the
	 * handler, and later calls of either method return that logger unchanged, ignoring logFile.
	 */
	private static final HashMap<String, Logger> loggers = new HashMap<String, Logger>();

	public static String getRelativePath(String filePath, String base) {
		// This is a plain prefix test on the strings: "/data/x.txt" with base "/data" gives
		// "./x.txt".
		return filePath.startsWith(base) ? "." + filePath.substring(base.length()) : filePath;
	}

	public static Dimension getTifDimension(File file) throws IOException {
		int pos = file.getName().lastIndexOf(".");
		if (pos == -1) {
			throw new IOException("No extension for file: " + file.getAbsolutePath());
		}
		String suffix = file.getName().substring(pos + 1);
		Iterator<ImageReader> iter = ImageIO.getImageReadersByFormatName("tiff");
		ImageIO.getImageReadersBySuffix(suffix);
		if (!iter.hasNext()) {
			throw new IOException("Not a known image file: " + file.getAbsolutePath());
		}
		ImageReader reader = iter.next();
		FileImageInputStream in = null;
		try {
			in = new FileImageInputStream(file);
			reader.setInput(in);
			int w = reader.getWidth(reader.getMinIndex());
			int h = reader.getHeight(reader.getMinIndex());

			return new Dimension(w, h);
		} finally {
			reader.dispose();
			closeStream(in);
		}
	}

	public static boolean hasStringValue(String value) {
		// Only null and the empty string fail; whitespace counts as a value.
		return value != null && !"".equals(value);
	}

	/** convert hour to string h:mm */
	public static String hourToString(double hours) {
		int h = (int) Math.floor(hours);
		// Minutes are truncated, not rounded: 1.5 gives "1:30" and 1.999 gives "1:59".
		int minutes = (int) ((hours - h) * 60);
		return h + ":" + (minutes < 10 ? "0" : "") + minutes;
	}

	public static String inflate(byte[] data) {
		// Null, empty or corrupt input all give "".
		if (data == null || data.length == 0) {
			return "";
		}
		Inflater decompresser = new Inflater();
		decompresser.setInput(data, 0, data.length);
		byte[] result = new byte[data.length * 10];
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			for (int read; (read = decompresser.inflate(result)) > 0;) {
				bos.write(result, 0, read);
			}
		} catch (DataFormatException ex) {
			decompresser.end();
			return "";
		}
		decompresser.end();

		try {
			return new String(bos.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			return "";
		}
	}

	/**
	 * interpolate function based on values in x and y array, values in x-array have do be sorted and match count of y-values
	 */
	public static double interpolate(double[] x, double[] y, double u) {
		int n = x.length;
		// check if data is correct
		// check equal array length
		if (n != y.length) {
			throw new IllegalArgumentException("Array length mismatch, cannot interpolate");
		}
		// check sort order
		for (int i = 1; i < n; i++) {
			if (x[i] < x[i - 1]) {
				throw new IllegalArgumentException("X-array not sorted, cannot interpolate");
			}
			if (x[i] == x[i - 1]) {
				throw new IllegalArgumentException("Two equal x-values, cannot interpolate");
			}
		}
		// special cases, u < first or last value
		if (u < x[0]) {
			return y[0];
		} else if (u > x[n - 1]) {
			return y[n - 1];
		}
		// interpolate
		for (int i = 1; i < n; i++) {
			if (u <= x[i]) {
				// With x {0, 10}, y {0, 100} and u 2.5, this gives 0 + 100 * 2.5 / 10 = 25.
				return y[i - 1] + (y[i] - y[i - 1]) * (u - x[i - 1]) / (x[i] - x[i - 1]);
			}
		}
		return 0;
	}

	/** check if given string is in a valid date format */
	public static boolean isDate(String src) {
		// try every format to convert the term into a date
		for (String format : new String[] { Util.DATETIME_ISO, Util.DATETIME_READ, Util.DATETIME_PRETTY }) {
			SimpleDateFormat f = new SimpleDateFormat(format);
			f.setLenient(true);
			try {
				f.parse(src);
				return true;
			} catch (Exception ex) {
				// try next format
			}
		}
		return false;

	}

	/** check if given string is a double value */
	public static boolean isDouble(String str) {
		try {
			Double.parseDouble(str);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/** check if given string contains extension of an image file */
	public static boolean isImageFile(String name) {
		name = name.toLowerCase();
		return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".tiff") || name.endsWith(".tif") || name.endsWith(".gif")
				|| name.endsWith(".png");
	}

	/**
	 * This is 19, the number of digits in Long.MAX_VALUE.
	 */
	private static final int NUMBER_MAX_LENGTH = String.valueOf(Long.MAX_VALUE).length();

	/** check if given string contains only numbers, optionally with a leading minus */
	public static boolean isNumber(String zahlStr) {
		if (zahlStr == null || zahlStr.isEmpty()) {
			return false;
		}
		// Shorter strings hold at most 18 digits and cannot leave the long range, so a digit scan
		// is enough. At 19 characters or more, Long.parseLong decides, and values beyond the long
		// range are rejected.
		if (zahlStr.length() >= NUMBER_MAX_LENGTH) {
			try {
				Long.parseLong(zahlStr);
			} catch (Exception ex) {
				return false;
			}
		} else {
			int startPos = 0;
			if (zahlStr.charAt(0) == '-') {
				if (zahlStr.length() <= 1) {
					return false;
				}
				startPos = 1;
			}
			for (int i = startPos; i < zahlStr.length(); i++) {
				if (!Character.isDigit(zahlStr.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}

	/** calculate date based on given julian day */
	public static Date julDayToDate(int julianDay) {
		int day;
		int month;
		int year;
		int julianA;
		int julianB;
		int julianC;
		int julianD;
		int julianE;

		int julian = julianDay;
		// 2299161 is the first Gregorian day number; below it no century correction applies.
		// Feeding 2451545 back gives julianA 15, julian 2451558, julianB 2453082, julianC 6715,
		// julianD 2452653, julianE 14, so day 1, month 1, year 2000.
		if (julian >= 2299161) {
			julianA = (int) (((julian - 1867216) - 0.25) / 36524.25);
			julian = julian + 1 + julianA - (int) (0.25 * julianA);
		}
		julianB = julian + 1524;
		julianC = (int) (6680.0 + ((julianB - 2439870) - 122.1) / 365.25);
		julianD = 365 * julianC + (int) (0.25 * julianC);
		julianE = (int) ((julianB - julianD) / 30.6001);
		day = julianB - julianD - (int) (julianE * 30.6001);
		month = julianE - 1;
		if (month > 12) {
			month = month - 12;
		}
		year = julianC - 4715;
		if (month > 2) {
			year--;
		}
		// There is no year 0, so years at or before it move down by one.
		if (year <= 0) {
			year--;
		}
		// The date is built at midnight in the default time zone.
		return new GregorianCalendar(year, month - 1, day).getTime();
	}

	public static void log(Level level, String msg) {
		getLogger("grid").log(level, msg);
	}

	public static void main(String[] args) {
		HashMap<String, String> items = new HashMap<String, String>();
		items.put("a", "aa");
		items.put("x", "xx");
		items.put("c", "cc");
		for (String str : Util.asSortedList(items.keySet())) {
			System.out.println(str);
		}
	}

	/** calculate md5 hash of given string */
	public static String md5(String text) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] bytes = text.getBytes();
			messageDigest.update(bytes, 0, bytes.length);
			// BigInteger drops leading zero digits, so the loop pads the hex string back to the 32
			// digits of a 128-bit digest.
			StringBuilder hash = new StringBuilder(new BigInteger(1, messageDigest.digest()).toString(16));
			while (hash.length() < 32) {
				hash.insert(0, "0");
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException ex) {
			Logger.getLogger(Util.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
			return "error";
		}
	}

	/** parse given string to date object in time zone GMT+1 */
	@Deprecated
	/** please use parseDate(String str, String pattern, TimeZone) */
	public static Date parseDate(String str, String pattern) throws ParseException {
		return Util.parseDate(str, pattern, TimeZone.getTimeZone("GMT+1"));
	}

	/** parse given string to date object in given time zone */
	public static Date parseDate(String str, String pattern, TimeZone tz) throws ParseException {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		sdf.setTimeZone(tz);
		return sdf.parse(str);
	}

	/** parse given string to date object, tz param is not used and can be null */
	public static Date parseDate(String str, TimeZone tz) {

		// try every format to convert the term into a date
		for (String format : new String[] { Util.DATETIME_ISO, Util.DATETIME_READ, Util.DATETIME_PRETTY }) {
			SimpleDateFormat f = new SimpleDateFormat(format);
			f.setLenient(true);
			try {
				return f.parse(str);
			} catch (Exception ex) {
				// try next format
			}
		}
		return null;
	}

	/** parse given string to date object based on given formats */
	public static Date parseDate(String str, String[] patterns, TimeZone tz) throws ParseException {
		for (String pattern : patterns) {
			try {
				return parseDate(str, pattern, tz);
			} catch (Exception ex) {
				// ignore errors
			}
		}
		// Every pattern failed, so parsing again with the first one hands its ParseException to
		// the caller. An empty pattern array throws ArrayIndexOutOfBoundsException here.
		return parseDate(str, patterns[0], tz);
	}

	/** parse given string to double */
	public static double parseDouble(String param, double defaultValue) {
		try {
			return Double.parseDouble(param);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/** parse given string to float */
	public static float parseFloat(String param, float defaultValue) {
		try {
			return Float.parseFloat(param);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/** parse given string to int */
	public static int parseInt(String param, int defaultValue) {
		try {
			return Integer.parseInt(param);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/** parse given string to long */
	public static long parseLong(String param, long defaultValue) {
		try {
			return Long.parseLong(param);
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	/** calculate an exponentially distributed random number based on the given mean value */
	public static double randomExp(double mean) {
		double r;
		do {
			r = Math.random();
		} while (r == 0);

		return -mean * Math.log(r);
	}

	/** calculate a normally distributed random number based on the given mean value and standard deviation */
	public static double randomNorm(double mean, double stdDev) {
		double u;
		double v;
		double s;
		do {
			u = Math.random();
			v = Math.random();
			s = u * u + v * v;
		} while (u == 0);
		return mean + Math.sqrt(-2 * Math.log(u)) * Math.cos(2 * Math.PI * v) * stdDev;
	}

	/** recode given string to given character set */
	public static String recode(String oldCharset, String newCharset, String text) {
		Charset oldCharsSet = Charset.forName(oldCharset);
		Charset newCharsSet = Charset.forName(newCharset);
		return newCharsSet.decode(oldCharsSet.encode(text)).toString();
	}

	/** scale image to new width keep aspect ratio */
	public static BufferedImage resizeImage(BufferedImage pic, int width) {
		return resizeImage(pic, width, 0);
	}

	/** scale image to new width and height keep aspect ratio */
	public static BufferedImage resizeImage(BufferedImage pic, int width, int height) {
		return resizeImage(pic, width, height, BufferedImage.TYPE_INT_RGB);
	}

	/** scale image to new width and height keep aspect ratio */
	public static BufferedImage resizeImage(final BufferedImage image, final int requestedMaxWidth, final int requestedMaxHeight, final int newType) {
		if (image == null) {
			return null;
		}
		final int imageWidth = image.getWidth();
		final int imageHeight = image.getHeight();
		if (imageWidth == 0 || imageHeight == 0) {
			return image;
		}
		// Both candidates use truncating integer division and are computed even when one goes
		// unused.
		final Dimension calcDimA = new Dimension(requestedMaxWidth, (imageHeight * requestedMaxWidth) / imageWidth);
		final Dimension calcDimB = new Dimension((imageWidth * requestedMaxHeight) / imageHeight, requestedMaxHeight);
		final Dimension calcDimFinal = new Dimension();
		if (requestedMaxWidth > 0 && requestedMaxHeight > 0) {
			if (calcDimA.height > requestedMaxHeight) {
				calcDimFinal.setSize(calcDimB);
			} else {
				calcDimFinal.setSize(calcDimA);
			}
		} else if (requestedMaxWidth > 0) {
			calcDimFinal.setSize(calcDimA);
		} else if (requestedMaxHeight > 0) {
			calcDimFinal.setSize(calcDimB);
		} else {
			// With both sides free, the input image itself comes back unscaled and keeps its own
			// type, not newType.
			return image;
		}

		final int imageType = image.getType();
		final BufferedImage thumbnailBufferedImage = new BufferedImage(calcDimFinal.width, calcDimFinal.height, newType);
		final Graphics2D g = thumbnailBufferedImage.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g
				.drawImage(image, 0, 0, calcDimFinal.width, calcDimFinal.height, 0, 0, imageWidth, imageHeight, null);
		g.dispose();
		return thumbnailBufferedImage;
	}

	public static BufferedImage resizeImageOnLongSide(BufferedImage pic, int size) {
		// Square images take the height branch, which yields the same size.
		if (pic.getWidth() > pic.getHeight()) {
			return resizeImage(pic, size, 0);
		} else {
			return resizeImage(pic, 0, size);
		}
	}

	/** roll date field by given amount */
	public static Date rollDate(Date date, int amount, int field) {
		Calendar cal = new GregorianCalendar();
		cal.setTime(date);
		// roll leaves larger fields alone, so rolling the day of month by +1 on 31 January gives 1
		// January, not 1 February.
		cal.roll(field, amount);
		return cal.getTime();
	}

	/** round given double value half up */
	public static double round(double value, int places) {
		double temp = Math.pow(10, places);
		// Math.round rounds halves toward positive infinity. For example, round(12.3456, 2) goes
		// 1234.56 to 1235 to 12.35. Negative places round to tens or hundreds: round(1234, -2)
		// gives 1200.
		return Math.round(value * temp) / temp;
	}

	/** round given float value half up */
	public static float round(float value, int places) {
		return (float) round((double) value, places);
	}

	public static void setFileVisibility(File file, boolean visible) {
		Path path = file.toPath();
		try {
			Files.setAttribute(path, "dos:hidden", !visible);
		} catch (IOException ex) {
			// ignore error
		}
	}

	/** create socket client and send test string to socket server */
	public static void socketClient(String server, int port) {

		PrintWriter out = null;
		BufferedReader in = null;
		Socket socket = null;
		try {
			socket = new Socket(server, port);
			out = new PrintWriter(socket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		} catch (UnknownHostException e) {
			System.err.println("Don't know about host: " + server);
			System.exit(1);
		} catch (IOException e) {
			System.err.println("Couldn't get I/O for the connection to: " + server);
			System.exit(1);
		}
		try {
			System.out.println("Starting socket client");
			String test = "Teststring from socket client";
			System.out.println("Client is sending '" + test + "'");
			out.println(test);
			String fromServer = in.readLine();
			System.out.println("Server is responding '" + fromServer + "'");
			out.close();
			in.close();
			socket.close();
			System.out.println("Terminating socket client");
		} catch (IOException ex) {
			System.out.println("R/W ERror");
			closeStream(in);
			closeStream(out);
			closeStream(socket);
		}
	}

	/** start echo server for one client, stops when the client sends "Bye." */
	public static void socketServer(int port) {
		System.out.println("Starting socket server");
		ServerSocket serverSocket = null;
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			System.err.println("Could not listen on port: " + port);
			System.exit(1);
		}

		Socket clientSocket = null;
		try {
			clientSocket = serverSocket.accept();
		} catch (IOException e) {
			System.err.println("Accept failed.");
			System.exit(1);
		}

		try {
			PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
			BufferedReader in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
			String inputLine;

			// Only one client is served; a closed connection also ends the loop.
			while ((inputLine = in.readLine()) != null) {
				System.out.println("Received: '" + inputLine + "'");
				String result = "ECHO: " + inputLine;
				out.println(result);
				System.out.println("Sent: " + result);
				// "Bye." is still echoed before the loop stops. After that all sockets close, and
				// no further client is accepted.
				if (inputLine.equals("Bye.")) {
					System.out.println("Terminating socket server");
					break;
				}
			}
			out.close();
			in.close();
			clientSocket.close();
			serverSocket.close();
		} catch (IOException ex) {
			System.out.println("R/W ERror");
			closeStream(clientSocket);
			closeStream(serverSocket);
		}
	}

	/** write given string into the given file */
	public static void stringToFile(String result, File file) {
		if (file == null) {
			return;
		}
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(result);
		} catch (IOException ex) {
			Logger.getLogger(Util.class.getName()).log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			closeStream(writer);
		}
	}

	/** write given string into the given file, returns the error message or null on success */
	public static String stringToFileIgnoreException(String result, File file) {
		FileWriter writer = null;
		try {
			writer = new FileWriter(file);
			writer.write(result);
			return null;
		} catch (Exception ex) {
			return ex.getLocalizedMessage();
		} finally {
			closeStream(writer);
		}
	}

	/** return only day of given date */
	public static Date toDateOnly(Date d) {
		// The result is midnight in the default time zone.
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/** format list of items to sql list */
	public static String toSqlString(Iterable<?> items) {
		return toSqlString(items, false);
	}

	/** format list of items to sql list */
	public static String toSqlString(Iterable<?> items, boolean quoteValue) {
		StringBuilder result = new StringBuilder();
		result.append("(");
		boolean first = true;
		for (Object value : items) {
			if (!first) {
				result.append(",");
			}
			first = false;
			if (quoteValue) {
				result.append("'");
				// Single quotes are doubled, the SQL escape inside a string literal. An empty list
				// gives "()".
				result.append(value.toString().replace("'", "''"));
				result.append("'");
			} else {
				result.append(value.toString());
			}
		}
		result.append(")");
		return result.toString();
	}

	/** format string to database string */
	public static String toSqlString(String value) {
		if (value == null) {
			return "null";
		}
		value = value.replaceAll("'", "''");
		return "'" + value + "'";
	}

	/** format date object to database string in given time zone */
	public static String toSqlString(Date date, TimeZone tz) {
		if (date == null) {
			return "null";
		}
		return "'" + Util.formatDate(date, Util.DATETIME_SQL, tz) + "'";
	}

	/** format boolean to database string */
	public static String toSqlString(boolean value) {
		// Booleans become the quoted literals 't' and 'f'.
		if (value) {
			return "'t'";
		} else {
			return "'f'";
		}
	}

	/** concatenate list items with , */
	public static String toString(Iterable<?> items) {
		return toString(items, ",");
	}

	/** concatenate list items with given separator */
	public static String toString(Iterable<?> items, String separator) {
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (Object value : items) {
			if (!first) {
				result.append(separator);
			}
			first = false;
			result.append(value.toString());
		}
		return result.toString();
	}

	public static String toXml(Element element) {
		return new XMLOutputter(org.jdom.output.Format.getPrettyFormat().setEncoding("UTF-8")).outputString(element);

	}

	/** replace all critical characters with the needed xml notations */
	public static String toXmlString(String value) {
		// The ampersand must be replaced first, or the entities added by the later steps would be
		// escaped again.
		value = value.replace("&", "&amp;");
		value = value.replace("<", "&lt;");
		value = value.replace(">", "&gt;");
		value = value.replace("'", "&apos;");
		value = value.replace("\"", "&quot;");
		return value;
	}

	/** encode string to url compatible format */
	public static String uriEncode(String str) {
		try {
			// URLEncoder does form encoding and turns spaces into +, while a literal + already
			// became %2B. So replacing every + with %20 touches only spaces. The other
			// replacements restore ! ' ( ) ~ as plain characters.
			return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException ex) {
			Logger.getLogger(Util.class.getName()).log(Level.SEVERE, null, ex);
			return str;
		}
	}

}
