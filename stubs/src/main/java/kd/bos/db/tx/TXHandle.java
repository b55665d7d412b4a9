// Stand-in of the host platform (not the platform): a transaction scope; statements commit as they run here.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
