/*
 * Maps integer parameter codes to text: several accepted names per code, one short symbol for each
 * code, and a description for a few codes. parse turns user text into a code by trying the names
 * first, then the symbols, ignoring case, and falls back to UNKNOWN. symbol and describe go the
 * other way and return "?" or "Unknown" for codes they do not list. Each lookup is a linear scan
 * where the first matching entry wins, so entry order decides the result when labels or codes
 * repeat.
 */
package at.grid.data;

import java.util.Vector;

public class DataType {

    /**
     * Codes are compared by value only, so the gaps between them need no placeholder entries.
     */
    public static final int UNKNOWN   =  0;
    public static final int TEMP_AVE  =  1;
    public static final int TEMP_MIN  =  2;
    public static final int TEMP_MAX  =  3;
    public static final int PRECIP    =  4;
    public static final int PRECIP_7_19 = 5;
    public static final int NEWSNOW    = 6;
    public static final int WINDSPEED =  7;
    public static final int PRESSURE  =  8;
    public static final int CLOUD     =  9; // bedeckung
    public static final int HUMID     = 10;
    public static final int SUN_REL   = 11;
    public static final int SUN_ABS   = 12;
    public static final int EVAP      = 13;
    public static final int SNOWDEPTH = 21;
    public static final int SWE       = 22;
    public static final int STREAMFLOW= 41;

    /**
     * Each list holds label/code pairs; names and symbols are searched by label, descriptions and
     * symbols by code.
     */
    Vector<DataTypeElement> names;
    Vector<DataTypeElement> descriptions;
    Vector<DataTypeElement> symbols;

    public DataType() {
	names = new Vector<DataTypeElement> (10, 10);
	// Several aliases share one code; for example "temp", "temp_ave" and "temperature" all parse
	// to TEMP_AVE (1).
	names.add( new DataTypeElement("unknown"     , UNKNOWN  ) );
	names.add( new DataTypeElement("temp"        , TEMP_AVE ) );
	names.add( new DataTypeElement("temp_ave"    , TEMP_AVE ) );
	names.add( new DataTypeElement("temperature" , TEMP_AVE ) );
	names.add( new DataTypeElement("mintemp"     , TEMP_MIN ) );
	names.add( new DataTypeElement("temp_min"    , TEMP_MIN ) );
	names.add( new DataTypeElement("maxtemp"     , TEMP_MAX ) );
	names.add( new DataTypeElement("temp_max"    , TEMP_MAX ) );
	names.add( new DataTypeElement("precip"      , PRECIP   ) );
	names.add( new DataTypeElement("precip_7_7"  , PRECIP   ) );
	names.add( new DataTypeElement("precipitation" ,  PRECIP) );
        names.add( new DataTypeElement("precip_7_19" , PRECIP_7_19 )  );
	names.add( new DataTypeElement("newsnow"     , NEWSNOW  ) );
	names.add( new DataTypeElement("windspeed"   , WINDSPEED) );
	names.add( new DataTypeElement("pressure"    , PRESSURE ) );
	names.add( new DataTypeElement("cloud"       , CLOUD    ) );
	names.add( new DataTypeElement("humid"       , HUMID    ) );
	names.add( new DataTypeElement("humidity"    , HUMID    ));
	names.add( new DataTypeElement("sun_rel"     , SUN_REL  ) );
        names.add( new DataTypeElement("relsunshine" ,  SUN_REL) );
	names.add( new DataTypeElement("sun_abs"     , SUN_ABS  ) );
        names.add( new DataTypeElement("abssunshine" , SUN_ABS ) );
	names.add( new DataTypeElement("evap"        , EVAP     ) );
        names.add( new DataTypeElement("evaporation" , EVAP ));
	names.add( new DataTypeElement("snowdepth"   , SNOWDEPTH) );
	names.add( new DataTypeElement("swe"         , SWE      ) );
	names.add( new DataTypeElement("streamflow"  , STREAMFLOW) );
	// Only six codes have a description; all others describe as "Unknown".
	descriptions = new Vector<DataTypeElement> (10, 10);
	descriptions.add( new DataTypeElement("Average temperature", TEMP_AVE    ) );
	descriptions.add( new DataTypeElement("Minimum temperature", TEMP_MIN    ) );
	descriptions.add( new DataTypeElement("Maximum temperature", TEMP_MAX    ) );
	descriptions.add( new DataTypeElement("Precipitation",       PRECIP      ) );
	descriptions.add( new DataTypeElement("Snowdepth",           SNOWDEPTH   ) );
	descriptions.add( new DataTypeElement("SWE",                 SWE         ) );
	symbols = new Vector<DataTypeElement> (10, 10);
	// Every code declared above appears here exactly once, so symbol returns a label of its own
	// for each of them.
	symbols.add( new DataTypeElement("?"          , UNKNOWN   ) );
	symbols.add( new DataTypeElement("T_ave"      , TEMP_AVE  ) );
	symbols.add( new DataTypeElement("T_min"      , TEMP_MIN  ) );
	symbols.add( new DataTypeElement("T_max"      , TEMP_MAX  ) );
	symbols.add( new DataTypeElement("P"          , PRECIP    ) );
        symbols.add( new DataTypeElement("P_7_19"  ,  PRECIP_7_19) );
	symbols.add( new DataTypeElement("z_p_s"      , NEWSNOW   ) );
	symbols.add( new DataTypeElement("v"          , WINDSPEED ) );
	symbols.add( new DataTypeElement("pp"         , PRESSURE  ) );
	symbols.add( new DataTypeElement("B"          , CLOUD     ) );
	symbols.add( new DataTypeElement("rh"         , HUMID     ) );
	symbols.add( new DataTypeElement("s_rel"      , SUN_REL   ) );
	symbols.add( new DataTypeElement("s_abs"      , SUN_ABS   ) );
	symbols.add( new DataTypeElement("E"          , EVAP      ) );
	symbols.add( new DataTypeElement("z_s"        , SNOWDEPTH ) );
	symbols.add( new DataTypeElement("w"          , SWE       ) );
	symbols.add( new DataTypeElement("q"          , STREAMFLOW) );
    }

    /**
     * Returns the first description whose code matches; for example describe(WINDSPEED) gives
     * "Unknown" because no description lists code 7.
     */
    public String describe(int _type) {
	int i;
	for (i = 0; i < descriptions.size(); i++) {
	    DataTypeElement  e = descriptions.elementAt(i);
	    if ( e.type == _type ) {
		return e.label;
	    }
	}
	return "Unknown";
    }

    /**
     * Both sides are lower-cased, so "T_MIN" misses every name but matches the symbol "T_min" and
     * returns 2, while an unmatched string such as "wind" returns 0.
     */
    public int parse(String _type) {
	for (int i = 0; i < names.size(); i++) {
	    DataTypeElement  e = names.elementAt(i);
	    if ( e.label.toLowerCase().equals( _type.toLowerCase() )) {
		return e.type;
	    }
	}
	// Names are tried first, so a symbol decides only when no name matches the same text.
	for (int i = 0; i < symbols.size(); i++) {
	    DataTypeElement  e = symbols.elementAt(i);
	    if ( e.label.toLowerCase().equals( _type.toLowerCase() )) {
		return e.type;
	    }
	}
	return UNKNOWN;
    }

    /**
     * Unlisted codes such as 14, and UNKNOWN itself, both yield "?".
     */
    public String symbol(int _type) {
	for (int i = 0; i < symbols.size(); i++) {
	    DataTypeElement  e = symbols.elementAt(i);
	    if ( e.type == _type ) {
		return e.label;
	    }
	}
	return "?";
    }

}
