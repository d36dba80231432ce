// Stand-in for the host platform's enum: how an operation joins a transaction.
package kd.bos.db.tx;

public enum Propagation {
    REQUIRED, REQUIRES_NEW, NOT_SUPPORTED
}
