// Stand-in for iText's com.itextpdf.signatures.CertificateInfo (iText can't be had): subject fields of a certificate, parsed with BouncyCastle.
package com.itextpdf.signatures;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.style.BCStyle;

public final class CertificateInfo {

    private CertificateInfo() {
    }

    public static X500Name getSubjectFields(X509Certificate cert) {
        return cert == null ? null : new X500Name(cert.getSubjectX500Principal().getEncoded());
    }

    /** Attribute values of a distinguished name by their short names (CN, E, O, ...). */
    public static class X500Name {
        private final Map<String, List<String>> values = new HashMap<>();

        X500Name(byte[] encoded) {
            for (RDN rdn : org.bouncycastle.asn1.x500.X500Name.getInstance(encoded).getRDNs()) {
                for (AttributeTypeAndValue tv : rdn.getTypesAndValues()) {
                    String key = BCStyle.INSTANCE.oidToDisplayName(tv.getType());
                    String value = tv.getValue() instanceof ASN1String s ? s.getString() : tv.getValue().toString();
                    values.computeIfAbsent(key == null ? tv.getType().getId() : key.toUpperCase(),
                            k -> new ArrayList<>()).add(value);
                }
            }
        }

        /** The first value of the field, or null. */
        public String getField(String name) {
            List<String> list = values.get(name.toUpperCase());
            return list == null ? null : list.get(0);
        }
    }
}
