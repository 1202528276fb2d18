/*
 * Lists the three form choices that the XML serialization annotations use for their form elements,
 * with None as their default.
 */
package com.evtarix.xml.schema;

public enum XmlSchemaForm {
	None,
	Qualified,
	Unqualified
	
}
