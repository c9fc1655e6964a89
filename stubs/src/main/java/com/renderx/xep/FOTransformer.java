// Stand-in for the commercial XSL-FO engine (see README): runs a source, through an XSLT stylesheet
// when one is given, into Apache FOP, and logs what FOP reports.
package com.renderx.xep;

import com.renderx.xep.lib.DefaultLogger;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.apps.Fop;
import org.apache.fop.events.EventFormatter;

public class FOTransformer {
    private final Source stylesheet;
    private final FormatterImpl formatter;
    private DefaultLogger logger;

    public FOTransformer(FormatterImpl formatter) {
        this(null, formatter);
    }

    public FOTransformer(Source stylesheet, FormatterImpl formatter) {
        this.stylesheet = stylesheet;
        this.formatter = formatter;
        this.logger = formatter.logger;
    }

    public void setLogger(DefaultLogger logger) {
        this.logger = logger;
    }

    public void transform(Source source, FOTarget target) throws TransformerException {
        logger.write("formatting " + source.getSystemId()
                     + (stylesheet == null ? "" : " with " + stylesheet.getSystemId()));
        FOUserAgent agent = formatter.factory.newFOUserAgent();
        agent.getEventBroadcaster().addEventListener(
            event -> logger.write(event.getSeverity().getName() + ": " + EventFormatter.format(event)));
        try {
            // The format names the MIME subtype: pdf is application/pdf.
            Fop fop = formatter.factory.newFop("application/" + target.format, agent, target.stream);
            TransformerFactory factory = TransformerFactory.newDefaultInstance();
            Transformer transformer = stylesheet == null ? factory.newTransformer() : factory.newTransformer(stylesheet);
            transformer.transform(source, new SAXResult(fop.getDefaultHandler()));
            logger.write(fop.getResults().getPageCount() + " page(s) written");
        }
        catch (FOPException e) {
            throw new TransformerException(e);
        }
    }
}
