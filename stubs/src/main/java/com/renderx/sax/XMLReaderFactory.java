// Stand-in for the commercial XSL-FO engine (see README): the engine's XML parser factory, here
// the JDK's own namespace-aware SAX parser.
package com.renderx.sax;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XMLReaderFactory {
    public static XMLReader createXMLReader() throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newSAXParser().getXMLReader();
        }
        catch (ParserConfigurationException e) {
            throw new SAXException(e);
        }
    }
}
