// Stand-in of the host platform (not the platform): the kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
