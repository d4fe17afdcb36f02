package at.grid.themis.ontology;

import at.grid.cms.element.CmsElement;
import at.grid.themis.ontology.element.ThemisAttribute;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * This class should be used in different utility functions.
 *
 */
public class ThemisUtil {
    /**
     * Period 2 adds weeks, 3 months and 4 years; any other period adds days. The value may be
     * negative. Calendar clamps month ends, so one month after Jan 31 lands on the last day of
     * February. The default time zone is used.
     */
    public static Date applyPeriodToDate(Date start, int period, int value) {
        Calendar cal = new GregorianCalendar();
        cal.setTime(start);
        int what = Calendar.DAY_OF_YEAR;
        switch (period) {
            case 2:
                what = Calendar.WEEK_OF_YEAR;
                break;
            case 3:
                what = Calendar.MONTH;
                break;
            case 4:
                what = Calendar.YEAR;
                break;
        }
        cal.add(what, value);

        return cal.getTime();

    }

    /**
     * Expects decimal "r,g,b" with each part in 0–255. Extra parts are ignored, and fewer than
     * three throws.
     */
    public static Color getColorFromString(String color) {
        String[] colors = color.split(",");
        return new Color(Integer.parseInt(colors[0]), Integer.parseInt(colors[1]), Integer.parseInt(colors[2]));
    }

    public static String getStringFromColor(Color color) {
        return color.getRed() + "," + color.getGreen() + "," + color.getBlue();
    }

    /**
     * Writes one "label: value" line for each attribute that has a non-empty code and value. done
     * and duedate appear only with metadata. noEdit produces HTML with a bold label and <br>;
     * otherwise tab and br are used.
     */
    public static String toString(CmsElement elem, String tab, String br, boolean metadata, ArrayList<ThemisAttribute> attributes, boolean noEdit) {
        StringBuilder sb = new StringBuilder();
        String value;

        for (ThemisAttribute attr : attributes) {
            if (attr.getCode() != null && !"".equals(attr.getCode())) {
                if (elem.hasAttributeValue(attr.getCode())) {
                    if (!metadata && (attr.getId().equals("done") || attr.getId().equals("duedate"))) {
                        continue;
                    }

                    value = elem.getAttributeValue(attr.getCode());
                    if (!value.isEmpty()) {
                        if (noEdit) {
                            // Newlines become <br> only in the HTML form.
                            value = value.replaceAll("\n", "<br>");
                        }
                        sb.append(noEdit ? "<b>" : "");
                        sb.append(attr.getLabel());
                        sb.append(": ");
                        sb.append(noEdit ? "</b>" : "");
                        sb.append(noEdit ? "" : tab);
                        sb.append("  ");
                        sb.append(value);
                        sb.append(noEdit ? "<br>" : br);
                    }
                }
            }
        }
        return sb.toString();
    }

    /**
     * This method validates a double value. If something is wrong, then a
     * default value is returned.
     *
     * @param value Value to check
     * @param defaultValue Default value to be used if value is not valid
     * @param noNegatives Negative values are not allowed
     * @param name Variable name for error reporting
     * @param error Should an error message be popup here?
     * @return Validated value or default value if value is not a correct double value
     */
    static public double validateDouble(String value, double defaultValue, boolean noNegatives, String name, boolean error) {
        double n;
        try {
            // A null or unparsable value throws here and falls back to the default.
            n = Double.parseDouble(value);
        } catch (Exception ex) {
            if (error) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Ungültiger Wert für " + name + ": " + value);
            }
            return defaultValue;
        }
        // Zero is rejected together with negative numbers.
        if (noNegatives && n <= 0) {
            if (error) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Keine negativen Werte erlaubt für " + name + ": " + value);
            }
            return defaultValue;
        }
        return n;
    }

    /**
     * This method validates an integer value. If something is wrong, then a
     * default value is returned.
     *
     * @param value Value to check
     * @param defaultValue Default value to be used if value is not valid
     * @param noNegatives Negative values are not allowed
     * @param name Variable name for error reporting
     * @param error Should an error message be popup here?
     * @return Validated value or default value if value is not a correct integer value
     */
    static public int validateInteger(String value, int defaultValue, boolean noNegatives, String name, boolean error) {
        int n;
        try {
            n = Integer.parseInt(value);
        } catch (Exception ex) {
            if (error) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Ungültiger Ganzzahl-Wert für " + name + ": " + value);
            }
            return defaultValue;
        }
        // Zero is rejected together with negative numbers.
        if (noNegatives && n <= 0) {
            if (error) {
                ThemisApplication.getInstance().getDialog().showErrorDialog("Keine negativen Werte erlaubt für " + name + ": " + value);
            }
            return defaultValue;
        }
        return n;
    }
}
