/*
 * Holds per-id confirmation flags; the given list is stored as it is, not copied.
 */
package cargo.model;

import java.util.List;

public final class CheckDeclarationSubjectResp {
  public final List<Org> checklist;

  public CheckDeclarationSubjectResp(List<Org> checklist) {
    this.checklist = checklist;
  }

  public record Org(long id, boolean confirm) {
  }
}
