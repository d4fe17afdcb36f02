package at.grid.themis.ontology.export;

import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.element.ThemisAttribute;

import java.util.ArrayList;

/**
 * The Class AttributeSqlPair.
 */
public class AttributeSqlPair {

    /**
     * Specifies the code to be retrieved from the themis attribute.
     */
    public enum CodeSpecification {
        /**
         * Specifies the Code as defined <code>themis_attribute.code</code>.
         */
        CODE,
        /**
         * Specifies the Code optimized for SQL-ORDER BY.
         */
        SQLSORT,
        /**
         * Specifies the Code optimized for SQL-SELECT .
         */
        SQLSELECT;
    }

    /**
     * The Enum Reference.
     */
    public enum Reference {

        /** The OBSERVATION. */
        OBSERVATION("B"),
        /** The LOCATION. */
        LOCATION("G");

        /**
         * Only "G" maps to LOCATION; any other value, including null or "B", yields OBSERVATION.
         */
        public static Reference getReference(final String reference) {
            if ("G".equals(reference)) {
                return LOCATION;
            }
            return OBSERVATION;
        }

        String code;

        private Reference(final String code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    /** the reference. */
    Reference reference;

    /** the label. */
    String label;

    /** the code. */
    String code;

    /**
     * Instantiates a new attribute sql pair.
     * 
     * @param reference
     *            the reference
     * @param label
     *            the label
     * @param code
     *            the code
     */
    public AttributeSqlPair(final Reference reference, final String label, final String code) {
        // reference, label and code are kept as given; null is allowed for each.
        this.reference = reference;
        this.label = label;
        this.code = code;
    }

    /**
     * Instantiates a new attribute sql pair.
     * 
     * @param label
     *            the label
     * @param code
     *            the code
     */
    public AttributeSqlPair(final String label, final String code) {
        // This constructor leaves reference null, so getReference returns null for such pairs.
        this.label = label;
        this.code = code;
    }

    /**
     * A spec without a case gives null, and getPairs drops attributes whose code is null.
     */
    private static String getCode(final ThemisAttribute attribute, final CodeSpecification spec) {
        final String code;
        switch (spec) {
            case SQLSORT:
                code = attribute.getSqlSort();
                break;
            case SQLSELECT:
                code = attribute.getSqlSelect();
                break;
            case CODE:
                code = attribute.getCode();
                break;
            default:
                code = null;
                break;
        }
        return code;
    }

    /**
     * Location attributes come first, then observation attributes. Labels get the prefix that
     * matches the Reference code, e.g. label "priority" on an observation becomes "B.priority".
     * Only attributes that are used and have a non-null code for the given spec are kept.
     */
    private static ArrayList<AttributeSqlPair> getPairs(final ThemisApplication app,
            final CodeSpecification spec) {
        final ArrayList<AttributeSqlPair> result = new ArrayList<>();

        for (final ThemisAttribute attribute : app.getSettings().getLocationAttributes()) {
            attribute.isUsed();
            final String code = getCode(attribute, spec);
            if (attribute.isUsed() && code != null) {
                result.add(new AttributeSqlPair(Reference.LOCATION, "G." + attribute.getLabel(), code));
            }
        }

        for (final ThemisAttribute attribute : app.getSettings().getObservationAttributes()) {
            attribute.isUsed();
            final String code = getCode(attribute, spec);
            if (attribute.isUsed() && code != null) {
                result.add(new AttributeSqlPair(Reference.OBSERVATION, "B." + attribute.getLabel(), code));
            }
        }

        return result;
    }

    /**
     * Returns the pairs of all used attributes with their code.
     * 
     * @param app
     *            the app
     * @return the pairs
     */
    public static ArrayList<AttributeSqlPair> getPairsWithCode(final ThemisApplication app) {
        return getPairs(app, CodeSpecification.CODE);
    }

    public static ArrayList<AttributeSqlPair> getPairsWithSqlSelect(final ThemisApplication app) {
        return getPairs(app, CodeSpecification.SQLSELECT);
    }

    public static ArrayList<AttributeSqlPair> getPairsWithSqlSort(final ThemisApplication app) {
        return getPairs(app, CodeSpecification.SQLSORT);
    }

    /**
     * @param pair
     *            the other Pair-Object
     * @return true- code is same (or both null)
     */
    public boolean equals(final AttributeSqlPair pair) {
        // Compares codes only; reference and label are ignored, and a null pair counts as a null
        // code. This overloads equals, so List.contains and similar calls use Object.equals
        // instead.
        if (pair == null || pair.code == null) {
            return this.code == null;
        } else {
            return pair.code.equals(this.code);
        }
    }

    /**
     * @param otherCode
     *            the other code
     * @return true- code is same (or both null)
     */
    public boolean equals(final String otherCode) {
        // A null string matches only a pair whose code is null.
        if (otherCode == null) {
            return this.code == null;
        } else {
            return otherCode.equals(this.code);
        }
    }

    /**
     * Return the SQL-Statement (e.g. "B.priority").
     * 
     * @return the sql
     */
    public String getCode() {
        return this.code;
    }

    /**
     * Return the label.
     * 
     * @return the label
     */
    public String getLabel() {
        // Never returns null; a missing label reads as "", unlike toString, which returns the raw
        // label.
        return this.label == null ? "" : this.label;
    }

    /**
     * Return the reference.
     * 
     * @return the reference
     */
    public Reference getReference() {
        return this.reference;
    }

    /**
     * Return the SQL-Statement (e.g. "B.priority").
     * 
     * @return the sql
     */
    public String getSql() {
        return this.code;
    }

    /**
     * True for a pair built with a null code.
     */
    public boolean isNone() {
        return this.code == null;
    }

    /**
     * To string.
     * 
     * @return the string
     */
    @Override
    public String toString() {
        return this.label;
    }

    /**
     * Convert to String for XML-specification.
     * 
     * @return the string
     */
    public String toStringSpecification() {
        // Returns the raw label, which may be null.
        return this.label;
    }
}
