/*
 * Command-line tool that reads a timing log from a fixed file path, groups the numbers by
 * measurement name and prints the minimum, average and maximum for each group. Each line is split
 * on colons, and only lines with exactly four parts are used. Lines containing "total time" go
 * under one shared key. Other lines need a name,value pair in their fourth part. The results are
 * printed as tab-separated lines, sorted as text.
 */
package at.grid.gridmap.util;

import at.grid.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.Vector;

public class AnalysePerformanceTest {

	public static void main(String[] args) throws IOException {
		HashMap<String, ArrayList<Double>> data = new HashMap<String, ArrayList<Double>>();
		File f = new File("z:/maptest/out.txt");
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
		String s;
		while ((s = r.readLine()) != null) {
			String[] parts = s.split(":");
			if (parts.length == 4) {
				if (s.indexOf("total time") >= 0) {
					ArrayList<Double> list = data.get("TOTAL TIME");
					if (list == null) {
						list = new ArrayList<Double>();
						data.put("TOTAL TIME", list);
					}
					// Drops the last character of the fourth field before parsing, e.g. a field
					// "1.25s" becomes 1.25. A field that is still not numeric throws
					// NumberFormatException and stops the run.
					list.add(Double.parseDouble(parts[3].substring(0, parts[3].length() - 1)));
					data.put("TOTAL TIME", list);
				} else {
					// The fourth field must contain exactly one comma. The text before it is the
					// key, and the value after it loses its last character, e.g. "query,0.40s"
					// adds 0.40 under key query.
					String[] p2 = parts[3].split(",");
					if (p2.length == 2) {
						ArrayList<Double> list = data.get(p2[0]);
						if (list == null) {
							list = new ArrayList<Double>();
							data.put(p2[0], list);
						}
						list.add(Double.parseDouble(p2[1].substring(0, p2[1].length() - 1)));
						data.put(p2[0], list);
					}
				}
			}
		}	
		} finally {
			r.close();
		}
		
		Vector<String> rr = new Vector<String>();
		System.out.println("result:");
		for (String type : data.keySet()) {
			ArrayList<Double> list = data.get(type);
			double ave = 0;
			// Seeds for the running minimum and maximum. Every list holds at least one value,
			// because a key is only created together with its first added number.
			double min = 99999;
			double max = -1;
			for (double h : list) {
				if (h < min) min = h;
				if (h > max) max = h;
				double g = list.size();
				// The average is built as a sum of each value divided by the count, e.g. 2, 4 and
				// 6 give 2/3 + 4/3 + 6/3 = 4.
				ave += (h / g);
			}
			String result = Util.round(min, 3) + "\t" + Util.round(ave, 3) + "\t" + Util.round(max, 3) 
			+ "\t  " + type;
			rr.add(result);
		}
		// Sorting compares whole lines as text, so the order follows the rounded minimum's
		// characters, not its numeric value.
		Collections.sort(rr);
		for (String s2 : rr) {
			System.out.println(s2);
		}
	}
}
