// Stand-in of the host platform (not the platform): an organisation field (org[:view scheme] in the metadata), a
// reference to bos_org that may name the organisation view scheme it takes its organisations from.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {

    private String viewScheme;

    public OrgProp() {
        baseEntityId = "bos_org";
    }

    public String getViewScheme() {
        return viewScheme;
    }

    public void setViewScheme(String viewScheme) {
        this.viewScheme = viewScheme;
    }
}
