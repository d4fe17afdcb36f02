/*
 * Produces license keys and full license texts that GridLicense.isValid accepts. getHash repeats
 * the validator's digest steps exactly, so both must change together. getLicenseCode wraps the
 * fields and key as properties lines that GridLicense.set reads. main prints one sample license
 * with an empty, unlimited date and version 99.
 */
package at.grid.license;

import at.grid.util.Util;

public class LicenseGenerator {



	
	public static  String getHash(String username, String systemid, String product, String modules, String date, float version)
	{
		
		// The field order here differs from the parameter order but must equal the order in
		// GridLicense.isValid.
		String newkey = Util.md5(username+systemid+version+product+modules+date);


    StringBuilder forward = new StringBuilder();
    StringBuilder reverse = new StringBuilder();

    for (int i=0; i<newkey.length(); i++) {
      int cval = newkey.charAt(i)*3;
      forward.append(cval);
      reverse.insert(0,cval);
    }

    newkey = Util.md5(forward.toString())+Util.md5(reverse.toString()).substring(3);
		
		return newkey;
	}
	
	
	public static  String getLicenseCode(String username, String systemid, String product, String modules, String date, float version)
	{
		
		// Line order does not matter to Properties, but the key names must match those read by
		// GridLicense.set.
		return "username="+username+"\nsystemid="+systemid+"\ndate="+date+"\nproduct="+product+"\nversion="+version+"\nmodules="+modules+"\nkey="+getHash(username, systemid, product, modules, date, version);
	}
	
	
	
	public static void main(String[] args)
	{
		System.out.println(getLicenseCode("Max Mustermann", "PC0000EXAMPLE0", "GRID.flightmanager", "GRID.flightanalysis,GRID.flightmanager,GRID.photogrammetry,GRID.gisanalysis", "", 99));
	}
	
	
}
