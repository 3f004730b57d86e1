/*
 * Reads XML through SAX and writes it back out as markup to a PrintWriter. Each start tag carries
 * its attributes, and text and attribute values have &, <, > and " replaced by entities. Tag and
 * attribute names use the local name, falling back to the qualified name when the local name is
 * empty. Output builds up in the writer and is flushed only when the parser reports the end of the
 * document.
 */
package nuts.xml;

import fig.basic.IOUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class PrintHandler extends DefaultHandler {

	public PrintWriter writer;
	
	public PrintHandler(PrintWriter writer) { this.writer = writer; }
	
	public void characters(char[] ch, int start, int length) throws SAXException {
		for (int i = 0; i < length; i++) appendEscaped(ch[start+i]);
	}
	
	/**
	 * Only these four characters are turned into entity references; every other character,
	 * including the apostrophe, is written unchanged.
	 */
	private void appendEscaped(char c) {
		if (c == '&') writer.append("&amp;");
		else if (c == '<') writer.append("&lt;");
		else if (c == '>') writer.append("&gt;");
		else if (c == '"') writer.append("&quot;");
		else writer.append(c);
	}
	
	public void endElement(String uri, String localName, String qName) throws SAXException {
		writer.append("</");
		// SAX readers that do no namespace processing report an empty local name, so the qualified
		// name is used instead.
		if (!localName.equals("")) writer.append(localName);
		else writer.append(qName);
		writer.append(">");
	}

	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		writer.append("<");
		if (!localName.equals("")) writer.append(localName);
		else writer.append(qName);
		for (int i = 0; i < atts.getLength(); i++) {
			writer.append(" ");
			if (!atts.getLocalName(i).equals("")) writer.append(atts.getLocalName(i));
			else writer.append(atts.getQName(i));
			writer.append("=\"");
			String value = atts.getValue(i);
			for (int j = 0; j < value.length(); j++) appendEscaped(value.charAt(j));
			writer.append("\"");
		}
		writer.append(">");
	}
	
	/**
	 * This is the last callback of a parse, so flushing here pushes out everything written so far;
	 * the writer is not closed.
	 */
	public void endDocument() throws SAXException { writer.flush(); }
	
	protected void print(String s) { writer.append(s); }
	
	/**
	 * Parses one fixed input file with the default SAX reader and writes the re-serialized markup
	 * to one fixed output file.
	 */
	public static void main(String[] args) throws SAXException, IOException {
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		xmlReader.setContentHandler(new PrintHandler(IOUtils.openOut("testCases/temp/xmlOut")));
		xmlReader.parse(new InputSource(IOUtils.openIn("testCases/xmlIn")));
	}

}
