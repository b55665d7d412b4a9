package kd.mmc.mds.common.orderpool.util;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.OrgProp;

/**
 * Metadata look-ups of the order pool.
 */
public class OrderPoolUtil {

    /** The organisation view scheme of an organisation field that names none. */
    private static final String DEFAULT_ORG_VIEW_SCHEME = "01";

    /**
     * The organisation view scheme that the entity's organisation field takes its organisations from, the default
     * where the field names none.
     */
    public static String getPermOrgViewSchemeByOrgField(MainEntityType entityType, String orgField) {
        IDataEntityProperty property = orgField == null ? null : entityType.findProperty(orgField);
        String viewScheme = property instanceof OrgProp ? ((OrgProp) property).getViewScheme() : null;
        return StringUtils.isBlank(viewScheme) ? DEFAULT_ORG_VIEW_SCHEME : viewScheme;
    }
}
