/*
 * Renders an ApiDiffReport as an XML string with the StAX writer. generateXml loads report state
 * through initialize, writes a report root carrying title, type and date attributes, then writes
 * one category element per entry of CATEGORIES. The display-key category is built from
 * _displayKeys and _diffs, with word-level diffs of the old and new values computed by WordLcs.
 * Every other category lists its snapshots from _snapshots. addSnapshot opens a snapshot element,
 * describes its type change and its owned feature changes, and leaves the element open for its
 * caller to close.
 */
package com.elnovio.apidiff.report;

import com.elnovio.apidiff.features.ImplementedInterfaceSignature;
import com.elnovio.apidiff.features.MethodSignature;
import com.elnovio.apidiff.features.NamedFeatureSignature;
import com.elnovio.apidiff.features.PropertySignature;
import com.elnovio.apidiff.features.Signature;
import com.elnovio.apidiff.lcs.DiffEntry;
import com.elnovio.apidiff.lcs.DiffType;
import com.elnovio.apidiff.lcs.WordDiffable;
import com.elnovio.apidiff.lcs.WordLcs;
import com.elnovio.apidiff.report.changes.ImplementedInterfaceChangeWithSignature;
import com.elnovio.apidiff.report.changes.OwnedFeatureAdd;
import com.elnovio.apidiff.report.changes.OwnedFeatureChange;
import com.elnovio.apidiff.report.changes.OwnedFeatureChangeWithSignature;
import com.elnovio.apidiff.report.changes.OwnedFeatureDeprecate;
import com.elnovio.apidiff.report.changes.OwnedFeatureMove;
import com.elnovio.apidiff.report.changes.OwnedFeatureRemove;
import com.elnovio.apidiff.report.changes.OwnedFeatureRename;
import com.elnovio.apidiff.report.changes.TypeAdd;
import com.elnovio.apidiff.report.changes.TypeChange;
import com.elnovio.apidiff.report.changes.TypeDeprecate;
import com.elnovio.apidiff.report.changes.TypeRemove;
import com.elnovio.apidiff.report.changes.TypeRename;
import com.elnovio.apidiff.report.changes.VersionTypeChangeSnapshot;
import com.elnovio.apidiff.shaded.com.google.common.base.Joiner;
import com.elnovio.apidiff.shaded.org.apache.commons.lang.StringEscapeUtils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Collections;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * @see ApiDiffGeneratorBase
 */
public class ApiDiffXmlGenerator extends ApiDiffGeneratorBase {

  private static final String REMOVAL_INFO_NOT_AVAILABLE =
      "Information about this removal is not available. Please contact your support representative for more info.";

  /**
   * Valid xslt stylesheet.  The location provided should be valid from the perspective 
   * of the end-user of the report.  Can be null, but if populated is a url.
   */
  public String generateXml(ApiDiffReport report, String xslt)
          throws IOException, XMLStreamException {

    // initialize runs with this report before any element is written; the helpers below read
    // inherited state such as _snapshots, _displayKeys, _diffs and _categoryType.
    initialize(report);

    StringWriter out = new StringWriter();
  	XMLOutputFactory factory = XMLOutputFactory.newInstance();
  	XMLStreamWriter xml = factory.createXMLStreamWriter(out);
  	
    xml.writeStartDocument();
    
    // A null xslt writes no processing instruction. Otherwise the href is XML-escaped, so quotes
    // or ampersands in the location cannot break the pseudo-attribute.
    if (xslt != null) {
      xml.writeProcessingInstruction("xml-stylesheet", "type=\"text/xsl\" href=\"" + StringEscapeUtils.escapeXml(xslt) + "\"");
    }
    
    xml.writeStartElement("report");
    xml.writeAttribute("title", report.createTitle());
    xml.writeAttribute("reportType", report.createReportType());
    xml.writeAttribute("date", report.getDate().toString());
  	
  	// Categories are written in the iteration order of CATEGORIES.
  	for (String category : CATEGORIES) {
  		addCategory(xml, category);
  	}
  	
  	xml.writeEndElement();
  	xml.writeEndDocument();
  	// The writer may buffer, so it is flushed before the string is read.
  	xml.flush();
  	
  	return out.toString();
  }
  
  /**
   * The type attribute is the category name lowercased with all spaces removed; for example
   * "Public Types" becomes "publictypes".
   */
  private void addCategory(XMLStreamWriter xml, String category) throws IOException, XMLStreamException {
  	xml.writeStartElement("category");
  	xml.writeAttribute("type", category.toLowerCase().replaceAll(" ", ""));
  	xml.writeAttribute("name", category);

  	if (category.equals(DISPLAY_KEYS)) {
  		addDisplayKeys(xml, category);
  	} else {
  		// Assumes _snapshots holds a list for every category other than DISPLAY_KEYS.
  		List<VersionTypeChangeSnapshot> snapshots = _snapshots.get(category);
  		
  		for (VersionTypeChangeSnapshot snapshot : snapshots) {
  			addSnapshot(xml, snapshot, category);
  			// addSnapshot leaves its snapshot element open, so it is closed here after each call.
  			xml.writeEndElement(); // end snapshot
  		}
  	}

  	xml.writeEndElement();
  }
  
  /**
   * Every key in _displayKeys gets a snapshot element, even when its snapshot is null; in that
   * case the element carries only the key name. A changed element follows only when the key's text
   * differs between the two sides.
   */
  private void addDisplayKeys(XMLStreamWriter xml, String category) throws IOException, XMLStreamException {
  	for (String displayKey : _displayKeys.keySet()) {
  		VersionTypeChangeSnapshot snapshot = _displayKeys.get(displayKey);
  		String renamed = null;
  		
  		if (snapshot != null) {
  			addSnapshot(xml, snapshot, category);
  			TypeChange type = snapshot.getTypeChange();
  			
  			if (type instanceof TypeRename) {
  				TypeRename rename = (TypeRename)type;
  				// For a renamed key, the new value is looked up under the new name rather than the
  				// old key.
  				renamed = rename.getRenamedSignature().getName();
  			} else if (type instanceof TypeRemove) {
  				// For a removed key, the old value is written as the original text.
  				xml.writeStartElement("original");
  				xml.writeCharacters(_diffs.getFromValue(displayKey));
  				xml.writeEndElement();
  			}
  		} else {
  			xml.writeStartElement("snapshot");
  			xml.writeAttribute("name", displayKey);
  		}
  		
  		String oldValue = _diffs.getFromValue(displayKey);
  		String newValue = (renamed == null) ? _diffs.getToValue(displayKey) : _diffs.getToValue(renamed);
  		
  		// For example, old "Save file" and new "Save document" write a changed element. An empty
  		// or null old value, a null new value, or equal values write nothing.
  		if (oldValue != null && !oldValue.isEmpty() && newValue != null && !newValue.equals(oldValue)) {
  			xml.writeStartElement("changed");
  			
  			xml.writeStartElement("from");
  			xml.writeAttribute("value", oldValue);
  			// The diff runs both ways. The from side shows its words as kept or removed against
  			// the new value. The to side swaps the arguments, so its added words appear as remove
  			// runs.
  			addDiffs(xml, oldValue, newValue);
  			xml.writeEndElement();
  			
  			xml.writeStartElement("to");
  			xml.writeAttribute("value", newValue);
  			addDiffs(xml, newValue, oldValue);
  			xml.writeEndElement();
  			
  			xml.writeEndElement();
  		}
  	
  		// Closes the snapshot opened either by addSnapshot or by the bare branch above.
  		xml.writeEndElement(); // end snapshot
  	}
  }
  
  /**
   * Writes the unchanged and removed word runs of oldValue relative to newValue as diff elements.
   */
  private void addDiffs(XMLStreamWriter xml, String oldValue, String newValue) throws IOException, XMLStreamException {
		WordLcs lcs = new WordLcs(oldValue, newValue);
		List<DiffEntry<WordDiffable>> diffs = lcs.diff();
		StringBuilder text = new StringBuilder();
		DiffType last = null;
	
		// ADD entries fall through the switch and are skipped, so only this side's words appear.
		// Consecutive entries of one type merge into a single run, and a change of type flushes
		// the buffer. For example, entries NONE "a", NONE "b", REMOVE "c" give a none diff holding
		// "ab", then a remove diff holding "c".
		for (DiffEntry entry : diffs) {
			DiffType cur = entry.getType();
			
			switch (cur) {
			case REMOVE:
			case NONE:
				String value = entry.getDiffable().toString();
				
				// Empty tokens are ignored, so they neither start a new run nor change last.
				if (value.length() > 0) {
					if (!cur.equals(last) && text.length() > 0) {
						addDiff(xml, last, text.toString());
						text.setLength(0);
					}
					
					text.append(value);
					last = cur;
				}
			}
		}
		
		// Flushes the final run; when no entries were kept, nothing is written.
		if (text.length() > 0)
			addDiff(xml, last, text.toString());
  }

  private void addDiff(XMLStreamWriter xml, DiffType diff, String value) throws IOException, XMLStreamException {
  	xml.writeStartElement("diff");
  	// The type attribute is the lowercased enum name, so it is "remove" or "none" here.
  	xml.writeAttribute("type", diff.toString().toLowerCase());
  	xml.writeCharacters(value);
  	xml.writeEndElement();
  }
  
  /**
   * Opens a snapshot element; the caller is responsible for closing it.
   */
  private void addSnapshot(XMLStreamWriter xml, VersionTypeChangeSnapshot snapshot, String category) throws IOException, XMLStreamException {
  	xml.writeStartElement("snapshot");
  	xml.writeAttribute("name", snapshot.getTypeSignature().getName());
  	
  	String categoryType = _categoryType.get(category);
  	TypeChange type = snapshot.getTypeChange();
  	
  	// StAX needs attributes before child content, so changetype is set on the snapshot before any
  	// child is opened. Renames, removals and deprecations count as change, and additions as
  	// addition.
  	if (type instanceof TypeRename) {
  		xml.writeAttribute("changetype", "change");
  		
  		TypeRename rename = (TypeRename)type;
  		xml.writeStartElement("renamed");
  		xml.writeAttribute("type", categoryType);
  		xml.writeAttribute("to", rename.getRenamedSignature().getName());
  		xml.writeEndElement();
  	} else if (type instanceof TypeRemove) {
  		xml.writeAttribute("changetype", "change");
      
      TypeRemove remove = (TypeRemove) type;
      xml.writeStartElement("removed");
      xml.writeAttribute("type", categoryType);
      String desc = remove.getDescription();
      // Display-key removals get no description. All other type removals get their own
      // description, or the fallback text when it is null.
      if (!snapshot.getTypeSignature().isDisplayKey()) {
        xml.writeStartElement("description");
        if (desc == null) {
          xml.writeCharacters(REMOVAL_INFO_NOT_AVAILABLE);
        } else {
          xml.writeCharacters(desc);
        }
        xml.writeEndElement(); // end description
      }
      xml.writeEndElement(); // end removed
  	} else if (type instanceof TypeAdd) {
  		
  		xml.writeAttribute("changetype", "addition");

  		xml.writeStartElement("added");
  		xml.writeAttribute("type", categoryType);
  		xml.writeEndElement();
  	} else if (type instanceof TypeDeprecate) {
  		xml.writeAttribute("changetype", "change");
  		xml.writeStartElement("deprecated");
  		xml.writeAttribute("type", categoryType);
  		xml.writeEndElement();
  	} else if (type != null) {
  		xml.writeStartElement("unknown");
  		xml.writeAttribute("type", type.toString());
  		xml.writeEndElement();
  	} else if (!snapshot.getOwnedFeatureChanges().isEmpty()) {
  		OwnedFeatureChangeWithSignature change = snapshot.getOwnedFeatureChanges().iterator().next();
  		
  		if (change.getChange() instanceof OwnedFeatureAdd) {
  			xml.writeAttribute("changetype", "addition");
  		} else {
  			xml.writeAttribute("changetype", "change");
  		}
  	}
  	
  	List<OwnedFeatureChangeWithSignature> changes = snapshot.getOwnedFeatureChanges();
  	
  	if (changes.size() > 0) {
  		// Sorts the snapshot's own list in place with OwnedFeatureByName before writing.
  		Collections.sort(changes, new OwnedFeatureByName());
  		addOwnedFeatureChanges(xml, changes);
  	}
  }
  
  /**
   * ImplementedInterfaceChangeWithSignature entries are skipped entirely, so a list holding only
   * those yields an empty features element.
   */
  private void addOwnedFeatureChanges(XMLStreamWriter xml, List<OwnedFeatureChangeWithSignature> changes) throws IOException, XMLStreamException {
  	xml.writeStartElement("features");

  	for (OwnedFeatureChangeWithSignature change : changes) {
  		if (change instanceof ImplementedInterfaceChangeWithSignature) {
  			continue;
  		}
  		
  		xml.writeStartElement("feature");
  		OwnedFeatureChange type = change.getChange();
  		
  		if (type instanceof OwnedFeatureMove) {
  			xml.writeStartElement("moved");
  			OwnedFeatureMove move = (OwnedFeatureMove) type;
  			// The signature attributes describe the old feature; to and on give the new name and
  			// the new owning type.
  			addSignature(xml, change.getSignature());
  			xml.writeAttribute("to", move.getNewSignature().getName());
  			xml.writeAttribute("on", move.getNewOwningType().getName());
  			xml.writeEndElement();
  		} else if (type instanceof OwnedFeatureRename) {
  			xml.writeStartElement("renamed");
  			addSignature(xml, change.getSignature());
  			NamedFeatureSignature sig = ((OwnedFeatureRename)type).getNewSignature();
  			
  			// toType is written only for method or property signatures; other kinds leave it out.
  			if (sig instanceof MethodSignature) {
  				xml.writeAttribute("toType", "method");
  			} else if (sig instanceof PropertySignature) {
  				xml.writeAttribute("toType", "property");
  			}
  			
  			xml.writeAttribute("toName", ((OwnedFeatureRename)type).getNewSignature().getName());
  			xml.writeEndElement();
  		} else if (type instanceof OwnedFeatureRemove) {
  			xml.writeStartElement("removed");
  			addSignature(xml, change.getSignature());
  			
  			String desc = ((OwnedFeatureRemove)type).getDescription();
  			// Every feature removal gets a description, using the fallback text when none is
  			// recorded.
  			xml.writeStartElement("description");
  			if (desc == null) {
  			  xml.writeCharacters(REMOVAL_INFO_NOT_AVAILABLE);
  			} else {
  			  xml.writeCharacters(desc);
  			}
  			xml.writeEndElement(); // end description
  			
  			xml.writeEndElement(); // end removed
  		} else if (type instanceof OwnedFeatureDeprecate) {
  			xml.writeStartElement("deprecated");
  			addSignature(xml, change.getSignature());
  			xml.writeEndElement();
  		} else if (type instanceof OwnedFeatureAdd) {
  			xml.writeStartElement("added");
  			addSignature(xml, change.getSignature());
  			xml.writeEndElement();
  		} else if (type != null) {
  			xml.writeStartElement("unknown");
  			xml.writeAttribute("unknownType", type.toString());
  			addSignature(xml, change.getSignature());
  			xml.writeEndElement();
  		}
  		
  		// Closes the feature element; a null change leaves it empty.
  		xml.writeEndElement();
  	}
  	
  	xml.writeEndElement();
  }
  
  /**
   * Writes attributes on the element currently open. For methods, the parameters are joined with
   * ", ", so two parameters a and b give "a, b". A signature of any other kind writes nothing.
   */
  private void addSignature(XMLStreamWriter xml, Signature sig) throws IOException, XMLStreamException {
  	if (sig instanceof MethodSignature) {
  		xml.writeAttribute("type", "method");
  		
  		MethodSignature meth = (MethodSignature) sig;
  		xml.writeAttribute("name", meth.getName());
  		
  		xml.writeAttribute("params", Joiner.on(", ").join(meth.getParameters()));
  	}
  	else if (sig instanceof PropertySignature)
  	{
  		xml.writeAttribute("type", "property");
  		xml.writeAttribute("name", ((PropertySignature)sig).getName());
  	}
  	else if (sig instanceof ImplementedInterfaceSignature)
  	{
  		xml.writeAttribute("type", "implInterface");
  		xml.writeAttribute("name", ((ImplementedInterfaceSignature)sig).getInterface().toString());
  	}
  }
}
