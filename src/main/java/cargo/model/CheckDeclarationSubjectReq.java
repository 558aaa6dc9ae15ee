/*
 * Builds a check request from a map of certificates, pairing each key with the certificate's
 * organization.
 */
package cargo.model;

import cargo.DartCertificate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class CheckDeclarationSubjectReq {
  public final List<Org> checklist;

  public CheckDeclarationSubjectReq(Map<Long, DartCertificate> certList) {
    checklist = new ArrayList<>();
    for (Map.Entry<Long, DartCertificate> it : certList.entrySet()) {
      String org = it.getValue().getOrganization();
      // Certificates with no organization are skipped, so the list can be shorter than the map.
      if (org != null)
        checklist.add(new Org(it.getKey(), org));
    }
  }

  public record Org(long id, String organization) {
  }
}
