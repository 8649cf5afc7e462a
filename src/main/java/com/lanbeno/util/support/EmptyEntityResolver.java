/*
 * SAX entity resolver that answers every external entity lookup with an empty stream, so nothing
 * outside the document is fetched.
 */
package com.lanbeno.util.support;

import java.io.ByteArrayInputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

class EmptyEntityResolver implements EntityResolver {
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new ByteArrayInputStream(new byte[0]));
    }
}
