/*
 * Pairs a target element type ("location", "observation" or null) with an attribute code and
 * label, so importers can bind a column to an attribute and compare bindings by their
 * type-qualified code.
 */
package at.grid.themis.ontology.importer;

import at.grid.themis.ontology.element.ThemisAttribute;

public class AttributeReference {
		public String elementtype;
		public String attributecode;
		public String attributelabel;
		public ThemisAttribute ta = null;
		
		public AttributeReference(ThemisAttribute ta) {
			attributecode = ta.getCode();
			attributelabel = ta.getLabel();
			this.ta = ta;
			// Any other target leaves elementtype null, so getCode then gives "null." followed by
			// the code.
			switch(ta.getTarget()) {
			case ThemisAttribute.LOCATION:
				elementtype = "location";
				break;
			case ThemisAttribute.OBSERVATION:
				elementtype = "observation";
				break;
			default:
				elementtype = null;
			}
		}
		public AttributeReference(String type,String code,String label) {
			elementtype = type;
			attributecode = code;
			attributelabel = label;
		}
		@Override
		public boolean equals(Object o) {
			if (o instanceof AttributeReference) {
				return getCode().equals( ((AttributeReference) o).getCode() );
			} else {
				return false;
			}
		}
		public String getCode() {
			// For example, type "observation" and code "title" give "observation.title"; equals
			// compares only this string.
			return elementtype+"."+attributecode;
		}
		@Override
		public String toString() {
			// "G" marks location references; every other type, including null, gets "B", followed
			// by " - " and the label.
			String out = "";
			if ("location".equals(elementtype)) {
				out += "G";
			} else {
				out += "B";
			}
    		out += " - "+attributelabel;
			return out;
		}
	}
