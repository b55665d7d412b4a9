// Stand-in of the host platform (not the platform): opens transaction scopes.
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
