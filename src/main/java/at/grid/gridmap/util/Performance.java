/*
 * Command-line tool that repeatedly fetches a URL and prints the average, minimum and maximum time
 * in milliseconds. Each fetch method stores the URL, start time and end time in public static
 * fields, overwritten on every call, and returns the difference between the two times. main uses
 * only getData, which reads the stream until its end. getImage decodes the response as an image,
 * and getText reads it line by line.
 */
package at.grid.gridmap.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

import javax.imageio.ImageIO;

public class Performance {

	// -------------------------------------------------------------------------
	// local variables

	public static java.util.Date startTime;
	public static java.util.Date endTime;	
	public static URL url;
	
	// -------------------------------------------------------------------------
	// methods

	public static long getData(String sUrl) throws IOException {
		// The URL is parsed before timing starts, so a malformed address throws
		// MalformedURLException before any time is recorded. Opening the connection counts toward
		// the measured time.
		url = new URL(sUrl);
		startTime = new Date();
		
		InputStreamReader r = new InputStreamReader(url.openStream());
		
		// simply check if the end has been reached or not
		try {
			while (r.read() >= 0);
		} finally {
			r.close();
		}
		endTime = new Date();
		return endTime.getTime() - startTime.getTime();
	}

	public static long getImage(String sUrl) throws IOException {
		url = new URL(sUrl);
		startTime = new Date();
		// The decoded image is discarded. ImageIO.read returns null when no reader matches the
		// format, and that call is still timed.
		ImageIO.read(url);
		endTime = new Date();
		return endTime.getTime() - startTime.getTime();
	}
	
	public static long getText(String sUrl) throws IOException {
		String line;
		url = new URL(sUrl);
		
		startTime = new Date();
		
		BufferedReader r = new BufferedReader(new InputStreamReader(url.openStream()));
		
		// read web page
		try {
			// Each line is read and discarded. Only the time to reach the end of the stream
			// matters.
			while ((line = r.readLine()) != null) {
			}
		} finally {
			r.close();
		}
		endTime = new Date();
		return endTime.getTime() - startTime.getTime();
	}	
	
	
	public static void main(String[] args) throws IOException {
		int count;
		long result;
		// Seeds for the running minimum and maximum, in milliseconds.
		long min = 9999999;
		long max = 0;
		long total = 0;
		// ----------------------------------------------------------
		if (args.length != 2) { 
			System.out.println("Usage: PERFORMANCE count url");
			System.out.println("This program reads HTML data or images and measures");
			System.out.println("the time required to read both.");
			System.out.println("COUNT defines the length of the loop of repeated reading.");
			System.out.println("URL is the URL to be read.");
			System.exit(0); 
		}
		// ----------------------------------------------------------
		count = Integer.parseInt(args[0]);
		String address = args[1];	

		// Each iteration is one fetch. An IOException from any fetch ends the run without printing
		// results.
		for (int i = 0; i < count; i++) {
			result = getData(address);
			total += result;
			if (result > max) max = result;
			if (result < min) min = result;
			System.out.print(".");
		}
		System.out.println(" done");
		System.out.println("count " + count);
		System.out.println("Result:");
		// Uses integer division, e.g. a total of 1001 ms over 2 runs prints 500.
		System.out.println("  ave   " + (total / count));
		System.out.println("  min   " + min);
		System.out.println("  max   " + max);		
	}		
}
