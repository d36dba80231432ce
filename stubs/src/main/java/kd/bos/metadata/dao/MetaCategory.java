// Stand-in for the host platform's enum: the kind of design-time metadata to read.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity,
    Form
}
