// Stand-in of the host platform (not the platform): creates the tables of all metadata (columns as the README says).
package kd.bos.db;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

final class Schema {

    private Schema() {
    }

    static void create(Connection connection) throws SQLException {
        try (Statement st = connection.createStatement()) {
            st.execute("create sequence if not exists seq_id start with 100001");
            for (String number : EntityMetadataCache.allNumbers()) {
                MainEntityType type = EntityMetadataCache.getDataEntityType(number);
                if (type.isVirtual()) {
                    continue;
                }
                st.execute("create table if not exists " + type.getTable() + " (fid " + (type.isTextPk() ? "varchar" : "bigint") + " primary key)");
                columns(st, type);
                for (EntryType entry : type.getEntries().values()) {
                    st.execute("create table if not exists " + entry.getTable() + " (fentryid bigint primary key, fid bigint)");
                    columns(st, entry);
                }
            }
        }
    }

    private static void columns(Statement st, DynamicObjectType type) throws SQLException {
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) p;
            if (prop instanceof MulBasedataProp) {
                st.execute("create table if not exists " + ((MulBasedataProp) prop).getItemType().getTable()
                        + " (fpkid bigint primary key, fid bigint, fbasedataid " + ((DynamicProperty) ((MulBasedataProp) prop).getItemType().getProperty("fbasedataid")).getDbType() + ")");
            } else if (!(prop instanceof EntryProp) && prop.getAlias() != null && !"id".equals(prop.getName())) {
                st.execute("alter table " + type.getTable() + " add column if not exists " + prop.getAlias() + " " + prop.getDbType());
            }
        }
    }
}
