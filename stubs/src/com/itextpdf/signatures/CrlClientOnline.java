// Stand-in for iText's com.itextpdf.signatures.CrlClientOnline (iText can't be had): fetches the CRLs of the certificate's distribution points.
package com.itextpdf.signatures;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CrlClientOnline {
    private static final Logger logger = LoggerFactory.getLogger(CrlClientOnline.class);

    /** DER CRLs from url, else from every URI distribution point of checkCert; unreadable ones are logged and skipped. */
    public Collection<byte[]> getEncoded(X509Certificate checkCert, String url) {
        List<byte[]> result = new ArrayList<>();
        try {
            List<String> urls = url != null ? List.of(url) : distributionPoints(checkCert);
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            for (String location : urls) {
                try {
                    byte[] data = TSAClientBouncyCastle.fetch(location, null, null, null);
                    result.add(((X509CRL) factory.generateCRL(new ByteArrayInputStream(data))).getEncoded());
                } catch (Exception ex) {
                    logger.warn("Cannot get the CRL at {}: {}", location, ex.toString());
                }
            }
        } catch (Exception ex) {
            logger.warn("Cannot read the CRL distribution points: {}", ex.toString());
        }
        return result;
    }

    private static List<String> distributionPoints(X509Certificate cert) throws Exception {
        List<String> urls = new ArrayList<>();
        byte[] ext = cert == null ? null : cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
        if (ext == null) {
            return urls;
        }
        for (DistributionPoint dp : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext))
                .getDistributionPoints()) {
            DistributionPointName name = dp.getDistributionPoint();
            if (name != null && name.getType() == DistributionPointName.FULL_NAME) {
                for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames()) {
                    if (gn.getTagNo() == GeneralName.uniformResourceIdentifier) {
                        urls.add(ASN1IA5String.getInstance(gn.getName()).getString());
                    }
                }
            }
        }
        return urls;
    }
}
