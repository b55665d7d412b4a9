package kd.mmc.mds.common.entity;

import java.util.List;

/**
 * Constants of the setoff field set.
 */
public class SetoffFieldSetConst {

    /**
     * The mds_fnreport fields that the setoff run fills itself, so no source field may be mapped onto them.
     */
    public static final List<String> FIXED_FIELDS = List.of("set", "setoffver", "fordate", "forecastqty", "setoffqty");
}
