/*
 * Resolves report template placeholders, text wrapped in "#!#" such as "#!#key;param#!#", into
 * text taken from the project, report specification, event, observation, location, history or a
 * data record, into upload items for images, and into sort strings built from placeholder
 * parameters. Static helpers split a placeholder into key and parameter, find placeholders in a
 * text, and rename or replace them. An instance first merges four mapping resources that translate
 * template keys into lowercase content keys. apply finds each placeholder, asks
 * getPlaceholderContent for its text and substitutes it, and getPlaceholderUploads runs the same
 * key lookup for images. Both lookups share mutable instance state: the report specification,
 * special replacements, observation and location counters, and any error from loading the mapping.
 */
package at.grid.themis.ontology.export;

import at.grid.cms.attribute.CmsAttribute;
import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsElementSummary;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Each instance carries mutable state across calls: counters, last seen ids, special replacements
 * and the report specification. The result of one call can therefore depend on the calls made
 * before it on the same instance.
 */
public class Placeholder {
    /**
     * Maps lowercase template keys to content keys. It is null if the first resource failed to
     * load. getPlaceholderContent, getPlaceholderUploads and getPlaceholderKeys read it without a
     * null check, so check getException() after construction.
     */
    Properties mapping;
    ReportSpecification reportSpecification = null;
    String defaultText = "";
    ThemisApplication application = ThemisApplication.getInstance();
    /**
     * The project reference is taken once, when the instance is created, and every project lookup
     * below uses it.
     */
    ThemisProject project = application.getProject();
    /**
     * Fallback replacements, looked up by the lowercased mapped content key. They are used only
     * when getPlaceholderContentValue returns null, so they cannot override a key that its switch
     * resolves.
     */
    Properties specialPlaceholders = new Properties();
    /**
     * Set together with exception by loadMapping when an IOException occurs; both stay null
     * otherwise.
     */
    String exceptionMsg = null;
    Exception exception = null;

    /**
     * These counters rise whenever an observation or location arrives whose id differs from the
     * last one seen, in either getPlaceholderContentValue or getPlaceholderUploads. They count
     * changes, not distinct ids: ids A, A, B, A give 3. The start value -1 makes the first element
     * count, unless its id is -1.
     */
    long lastObservationId = -1;
    int observationCount = 0;
    long lastLocationId = -1;
    int locationCount = 0;

    /** Ermittelt die Schlüssel eines Platzhalters
     * 
     * @param ph Zeichenkette mit Platzhalter
     * @return Schlüssel des Platzhalters
     */
    public static String getPlaceholderKey( String ph ){
        // split drops trailing empty strings but always returns at least one element, so key[0]
        // exists. "img;200" gives "img", and a placeholder without ';' comes back whole.
        String[] key = ph.split( ";" );
        return key[0];
    }

    /** Ermittelt den Parameter eines Platzhalters
     * 
     * @param ph Zeichenkette mit Platzhalter
     * @param defaultIfMissing Standardwert, wenn Parameter nicht gefunden wird
     * @return Parameter des Platzhalters
     */
    public static int getPlaceholderValue( String ph, int defaultIfMissing ){
        // Example: "img;200" gives 200. Both "img" and "img;" give defaultIfMissing, because split
        // drops the trailing empty field. A non-numeric parameter goes to Util.parseInt together
        // with the default. Only the second field counts, so "a;7;9" parses "7".
        String[] key = ph.split( ";" );
        if( key.length == 1 ){
            return defaultIfMissing;
        }
        return Util.parseInt( key[1], defaultIfMissing );
    }

    /** Ermittelt den Parameter eines Platzhalters
     * 
     * @param ph Zeichenkette mit Platzhalter
     * @param defaultIfMissing Standardwert, wenn Parameter nicht gefunden wird
     * @return Parameter des Platzhalters
     */
    public static String getPlaceholderValue( String ph, String defaultIfMissing ){
        // Same splitting as the int variant, returned unparsed: "a;b;c" gives "b", and "a" or "a;"
        // gives defaultIfMissing.
        String[] key = ph.split( ";" );
        if( key.length == 1 ){
            return defaultIfMissing;
        }
        return key[1];
    }

    /** Ermittelt alle Platzhalter in einer Zeichenkette
     * 
     * @param text Zeichenkette mit Platzhaltern
     * @return Liste der gefundenen Platzhalter
     */
    public static ArrayList<String> getPlaceholders( String text ){
        // Trace for "a#!#x#!#b#!#y;5#!#": start 1 and end 5 give "x"; start 9 and end 15 give
        // "y;5"; no further marker, so the loop stops. The "b" between a closing and the next
        // opening marker is not collected. A null text gives an empty list.
        ArrayList<String> list = new ArrayList<>();
        if ( text != null ){
            int start = text.indexOf( "#!#" );
            while( true ){
                int end = text.indexOf( "#!#", start + 1 );
                // The loop stops when no opening marker remains or no closing marker follows it,
                // so an unpaired trailing "#!#" is ignored.
                if ( start < 0 || end <= start  ){
                    break;
                }
                // start + 3 skips the three-character marker, so only the text between the markers
                // is returned, including any ';' parameter.
                list.add( text.substring( start + 3, end ) );
                // Searching from end + 1 consumes the closing marker, so markers pair strictly
                // from left to right.
                start = text.indexOf( "#!#", end + 1 );
            }
        }
        return list;
    }

    /** Mapping aus einer Properties-Ressource lesen
     * 
     * @param path Name der Ressource
     * @return Mapping
     */
    public static final Properties loadMapping(String path) throws IOException {
        Properties prop = new Properties();
        // A path without a leading '/' is resolved by Class.getResourceAsStream against this
        // class's package, so the mapping files must sit next to this class.
        InputStream is = Placeholder.class.getResourceAsStream(path );
        prop.load( is );
        is.close();
        return prop;
    }

    /** Liest die Sortierstring aus den Parametern des Platzhalters.
     * Wenn fehlend Standardwert übergeben.
     * @param params Parameter des Platzhalters
     * @param mapping Verwendete Übersetzungstabelle
     * @param defaultSort Wenn fehlend wird dieser Standardwert zurückgegeben
     * @return Sortierstring für den Export in die Datenbank
     */
    public static String getSortString( String params, Properties mapping, String defaultSort ){
        // A null parameter list returns the default. An empty string instead yields one empty
        // element, which adds nothing, so it also ends at the default.
        if ( params == null ){
            return defaultSort;
        }
        // Without a mapping, every element is used as given.
        if ( mapping == null ){
            mapping = new Properties();
        }
        // Elements are translated and appended in the order of the parameters, so that order sets
        // the sort priority.
        String[] elements = params.split( "," );
        String separator;
        String sort = "";
        for( String element : elements ){
            // The lookup key is lowercased, but the fallback keeps the original case. The special
            // cases below compare case-sensitively against the translated text.
            String transEl = mapping.getProperty( element.toLowerCase(), element );
            if ( transEl != null ){
                element = transEl;
            }
            // A comma is placed only between contributions, so elements that add nothing leave no
            // empty slot.
            separator = sort.length() > 0 ? "," : "";
            // Sonderfälle
            if ( "obs.location-fullnumber".equals( element ) ){
                // Expands to several columns. With both location attributes in use this is
                // "ele.prenumber,ele.number,ele.postnumber,observation.number,observation.idelement";
                // otherwise the prefix and/or suffix column is left out. The settings are read on
                // every call.
                sort += separator
                + ( ThemisApplication.getInstance().getSettings().getLocationAttribute( "prefixsuffix" ).isUsed() ? "ele.prenumber," : "" ) +
                        "ele.number," +
                        ( ThemisApplication.getInstance().getSettings().getLocationAttribute( "suffix" ).isUsed() ? "ele.postnumber," : "" ) +
                        "observation.number,observation.idelement";
            }
            else
                if ( "obs.location-locationgroup".equals( element ) ){
                    sort += separator + "locationgroupele.title";
                }
                else
                    if ( "obs.location-plan".equals( element ) ){
                        sort += separator + "plan.sort";
                    }
                    else
                    {
                        // Prüfen, ob Benutzerdefinierte Attribute verwendet werden
                        if ( element.length() > 4 && ".".equals( element.substring( 3, 4 ) ) ){
                            String[] elementAttr = element.substring( 4 ).split( "-" );
                            // Attribut muss das Format xxx.observation-attribut oder xxx.location-attribut haben
                            CmsAttribute attr = null;
                            // With a second part, the attribute must exist on the project's
                            // default observation or location element. If it does not, or the
                            // first part is neither of those words, the element adds nothing to
                            // the sort.
                            if ( elementAttr.length > 1 ){
                                if ( elementAttr[0].equals( "observation" ) ){
                                    attr = ThemisApplication.getInstance().getProject().getDefaultElement( "observation" ).getAttribute( elementAttr[1] );
                                }
                                else
                                    if ( elementAttr[0].equals( "location" ) ){
                                        attr = ThemisApplication.getInstance().getProject().getDefaultElement( "location" ).getAttribute( elementAttr[1] );
                                    }
                                if ( attr != null ){
                                    // Location attributes sort on table alias "ele". Key-type
                                    // attributes sort on the term column of a table named after
                                    // their code instead: code "prio" gives "priotbl.prioterm".
                                    String tableName = elementAttr[0].equals( "observation" ) ? "observation" : "ele";
                                    String attName = attr.getField();
                                    if ( attr.isOfType( CmsAttribute.KEY ) ){
                                        tableName = attr.getCode() + "tbl";
                                        attName = attr.getCode() + "term";
                                    }
                                    sort += separator + tableName + "." + attName;
                                }
                            }
                            else{
                                // An element without '-', such as "ele.title", passes through
                                // unchanged.
                                sort += separator + element;
                            }
                        }
                        else{
                            // Anything else, including elements whose fourth character is not '.',
                            // is used verbatim as a column name.
                            sort += separator + element;
                        }
                    }
        }
        // If no element contributed anything, the default sort is returned.
        return ( sort.length() > 0 ? sort : defaultSort );
    }

    /** Platzhalter durch Text ersetzen
     * 
     * @param text Text indem ersetzt wird
     * @param ph Suchmuster
     * @param replacement Zeichenkette die statt Suchmuster eingesetzt wird.
     * @return Text mit Ersetzung
     */
    public static String replacePlaceholder( String text, String ph, String replacement ){
        // Markers are removed from the replacement so that the new name cannot open or close a
        // placeholder by itself.
        String replaceStr = replacement.replaceAll( "#!#", "" );
        // Renames ph in three forms: the wrapped "#!#ph#!#", the left side of "#!#ph=…" and the
        // right side of "…=ph#!#". Example: ph "old" with replacement "new" turns "#!#old#!#" into
        // "#!#new#!#" and "#!#old=x#!#" into "#!#new=x#!#". ph is a regular expression here, where
        // '.' matches any character, and replaceStr is replacement text, where '$' and '\\' are
        // special.
        return text.replaceAll( "#!#" + ph + "#!#", "#!#" + replaceStr + "#!#" ).replaceAll( "#!#" + ph + "=", "#!#" + replaceStr + "=" ).replaceAll(
                "=" + ph + "#!#", "=" + replaceStr + "#!#" );
    }

    /** Ersetzt den Platzhalter mit den Inhalt (Bild, Formfeld, etc.)
     * 
     * @param text Text indem ersetzt wird
     * @param ph Suchmuster
     * @param replacement Zeichenkette die statt Suchmuster eingesetzt wird.
     * @return Text mit Ersetzung
     */
    public static String replaceWithContent( String text, String ph, String replacement ){
        // Unlike replacePlaceholder, this replaces the whole wrapped placeholder and drops its
        // markers. quoteReplacement makes '$' and '\\' in the content literal, while ph is still a
        // regular expression.
        return text.replaceAll( "#!#" + ph + "#!#", Matcher.quoteReplacement( replacement ) );
    }

    public Placeholder( ReportSpecification reportSpecification ){
        // A null specification is replaced by a default one, so the event and status cases, which
        // read it without a null check, have an object to read.
        this.reportSpecification = reportSpecification;
        if ( this.reportSpecification == null ){
            this.reportSpecification = new ReportSpecification();
        }
        // Load errors are not thrown. They are recorded in exception and exceptionMsg, and mapping
        // is left null or partly filled.
        loadMapping();
    }

    /** Fügt eine Spezialersetzung des Platzhalters hinzu.
     * 
     * @param placeholder Platzhalter
     * @param replacement Ersetzungstext
     */
    public void addSpecialPlaceholder( String placeholder, String replacement ){
        // The key must equal the lowercased mapped content key that getPlaceholderContent looks
        // up, not the raw template text. A repeated key overwrites the earlier replacement.
        specialPlaceholders.setProperty( placeholder, replacement );
    }

    /** Ersetzt alle Platzhalter in einer Zeichenkette.
     * 
     * @param s Zeichenkette mit Platzhalter
     * @return Zeichenkette mit ersetzen Platzhaltern
     */
    public String apply( String s ){
        // A null s gives an empty list, so null is returned unchanged.
        ArrayList<String> placeholders = getPlaceholders( s );
        for( String p : placeholders ){
            // Each placeholder is resolved with no location, observation, history or record. Only
            // report, project, event, date and special entries give real text here. Unresolved
            // keys come back rewrapped as "#!#key#!#" without their ';' parameter and stay in the
            // text. A duplicate placeholder is fully handled by the first replaceAll, so later
            // passes find nothing. p goes into the pattern unquoted.
            s = s.replaceAll( "#!#" + p + "#!#", Matcher.quoteReplacement( getPlaceholderContent( p ) ) );
        }
        return s;
    }

    /** Ersetzt alle Platzhalter in einer Zeichenkette.
     * 
     * @param s Zeichenkette mit Platzhalter
     * @param dataRecord 
     * @return Zeichenkette mit ersetzen Platzhaltern
     */
    public String apply( String s, DataRecord dataRecord ){
        ArrayList<String> placeholders = getPlaceholders( s );
        for( String p : placeholders ){
            // Guards the loop: a null s yields no placeholders, and a null content becomes "", so
            // the method returns "" instead of null.
            if ( p != null && s != null ){
                String content = getPlaceholderContent( p, dataRecord );
                s = s.replaceAll( "#!#" + p + "#!#", Matcher.quoteReplacement( content == null ? "" : content ) );
            }
        }
        return s != null ? s : "";
    }

    /** Ersetzt alle Platzhalter in einer Zeichenkette.
     * 
     * @param s Zeichenkette mit Platzhalter
     * @param location
     * @param observation
     * @param history
     * @param dataRecord
     * @return Zeichenkette mit ersetzen Platzhaltern
     */
    public String apply( String s, CmsLocation location, CmsObservation observation, CmsHistory history, DataRecord dataRecord ){
        ArrayList<String> placeholders = getPlaceholders( s );
        for( String p : placeholders ){
            // trim() strips surrounding whitespace from every value, which the other apply
            // variants do not do.
            String content = getPlaceholderContent( p, location, observation, history, dataRecord ).trim();
            s = s.replaceAll( "#!#" + p + "#!#", Matcher.quoteReplacement( content ) );
        }
        return s;
    }

    /** Entfernt alle Spezialersetzungen der Platzhalter.
     */
    public void clearSpecialPlaceholder(){
        specialPlaceholders.clear();
    }

    /** Ermittelt die verursachende Exception
     * 
     * @return Exception oder null bei keinem Fehler
     */
    public Exception getException(){
        return exception;
    }

    /** Beschreibung der verursachenden Exception
     * 
     * @return Fehlerbeschreibung
     */
    public String getExceptionMsg(){
        return exceptionMsg;
    }

    /** Liefert das verwendete Mapping aus Platzhaltern
     * 
     * @return Mapping oder null bei Fehler
     */
    public Properties getMapping(){
        return mapping;
    }

    /** Ermittelt anhand eines Platzhalters den Inhalt der ersetzt werden soll. Eine Zeichenkette ohne Platzhalter.
     * 
     * @param placeholder Platzhalter (ohne "#!#" rundherum)
     * @return Inhalt der ersetzt werden soll
     */
    public String getPlaceholderContent( String placeholder ){
        return getPlaceholderContent( placeholder, null, null, null, null );
    }

    /** Ermittelt anhand eines Platzhalters den Inhalt der ersetzt werden soll. Eine Zeichenkette ohne Platzhalter.
     * 
     * @param placeholder Platzhalter (ohne "#!#" rundherum)
     * @param dataRecord 
     * @return Inhalt der ersetzt werden soll
     */
    public String getPlaceholderContent( String placeholder, DataRecord dataRecord ){
        return getPlaceholderContent( placeholder, null, null, null, dataRecord );
    }

    /** Ermittelt anhand eines Platzhalters den Inhalt der ersetzt werden soll. Eine Zeichenkette ohne Platzhalter.
     * 
     * @param placeholder Platzhalter (ohne "#!#" rundherum)
     * @param location Aktueller Ort
     * @param observation Aktuelle Beobachtung
     * @param history Aktuelle Historie
     * @return Inhalt der ersetzt werden soll
     */
    public String getPlaceholderContent( String placeholder, CmsLocation location, CmsObservation observation, CmsHistory history ){
        return getPlaceholderContent( placeholder, location, observation, history, null );
    }

    /** Ermittelt anhand eines Platzhalters den Inhalt der ersetzt werden soll. Eine Zeichenkette ohne Platzhalter.
     * 
     * @param placeholder Platzhalter (ohne "#!#" rundherum)
     * @param location Aktueller Ort
     * @param observation Aktuelle Beobachtung
     * @param history Aktuelle Historie
     * @param dataRecord 
     * @return Inhalt der ersetzt werden soll
     */
    public String getPlaceholderContent( String placeholder, CmsLocation location, CmsObservation observation, CmsHistory history,
            DataRecord dataRecord ){

        String placeholderKey = getPlaceholderKey( placeholder );
        String label = getPlaceholderValue( placeholder, "" );
        // Example: "obs.observation-title;bez" gives key "obs.observation-title", and "bez" is
        // treated like "label".
        label = "bez".equals( label ) ? "label" : label;
        // The template key is looked up lowercased, and an unmapped key falls back to itself. The
        // result is lowercased, so the switch in getPlaceholderContentValue sees only lowercase
        // keys.
        String contentKey = mapping.getProperty( placeholderKey.toLowerCase(), placeholderKey ).toLowerCase();

        String result = getPlaceholderContentValue( contentKey, location, observation, history, dataRecord, false );

        // null means the switch knows no such key. The method then uses a special replacement, or
        // else the placeholder rewrapped without its parameter, which removeUnusedPlaceholders can
        // later strip.
        result = ( result == null ? specialPlaceholders.getProperty( contentKey, "#!#" + placeholderKey + "#!#" ) : result );

        // Hier ggf. den Bezeichner anhängen
        if ( "label".equalsIgnoreCase( label ) && !"".equals( result ) ){
            String labelText = getPlaceholderContentValue( contentKey, location, observation, history, dataRecord, true );
            return labelText + ( "".equals( labelText ) ? "" : ": " ) + result;
        }
        else{
            return result;
        }
    }

    /**
     * 
     * @param placeholder Platzhalter
     * @param location Aktueller Ort
     * @param observation Aktuelle Beobachtung
     * @param history Aktuelle Historie
     * @return Datei des Bildes 
     */
    public File getPlaceholderImage( String placeholder, CmsLocation location, CmsObservation observation, CmsHistory history ){
        ArrayList<UploadItem> list = getPlaceholderUploads( placeholder, location, observation, history );
        // Only the file of the first upload is returned; null when the key yields no uploads.
        return list.isEmpty() ? null : list.get( 0 ).getFile();
    }

    /** Liefert die angepassten Platzhalter-Strings
     * @return Übersetzte Platzhalter-Strings
     */
    public ArrayList<String> getPlaceholderKeys(){
        // Aus dem Mapping alle Platzhalter ermitteln
        ArrayList<String> found = new ArrayList<>();
        // When several template keys map to the same content key, only one is kept. Which one
        // depends on the iteration order of stringPropertyNames. The survivors are then sorted
        // alphabetically.
        ArrayList<String> list = new ArrayList<>();
        for( String key : mapping.stringPropertyNames() ){
            if ( !found.contains( mapping.getProperty( key ) ) ){
                list.add( key );
                found.add( mapping.getProperty( key ) );
            }
        }
        Collections.sort( list );
        return list;
    }

    public ArrayList<UploadItem> getPlaceholderUploads( String placeholder, CmsLocation location, CmsObservation observation, CmsHistory history ){
        ArrayList<UploadItem> list = new ArrayList<>();
        String contentKey = getPlaceholderKey( placeholder );
        // width comes from the ';' parameter, 0 when missing, and is applied only to the project
        // image below.
        int width = getPlaceholderValue( placeholder, 0 );

        // Same key translation as getPlaceholderContent: lowercase lookup with self as fallback,
        // then lowercased.
        contentKey = mapping.getProperty( contentKey.toLowerCase(), contentKey ).toLowerCase();

        // Shares the counter update with getPlaceholderContentValue, so a location or observation
        // seen in either method counts once until a different id arrives.
        if ( location != null && location.getId() != lastLocationId ){
            locationCount++;
            lastLocationId = location.getId();
        }
        if ( observation != null && observation.getId() != lastObservationId ){
            observationCount++;
            lastObservationId = observation.getId();
        }
        // Without an explicit history, the observation's latest one is used, the same rule as for
        // text content.
        if ( history == null && observation != null ){
            history = observation.getLatestHistory();
        }

        @SuppressWarnings("unused")
        CmsPlan plan = location != null ? location.getPlan() : null;

        ArrayList<UploadItem> imageList = new ArrayList<UploadItem>();
        UploadItem projectImage = null;
        switch( contentKey ){
            case "rep.project-logo":
                // Only the two project image cases set projectImage. It is appended after
                // imageList, so it always comes last.
                projectImage = project.getProjectElement().getUploadAttribute( "projectlogo" ).getFirstUploadItem();
                break;
            case "rep.project-photo":
                projectImage = project.getProjectElement().getUploadAttribute( "projectimage" ).getFirstUploadItem();
                break;
            case "obs.image-file":
                if ( observation != null ){
                    imageList.addAll( ExportUtil.getObservationImages( reportSpecification, observation, history ) );
                }
                break;
            case "obs.image-files":
                if ( observation != null ){
                    for( UploadItem item : ExportUtil.getObservationImages( reportSpecification, observation, history ) ){
                        // Each observation image is marked with property "all" = "true", which
                        // separates this plural key's items from those of "obs.image-file". The
                        // property is set on the items as returned by ExportUtil.
                        item.setProperty( "all", "true" );
                        imageList.add( item );
                    }
                }
                break;
            case "obs.location-image-file":
                if ( location != null ){
                    imageList.addAll( ExportUtil.getLocationImages( reportSpecification, location ) );
                }
                break;
            case "obs.location-plansnippet":
                if ( location != null ){
                    // The snippet file is wrapped in a new UploadItem of type "jpg" sized by the
                    // file length. Nothing is added when the location has no snippet file.
                    File plansnippetFile = location.getPlanSnippetFile( reportSpecification.getPlanSnippetSize() );
                    if ( plansnippetFile != null ){
                        imageList.add( new UploadItem( project, plansnippetFile.getParentFile(), plansnippetFile.getName(), "jpg", plansnippetFile.length(),
                                null, 0 ) );
                    }
                }
                break;
            default:
                // Separiere imageN für die Beobachtung und Standort
                String[] keyFields = contentKey.split( "\\." );
                // Keys without '.' have no element part and yield no uploads.
                if ( keyFields.length < 2 ){
                    return list;
                }
                String element = keyFields[0];
                String[] key = keyFields[1].split( "-" );
                String topic = key[0];
                // Topics not starting with "image", or keys without '-', yield an empty list at
                // once.
                if ( !topic.toLowerCase().startsWith( "image" ) || key.length < 2 ){
                    // gleich abbrechen
                    return list;
                }
                if ( key[1].toLowerCase().equals( "file" ) ){
                    // The text after "image" is parsed with 1 as fallback. For "loc.image-file"
                    // that text is empty.
                    int no = Util.parseInt( topic.substring( 5 ), 1 );
                    ArrayList<UploadItem> images = null;
                    switch( element.toLowerCase() ){
                        case "obs":
                            images = ExportUtil.getObservationImages( reportSpecification, observation, history );
                            break;
                        case "loc":
                            images = ExportUtil.getLocationImages( reportSpecification, location );
                            break;
                    }
                    // no is 1-based and is checked against the list size, so asking for image 4 of
                    // three adds nothing.
                    if ( images != null && images.size() >= no ){
                        imageList.add( images.get( no - 1 ) );
                    }
                }
                break;
        }

        list.addAll( imageList );
        if ( projectImage != null ){
            // Since width defaults to 0, this property is set on every project image, as "0" when
            // the placeholder has no parameter.
            if ( width >= 0 ){
                projectImage.setProperty( "width", Integer.toString( width ) );
            }
            list.add( projectImage );
        }
        return list;
    }

    /** Mapping aus den Platzhalter-Properties lesen.
     * Bei Fehler werden Fehlerbeschreibung und Exception gemerkt.
     */
    public final void loadMapping(){
        try{
            // If this first resource fails, mapping stays null. A later failure keeps the keys
            // read so far.
            mapping = loadMapping( "placeholder_mapping.properties" );
            // putAll lets later resources override earlier keys, so the documents file takes
            // precedence over param, v4 and the base file.
            mapping.putAll( loadMapping( "placeholder_mapping_v4.properties" ) );
            mapping.putAll( loadMapping( "placeholder_mapping_param.properties" ) );
            mapping.putAll( loadMapping( "placeholder_mapping_documents.properties" ) );
        }
        catch( IOException e ){
            // A fixed text, not the exception message, so callers must read getException() for
            // details.
            exceptionMsg = "error.read-placeholder-mapping";
            exception = e;
        }
    }

    /** Zeichenkette mit Platzhalter von unbedutenden Inhalten befreien.
     * 
     * @param text Zeichenkette mit Platzhaltern
     * @return Zeichenkette ohne Platzhalterhülle und Platzhaltername
     */
    public String removeUnusedPlaceholders( String text ){
        ArrayList<String> placeholders = getPlaceholders( text );
        for( String p : placeholders ){
            // Removes each placeholder together with its markers and content: "Title: #!#x;2#!#"
            // becomes "Title: ". After apply, this clears the keys that stayed unresolved and were
            // rewrapped.
            text = text.replaceAll( "#!#" + p + "#!#", "" );
        }
        return text;
    }

    /** Setzt einen neuen Eventbezug
     * @param event Aktuelle Ereignis
     */
    public void setEvent( CmsEvent event ){
        // Writes into the current specification object, so every holder of the same
        // ReportSpecification sees the new event. With null, the rep.event-* keys return
        // textNoEvent.
        reportSpecification.event = event;
    }

    /** Setzt einen neuen Reportsspezifikation um den Platzhalter.
     * @param rs Reportsspezifikation
     */
    public void setReportSpecification( ReportSpecification rs ){
        // Unlike the constructor, this does not replace null with a default. The rep.event-* keys
        // and obs.history-done read the specification without a null check.
        this.reportSpecification = rs;
    }

    /**
     * Returns the value for a lowercased content key, or the label text to prefix when createLabel
     * is set. Unknown keys give null so that the caller can fall back. Most element fields prefer
     * the live object, then a column of dataRecord, then "". Image, document, dummy and
     * page-layout keys return "" as text.
     */
    private String getPlaceholderContentValue( String contentKey, CmsLocation location, CmsObservation observation, CmsHistory history,
            DataRecord dataRecord, boolean createLabel ){
        // Calling this together with getPlaceholderUploads for one observation counts it only
        // once, because the id is compared with the last one seen.
        if ( location != null && location.getId() != lastLocationId ){
            locationCount++;
            lastLocationId = location.getId();
        }
        if ( observation != null && observation.getId() != lastObservationId ){
            observationCount++;
            lastObservationId = observation.getId();
        }
        if ( history == null && observation != null ){
            history = observation.getLatestHistory();
        }

        // planfilename is null when there is no location, no plan or no current plan file.
        CmsPlan plan = location != null ? location.getPlan() : null;
        String planfilename = plan != null ? plan.getCurrentPlanfileName() : null;

        switch( contentKey ){
            case "rep.project-location":
                // Project fields read the project element on every call. As labels, these keys
                // return the content key itself.
                return createLabel ? contentKey : project.getProjectElement().getAttributeValue( "projectlocation" );
            case "rep.project-number":
                return createLabel ? contentKey : project.getProjectElement().getAttributeValue( "projectnumber" );
            case "rep.project-title":
                return createLabel ? contentKey : project.getProjectElement().getAttributeValue( "projecttitle" );
            case "rep.project-client":
                return createLabel ? contentKey : project.getProjectElement().getAttributeValue( "customer" );
            case "rep.project-description":
                return createLabel ? contentKey : project.getProjectElement().getAttributeValue( "info" );
            case "rep.project-logo":
            case "rep.project-photo":
                return createLabel ? contentKey : "";
            case "rep.report-title":
                // Report fields never have a label, so getPlaceholderContent prints them without a
                // prefix. The null checks are kept even though the constructor substitutes a
                // default.
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protTitel );
            case "rep.report-date":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protDatum );
            case "rep.report-number":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protNummer );
            case "rep.report-author":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protVerfasser );
            case "rep.report-version":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protVersion );
            case "rep.report-distribution":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protVerteiler );
            case "rep.report-distribution2":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.protKenntnis );
            case "rep.report-signature1-name":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.signature1name );
            case "rep.report-signature1-function":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.signature1funktion );
            case "rep.report-signature2-name":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.signature2name );
            case "rep.report-signature2-function":
                return createLabel ? "" : ( reportSpecification == null ? "" : reportSpecification.signature2funktion );
            case "rep.report-signature1":
            case "rep.report-signature2":
                // Signature keys always give "", for the label call as well.
                return "";
            case "rep.event-date":
                // Without an event, every event key returns textNoEvent, the label call included.
                // With an event, the date is formatted as DATE_READ in the project's time zone.
                return reportSpecification.event == null ? reportSpecification.textNoEvent
                        : createLabel ? ""
                                : Util.formatDate( reportSpecification.event.getDateAttribute( "date" ).getDate(), Util.DATE_READ,
                                        project.getTimeZone() );
            case "rep.event-title":
                // Titel ohne Event --> Standardtext
                return reportSpecification.event == null ? reportSpecification.textNoEvent
                        : createLabel ? "" : reportSpecification.event.getAttributeValue( "title" );
            case "rep.event-comment":
                return reportSpecification.event == null ? reportSpecification.textNoEvent
                        : createLabel ? "" : reportSpecification.event.getAttributeValue( "comment" );
            case "rep.event-place":
                return reportSpecification.event == null ? reportSpecification.textNoEvent
                        : createLabel ? "" : reportSpecification.event.getAttributeValue( "place" );
            case "rep.event-time":
                return reportSpecification.event == null ? reportSpecification.textNoEvent
                        : createLabel ? "" : reportSpecification.event.getAttributeValue( "time" );
            case "rep.event-participant":
                return reportSpecification.event == null ? reportSpecification.textNoEvent
                        : createLabel ? "" : reportSpecification.event.getAttributeValue( "participants" );
            case "rep.event-signature":
                return "";
            case "rep.now-date":
                // Uses the current time at the moment of the call, in the project's time zone.
                return createLabel ? "" : Util.formatDate( new Date(), Util.DATE_READ, project.getTimeZone() );
            case "rep.now-datetime":
                return createLabel ? "" : Util.formatDate( new Date(), Util.DATETIME_READ, project.getTimeZone() );
            case "obs.uuid":
                // UUID and ID fall back to the observationelement columns of the data record when
                // no observation object is given. Their labels are fixed texts, not the content
                // key.
                return createLabel ? "UUID" : ( observation == null ? ( dataRecord == null ? "" : dataRecord.getString( "observationelement.uuid" ) ) : observation.getUUID().toString() );
            case "obs.id":
                return createLabel ? "ID" : ( observation == null ? ( dataRecord == null ? "" : dataRecord.getString( "observationelement.idelement" ) ) : Long.toString( observation.getId() ) );
            case "obs.creator":
                return createLabel ? contentKey : ( observation == null ? "" : observation.getAttributeValue( "meta_iduser_name" ) );
            case "obs.observation-creationdate":
                return createLabel ? contentKey : ( observation == null ? "" : observation.getAttributeValue( "meta_created" ) );
            case "obs.counter":
                // Prints how many observation changes this instance has seen so far, the current
                // one included; see observationCount.
                return createLabel ? contentKey : Integer.toString( observationCount );
            case "obs.observation-number":
                return createLabel ? contentKey : ( observation == null ? "" : observation.getAttributeValue( "number" ) );
            case "obs.observation-type":
                return createLabel ? contentKey : ( observation == null ? "" : observation.getAttributeValue( "type" ) );
            case "obs.observation-title":
                return createLabel ? contentKey : ( observation == null ? "" : observation.getAttributeValue( "title" ) );
            case "obs.observation-observationtype":
                return createLabel ? contentKey : ( observation == null ? "" : observation.getAttributeValue( "observationtype" ) );
            case "obs.history-code":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "code" ) );
            case "obs.history-freetext1":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "freetext1" ) );
            case "obs.history-freetext2":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "freetext2" ) );
            case "obs.history-freetext3":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "freetext3" ) );
            case "obs.history-langtext1":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "langtext1" ) );
            case "obs.history-langtext2":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "langtext2" ) );
            case "obs.history-topic":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "topic" ) );
            case "obs.history-priority":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "priority" ) );
            case "obs.history-quantity":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "quantity" ) );
            case "obs.history-description":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "description" ) );
            case "obs.history-measure":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "measure" ) );
            case "obs.history-responsible":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "responsible" ) );
            case "obs.history-duedate":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "duedate" ) );
            case "obs.history-done":
                if ( createLabel ){
                    return contentKey;
                }
                else{
                    if ( observation != null ){
                        // Observations whose type id is TYPE_CHECK or TYPE_INFO get no status
                        // text, even if a history exists.
                        long idType = observation.getKeyAttribute("type").getId();
                        // Typen 2 und 3 erhalten keinen Status
                        if (idType == CmsObservation.TYPE_CHECK || idType == CmsObservation.TYPE_INFO) {
                            return "";
                        }
                    }
                    // The history's "done" flag selects one of the two status texts from the
                    // report specification. Without a history the result is "".
                    return history == null ? ""
                            : history.getBooleanAttribute( "done" ).isSet() ? reportSpecification.textStatusDone : reportSpecification.textStatusOpen;
                }
            case "obs.observation-donedate":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "donedate" ) );
            case "obs.history-eventdate":
                return createLabel ? contentKey : ( history == null ? "" : history.getAttributeValue( "eventdate" ) );
            case "obs.history-event":
                return createLabel ? contentKey : "";
            case "obs.histories-dates":
                if ( createLabel ){
                    return contentKey;
                }
                else{
                    if ( observation == null ){
                        return "";
                    }
                    // Collects the eventdate of each history in list order and skips histories
                    // without one. The dates are formatted with the application's time zone, not
                    // the project's, and joined with ", ".
                    List<CmsElement> history1 = observation.getHistories();
                    ArrayList<String> list = new ArrayList<>();
                    for( CmsElement h : history1 ){
                        Date d = h.getDateAttribute( "eventdate" ).getDate();
                        if ( d != null ){
                            list.add( Util.formatDate( d, Util.DATE_READ, ThemisApplication.getInstance().getTimeZone() ) );
                        }
                    }
                    return Util.toString( list, ", " );
                }
            case "obs.histories-count":
                return createLabel ? contentKey : ( observation == null ? "" : Integer.toString( observation.getHistories().size() ) );
            case "obs.location-number":
                // Location fields prefer the given location and otherwise read a record column,
                // here "ele.number". The column names differ from the attribute names, for example
                // "loccode" for "code".
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "ele.number" ) ) : location
                        .getAttributeValue( "number" ) );
            case "obs.location-uuid":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "e.uuid" ) ) : location.getUUID().toString() );
            case "obs.location-fullnumber":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "locnumber" ) ) : location
                        .getFullNumber() );
            case "obs.location-buildingtitle":
                // Plan-based keys use the plan of the given location, so without a location they
                // fall back to the record's plan columns.
                return createLabel ? contentKey : ( plan == null ? ( dataRecord == null ? "" : dataRecord.getString( "planbuilding" ) ) : plan
                        .getAttributeValue( "buildingtitle" ) );
            case "obs.location-plan":
                return createLabel ? contentKey : ( plan == null ? ( dataRecord == null ? "" : dataRecord.getString( "plantitle" ) ) : plan.getTitle() );
            case "obs.location-plansnippet":
                return "";
            case "obs.location-plan-file":
                return createLabel ? contentKey : ( planfilename == null ? "" : planfilename );
            case "obs.location-plan-x":
                // plan is non-null only when location is, so location can be dereferenced here.
                // The coordinates are those of the location's position point.
                return createLabel ? contentKey : ( plan == null ? "" : Double.toString( location.getPosition().getPoint().getX() ) );
            case "obs.location-plan-y":
                return createLabel ? contentKey : ( plan == null ? "" : Double.toString( location.getPosition().getPoint().getY() ) );
            case "obs.location-plansnippet-per-location":
                return "";
            case "obs.location-title":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "location" ) ) : location.getAttributeValue( "title" ) );
            case "obs.location-barcode":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "barcode" ) ) : location
                        .getAttributeValue( "barcode" ) );
            case "obs.location-code":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "loccode" ) ) : location.getAttributeValue( "code" ) );
            case "obs.location-code2":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "code2" ) ) : location.getAttributeValue( "code2" ) );
            case "obs.location-text3":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "text3" ) ) : location.getAttributeValue( "text3" ) );
            case "obs.location-text4":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "text4" ) ) : location.getAttributeValue( "text4" ) );
            case "obs.location-boolean1":
                // A set flag prints "X" and an unset one "", while the record fallback passes the
                // stored column value through unchanged.
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "locboolean1" ) ) : ( location.getBooleanAttribute(
                        "boolean1" ).isSet() ? "X" : "" ) );
            case "obs.location-boolean2":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "locboolean2" ) ) : ( location.getBooleanAttribute(
                        "boolean2" ).isSet() ? "X" : "" ) );
            case "obs.location-boolean3":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "locboolean3" ) ) : ( location.getBooleanAttribute(
                        "boolean3" ).isSet() ? "X" : "" ) );
            case "obs.location-boolean4":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "locboolean4" ) ) : ( location.getBooleanAttribute(
                        "boolean4" ).isSet() ? "X" : "" ) );
            case "obs.location-description":
                // These location fields have no record fallback and give "" without a location.
                return createLabel ? contentKey : ( location == null ? "" : location.getAttributeValue( "description" ) );
            case "obs.location-quantity":
                return createLabel ? contentKey : ( location == null ? "" : location.getAttributeValue( "quantity" ) );
            case "obs.location-dimwidth":
                return createLabel ? contentKey : ( location == null ? "" : location.getAttributeValue( "dimwidth" ) );
            case "obs.location-dimheight":
                return createLabel ? contentKey : ( location == null ? "" : location.getAttributeValue( "dimheight" ) );
            case "obs.location-dimdiameter":
                return createLabel ? contentKey : ( location == null ? "" : location.getAttributeValue( "dimdiameter" ) );
            case "obs.location-dimarea":
                return createLabel ? contentKey : ( location == null ? "" : location.getAttributeValue( "dimarea" ) );
            case "obs.location-locationgroup":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "locationgroup" ) ) : location
                        .getAttributeValue( "locationgroup" ) );
            case "obs.location-list1":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "list1" ) ) : location.getAttributeValue( "list1" ) );
            case "obs.location-list2":
                return createLabel ? contentKey : ( location == null ? ( dataRecord == null ? "" : dataRecord.getString( "list2" ) ) : location.getAttributeValue( "list2" ) );

            case "obs.image-number":
            case "obs.image-comment":
            case "obs.image-info":
            case "obs.image-file":
            case "obs.image-dummy":
                return "";
            case "obs.document-summary":
                if ( createLabel ){
                    return contentKey;
                }
                else{
                    if ( observation != null ){
                        StringBuilder doc = new StringBuilder();
                        boolean first = true;
                        // Titles of the related "infos" elements, separated by newlines and with
                        // no trailing newline; no elements give "".
                        for( CmsElementSummary summary : observation.getRelationAttribute( "infos" ).getElements() ){
                            if ( !first ){
                                doc.append( "\n" );
                            }
                            doc.append( summary.getTitle() );
                            first = false;
                        }
                        return doc.toString();
                    }
                    return "";
                }
            case "obs.document-documenttype":
            case "obs.document-title":
            case "obs.document-date":
            case "obs.document-comment":
                return "";

            case "obs.observation-dummy":
            case "obs.history-dummy":
            case "obs.rowheight":
            case "obs.pagebreak":
            case "obs.pagebreak-2":
            case "obs.pagebreak-3":
            case "obs.pagebreak-4":
            case "obs.repeat":
                return "";

            default:
                if ( contentKey.startsWith( "obs.contact" ) ){
                    if ( observation == null ){
                        // Without an observation, every obs.contact key reads the record's
                        // "responsible" column, whatever its suffix.
                        return createLabel ? contentKey : ( dataRecord == null ? "" : dataRecord.getString( "responsible" ) );
                    }
                    // Only the first related responsible element is used. Without one, even the
                    // label call returns "".
                    CmsElementSummary responsible = observation.getRelationAttribute( "responsible" ).getFirstElement();
                    if ( responsible == null ){
                        return "";
                    }
                    CmsElement element = responsible.getElement();
                    switch( contentKey ){
                        case "obs.contact":
                            return createLabel ? contentKey : element.getTitle();
                        case "obs.contact-name":
                            return createLabel ? contentKey : element.getAttributeValue( "name" );
                        case "obs.contact-email":
                            return createLabel ? contentKey : element.getAttributeValue( "email" );
                        case "obs.contact-tel":
                            return createLabel ? contentKey : element.getAttributeValue( "tel" );
                    }
                    // Unknown obs.contact suffixes return null, which leads to the
                    // special-placeholder fallback.
                    return null;
                }
                if ( contentKey.startsWith( "obs.location-image" ) || contentKey.startsWith( "obs.image" ) ){
                    boolean isObservationUpload = contentKey.startsWith( "obs.image" );
                    // Example: "obs.image2-comment" leaves "2-comment", which splits into "2" and
                    // "comment" and returns the comment of the second observation upload.
                    // "obs.location-image1-filename" takes the location branch, because it does
                    // not start with "obs.image".
                    String param = contentKey.substring( isObservationUpload ? "obs.image".length() : "obs.location-image".length() );
                    String[] fields = param.split( "-" );
                    // A key without '-' after the number, such as "obs.image2", gives "".
                    if ( fields.length == 1 ){
                        return "";
                    }
                    // A non-numeric index falls back to -1 and is then rejected by the range
                    // check.
                    int no = Util.parseInt( fields[0], -1 );
                    ArrayList<UploadItem> attachments = null;
                    if ( isObservationUpload ){
                        if ( observation == null ){
                            return "";
                        }
                        // The observation side numbers getUploads(true), and the location side
                        // numbers getImageUploadItems, so indexes follow those lists.
                        attachments = observation.getUploads( true );
                    }
                    else{
                        if ( location == null ){
                            return "";
                        }
                        attachments = location.getImageUploadItems();
                    }
                    // The 1-based index must lie within the list: index 3 with two uploads gives
                    // "".
                    if ( attachments == null || no < 1 || no > attachments.size() ){
                        return "";
                    }
                    switch( fields[1] ){
                        case "number":
                            return createLabel ? contentKey : "";
                        case "filename":
                            return createLabel ? contentKey : attachments.get( no - 1 ).getName();
                        case "file":
                            return "";
                        case "comment":
                            return createLabel ? contentKey : attachments.get( no - 1 ).getFileComment();
                        case "info":
                            return createLabel ? contentKey : attachments.get( no - 1 ).getFileInfo();
                    }
                    // Unknown field names after the index return null, so the special-placeholder
                    // fallback applies.
                    return null;
                }
        }
        // Only keys that match no case and no prefix rule reach this point. null tells
        // getPlaceholderContent to use a special replacement or rewrap the key.
        return null;
    }
}
