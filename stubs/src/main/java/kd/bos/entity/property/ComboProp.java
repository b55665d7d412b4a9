// Stand-in of the host platform (not the platform): a combo field; its items come from the metadata
// (combo:A=caption,B=caption).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends TextProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setItems(String spec) {
        comboItems.clear();
        if (spec == null) {
            return;
        }
        for (String item : spec.split(",")) {
            String[] pair = item.split("=", 2);
            comboItems.add(new ValueMapItem(pair[0], new LocaleString(pair.length > 1 ? pair[1] : pair[0])));
        }
    }
}
