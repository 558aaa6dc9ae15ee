/*
 * Parses a distinguished name once into its RDNs and then answers lookups of single attribute
 * values. A name that fails to parse is logged and leaves an empty list, so every later get
 * returns null instead of throwing.
 */
package ghesar;

import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a distinguished name in the RFC 2253 form that X500Principal.getName() gives, e.g.
 * "CN=Ion Popescu,O=Firma SRL,C=MD".
 */
public final class DNParser {

    private static final Logger logger = LoggerFactory.getLogger(DNParser.class);

    /**
     * In LdapName order, which is the reverse of the written one. Empty when the name does not
     * parse.
     */
    private final List<Rdn> rdns;

    public DNParser(String name) {
        List<Rdn> parsed = List.of();
        try {
            parsed = new LdapName(name).getRdns();
        } catch (InvalidNameException | IllegalArgumentException ex) {
            logger.warn("Cannot parse the name {}", name, ex);
        }
        this.rdns = parsed;
    }

    /**
     * The unescaped value of the first written attribute of the given type (case-insensitive), or
     * null when there is none. Multi-valued RDNs are searched as well; a value given in #hex form is
     * not a string and yields null.
     */
    public String get(String type) {
        // Walked from the end, so the RDN written first is seen first.
        for (int i = rdns.size() - 1; i >= 0; i--) {
            Rdn rdn = rdns.get(i);
            try {
                // toAttributes gathers every type/value pair of a multi-valued RDN, so "CN" is
                // found in "CN=a+O=b" as well as in "CN=a" alone.
                var attribute = rdn.toAttributes().get(type);
                // Attribute.get gives the first value. A #hex value arrives as a byte array and
                // fails the String test, so the search moves on to the next RDN.
                if (attribute != null && attribute.get() instanceof String value) {
                    return value;
                }
            } catch (javax.naming.NamingException ex) {
                // A lookup error in one RDN is logged and the search continues with the next one.
                logger.warn("", ex);
            }
        }
        return null;
    }
}
