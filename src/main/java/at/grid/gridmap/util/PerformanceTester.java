package at.grid.gridmap.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * This class prepares aand executes performance tests, 
 * which are bases on repeated execution for getting 
 * averages and comparable criteria for measures.
 * 
 * The suggested measures are
 * - minimum runtime
 * - maximum runtime
 * - average runtime
 * 
 * Version history
 * 
 * 1.0  2008-01-23  first release
 * 
 *
 */
public class PerformanceTester {
	
    public static String version = "Version 1.0.0, 23.1.2008";	
	
	// scales available for testing
	private int [] scales = 
		{5270000, 1823000, 618300, 22750, 7870};

	private int mapsize = 1000;
	private int dpi = 82;
	
	private int xmin = 3614140;
	private int ymin = 2248070;
	private int xmax = 4651377;
	private int ymax = 2763062;
	private String layers = 
		"administration landcover road cities parking";
	
	private String out = "/home/user/maptest/";
	private int counter = 0;
	
	// calculate the extent to be used in the bounding box o fthe map
	private int extentSize(int scale) {
		// Ground extent covered by mapsize pixels at this dpi and scale. Pixels times 0.0254 m per
		// inch divided by dpi gives the size on paper, and times scale gives map units. For scale
		// 22750: 1000*0.0254/82*22750 ≈ 7046.9, truncated to 7046.
		return (int)((double)mapsize*0.0254/(double)dpi*(double)scale);
	}
	
	private long getData(String urlString) 
		throws java.io.IOException
	{
        URL url = new URL(urlString);
        // Timing starts before the connection opens, so it covers connecting and the whole
        // transfer, at millisecond resolution.
        Date start = new Date();
        InputStream is = url.openStream();
        InputStreamReader isr = new InputStreamReader(is);

        // Characters are discarded. Reading to end of stream makes the full body part of the
        // measured time.
        try {
            while (isr.read() >= 0) { }
        } finally {
            isr.close();
        }
        Date end = new Date();
        return end.getTime()-start.getTime();
	}
	
	// calculate the extent to be used in the bounding box o fthe map
	private String getExtent(int size) {
		// The argument is used as a scale, both for the random corner and for the width. The
		// extent is square: the corner plus the same size in x and y.
		int[] ulc = getUpperLeftCorner(size);
		String extent = ulc[0] + " " + ulc[1]
		     + " " + (ulc[0] + extentSize(size))
		     + " " + (ulc[1] + extentSize(size));
		return extent;
	}
	
	// get the maps file base on the choosed scale
	private String getMapfile(int scale) {
		// Thresholds are checked smallest first and the first match wins, so each file covers the
		// scales above the previous bound. Anything above 10000000 gets the last file.
		if (scale <= 6000) 
			return "/var/wwwdata/gpsserver/ticom_12.map" ;
		if (scale <= 12000 ) 
			return "/var/wwwdata/gpsserver/ticom_11.map";
		if (scale <= 25000) 
			return "/var/wwwdata/gpsserver/ticom_10.map";
		if (scale <= 50000) 
			return "/var/wwwdata/gpsserver/ticom_09.map";
		if (scale <= 100000) 
			return "/var/wwwdata/gpsserver/ticom_08.map";
		if (scale <= 200000) 
			return "/var/wwwdata/gpsserver/ticom_07.map";
		if (scale <= 400000) 
			return "/var/wwwdata/gpsserver/ticom_06.map";
		if (scale <= 1000000) 
			return "/var/wwwdata/gpsserver/ticom_05.map";
		if (scale <= 2000000) 
			return "/var/wwwdata/gpsserver/ticom_04.map";
		if (scale <= 3000000) 
			return "/var/wwwdata/gpsserver/ticom_03.map";
		if (scale <= 10000000) 
			return "/var/wwwdata/gpsserver/ticom_02.map";
		
		return "/var/wwwdata/gpsserver/ticom_01.map";
	}

	private int[] getUpperLeftCorner(int scale) {
		int[] ulc = new int[2];
		int size = extentSize(scale);
		int xsize = xmax-xmin-size;
		int ysize = ymax-ymin-size;
		// The corner is drawn so that corner plus extent stays inside xmin..xmax and ymin..ymax.
		// When the extent is larger than the box, xsize is negative and the corner lands below
		// xmin.
		ulc[0] = (int)(xmin+(Math.random() *xsize));
		ulc[1] = (int)(ymin+(Math.random() *ysize));
		return ulc;
	}
	
	/**
	 * This is the test main, which runs from command line
	 * If no arguemnts are given, print the help and quit.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("Usage: PERFORMANCE layer count scale");
			System.out.println("       PERFORMANCE map count scale url");
			System.out.println("       PERFORMANCE data count url");
			System.out.println("This program reads HTML data or images and measures");
			System.out.println("the time required to read both.");
			System.out.println("COUNT defines the length of the loop of repeated reading.");
			System.out.println("URL is the URL to be read.");
			System.exit(0);
		}
        String opt = args[0];
		// At least two arguments are needed. Map mode also reads args[2] and args[3].
		int count = Integer.parseInt(args[1]);
		PerformanceTester tester = new PerformanceTester();
        String url;
        int scale;
        long duration;
        long sum = 0;
        long max = 0;
        // min starts at 9999999 ms, so any run shorter than that replaces it.
        long min = 9999999;
        long valid = 0;

        if ("map".equalsIgnoreCase(opt)) {
        	scale = Integer.parseInt(args[2]);
	        url = args[3];
	        for (int loop = 0; loop < count; loop++) {
		        duration = tester.executeRead(scale, url);
		        if (duration < 0) continue;
		        valid++;
		        sum += duration;
		        if (duration > max) max = duration;
		        if (duration < min) min = duration;
		        System.out.print(".");
	        }
	        System.out.println(" done");
	        System.out.println("count " + count);
	        System.out.println("Result:");
	        // Integer division over successful reads only; failed reads are not counted.
	        System.out.println("  ave   " + (valid > 0 ? String.valueOf(sum/valid) : "n/a"));
	        System.out.println("  min   " + min);
	        System.out.println("  max   " + max);
        } else if ("layer".equalsIgnoreCase(opt)) {
        	// Layer mode executes nothing. It prints a shell script of 50 shp2img calls at the
        	// given scale, each appending its stderr to out.txt.
        	scale = Integer.parseInt(args[2]);
        	System.out.println("echo \"SCALE (1:" + scale + ")\" > " + tester.out + "out.txt");
        	int max_it = 50;
        	for (int loop = 0; loop < max_it; loop++) {
        		System.out.println(tester.createCommand(scale) + " 2>> " + tester.out + "out.txt");
        	}
        	System.out.println("# =====================");
	    } else {
	    	System.out.println("not yet supported");
	    }
	}
	
	private long readHttp(String url) {
    	// encode spaces as plus signs
    	String urlString = url.replace(" ", "+");

    	// Start is taken before the client is built, so setup and retries are part of the measured
    	// time.
    	Date start = new Date();
		    	
			// create an HttpClient instance

		    HttpClient client = new HttpClient();
	
		    // Create a method instance.
		    GetMethod method = new GetMethod(urlString);
		    
		    // Provide custom retry handler is necessary
		    method.getParams().setParameter(HttpMethodParams.RETRY_HANDLER, 
		    		new DefaultHttpMethodRetryHandler(3, false));

		    try {
		      // Execute the method.
		      int statusCode = client.executeMethod(method);

		      // A non-200 response is only reported; its body is still read and timed.
		      if (statusCode != HttpStatus.SC_OK) {
		        System.err.println("Method failed: " + method.getStatusLine());
		      }

		      // Read the response body.
		      InputStream is = method.getResponseBodyAsStream();
		      InputStreamReader isr = new InputStreamReader(is);
		      while (isr.read() >= 0) { }
		      isr.close();

		    } catch (HttpException e) {
		      System.err.println("Fatal protocol violation: " + e.getMessage());
		      e.printStackTrace();
		      return -1;
		    } catch (IOException e) {
		      System.err.println("Fatal transport error: " + e.getMessage());
		      e.printStackTrace();
		      return -1;
		    } finally {
		      // Release the connection.
		      method.releaseConnection();
		    }  
		    return new Date().getTime() - start.getTime();
	}

	
	/**
	 * Create a single command test
	 * @param scale
	 * @return
	 */
	public String createCommand(int scale) {
		StringBuffer cmd = new StringBuffer("/usr/bin/shp2img");
		cmd.append(" -m " + getMapfile(scale));
		// counter keeps image names unique per tester. It is raised only after the name is built.
		cmd.append(" -o " + out + "image" + scale + "_" + counter + ".jpg");
		// The layer list contains spaces, so it is quoted for the shell.
		cmd.append(" -l \"" + layers + "\"");
		cmd.append(" -e " + getExtent(scale));
		cmd.append(" -s " + mapsize + " " + mapsize);
		cmd.append(" -map_debug 3");
		counter++;
		return cmd.toString();
	}
	
	/**
	 * This method generates a test standalone urls.
	 * It can be called just once for adding it to a test stream.
	 * 
	 * @param scale
	 * @param target
	 * @return
	 */
	public long executeRead(int scale, String target) {
		StringBuffer url = new StringBuffer(target);
		// target must carry no query string of its own, since "?" is appended. Spaces in layers
		// and mapext become "+" in readHttp.
		url.append("?mode=map&map=" + getMapfile(scale));
		url.append("&layers=" + layers);
		url.append("&mapext=" + getExtent(scale));

        long duration = readHttp(url.toString());
        return duration;
	}

	/**
	 * @return the scales
	 */
	public int[] getScales() {
		// Returns the field itself, so changes by the caller alter the scales.
		return scales;
	}
}
